"""Stands in for the 139 cloud drive (移动云盘 / 和彩云): the web API on yun.139.com (/orchestration/...,
the Authorization header "Basic base64(platform:phone:token)" the web login keeps in its `authorization`
cookie) and its download host (download.yun.139.com).

It keeps accounts each with a folder tree, and shares (link id, password, folders and files);
list/create/rename/move/delete/share/save-from-share change that state, and download addresses are
served as bytes. Admin: POST /_admin/c139/accounts {"phone", "nickname", "tree": {name: size or {...}}}
adds an account and answers its "authorization" and web "cookie"; POST /_admin/c139/expire
{"authorization"} ends its login.
"""
import base64
import secrets

from drive_tree import Tree
from standin import json_response, media

NAME = "c139"
TREE = Tree()
ACCOUNTS = {}  # authorization (without "Basic ") -> {phone, nickname, expired}
SHARES = {}  # link id -> {owner, pwd, ids}
BASE = "/orchestration/personalCloud"


def admin(req):
    body = req.json() if req.body else {}
    if req.path == "/accounts" and req.method == "POST":
        auth = base64.b64encode(f"pc:{body['phone']}:{secrets.token_hex(8)}".encode()).decode()
        ACCOUNTS[auth] = {"phone": body["phone"], "nickname": body.get("nickname", ""), "expired": False}
        TREE.seed(auth, "root", body.get("tree", {}))
        return json_response({"authorization": "Basic " + auth,
                              "cookie": f"ORCHES-C-TOKEN={secrets.token_hex(6)}; authorization=Basic {auth}"})
    if req.path == "/expire" and req.method == "POST":
        ACCOUNTS[body["authorization"].removeprefix("Basic ")]["expired"] = True
        return json_response({"ok": True})
    return None


def ok(data=None):
    return json_response({"success": True, "code": "0", "message": "", "data": data or {}})


def fail(message, code="9000"):
    return json_response({"success": False, "code": code, "message": message, "data": None})


def account(req):
    auth = req.header("authorization").removeprefix("Basic ").strip()
    acc = ACCOUNTS.get(auth)
    return auth if acc and not acc["expired"] else None


def listing(nodes, body):
    start, end = int(body.get("startNumber", 1)), int(body.get("endNumber", 100))
    chunk = nodes[start - 1:end]
    return ok({"nodeCount": len(nodes),
               "catalogList": [{"catalogID": n["id"], "catalogName": n["name"], "updateTime": n["created"]}
                               for n in chunk if n["dir"]],
               "contentList": [{"contentID": n["id"], "contentName": n["name"], "contentSize": n["size"],
                                "updateTime": n["created"]} for n in chunk if not n["dir"]]})


def download_url(node):
    url = f"https://download.yun.139.com/file/{node['id']}/{node['name']}"
    media(url, node["size"])
    return url


def picked(body, owner):
    ids = list(body.get("caIDLst") or body.get("catalogInfoList") or []) + \
        list(body.get("coIDLst") or body.get("contentInfoList") or [])
    nodes = [TREE.get(owner, i) for i in ids] if owner else [TREE.nodes.get(str(i)) for i in ids]
    return None if not nodes or None in nodes else nodes


def open_share(body):
    share = SHARES.get(body.get("linkID", ""))
    if share is None:
        return None, fail("分享链接不存在或已失效", "9441")
    if share["pwd"] != body.get("passwd", ""):
        return None, fail("提取码错误", "9442")
    return share, None


def outlink(req, body):
    path = req.path.removeprefix(BASE + "-rebuild/outlink/v1.0/")
    if path in ("getOutLinkInfo", "getContentDownloadUrl", "saveToDisk"):
        share, err = open_share(body)
        if err:
            return err
        ids = set(share["ids"])
        if path == "getOutLinkInfo":
            parent = body.get("pCaID", "root")
            if parent == "root":
                return listing([TREE.nodes[i] for i in share["ids"] if i in TREE.nodes], body)
            if not TREE.within(parent, ids):
                return fail("目录不在分享中")
            return listing(TREE.children(share["owner"], parent), body)
        if path == "getContentDownloadUrl":
            node = TREE.nodes.get(str(body.get("coID")))
            if node is None or node["dir"] or not TREE.within(node["id"], ids):
                return fail("文件不在分享中")
            return ok({"downloadURL": download_url(node)})
        owner = account(req)
        if owner is None:
            return fail("登录已失效", "401")
        nodes = picked(body, None)
        if nodes is None or not all(TREE.within(n["id"], ids) for n in nodes):
            return fail("文件不在分享中")
        for n in nodes:
            TREE.copy(n, owner, body.get("destCatalogID", "root"))
        return ok()
    owner = account(req)
    if owner is None:
        return fail("登录已失效", "401")
    if path == "getOutLink":
        nodes = picked(body, owner)
        if nodes is None:
            return fail("请选择要分享的文件")
        link = secrets.token_hex(6)
        pwd = body.get("passwd") or secrets.token_hex(2)
        SHARES[link] = {"owner": owner, "pwd": pwd, "ids": [n["id"] for n in nodes]}
        return ok({"linkUrl": f"https://caiyun.139.com/w/i/{link}", "passwd": pwd})
    return None


def api(req):
    body = req.json() if req.body else {}
    if req.path.startswith(BASE + "-rebuild/outlink/"):
        return outlink(req, body) or fail("no such api", "404")
    owner = account(req)
    if owner is None:
        return fail("登录已失效", "401")
    acc, path = ACCOUNTS[owner], req.path.removeprefix(BASE)
    if path == "/user/v1.0/getDiskInfo":
        return ok({"diskSize": 20 * 1024 ** 3, "freeDiskSize": 20 * 1024 ** 3 - TREE.used(owner)})
    if path == "/user/v1.0/qryUserInfo":
        return ok({"nickName": acc["nickname"] or acc["phone"]})
    if path == "/catalog/v1.0/getDisk":
        return listing(TREE.children(owner, body.get("catalogID", "root")), body)
    if path == "/catalog/v1.0/createCatalogExt":
        parent = body.get("parentCatalogID", "root")
        if parent != "root" and TREE.get(owner, parent) is None:
            return fail("目标目录不存在")
        return ok({"catalogID": TREE.add(owner, parent, body["newCatalogName"], True)["id"]})
    if path in ("/catalog/v1.0/updateCatalogInfo", "/content/v1.0/updateContentInfo"):
        folder = path.startswith("/catalog")
        node = TREE.get(owner, body.get("catalogID" if folder else "contentID"))
        if node is None or node["dir"] != folder:
            return fail("文件不存在")
        node["name"] = body["catalogName" if folder else "contentName"]
        return ok()
    if path == "/batchOprTask/v1.0/createBatchOprTask":
        nodes = picked(body, owner)
        if nodes is None:
            return fail("文件不存在")
        if body.get("taskType") == 2:
            for n in nodes:
                TREE.remove(owner, n["id"])
            return ok({"taskID": secrets.token_hex(4)})
        target = body.get("newCatalogID", "root")
        if target != "root" and TREE.get(owner, target) is None:
            return fail("目标目录不存在")
        if not all(TREE.move(owner, n["id"], target) for n in nodes):
            return fail("不能移动到自身或其子目录")
        return ok({"taskID": secrets.token_hex(4)})
    if path == "/uploadAndDownload/v1.0/downloadRequest":
        node = TREE.get(owner, body.get("contentID"))
        if node is None or node["dir"]:
            return fail("文件不存在")
        return ok({"downloadURL": download_url(node)})
    return fail("no such api", "404")


def handle(req):
    if req.host == "yun.139.com" and req.path.startswith(BASE):
        return api(req)
    return None
