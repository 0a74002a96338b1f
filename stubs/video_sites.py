"""Stands in for the video and picture sites the video parsers read: Bilibili, Douyin, Kuaishou, Weibo,
AcFun, Xiaohongshu and Pixiv (their page, API and short-link hosts, and the CDNs of their media).

It keeps posts and site accounts in memory (seeded from data/video_sites.json) and builds each
site's pages and JSON from them, in the shape the parsers read; the media addresses in the posts are
served as real files of their kind (pictures, videos, DASH tracks, HLS playlists and segments). A post:

    {"site": "bilibili|douyin|kuaishou|weibo|acfun|xhs|pixiv", "id": "...", "short": "code",
     "title", "text", "author", "avatar", "cover", "time": epoch seconds,
     "videos": [{"url", "size", "q"}],      one video, its variants best first (q: the site's quality key;
                                            size: pictures only, the least size they are served at)
     "audio": {"url", "size"},              bilibili: the separate audio track
     "images": [{"url", "size", "motion", "original": false}],
     "login": true,                         only a logged-in account sees it
     site extras: bilibili "aid"/"cid", douyin "kind": "note" / "vid", weibo "uid"/"mid"/"fid"/
     "retweet_of", pixiv "type": 2 (animation)}

An account: {"site", "cookie": "NAME=VALUE", "name"}; a request carrying that cookie is logged in.
Admin: POST /_admin/video/posts (a post), POST /_admin/video/accounts (an account),
GET /_admin/video/posts (all posts).
"""
import datetime
import json
import os
import re
import secrets
import threading
import time
import urllib.parse
import zlib

from standin import Response, html_response, json_response, media, media_length, redirect

NAME = "video"
SITES = ("bilibili", "douyin", "kuaishou", "weibo", "acfun", "xhs", "pixiv")
POSTS = {s: {} for s in SITES}
SHORTS = {s: {} for s in SITES}
ACCOUNTS = {s: [] for s in SITES}
_lock = threading.Lock()


def add_post(p):
    site = p["site"]
    referer = "https://www.pixiv.net/" if site == "pixiv" else None
    with _lock:
        POSTS[site][str(p["id"])] = p
        if p.get("short"):
            SHORTS[site][p["short"]] = str(p["id"])
    for v in p.get("videos", []):
        media(v["url"], v.get("size", 4096), referer, "video")
        media(v.get("mp4"), v.get("size", 4096), referer, "video")
    if p.get("audio"):
        media(p["audio"]["url"], p["audio"].get("size", 4096), referer, "audio")
    for img in p.get("images", []):
        media(img["url"], img.get("size", 4096), referer, "picture")
        media(img.get("motion"), img.get("size", 4096), referer, "video")
        if site == "xhs" and img.get("original", True):
            media(xhs_original(img["url"]), img.get("size", 4096), kind="picture")
    media(p.get("cover"), 2048, referer, "picture")
    media(p.get("avatar"), 1024, referer, "picture")


def add_account(a):
    with _lock:
        ACCOUNTS[a["site"]].append(a)


def account(site, req):
    jar = req.cookies
    for a in ACCOUNTS[site]:
        name, _, value = a["cookie"].partition("=")
        if jar.get(name) == value:
            return a
    return None


def post(site, key):
    return POSTS[site].get(str(key))


def find(site, pred):
    return next((p for p in POSTS[site].values() if pred(p)), None)


def load_seed():
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "video_sites.json")
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    for a in seed.get("accounts", []):
        add_account(a)
    for p in seed.get("posts", []):
        add_post(p)


def admin(req):
    if req.path == "/posts" and req.method == "POST":
        p = req.json()
        if p.get("site") not in SITES or not p.get("id"):
            return json_response({"error": "site and id required"}, 400)
        add_post(p)
        return json_response({"ok": True})
    if req.path == "/accounts" and req.method == "POST":
        a = req.json()
        if a.get("site") not in SITES or "=" not in a.get("cookie", ""):
            return json_response({"error": "site and cookie NAME=VALUE required"}, 400)
        add_account(a)
        return json_response({"ok": True})
    if req.path == "/posts" and req.method == "GET":
        return json_response([p for s in SITES for p in POSTS[s].values()])
    return None


def handle(req):
    for hosts, fn in ROUTES:
        if req.host in hosts:
            return fn(req)
    return None


def short_code(req):
    return req.path.strip("/").split("/")[-1]


# ---- Bilibili -------------------------------------------------------------------------------

def bili_cid(p):
    return p.get("cid") or zlib.crc32(p["id"].encode()) % 900_000_000 + 100_000


def bili_find(req):
    if req.query.get("bvid"):
        return post("bilibili", req.query["bvid"])
    aid = req.query.get("aid", "")
    return find("bilibili", lambda p: str(p.get("aid", "")) == aid)


def bili_api(req):
    if req.path == "/x/web-interface/nav":
        a = account("bilibili", req)
        if not a:
            return json_response({"code": -101, "message": "账号未登录", "data": {"isLogin": False}})
        return json_response({"code": 0, "message": "0", "data": {"isLogin": True, "uname": a.get("name", "")}})
    if req.path == "/x/web-interface/view":
        p = bili_find(req)
        if not p or (p.get("login") and not account("bilibili", req)):
            return json_response({"code": -404, "message": "啥都木有", "data": None})
        cid = bili_cid(p)
        return json_response({"code": 0, "message": "0", "data": {
            "bvid": p["id"], "aid": p.get("aid", 0), "title": p.get("title", ""), "pic": p.get("cover", ""),
            "desc": p.get("text", ""), "pubdate": p.get("time", 0), "cid": cid,
            "owner": {"name": p.get("author", ""), "face": p.get("avatar", "")},
            "pages": [{"cid": cid, "page": 1, "part": p.get("title", "")}]}})
    if req.path == "/x/player/playurl":
        p = post("bilibili", req.query.get("bvid", ""))
        if not p or str(bili_cid(p)) != req.query.get("cid"):
            return json_response({"code": -400, "message": "请求错误", "data": None})
        return json_response({"code": 0, "message": "0", "data": bili_playurl(p, req)})
    return json_response({"code": -404, "message": "啥都木有"}, 404)


def bili_playurl(p, req):
    """The player's address list for post p, as this request (its cookie, fnval, qn) may see it."""
    logged_in = account("bilibili", req) is not None
    cap = 127 if logged_in else 32
    tracks = sorted(p.get("videos", []), key=lambda v: -int(v["q"]))
    usable = [v for v in tracks if int(v["q"]) <= cap] or tracks[-1:]
    data = {"quality": 0, "accept_quality": [int(v["q"]) for v in usable],
            "accept_description": [BILI_LABELS.get(int(v["q"]), str(v["q"])) for v in usable],
            "support_formats": [{"quality": int(v["q"]), "new_description": BILI_LABELS.get(int(v["q"]), "")}
                                for v in usable]}
    fnval = int(req.query.get("fnval", "1") or 1)
    if fnval & 16 and logged_in:
        data["quality"] = int(usable[0]["q"])
        data["dash"] = {
            "video": [{"id": int(v["q"]), "codecid": v.get("codec", 7), "baseUrl": v["url"],
                       "backupUrl": v.get("backup", [])} for v in usable],
            "audio": [{"id": 30280, "baseUrl": p["audio"]["url"], "backupUrl": []}] if p.get("audio") else []}
    else:
        want = int(req.query.get("qn", "80") or 80)
        pick = next((v for v in usable if int(v["q"]) <= want), usable[-1])
        data["quality"] = int(pick["q"])
        data["durl"] = [{"order": 1, "url": pick.get("mp4", pick["url"]), "size": media_length(pick.get("mp4", pick["url"]))}]
    return data


BILI_LABELS = {127: "8K 超高清", 120: "4K 超清", 116: "1080P 60帧", 112: "1080P 高码率", 80: "1080P 高清",
               64: "720P 高清", 32: "480P 清晰", 16: "360P 流畅"}


def bili_short(req):
    bvid = SHORTS["bilibili"].get(short_code(req))
    if not bvid:
        return html_response("<h1>404</h1>", 404)
    return redirect(f"https://www.bilibili.com/video/{bvid}?share_source=copy_web")


def bili_www(req):
    m = re.match(r"/video/([A-Za-z0-9]+)", req.path)
    p = post("bilibili", m.group(1)) if m else None
    if not p:
        return html_response("<h1>404</h1>", 404)
    # The page carries the player's address list for this visitor (window.__playinfo__).
    info = json.dumps({"code": 0, "message": "0", "data": bili_playurl(p, req)})
    return html_response(f"<title>{p.get('title', '')}_哔哩哔哩_bilibili</title>"
                         f"<script>window.__playinfo__={info}</script>")


# ---- Douyin ---------------------------------------------------------------------------------

TTWID_PENDING = {}
TTWID_ISSUED = set()


def douyin_vid(p):
    return p.get("vid") or "v0d00fg10000" + p["id"][-12:]


def ttwid(req):
    if req.path == "/ttwid/union/register/" and req.method == "POST":
        ticket = secrets.token_hex(8)
        TTWID_PENDING[ticket] = True
        return json_response({"status_code": 0, "redirect_url":
                              f"https://ttwid.bytedance.com/ttwid/union/callback/?t={ticket}"})
    if req.path == "/ttwid/union/callback/":
        if not TTWID_PENDING.pop(req.query.get("t", ""), None):
            return json_response({"status_code": 1, "message": "invalid ticket"}, 400)
        value = "1%7C" + secrets.token_urlsafe(24)
        TTWID_ISSUED.add(value)
        return redirect("https://www.iesdouyin.com/",
                        headers=[("Set-Cookie", f"ttwid={value}; Path=/; Domain=.bytedance.com; HttpOnly")])
    return json_response({"status_code": 404}, 404)


def douyin_item(p):
    item = {"aweme_id": p["id"], "desc": p.get("title", ""), "create_time": p.get("time", 0),
            "author": {"nickname": p.get("author", ""), "avatar_thumb": {"url_list": [p.get("avatar", "")]}}}
    if p.get("kind") == "note":
        item["images"] = [{"url_list": [img["url"]], "width": 1080, "height": 1440} for img in p.get("images", [])]
    else:
        vid = douyin_vid(p)
        item["images"] = None
        item["video"] = {"play_addr": {"uri": vid, "url_list": [
            f"https://aweme.snssdk.com/aweme/v1/playwm/?video_id={vid}&ratio=720p&line=0"]},
            "cover": {"url_list": [p.get("cover", "")]}}
    return item


def iesdouyin(req):
    m = re.match(r"/share/(video|note|slides)/(\d+)/?$", req.path)
    if not m:
        return html_response("<html><body>抖音</body></html>")
    p = post("douyin", m.group(2))
    known = req.cookies.get("ttwid") in TTWID_ISSUED
    key = "note_(id)/page" if p and p.get("kind") == "note" else "video_(id)/page"
    page = {"itemId": m.group(2), "isSpider": False,
            "videoInfoRes": {"item_list": [douyin_item(p)] if p and known else [],
                             "filter_list": [] if p and known else [{"aweme_id": m.group(2), "filter_reason": "status_self_see" if p else "status_deleted"}]}}
    router = json.dumps({"loaderData": {key: page}}, ensure_ascii=False)
    return html_response(f"<!DOCTYPE html><html><head><title>抖音</title></head><body>"
                         f"<script>window._ROUTER_DATA = {router}</script></body></html>")


def aweme_play(req):
    vid = req.query.get("video_id", "")
    p = find("douyin", lambda q: q.get("kind") != "note" and douyin_vid(q) == vid)
    if not p:
        return Response(404, "video not found")
    variants = p.get("videos", [])
    if req.path.startswith("/aweme/v1/playwm"):
        pick = variants[0] if variants else None
    else:
        pick = next((v for v in variants if v.get("q") == req.query.get("ratio")), None)
    if not pick:
        return Response(404, "no such ratio")
    return redirect(pick["url"])


def douyin_short(req):
    aweme = SHORTS["douyin"].get(short_code(req))
    if not aweme:
        return html_response("<h1>404</h1>", 404)
    kind = post("douyin", aweme).get("kind", "video")
    return redirect(f"https://www.iesdouyin.com/share/{kind}/{aweme}/?region=CN&from_ssr=1")


# ---- Kuaishou -------------------------------------------------------------------------------

def kuaishou_short(req):
    photo = SHORTS["kuaishou"].get(short_code(req))
    if not photo:
        return html_response("<h1>404</h1>", 404)
    return redirect(f"https://www.kuaishou.com/short-video/{photo}?fid=0&shareMethod=token")


def kuaishou_www(req):
    m = re.match(r"/(?:short-video|fw/photo)/([A-Za-z0-9]+)", req.path)
    if m and any(k in req.header("user-agent") for k in ("iPhone", "Android")):
        return redirect(f"https://v.m.chenzhongtech.com/fw/long-video/{m.group(1)}?source=share")
    return html_response("<html><body><div id='app'></div></body></html>")


def kuaishou_mobile(req):
    m = re.match(r"/fw/(photo|long-video)/([A-Za-z0-9]+)", req.path)
    if not m or m.group(1) != "photo":
        # The long-video page is the app's landing page: no data in it.
        return html_response("<html><body>请在快手 App 中打开</body></html>")
    p = post("kuaishou", m.group(2))
    state = {"tusjoh0101": {"result": 2 if not p else 1}}
    if p:
        images = [urllib.parse.urlsplit(img["url"]) for img in p.get("images", [])]
        photo = {"photoId": p["id"], "caption": p.get("title", ""), "userName": p.get("author", ""),
                 "headUrl": p.get("avatar", ""), "timestamp": p.get("time", 0) * 1000,
                 "mainMvUrls": [{"cdn": urllib.parse.urlsplit(v["url"]).netloc, "url": v["url"]} for v in p.get("videos", [])],
                 "coverUrls": [{"url": p.get("cover", "")}]}
        if images:
            photo["ext_params"] = {"atlas": {"cdnList": [{"cdn": images[0].netloc}],
                                             "list": [u.path.lstrip("/") for u in images]}}
        state["tusjoh0101"]["photo"] = photo
    return html_response("<html><head></head><body><script>window.INIT_STATE = "
                         + json.dumps(state, ensure_ascii=False) + "</script></body></html>")


# ---- Weibo ----------------------------------------------------------------------------------

def weibo_find(key):
    return post("weibo", key) or find("weibo", lambda p: str(p.get("mid", "")) == str(key))


def weibo_status(p, with_retweet=True):
    t = datetime.datetime.fromtimestamp(p.get("time", 0), datetime.timezone(datetime.timedelta(hours=8)))
    status = {"id": str(p.get("mid", p["id"])), "mid": str(p.get("mid", p["id"])), "bid": p["id"],
              "text": p.get("text", ""), "created_at": t.strftime("%a %b %d %H:%M:%S +0800 %Y"),
              "user": {"id": p.get("uid", 0), "screen_name": p.get("author", ""),
                       "profile_image_url": p.get("avatar", "")},
              "pics": [{"pid": f"pic{i}", "large": {"url": img["url"]}, **({"videoSrc": img["motion"]} if img.get("motion") else {})}
                       for i, img in enumerate(p.get("images", []))]}
    if p.get("videos"):
        status["page_info"] = {"type": "video", "title": p.get("title", ""), "page_pic": {"url": p.get("cover", "")},
                               "urls": {v["q"]: v["url"] for v in p["videos"]}}
    if with_retweet and p.get("retweet_of") and weibo_find(p["retweet_of"]):
        status["retweeted_status"] = weibo_status(weibo_find(p["retweet_of"]), False)
    return status


def weibo_mobile(req):
    if req.path != "/statuses/show":
        return html_response("<html><body>微博</body></html>")
    if req.header("x-requested-with") != "XMLHttpRequest" and req.header("mweibo-pwa") != "1":
        # A page load without the app's own headers gets the visitor page, not data.
        return html_response("<html><body>Sina Visitor System</body></html>")
    p = weibo_find(req.query.get("id", ""))
    if not p:
        return json_response({"ok": 0, "msg": "该微博不存在或已被删除"})
    return json_response({"ok": 1, "data": weibo_status(p)})


def weibo_component(req):
    if req.path != "/api/component" or req.method != "POST":
        return json_response({"code": "404"}, 404)
    try:
        oid = json.loads(req.form().get("data", "{}"))["Component_Play_Playinfo"]["oid"]
    except (ValueError, KeyError, TypeError):
        return json_response({"code": "100002", "msg": "参数错误", "data": {}})
    p = find("weibo", lambda q: q.get("fid") == oid)
    if not p:
        return json_response({"code": "100000", "msg": "", "data": {}})
    strip = lambda u: re.sub(r"^https?:", "", u)
    return json_response({"code": "100000", "msg": "", "data": {"Component_Play_Playinfo": {
        "title": p.get("title", ""), "cover_image": strip(p.get("cover", "")), "text": p.get("text", ""),
        "real_date": str(p.get("time", 0)), "urls": {v["q"]: strip(v["url"]) for v in p.get("videos", [])},
        "reward": {"user": {"name": p.get("author", ""), "profile_image_url": p.get("avatar", "")}}}}})


def weibo_short(req):
    bid = SHORTS["weibo"].get(short_code(req))
    if not bid:
        return html_response("<h1>404</h1>", 404)
    return redirect(f"https://weibo.com/{post('weibo', bid).get('uid', 0)}/{bid}")


# ---- AcFun ----------------------------------------------------------------------------------

def acfun(req):
    m = re.match(r"/v/ac(\d+)", req.path)
    p = post("acfun", m.group(1)) if m else None
    if not p:
        return html_response("<html><body>视频不存在</body></html>", 404 if not m else 200)
    ks_play = {"adaptationSet": [{"id": 1, "representation": [
        {"id": i, "url": v["url"], "qualityLabel": v.get("q", ""), "qualityType": v.get("q", "")}
        for i, v in enumerate(p.get("videos", []))]}]}
    info = {"title": p.get("title", ""), "description": p.get("text", ""), "coverUrl": p.get("cover", ""),
            "createTime": p.get("time", 0) * 1000, "user": {"name": p.get("author", ""), "headUrl": p.get("avatar", "")},
            "currentVideoInfo": {"ksPlayJson": json.dumps(ks_play, ensure_ascii=False)}}
    fragment = ("<script>window.pageInfo = window.videoInfo = " + json.dumps(info, ensure_ascii=False)
                + ";\nwindow.videoResource = {};</script>")
    if req.query.get("ajaxpipe") == "1":
        # The page-pipe answer carries the page fragment as a JSON string.
        return Response(200, json.dumps({"html": fragment, "status": 200}, ensure_ascii=False)
                        + "/*<!-- fetch-stream -->*/", "text/html; charset=utf-8")
    return html_response("<html><body>" + fragment + "</body></html>")


# ---- Xiaohongshu ----------------------------------------------------------------------------

def xhs_original(url):
    """The watermark-free original of a platform image address (the key after two path segments)."""
    path = urllib.parse.urlsplit(url).path.lstrip("/").split("!")[0]
    key = "/".join(path.split("/")[2:])
    return f"https://sns-img-bd.xhscdn.com/{key}" if key else None


def xhs_note(p, discovery=False):
    note = {"noteId": p["id"], "type": "video" if p.get("videos") else "normal", "title": p.get("title", ""),
            "desc": p.get("text", ""), "time": p.get("time", 0) * 1000,
            "user": {("nickName" if discovery else "nickname"): p.get("author", ""), "avatar": p.get("avatar", ""),
                     "userId": "u" + p["id"][:8]},
            "imageList": [{("url" if discovery else "urlDefault"): img["url"], "width": 1080, "height": 1440}
                          for img in p.get("images", [])]}
    if p.get("videos"):
        note["video"] = {"media": {"stream": {k: [] for k in ("h264", "h265", "av1", "h266")}}}
        for v in p["videos"]:
            note["video"]["media"]["stream"][v.get("q", "h264")].append({"masterUrl": v["url"], "backupUrls": []})
    return note


def xhs(req):
    logged_in = account("xhs", req) is not None
    if req.path in ("/login", "/website-login/error"):
        return html_response("<html><body>登录后查看更多内容</body></html>")
    if req.path == "/explore":
        if not logged_in:
            return redirect("https://www.xiaohongshu.com/login?redirectPath=" + urllib.parse.quote(req.url, safe=""))
        return html_response("<html><body><script>window.__INITIAL_STATE__={\"user\":{\"loggedIn\":true}}</script></body></html>")
    m = re.match(r"/(explore|discovery/item)/([0-9a-zA-Z]+)$", req.path)
    if not m:
        return html_response("<h1>404</h1>", 404)
    if not logged_in:
        return redirect("https://www.xiaohongshu.com/website-login/error?redirectPath="
                        + urllib.parse.quote(req.url, safe=""))
    p = post("xhs", m.group(2))
    if m.group(1) == "explore":
        details = {p["id"]: {"comments": {}, "note": xhs_note(p)}} if p else {}
        state = "{\"global\":{},\"user\":{\"loggedIn\":true,\"userInfo\":undefined},\"note\":" + json.dumps(
            {"noteDetailMap": details, "firstNoteId": m.group(2)}, ensure_ascii=False) + "}"
    else:
        data = {"noteData": {"data": {"noteData": xhs_note(p, True)}, "normalNotePreloadData": {
            "imagesList": [{"urlSizeLarge": img["url"]} for img in p.get("images", [])]}}} if p else {"noteData": None}
        state = json.dumps(data, ensure_ascii=False)
    return html_response(f"<html><body><script>window.__INITIAL_STATE__={state}</script></body></html>")


def xhs_short(req):
    note = SHORTS["xhs"].get(short_code(req))
    if not note:
        return html_response("<h1>404</h1>", 404)
    return redirect(f"https://www.xiaohongshu.com/discovery/item/{note}?app_platform=ios&xsec_source=app_share")


# ---- Pixiv ----------------------------------------------------------------------------------

def pixiv(req):
    logged_in = account("pixiv", req) is not None
    if req.path == "/dashboard/works":
        if not logged_in:
            return redirect("https://accounts.pixiv.net/login?return_to=" + urllib.parse.quote(req.url, safe=""))
        return html_response("<html><body>作品管理</body></html>")
    m = re.match(r"/ajax/illust/(\d+)(/pages)?$", req.path)
    if not m:
        return html_response("<html><body>pixiv</body></html>")
    p = post("pixiv", m.group(1))
    if not p:
        return json_response({"error": True, "message": "尚无此页", "body": []}, 404)
    if p.get("login") and not logged_in:
        return json_response({"error": True, "message": "该作品已被删除，或作品ID不存在。", "body": []})
    images = p.get("images", [])
    if m.group(2):
        return json_response({"error": False, "message": "", "body": [
            {"urls": {"thumb_mini": img["url"], "original": img["url"]}, "width": 1200, "height": 1600} for img in images]})
    created = datetime.datetime.fromtimestamp(p.get("time", 0), datetime.timezone(datetime.timedelta(hours=9)))
    return json_response({"error": False, "message": "", "body": {
        "illustId": p["id"], "illustTitle": p.get("title", ""), "title": p.get("title", ""),
        "description": p.get("text", ""), "illustType": p.get("type", 0), "createDate": created.isoformat(),
        "userName": p.get("author", ""), "pageCount": len(images),
        "urls": {"original": images[0]["url"] if images else None}}})


def pixiv_accounts(req):
    return html_response("<html><body>登录 pixiv</body></html>")


ROUTES = [
    ({"api.bilibili.com"}, bili_api),
    ({"b23.tv", "bili2233.cn"}, bili_short),
    ({"www.bilibili.com", "m.bilibili.com"}, bili_www),
    ({"ttwid.bytedance.com"}, ttwid),
    ({"www.iesdouyin.com", "m.douyin.com"}, iesdouyin),
    ({"aweme.snssdk.com"}, aweme_play),
    ({"v.douyin.com"}, douyin_short),
    ({"v.kuaishou.com", "kspurl.com"}, kuaishou_short),
    ({"www.kuaishou.com", "kuaishou.com"}, kuaishou_www),
    ({"v.m.chenzhongtech.com"}, kuaishou_mobile),
    ({"m.weibo.cn"}, weibo_mobile),
    ({"h5.video.weibo.com"}, weibo_component),
    ({"t.cn"}, weibo_short),
    ({"www.acfun.cn", "m.acfun.cn"}, acfun),
    ({"www.xiaohongshu.com"}, xhs),
    ({"xhslink.com"}, xhs_short),
    ({"www.pixiv.net"}, pixiv),
    ({"accounts.pixiv.net"}, pixiv_accounts),
]

load_seed()
