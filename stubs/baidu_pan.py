"""Stands in for Baidu Netdisk's web API (pan.baidu.com) as BaiduApi calls it: account variables
(bdstoken, uk, username), quota, paged listing, create folder, rename/move/delete (filemanager),
share creation, file metas with download links, and for shares: verify the code, list, transfer.

It keeps accounts in memory, each with its own file tree (path -> entry), and the shares made from
them; every operation changes that state. Download links are served as bytes (content derived from
the file). A request is logged in when its Cookie holds an account's BDUSS; a share is opened with
the BDCLND value /share/verify hands out.

Seeded: account cookie `BDUSS=standin-baidu-1` (百度测试号) with a few folders and files, a second
account `BDUSS=standin-baidu-2`, and the share https://pan.baidu.com/s/1standinbd (code abcd).
Admin: POST /_admin/baidu/accounts {"cookie": "BDUSS=...", "name", "files": [{"path", "size"}]},
where a path ending in "/" is a folder; POST /_admin/baidu/shares {"cookie", "paths", "pwd",
"surl"} shares paths of that account.
"""
import itertools
import json
import secrets
import threading
import time

from standin import json_response, media

NAME = "baidu"
HOSTS = ("pan.baidu.com", "yun.baidu.com")
ACCOUNTS = {}  # BDUSS -> {"name", "uk", "bdstoken", "files": {path: entry}}
SHARES = {}  # surl -> {"owner": BDUSS, "paths", "pwd", "shareid", "randsk": set()}
_ids = itertools.count(100001)
_lock = threading.RLock()


def parent_of(path):
    return path.rsplit("/", 1)[0] or "/"


def add_entry(files, path, isdir, size=0):
    path = "/" + path.strip("/")
    if path == "/" or path in files:
        return files.get(path)
    add_entry(files, parent_of(path), True)
    files[path] = {"fs_id": next(_ids), "path": path, "isdir": 1 if isdir else 0,
                   "size": 0 if isdir else int(size), "server_mtime": int(time.time())}
    return files[path]


def add_account(a):
    bduss = a["cookie"].split("=", 1)[1]
    with _lock:
        files = {}
        for f in a.get("files", []):
            add_entry(files, f["path"], f["path"].endswith("/"), f.get("size", 0))
        ACCOUNTS[bduss] = {"name": a.get("name", "百度用户"), "uk": next(_ids), "bdstoken": secrets.token_hex(16),
                           "files": files}


def add_share(owner, paths, pwd, surl=None):
    surl = surl or secrets.token_hex(5)
    SHARES[surl] = {"owner": owner, "paths": ["/" + p.strip("/") for p in paths], "pwd": pwd,
                    "shareid": next(_ids), "randsk": set()}
    return surl


add_account({"cookie": "BDUSS=standin-baidu-1", "name": "百度测试号", "files": [
    {"path": "/文档/说明.txt", "size": 3000}, {"path": "/文档/资料/表格.xlsx", "size": 20000},
    {"path": "/视频/", "size": 0}, {"path": "/大文件.iso", "size": 80 * 1024 * 1024},
    {"path": "/分享资料/readme.md", "size": 1200}, {"path": "/分享资料/图片/cover.png", "size": 5000}]})
add_account({"cookie": "BDUSS=standin-baidu-2", "name": "百度第二号", "files": [{"path": "/备份/", "size": 0}]})
add_share("standin-baidu-1", ["/分享资料"], "abcd", "standinbd")


def admin(req):
    body = req.json() if req.method == "POST" else {}
    if req.path == "/accounts" and req.method == "POST":
        add_account(body)
        return json_response({"ok": True})
    if req.path == "/shares" and req.method == "POST":
        with _lock:
            surl = add_share(body["cookie"].split("=", 1)[1], body["paths"], body.get("pwd", ""), body.get("surl"))
        return json_response({"ok": True, "link": f"https://pan.baidu.com/s/1{surl}"})
    return None


def err(errno, msg=""):
    return json_response({"errno": errno, "show_msg": msg})


def ok(**kw):
    return json_response({"errno": 0, **kw})


def children(files, d):
    d = "/" + d.strip("/") if d.strip("/") else "/"
    return sorted((e for p, e in files.items() if parent_of(p) == d), key=lambda e: (-e["isdir"], e["path"]))


def item(e):
    return {**e, "server_filename": e["path"].rsplit("/", 1)[-1]}


def page_of(entries, req):
    page, num = int(req.query.get("page", 1)), int(req.query.get("num", 1000))
    return [item(e) for e in entries[(page - 1) * num: page * num]]


def by_fsid(files, fs_id):
    return next((e for e in files.values() if e["fs_id"] == int(fs_id)), None)


def copy_tree(src, src_path, dst, dst_dir):
    """Copies src_path (and what is under it) from tree src into folder dst_dir of tree dst."""
    target = dst_dir.rstrip("/") + "/" + src_path.rsplit("/", 1)[-1]
    if target in dst:
        return None
    for p, e in sorted(src.items()):
        if p == src_path or p.startswith(src_path + "/"):
            add_entry(dst, target + p[len(src_path):], e["isdir"], e["size"])
    return dst[target]


def move_or_delete(files, op, entries):
    for x in entries:
        path = x if isinstance(x, str) else x["path"]
        if path not in files:
            return err(-9 if op == "delete" else 31066, "文件不存在")
        moved = {p: e for p, e in files.items() if p == path or p.startswith(path + "/")}
        for p in moved:
            del files[p]
        if op == "delete":
            continue
        new = (x["dest"].rstrip("/") + "/" + x["newname"]) if op == "move" else parent_of(path).rstrip("/") + "/" + x["newname"]
        if new in files:
            files.update(moved)
            return err(-8, "文件已存在")
        for p, e in moved.items():
            e["path"] = new + p[len(path):]
            files[e["path"]] = e
    return ok(info=[])


def handle(req):
    if req.host not in HOSTS:
        return None
    with _lock:
        return route(req)


def route(req):
    cookies = req.cookies
    acct = ACCOUNTS.get(cookies.get("BDUSS", ""))
    path = req.path
    if path.startswith("/share/verify") or path == "/share/list":
        return share_route(req, acct, cookies)
    if acct is None:
        return err(-6, "身份验证失败")
    files = acct["files"]
    form = req.form() if req.method == "POST" else {}
    if path != "/api/gettemplatevariable" and req.method == "POST" and req.query.get("bdstoken") != acct["bdstoken"]:
        return err(-6, "bdstoken 无效")
    if path == "/api/gettemplatevariable":
        return ok(result={"bdstoken": acct["bdstoken"], "uk": acct["uk"], "username": acct["name"]})
    if path == "/api/quota":
        return ok(total=2 * 1024 ** 4, used=sum(e["size"] for e in files.values()))
    if path == "/api/list":
        d = req.query.get("dir", "/")
        if d != "/" and d not in files:
            return err(31066, "文件不存在")
        return ok(list=page_of(children(files, d), req))
    if path == "/api/create":
        p = "/" + form["path"].strip("/")
        if p in files:
            return err(-8, "文件已存在")
        e = add_entry(files, p, True)
        return ok(fs_id=e["fs_id"], path=p, isdir=1)
    if path == "/api/filemanager":
        return move_or_delete(files, req.query.get("opera"), json.loads(form.get("filelist", "[]")))
    if path == "/share/set":
        paths = [e["path"] for e in (by_fsid(files, i) for i in json.loads(form["fid_list"])) if e]
        if not paths:
            return err(-3, "文件不存在")
        surl = add_share(cookies["BDUSS"], paths, form.get("pwd", ""))
        return ok(link=f"https://pan.baidu.com/s/1{surl}", shareid=SHARES[surl]["shareid"])
    if path == "/rest/2.0/xpan/multimedia":
        out = []
        for i in json.loads(req.query.get("fsids", "[]")):
            e = by_fsid(files, i)
            if e and not e["isdir"]:
                url = f"https://d.pcs.baidu.com/file/{e['fs_id']}"
                media(url, e["size"])
                out.append({**item(e), "dlink": url})
        return ok(list=out)
    if path == "/share/transfer":
        share = next((s for s in SHARES.values() if s["shareid"] == int(req.query.get("shareid", 0))), None)
        if share is None or cookies.get("BDCLND") not in share["randsk"]:
            return err(-9, "提取码错误")
        dest = form.get("path", "/")
        if dest != "/" and dest not in files:
            return err(31066, "目录不存在")
        src = ACCOUNTS[share["owner"]]["files"]
        done = []
        for i in json.loads(form["fsidlist"]):
            e = by_fsid(src, i)
            if e is None or not in_share(share, e["path"]):
                return err(-3, "文件不存在")
            to = copy_tree(src, e["path"], files, dest)
            if to is None:
                return err(12, "文件已存在")
            done.append({"from": e["path"], "to": to["path"], "from_fs_id": e["fs_id"], "to_fs_id": to["fs_id"]})
        return ok(extra={"list": done})
    return err(2, "参数错误")


def in_share(share, path):
    return any(path == p or path.startswith(p + "/") for p in share["paths"])


def share_route(req, acct, cookies):
    if req.path.startswith("/share/verify"):
        share = SHARES.get(req.query.get("surl", ""))
        if share is None:
            return err(105, "链接不存在")
        if req.form().get("pwd", "") != share["pwd"]:
            return err(-9, "提取码错误")
        randsk = secrets.token_urlsafe(12)
        share["randsk"].add(randsk)
        return ok(randsk=randsk)
    share = SHARES.get(req.query.get("shorturl", ""))
    if share is None:
        return err(105, "链接不存在")
    if cookies.get("BDCLND") not in share["randsk"]:
        return err(-9, "提取码错误")
    owner = ACCOUNTS[share["owner"]]
    d = req.query.get("dir", "")
    if req.query.get("root") == "1" or not d:
        entries = [owner["files"][p] for p in share["paths"] if p in owner["files"]]
    elif in_share(share, d):
        entries = children(owner["files"], d)
    else:
        return err(-3, "文件不存在")
    title = share["paths"][0].rsplit("/", 1)[-1]
    return ok(list=page_of(entries, req), share_id=share["shareid"], uk=owner["uk"], title=title)
