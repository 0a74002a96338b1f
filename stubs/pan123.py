"""Stands in for 123pan (123云盘): the web API on yun.123pan.cn (/b/api/..., a bearer token from the
web login), the guest share download hosts (www.123865.com, <UserID>.share.123pan.cn) and the download
CDN (*.cjjd19.com).

It keeps accounts (token, nickname, phone) each with a folder tree, and shares (key, password, files);
list/create/rename/move/delete/share/save-from-share change that state, and download addresses are
served as bytes. Admin: POST /_admin/pan123/accounts {"token", "nickname", "passport", "tree": {name: size
or {...}}} adds an account; POST /_admin/pan123/expire {"token"} ends its login.
"""
import secrets
import threading

from drive_tree import Tree, etag
from standin import json_response, media

NAME = "pan123"
TREE = Tree()
ACCOUNTS = {}  # token -> {uid, nickname, passport, expired}
SHARES = {}  # key -> {uid, pwd, ids, name}
_lock = threading.Lock()
_uids = iter(range(1800000001, 1900000000))
CDN = "https://dl.cjjd19.com"


def admin(req):
    body = req.json() if req.body else {}
    if req.path == "/accounts" and req.method == "POST":
        with _lock:
            uid = next(_uids)
            ACCOUNTS[body["token"]] = {"uid": uid, "nickname": body.get("nickname", ""),
                                       "passport": body.get("passport", ""), "expired": False}
        TREE.seed(uid, "0", body.get("tree", {}))
        return json_response({"uid": uid})
    if req.path == "/expire" and req.method == "POST":
        ACCOUNTS[body["token"]]["expired"] = True
        return json_response({"ok": True})
    return None


def ok(data=None):
    return json_response({"code": 0, "message": "ok", "data": data or {}})


def fail(code, message, status=200):
    return json_response({"code": code, "message": message, "data": None}, status)


def user(req):
    token = req.header("authorization").removeprefix("Bearer ").strip()
    acc = ACCOUNTS.get(token)
    return acc if acc and not acc["expired"] else None


def info(node):
    return {"FileId": int(node["id"]), "FileName": node["name"], "Type": 1 if node["dir"] else 0,
            "Size": node["size"], "ParentFileId": int(node["parent"]), "CreateAt": node["created"],
            "S3KeyFlag": f"{node['owner']}-0", "Etag": "" if node["dir"] else etag(node)}


def page(req, nodes):
    p, limit = int(req.query.get("Page", 1)), int(req.query.get("limit", 100))
    chunk = nodes[(p - 1) * limit: p * limit]
    more = p * limit < len(nodes)
    return ok({"InfoList": [info(n) for n in chunk], "Next": str(p + 1) if more else "-1", "Total": len(nodes)})


def download_url(node):
    url = f"{CDN}/{node['owner']}/{etag(node)}/{node['name']}"
    media(url, node["size"])
    return url


def share_nodes(req, share, parent):
    """The files of a share under `parent` ("0": its top), None when `parent` is outside it."""
    if parent in ("0", ""):
        return [TREE.nodes[i] for i in share["ids"] if i in TREE.nodes]
    if not TREE.within(parent, set(share["ids"])):
        return None
    return TREE.children(share["uid"], parent)


def open_share(key, pwd):
    share = SHARES.get(key)
    if share is None:
        return None, fail(5113, "分享不存在或已失效")
    if share["pwd"] and share["pwd"] != pwd:
        return None, fail(5103, "提取码错误")
    return share, None


def api(req):
    path = req.path
    if path == "/b/api/share/get":
        share, err = open_share(req.query.get("shareKey", ""), req.query.get("SharePwd", ""))
        if err:
            return err
        nodes = share_nodes(req, share, req.query.get("ParentFileId", "0"))
        return fail(5113, "文件不在分享中") if nodes is None else page(req, nodes)
    acc = user(req)
    if acc is None:
        return fail(401, "token is expired", 401)
    uid = acc["uid"]
    body = req.json() if req.method == "POST" and req.body else {}
    if path == "/b/api/user/info":
        return ok({"UID": uid, "Nickname": acc["nickname"], "Passport": acc["passport"],
                   "SpaceUsed": TREE.used(uid), "SpacePermanent": 2 * 1024 ** 4})
    if path == "/b/api/file/list/new":
        return page(req, TREE.children(uid, req.query.get("parentFileId", "0")))
    if path == "/b/api/file/upload_request" and body.get("type") == 1:
        parent = str(body.get("parentFileId", 0))
        if parent != "0" and TREE.get(uid, parent) is None:
            return fail(1, "目标文件夹不存在")
        return ok({"Info": info(TREE.add(uid, parent, body["fileName"], True))})
    if path == "/b/api/file/rename":
        node = TREE.get(uid, body.get("fileId"))
        if node is None:
            return fail(1, "文件不存在")
        node["name"] = body["fileName"]
        return ok()
    if path == "/b/api/file/trash":
        for item in body.get("fileTrashInfoList", []):
            TREE.remove(uid, item["FileId"])
        return ok()
    if path == "/b/api/file/mod_pid":
        parent = str(body.get("parentFileId", 0))
        if parent != "0" and TREE.get(uid, parent) is None:
            return fail(1, "目标文件夹不存在")
        if not all(TREE.move(uid, item["FileId"], parent) for item in body.get("fileIdList", [])):
            return fail(1, "不能移动到自身或其子文件夹")
        return ok()
    if path == "/b/api/share/create":
        ids = [i for i in str(body.get("fileIdList", "")).split(",") if TREE.get(uid, i)]
        if not ids:
            return fail(1, "请选择要分享的文件")
        key = f"{secrets.token_hex(3)}-{secrets.token_hex(2)}"
        SHARES[key] = {"uid": uid, "pwd": body.get("sharePwd", ""), "ids": ids, "name": body.get("shareName", "")}
        return ok({"ShareKey": key})
    if path == "/b/api/file/download_info":
        node = TREE.get(uid, body.get("fileId"))
        if node is None or node["dir"] or etag(node) != body.get("etag"):
            return fail(1, "文件不存在")
        return ok({"DownloadUrl": download_url(node)})
    if path == "/b/api/share/download/info":
        share, err = open_share(body.get("ShareKey", ""), body.get("SharePwd", ""))
        if err:
            return err
        node = TREE.nodes.get(str(body.get("FileID")))
        if node is None or not TREE.within(node["id"], set(share["ids"])):
            return fail(1, "文件不在分享中")
        return ok({"DownloadURL": download_url(node)})
    if path == "/b/api/file/copy/async":
        share, err = open_share(body.get("shareKey", ""), body.get("sharePwd", ""))
        if err:
            return err
        target = str(body.get("targetFileId", 0))
        for item in body.get("fileList", []):
            node = TREE.nodes.get(str(item["fileId"]))
            if node is None or not TREE.within(node["id"], set(share["ids"])):
                return fail(1, "文件不在分享中")
            TREE.copy(node, uid, target)
        return ok()
    return fail(404, f"no such api {path}", 404)


def guest(req):
    """The guest download: the share's owner, the traffic check, then a download node on the CDN."""
    if req.host == "www.123865.com" and req.path == "/gsb/s/share-key":
        share = SHARES.get(req.query.get("shareKey", ""))
        return json_response({"info": {"code": 0, "data": {"UserID": share["uid"]}} if share else {"code": 1}})
    body = req.json() if req.body else {}
    share = SHARES.get(body.get("shareKey") or body.get("ShareKey") or "")
    if share is None or req.host != f"{share['uid']}.share.123pan.cn":
        return fail(1, "分享不存在")
    if req.path == "/api/share/download/traffic/check":
        return ok({"isBlocked": bool(share["pwd"]), "isPay": False, "isTrafficExceeded": False})
    if req.path == "/api/v2/share/download/info":
        node = TREE.nodes.get(str(body.get("FileID")))
        if node is None or not TREE.within(node["id"], set(share["ids"])) or body.get("Etag") != etag(node):
            return fail(1, "文件不在分享中")
        url = download_url(node)
        return ok({"fileId": node["id"], "downloadPath": url[len(CDN):], "dispatchList": [{"prefix": CDN + ":443"}]})
    return None


def handle(req):
    if req.host == "yun.123pan.cn" and req.path.startswith("/b/api/"):
        return api(req)
    if req.host == "www.123865.com" or req.host.endswith(".share.123pan.cn"):
        return guest(req)
    return None
