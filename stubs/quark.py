"""Stands in for the Quark and UC cloud drives (one backend family): the web hosts pan.quark.cn /
drive.uc.cn (account info) and the API hosts drive-pc.quark.cn / pc-api.uc.cn (`/1/clouddrive/...`).

It keeps, per drive, accounts (a login cookie `__pus=<token>`, a nickname, a session cookie `__puus`
it renews through Set-Cookie, a folder tree of its own) and the shares made from them, so listing,
create folder, rename, move, delete, share, save-from-share and quota work on that state, and each
download link it hands out is served as the file's bytes. Guests get a device session cookie `pugs`.
Answers: {"status": 200, "code": 0, "data": ...}; errors: 31001 login required (HTTP 401),
41004 share gone, 41008 wrong passcode.

Admin: POST /_admin/quark/accounts {"drive": "quark|uc", "token", "nickname", "files": {"a/b.txt": size,
"empty/": 0}, "total": bytes}; POST /_admin/quark/renew {"drive", "token"} (the server renews `__puus`);
POST /_admin/quark/expire {"drive", "token"} (the login lapses).
"""
import itertools
import secrets
import threading
import time
import urllib.parse

from standin import json_response, media

NAME = "quark"
HOSTS = {"pan.quark.cn": ("quark", "web"), "drive-pc.quark.cn": ("quark", "api"),
         "drive.uc.cn": ("uc", "web"), "pc-api.uc.cn": ("uc", "api")}
WEB = {"quark": "https://pan.quark.cn", "uc": "https://drive.uc.cn"}
DL = {"quark": "dl-pc.drive.quark.cn", "uc": "dl-pc.drive.uc.cn"}
ACCOUNTS = {"quark": {}, "uc": {}}  # token -> account
SHARES = {}  # pwd_id -> share
TASKS = {}  # task_id -> data
PUGS = set()
_ids = itertools.count(1)
_lock = threading.RLock()


def new_id(prefix=""):
    return f"{prefix}{next(_ids):06d}{secrets.token_hex(4)}"


def add_account(drive, token, nickname, files=None, total=10 << 30):
    acct = {"drive": drive, "token": token, "nickname": nickname, "puus": secrets.token_hex(8),
            "expired": False, "total": total, "tree": {"0": {"fid": "0", "name": "", "dir": True, "pdir": None, "size": 0}}}
    for path, size in (files or {}).items():
        parent = "0"
        parts = path.strip("/").split("/")
        for i, part in enumerate(parts):
            is_dir = i < len(parts) - 1 or path.endswith("/")
            found = next((f for f in children(acct, parent) if f["name"] == part), None)
            parent = found["fid"] if found else add_file(acct, parent, part, is_dir, 0 if is_dir else size)
    ACCOUNTS[drive][token] = acct
    return acct


def add_file(acct, parent, name, is_dir, size):
    fid = new_id()
    acct["tree"][fid] = {"fid": fid, "name": name, "dir": is_dir, "pdir": parent, "size": size,
                         "mtime": int(time.time() * 1000)}
    return fid


def children(acct, fid):
    return sorted((f for f in acct["tree"].values() if f["pdir"] == fid), key=lambda f: (not f["dir"], f["name"]))


def subtree(acct, fid):
    out = [fid]
    for c in children(acct, fid):
        out += subtree(acct, c["fid"])
    return out


def item(f, token_key="fid_token", share=None):
    return {"fid": f["fid"], "file_name": f["name"], "size": f["size"], "dir": f["dir"], "pdir_fid": f["pdir"] or "",
            token_key: "ft-" + f["fid"], "updated_at": f.get("mtime", 0), "modify_time": f.get("mtime", 0)}


def ok(data=None, metadata=None, headers=None):
    body = {"status": 200, "code": 0, "message": "ok", "data": data if data is not None else {}}
    if metadata is not None:
        body["metadata"] = metadata
    return json_response(body, headers=headers)


def fail(code, message, status=400, headers=None):
    return json_response({"status": status, "code": code, "message": message}, status, headers)


def login(req, drive):
    """The account of the request's cookie and the Set-Cookie renewing its session; (None, error) when logged out."""
    acct = ACCOUNTS[drive].get(req.cookies.get("__pus", ""))
    if acct is None or acct["expired"]:
        return None, fail(31001, "require login [guest]", 401)
    headers = [] if req.cookies.get("__puus") == acct["puus"] else [("Set-Cookie", f"__puus={acct['puus']}; Path=/; HttpOnly")]
    return acct, headers


def task(data):
    tid = new_id("t")
    TASKS[tid] = dict(data, status=2)
    return {"task_id": tid}


def link(drive, host, f):
    url = f"https://{host}/{f['fid']}/{urllib.parse.quote(f['name'])}"
    media(url, max(int(f["size"]), 1))
    return {"fid": f["fid"], "file_name": f["name"], "size": f["size"], "download_url": url}


def share_of(req, body):
    share = SHARES.get(body.get("pwd_id") or req.query.get("pwd_id", ""))
    if share is None or share["stoken"] != (body.get("stoken") or req.query.get("stoken")):
        return None
    return share


def in_share(share, fid):
    owner = share["owner"]
    return fid in owner["tree"] and any(fid in subtree(owner, top) for top in share["fids"])


def copy_into(src, fid, dst, parent):
    f = src["tree"][fid]
    new = add_file(dst, parent, f["name"], f["dir"], f["size"])
    for c in children(src, fid):
        copy_into(src, c["fid"], dst, new)
    return new


def handle(req):
    site = HOSTS.get(req.host)
    if site is None:
        return None
    drive, kind = site
    with _lock:
        return route(req, drive, kind, req.json() if req.method == "POST" and req.body else {})


def route(req, drive, kind, body):
    path = req.path
    if kind == "web":
        if path == "/account/info":
            acct, headers = login(req, drive)
            return headers if acct is None else ok({"nickname": acct["nickname"]}, headers=headers)
        return None
    if path == "/1/clouddrive/file/download" and "fids_token" in body:
        return share_download(req, drive, body)
    if path.startswith("/1/clouddrive/share/sharepage/") and path != "/1/clouddrive/share/sharepage/save":
        return sharepage(req, drive, path.rsplit("/", 1)[1], body)
    acct, headers = login(req, drive)
    if acct is None:
        return headers
    tree = acct["tree"]
    if path == "/1/clouddrive/file" and req.method == "GET":
        pdir = req.query.get("pdir_fid", "0")
        if pdir not in tree:
            return fail(41016, "dir not found")
        files = children(acct, pdir)
        page, size = int(req.query.get("page", 1)), int(req.query.get("size", 50))
        return ok({"list": [item(f) for f in files[(page - 1) * size: page * size]]}, {"_total": len(files)}, headers)
    if path == "/1/clouddrive/file":
        if any(f["name"] == body["file_name"] for f in children(acct, body["pdir_fid"])):
            return fail(23008, "同名文件已存在", headers=headers)
        return ok({"fid": add_file(acct, body["pdir_fid"], body["file_name"], True, 0)}, headers=headers)
    if path == "/1/clouddrive/file/rename":
        tree[body["fid"]]["name"] = body["file_name"]
        return ok(headers=headers)
    if path == "/1/clouddrive/file/move":
        dest = body["to_pdir_fid"]
        if any(dest in subtree(acct, fid) for fid in body["filelist"]):
            return fail(23006, "cannot move into itself", headers=headers)
        for fid in body["filelist"]:
            tree[fid]["pdir"] = dest
        return ok(task({}), headers=headers)
    if path == "/1/clouddrive/file/delete":
        for fid in body["filelist"]:
            for gone in subtree(acct, fid):
                tree.pop(gone, None)
        return ok(task({}), headers=headers)
    if path == "/1/clouddrive/file/download":
        return ok([link(drive, DL[drive], tree[fid]) for fid in body["fids"] if fid in tree], headers=headers)
    if path == "/1/clouddrive/task":
        return ok(TASKS.get(req.query.get("task_id"), {"status": 0}), headers=headers)
    if path == "/1/clouddrive/member":
        used = sum(f["size"] for f in tree.values() if not f["dir"])
        return ok({"total_capacity": acct["total"], "use_capacity": used}, headers=headers)
    if path == "/1/clouddrive/share":
        pwd_id = new_id("s")
        SHARES[pwd_id] = {"owner": acct, "fids": list(body["fid_list"]), "title": body.get("title", ""),
                          "passcode": body.get("passcode", "") if body.get("url_type") == 2 else "",
                          "stoken": secrets.token_hex(12)}
        return ok(task({"share_id": pwd_id}), headers=headers)
    if path == "/1/clouddrive/share/password":
        share = SHARES[body["share_id"]]
        return ok({"share_url": f"{WEB[drive]}/s/{body['share_id']}", "passcode": share["passcode"]}, headers=headers)
    if path == "/1/clouddrive/share/sharepage/save":
        share = share_of(req, body)
        if share is None:
            return fail(41004, "share not found", headers=headers)
        if body["to_pdir_fid"] not in tree:
            return fail(41016, "dir not found", headers=headers)
        tops = [copy_into(share["owner"], fid, acct, body["to_pdir_fid"])
                for fid, tok in zip(body["fid_list"], body["fid_token_list"]) if in_share(share, fid) and tok == "ft-" + fid]
        return ok(task({"save_as": {"save_as_top_fids": tops}}), headers=headers)
    return fail(404, "no such api " + path, 404)


def sharepage(req, drive, what, body):
    if what == "token":
        share = SHARES.get(body.get("pwd_id", ""))
        if share is None or share["owner"]["drive"] != drive:
            return fail(41004, "share not found")
        if share["passcode"] and body.get("passcode") != share["passcode"]:
            return fail(41008, "share pwd error")
        return ok({"stoken": share["stoken"], "title": share["title"], "first_fid": share["fids"][0]})
    share = share_of(req, body)
    if share is None:
        return fail(41004, "share not found")
    pdir = req.query.get("pdir_fid", "0")
    owner = share["owner"]
    files = [owner["tree"][f] for f in share["fids"] if f in owner["tree"]] if pdir == "0" else \
        children(owner, pdir) if in_share(share, pdir) else []
    page, size = int(req.query.get("_page", 1)), int(req.query.get("_size", 50))
    return ok({"list": [item(f, "share_fid_token") for f in files[(page - 1) * size: page * size]]}, {"_total": len(files)})


def share_download(req, drive, body):
    share = share_of(req, body)
    if share is None:
        return fail(41004, "share not found")
    fid, token = body["fids"][0], body["fids_token"][0]
    if not in_share(share, fid) or token != "ft-" + fid:
        return fail(41010, "file not in share")
    acct = ACCOUNTS[drive].get(req.cookies.get("__pus", ""))
    if acct is not None and not acct["expired"]:
        return ok([link(drive, DL[drive], share["owner"]["tree"][fid])])
    if req.cookies.get("__pus"):
        return fail(31001, "require login [guest]", 401)
    pugs = req.cookies.get("pugs")
    if pugs not in PUGS:
        pugs = secrets.token_hex(8)
        PUGS.add(pugs)
        return fail(31001, "require login [guest]", 401, [("Set-Cookie", f"pugs={pugs}; Path=/")])
    return ok([link(drive, f"dl-guest-{pugs[:6]}.drive.{drive}.cn", share["owner"]["tree"][fid])])


def admin(req):
    body = req.json() if req.body else {}
    with _lock:
        if req.path == "/accounts":
            acct = add_account(body.get("drive", "quark"), body["token"], body.get("nickname", ""), body.get("files"),
                               body.get("total", 10 << 30))
            return json_response({"cookie": f"__pus={acct['token']}"})
        if req.path == "/renew":
            ACCOUNTS[body.get("drive", "quark")][body["token"]]["puus"] = secrets.token_hex(8)
            return json_response({"ok": True})
        if req.path == "/expire":
            ACCOUNTS[body.get("drive", "quark")][body["token"]]["expired"] = True
            return json_response({"ok": True})
    return None
