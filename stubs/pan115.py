"""Stands in for the 115 drive's web API (my.115.com, webapi.115.com) as Pan115Api calls it: account
info, quota, paged listing, create folder, rename, move, delete, share creation, download
addresses, and for shares: snapshot listing (with the receive code), download address, receive
(save to one's own drive).

It keeps accounts in memory, each with its own folder tree (id -> node, root "0"), and the shares
made from them; every operation changes that state. Download addresses are served as bytes
(content derived from the file). A request is logged in when its Cookie holds an account's UID.

Seeded: account cookie `UID=standin-115-1; CID=c; SEID=s` (115测试号, standin@example.com) with a
few folders and files, a second account `UID=standin-115-2`, and the share
https://115.com/s/standin115?password=x115.
Admin: POST /_admin/pan115/accounts {"cookie": "UID=...", "name", "email", "files": [{"path",
"size"}]} (a path ending in "/" is a folder); POST /_admin/pan115/shares {"cookie", "paths",
"code", "receive_code"} shares top-level paths of that account.
"""
import itertools
import secrets
import threading
import time

from standin import json_response, media

NAME = "pan115"
ACCOUNTS = {}  # UID -> {"user_id", "name", "email", "nodes": {id: node}}
SHARES = {}  # share_code -> {"owner", "ids", "receive_code", "title"}
_ids = itertools.count(3000001)
_lock = threading.RLock()


def add_node(nodes, parent, name, isdir, size=0):
    for n in nodes.values():
        if n["parent"] == parent and n["name"] == name:
            return n
    nid = str(next(_ids))
    nodes[nid] = {"id": nid, "parent": parent, "name": name, "dir": isdir, "size": 0 if isdir else int(size),
                  "pc": secrets.token_hex(8), "t": str(int(time.time()))}
    return nodes[nid]


def add_path(nodes, path, size):
    parts = [p for p in path.split("/") if p]
    parent = "0"
    for i, part in enumerate(parts):
        isdir = i < len(parts) - 1 or path.endswith("/")
        parent = add_node(nodes, parent, part, isdir, size)["id"]


def add_account(a):
    uid = dict(p.strip().split("=", 1) for p in a["cookie"].split(";") if "=" in p)["UID"]
    with _lock:
        nodes = {}
        for f in a.get("files", []):
            add_path(nodes, f["path"], f.get("size", 0))
        ACCOUNTS[uid] = {"user_id": str(next(_ids)), "name": a.get("name", "115用户"), "email": a.get("email", ""),
                         "nodes": nodes}


def top(nodes, name):
    return next(n["id"] for n in nodes.values() if n["parent"] == "0" and n["name"] == name)


def add_share(owner, ids, receive_code=None, code=None):
    code = code or secrets.token_hex(5)
    nodes = ACCOUNTS[owner]["nodes"]
    SHARES[code] = {"owner": owner, "ids": ids, "receive_code": receive_code or secrets.token_hex(2),
                    "title": nodes[ids[0]]["name"]}
    return code


add_account({"cookie": "UID=standin-115-1", "name": "115测试号", "email": "standin@example.com", "files": [
    {"path": "/文档/说明.txt", "size": 3000}, {"path": "/文档/资料/表格.xlsx", "size": 20000},
    {"path": "/视频/", "size": 0}, {"path": "/共享/readme.md", "size": 1200}, {"path": "/共享/图片/cover.png", "size": 5000}]})
add_account({"cookie": "UID=standin-115-2", "name": "115第二号", "files": [{"path": "/备份/", "size": 0}]})
add_share("standin-115-1", [top(ACCOUNTS["standin-115-1"]["nodes"], "共享")], "x115", "standin115")


def admin(req):
    body = req.json() if req.method == "POST" else {}
    if req.path == "/accounts" and req.method == "POST":
        add_account(body)
        return json_response({"ok": True})
    if req.path == "/shares" and req.method == "POST":
        with _lock:
            uid = dict(p.strip().split("=", 1) for p in body["cookie"].split(";") if "=" in p)["UID"]
            nodes = ACCOUNTS[uid]["nodes"]
            code = add_share(uid, [top(nodes, p.strip("/")) for p in body["paths"]], body.get("receive_code"), body.get("code"))
        return json_response({"ok": True, "link": f"https://115.com/s/{code}?password={SHARES[code]['receive_code']}"})
    return None


def fail(errno, error):
    return json_response({"state": False, "errno": errno, "error": error})


def ok(**kw):
    return json_response({"state": True, **kw})


def item(n):
    if n["dir"]:
        return {"cid": n["id"], "pid": n["parent"], "n": n["name"], "t": n["t"]}
    return {"fid": n["id"], "cid": n["parent"], "n": n["name"], "s": n["size"], "pc": n["pc"], "t": n["t"]}


def children(nodes, cid):
    return sorted((n for n in nodes.values() if n["parent"] == cid), key=lambda n: (not n["dir"], n["name"]))


def paged(entries, req):
    off, limit = int(req.query.get("offset", 0)), int(req.query.get("limit", 115))
    return [item(n) for n in entries[off: off + limit]]


def subtree(nodes, nid):
    out = [nid]
    for n in list(nodes.values()):
        if n["parent"] == nid:
            out += subtree(nodes, n["id"])
    return out


def copy_into(src, nid, dst, parent):
    n = src[nid]
    new = add_node(dst, parent, n["name"], n["dir"], n["size"])
    for c in children(src, nid):
        copy_into(src, c["id"], dst, new["id"])


def indexed(form, name):
    return [v for k, v in sorted(form.items()) if k.startswith(name + "[")]


def serve_file(n):
    url = f"https://cdn.115cdn.net/file/{n['pc']}"
    media(url, n["size"])
    return url


def handle(req):
    if req.host not in ("my.115.com", "webapi.115.com"):
        return None
    with _lock:
        return route(req)


def route(req):
    acct = ACCOUNTS.get(req.cookies.get("UID", ""))
    form = req.form() if req.method == "POST" else {}
    path = req.path
    if path == "/share/snap":
        return snap(req)
    if acct is None:
        return fail(99, "请重新登录")
    nodes = acct["nodes"]
    if req.host == "my.115.com":
        return ok(data={"user_id": acct["user_id"], "user_name": acct["name"], "email": acct["email"]})
    if path == "/files/index_info":
        used = sum(n["size"] for n in nodes.values())
        return ok(data={"space_info": {"all_total": {"size": 15 * 1024 ** 4}, "all_use": {"size": used}}})
    if path == "/files":
        cid = req.query.get("cid", "0")
        if cid != "0" and cid not in nodes:
            return fail(20130827, "目录不存在")
        entries = children(nodes, cid)
        return ok(count=len(entries), data=paged(entries, req), path=[])
    if path == "/files/add":
        if any(n["parent"] == form["pid"] and n["name"] == form["cname"] for n in nodes.values()):
            return fail(20004, "该目录名称已存在。")
        n = add_node(nodes, form["pid"], form["cname"], True)
        return ok(cid=n["id"], cname=n["name"])
    if path == "/files/batch_rename":
        for k, v in form.items():
            nodes[k[len("files_new_name["):-1]]["name"] = v
        return ok()
    if path == "/files/move":
        for fid in indexed(form, "fid"):
            if form["pid"] in subtree(nodes, fid) or form["pid"] != "0" and form["pid"] not in nodes:
                return fail(20130827, "不能移动到该目录")
            nodes[fid]["parent"] = form["pid"]
        return ok()
    if path == "/rb/delete":
        for fid in indexed(form, "fid"):
            for nid in subtree(nodes, fid) if fid in nodes else []:
                nodes.pop(nid, None)
        return ok()
    if path == "/share/send":
        ids = form["file_ids"].split(",")
        code = add_share(req.cookies["UID"], ids)
        return ok(data={"share_code": code, "receive_code": SHARES[code]["receive_code"],
                        "share_url": f"https://115.com/s/{code}"})
    if path == "/files/download":
        n = next((n for n in nodes.values() if n["pc"] == req.query.get("pickcode") and not n["dir"]), None)
        if n is None:
            return fail(50003, "文件不存在")
        return ok(file_url=serve_file(n), file_name=n["name"], file_size=str(n["size"]))
    if path in ("/share/downurl", "/share/receive"):
        share = SHARES.get(form.get("share_code", ""))
        if share is None or form.get("receive_code") != share["receive_code"]:
            return fail(4100012, "访问码错误")
        src = ACCOUNTS[share["owner"]]["nodes"]
        ids = form["file_id"].split(",")
        if any(i not in src or not in_share(share, src, i) for i in ids):
            return fail(4100005, "文件不存在")
        if path == "/share/downurl":
            n = src[ids[0]]
            return ok(data={"file_name": n["name"], "file_size": n["size"], "url": {"url": serve_file(n)}})
        for i in ids:
            copy_into(src, i, nodes, form.get("cid", "0"))
        return ok()
    return fail(1, "未知接口")


def in_share(share, nodes, nid):
    while nid != "0":
        if nid in share["ids"]:
            return True
        nid = nodes[nid]["parent"]
    return False


def snap(req):
    share = SHARES.get(req.query.get("share_code", ""))
    if share is None:
        return fail(4100009, "分享已取消")
    if req.query.get("receive_code") != share["receive_code"]:
        return fail(4100012, "访问码错误")
    src = ACCOUNTS[share["owner"]]["nodes"]
    cid = req.query.get("cid", "0")
    if cid == "0":
        entries = [src[i] for i in share["ids"] if i in src]
    elif cid in src and in_share(share, src, cid):
        entries = children(src, cid)
    else:
        return fail(4100005, "目录不存在")
    return ok(data={"shareinfo": {"share_title": share["title"]}, "count": len(entries), "list": paged(entries, req)})
