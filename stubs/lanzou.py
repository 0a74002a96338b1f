"""Stands in for Lanzou (蓝奏云: the account site pc.woozooo.com, the share pages on *.lanzou?.com and
the "普通下载" file links on developer.lanrar.com) and iLanzou (蓝奏云优享版: the API api.ilanzou.com
and its shares www.ilanzou.com/s/<id>).

It keeps accounts and, per account, a folder tree in memory; every file's bytes are served (with
Range) from a CDN address registered when the file is made. Lanzou: cookie or account/password
login, doupload.php tasks (list folders 47, list files 5 by pages of 18, create 2, rename 4/46,
move 20, delete 3/6, share info 18/22), share pages with the filemoreajax.php / ajaxm.php calls; a
node opens with its own code or the code of a shared folder above it. iLanzou: JSON with code 200,
appToken from login, code 401 once the token expired.

Admin (POST /_admin/lanzou/...):
  accounts  {"family": "lanzou"|"ilanzou", "account", "password", "nickname"}  -> the new account
            (lanzou: uid, cookie, vei) with a seeded tree: 文档/{说明.txt, 图片/a.jpg}, readme.md
  files     {"family", "owner": uid|userId, "parent": folder id, "names": [...], "size"} -> ids
  expire    {"account"}  the iLanzou account's tokens stop working (code 401)
  tree      {"family", "owner"}  -> all nodes of that account
"""
import itertools
import json
import re
import secrets
import threading
import time

from standin import Response, html_response, json_response, media, redirect

NAME = "lanzou"
SHARE_HOST = "https://wwi.lanzoux.com"
_lock = threading.Lock()
_ids = itertools.count(1000)
ACCOUNTS = {"lanzou": {}, "ilanzou": {}}  # owner id -> account
NODES = {"lanzou": {}, "ilanzou": {}}  # node id -> {id, owner, name, parent, dir, size, pwd, pwd_on, code}
CODES = {}  # lanzou share code -> node id
LINKS = {}  # lanzou download token -> node id
TOKENS = {}  # ilanzou appToken -> userId
SHARES = {}  # ilanzou share id -> {owner, ids, pwd}
ROOT = {"lanzou": "-1", "ilanzou": "0"}


def add_node(family, owner, parent, name, is_dir=False, size=4096):
    nid = str(next(_ids))
    node = {"id": nid, "owner": owner, "name": name, "parent": parent, "dir": is_dir, "size": int(size),
            "pwd": secrets.token_hex(2), "pwd_on": is_dir, "time": time.strftime("%Y-%m-%d"),
            "code": ("b0" if is_dir else "i") + secrets.token_hex(4)}
    with _lock:
        NODES[family][nid] = node
        CODES[node["code"]] = nid
    if not is_dir:
        media(cdn_url(family, node), size)
    return node


def cdn_url(family, node):
    return f"https://cdn.{'lanrar' if family == 'lanzou' else 'ilanzou'}.com/dl/{node['id']}"


def add_account(family, body):
    owner = str(next(_ids))
    acc = {"owner": owner, "account": body.get("account") or f"user{owner}", "password": body.get("password", "pw"),
           "nickname": body.get("nickname", f"用户{owner}")}
    if family == "lanzou":
        acc.update(cookie=f"phpdisk_info=standin-{secrets.token_hex(6)}; ylogin={owner}", vei=f"vei{secrets.token_hex(4)}")
    with _lock:
        ACCOUNTS[family][owner] = acc
    root = ROOT[family]
    docs = add_node(family, owner, root, "文档", True)
    add_node(family, owner, docs["id"], "说明.txt", size=2048)
    pics = add_node(family, owner, docs["id"], "图片", True)
    add_node(family, owner, pics["id"], "a.jpg", size=6000)
    add_node(family, owner, root, "readme.md", size=1000)
    return acc


def children(family, owner, parent):
    return sorted((n for n in NODES[family].values() if n["owner"] == owner and n["parent"] == parent),
                  key=lambda n: (not n["dir"], int(n["id"])))


def ancestors(family, node):
    while node:
        yield node
        node = NODES[family].get(node["parent"])


def opens(family, node, pwd):
    """A node opens with no code, its own code, or the code of a shared folder above it."""
    return not node["pwd_on"] or any(n["pwd_on"] and n["pwd"] == pwd for n in ancestors(family, node))


def remove(family, nid):
    for child in [n for n in NODES[family].values() if n["parent"] == nid]:
        remove(family, child["id"])
    NODES[family].pop(nid, None)


def move(family, node, target):
    if target != ROOT[family]:
        dest = NODES[family].get(target)
        if not dest or not dest["dir"] or node in ancestors(family, dest):
            return "目标文件夹不对"
    node["parent"] = target


def size_text(n):
    return f"{n / 1024:.1f} K" if n < 1024 * 1024 else f"{n / 1024 / 1024:.1f} M"


# ---- Lanzou ---------------------------------------------------------------------------------------

def lanzou_account(req):
    info = req.cookies.get("phpdisk_info")
    return next((a for a in ACCOUNTS["lanzou"].values() if info and a["cookie"].startswith(f"phpdisk_info={info};")), None)


def login_page():
    return html_response("<html><title>登录 - 蓝奏云</title><form action='mlogin.php'>请登录</form></html>")


def woozooo(req):
    acc = lanzou_account(req)
    if req.path == "/mlogin.php":
        f = req.form()
        acc = next((a for a in ACCOUNTS["lanzou"].values() if a["account"] == f.get("uid")), None)
        if not acc or acc["password"] != f.get("pwd"):
            return json_response({"zt": 0, "info": "账号或密码错误"})
        return json_response({"zt": 1, "info": "成功登录", "id": acc["owner"]},
                             headers=[("Set-Cookie", p.strip() + "; path=/; domain=.woozooo.com") for p in acc["cookie"].split(";")])
    if req.path == "/mydisk.php":
        if not acc:
            return login_page()
        return html_response(f"<html><span class=\"user-name\">{acc['nickname']}</span>"
                             f"<form action=\"doupload.php?uid={acc['owner']}\"><input type=\"hidden\" name=\"vei\" value=\"{acc['vei']}\"></form></html>")
    if req.path == "/doupload.php":
        f = req.form()
        if not acc or req.query.get("uid") != acc["owner"] or f.get("vei") != acc["vei"]:
            return login_page()
        return json_response(lanzou_task(acc["owner"], f))
    return None


def lanzou_task(owner, f):
    task = int(f.get("task", 0))
    nodes = NODES["lanzou"]
    target = nodes.get(f.get("file_id") or f.get("folder_id") or "")
    if target and target["owner"] != owner:
        target = None
    if task == 47:
        return {"zt": 1, "text": [{"fol_id": n["id"], "name": n["name"]} for n in children("lanzou", owner, f["folder_id"]) if n["dir"]]}
    if task == 5:
        files = [n for n in children("lanzou", owner, f["folder_id"]) if not n["dir"]]
        page = int(f.get("pg", 1))
        return {"zt": 1, "info": 1, "text": [{"id": n["id"], "name_all": n["name"], "size": size_text(n["size"]), "time": n["time"]}
                                            for n in files[(page - 1) * 18: page * 18]]}
    if task == 2:
        parent = f.get("parent_id", "-1")
        if not f.get("folder_name") or (parent != "-1" and parent not in nodes):
            return {"zt": 0, "info": "创建失败"}
        return {"zt": 1, "info": "创建成功", "text": add_node("lanzou", owner, parent, f["folder_name"], True)["id"]}
    if not target:
        return {"zt": 0, "info": "文件不存在"}
    if task in (4, 46):
        target["name"] = f.get("folder_name") or f.get("file_name")
        return {"zt": 1, "info": "修改成功"}
    if task == 20:
        error = move("lanzou", target, f.get("folder_id", "-1")) if "file_id" in f else "参数不对"
        return {"zt": 0, "info": error} if error else {"zt": 1, "info": "移动成功"}
    if task in (3, 6):
        remove("lanzou", target["id"])
        return {"zt": 1, "info": "已删除"}
    if task in (18, 22):
        info = {"pwd": target["pwd"], "onof": "1" if target["pwd_on"] else "0", "f_id": target["code"], "is_newd": SHARE_HOST}
        if target["dir"]:
            info["new_url"] = f"{SHARE_HOST}/{target['code']}"
        return {"zt": 1, "info": info}
    return {"zt": 0, "info": "未知操作"}


def share_page(req):
    nodes = NODES["lanzou"]
    if req.path == "/fn":
        node, shown = nodes.get(LINKS.get(next(iter(req.query), ""))), secrets.token_hex(8)
        if node:  # the page as a browser shows it once its script ran: the 普通下载 link
            LINKS[shown] = node["id"]
        return html_response(f"<html><script>var ajaxdata = '?';\n$.ajax({{ type : 'post', url : '/ajaxm.php?file={node['id']}',"
                             f" data : {{ 'action':'downprocess','sign':'s{node['id']}','ves':1 }} }});</script>"
                             f"<div id=\"tourl\"><a href=\"https://developer.lanrar.com/file/?{shown}\"><span>普通下载</span></a></div></html>") if node else None
    if req.path == "/ajaxm.php":
        node, f = nodes.get(req.query.get("file", "")), req.form()
        if not node or f.get("sign") != f"s{node['id']}":
            return json_response({"zt": 0, "inf": "文件取消分享了"})
        if not opens("lanzou", node, f.get("p", "")):
            return json_response({"zt": 0, "inf": "密码不正确"})
        token = secrets.token_hex(8)
        LINKS[token] = node["id"]
        return json_response({"zt": 1, "dom": "https://developer.lanrar.com", "url": f"?{token}", "inf": node["name"]})
    if req.path == "/filemoreajax.php":
        node, f = nodes.get(req.query.get("file", "")), req.form()
        if not node or f.get("t") != node["code"] or f.get("k") != f"k{node['id']}":
            return json_response({"zt": 4, "info": "分享已失效"})
        if not opens("lanzou", node, f.get("pwd", "")):
            return json_response({"zt": 3, "info": "密码不正确"})
        files = [n for n in children("lanzou", node["owner"], node["id"]) if not n["dir"]]
        page = int(f.get("pg", 1))
        batch = files[(page - 1) * 18: page * 18]
        if not batch:
            return json_response({"zt": 2, "info": "没有了", "text": []})
        return json_response({"zt": 1, "info": "sucess", "text": [
            {"id": n["code"], "name_all": n["name"], "size": size_text(n["size"]), "time": n["time"]} for n in batch]})
    node = nodes.get(CODES.get(req.path.strip("/"), ""))
    if not node:
        return html_response("<html><title>文件</title><div class='off'>来晚啦...文件取消分享了</div></html>")
    if node["dir"]:
        subs = "".join(f'<div class="mbx mbxfolder"><a href="/{n["code"]}" class="mlink"><div class="filename">{n["name"]}</div></a></div>'
                       for n in children("lanzou", node["owner"], node["id"]) if n["dir"])
        return html_response(f"<html><title>{node['name']}</title><div id=\"folder\">{subs}</div><script>var pgs = 1;\n"
                             f"$.ajax({{ type : 'post', url : '/filemoreajax.php?file={node['id']}', data : {{ 'lx':2,'fid':{node['id']},"
                             f"'uid':'{node['owner']}','pg':pgs,'rep':'0','t':'{node['code']}','k':'k{node['id']}','up':1,'ls':1,'pwd':pwd }} }});</script></html>")
    if node["pwd_on"]:
        return html_response(f"<html><title>{node['name']}</title><span class=\"p7\">文件大小：</span>{size_text(node['size'])}<br><input id=\"pwd\"><script>$.ajax({{ type : 'post', "
                             f"url : '/ajaxm.php?file={node['id']}', data : {{ 'action':'downprocess','sign':'s{node['id']}','p':pwd }} }});</script></html>")
    token = secrets.token_hex(6)
    LINKS[token] = node["id"]
    return html_response(f"<html><title>{node['name']}</title><span class=\"p7\">文件大小：</span>{size_text(node['size'])}<br><iframe class=\"ifr2\" src=\"/fn?{token}\" frameborder=\"0\"></iframe></html>")


# ---- iLanzou --------------------------------------------------------------------------------------

def ok(data=None, **extra):
    return json_response(dict({"code": 200, "msg": "成功", "data": data}, **extra))


def fail(msg, code=400):
    return json_response({"code": code, "msg": msg})


def file_json(n):
    return {"fileId": n["id"], "fileName": n["name"], "fileSize": n["size"], "fileType": 2 if n["dir"] else 1, "updTime": n["time"]}


def page_of(items, q):
    offset, limit = int(q.get("offset", 0)), int(q.get("limit", 60))
    return items[offset: offset + limit]


def ilanzou(req):
    q, nodes = req.query, NODES["ilanzou"]
    body = req.json() if req.method == "POST" else {}
    if req.path == "/unproved/login":
        acc = next((a for a in ACCOUNTS["ilanzou"].values() if a["account"] == body.get("loginName")), None)
        if not acc or acc["password"] != body.get("loginPwd"):
            return fail("账号或密码错误")
        token = secrets.token_hex(12)
        TOKENS[token] = acc["owner"]
        return ok({"appToken": token, "userId": acc["owner"]})
    if req.path.startswith("/unproved/share/"):
        share = SHARES.get(q.get("shareId", ""))
        if not share:
            return fail("分享不存在或已取消", 404)
        if q.get("code") != share["pwd"]:
            return fail("提取码错误", 403)
        folder = q.get("folderId", "0")
        shared = [nodes[i] for i in share["ids"] if i in nodes]
        if req.path == "/unproved/share/list":
            inside = folder in nodes and any(s in ancestors("ilanzou", nodes[folder]) for s in shared)
            items = shared if folder == "0" else children("ilanzou", share["owner"], folder) if inside else []
            return ok(None, title=shared[0]["name"] if shared else "", list=[file_json(n) for n in page_of(items, q)])
        node = nodes.get(q.get("fileId", ""))
        if not node or not any(s in ancestors("ilanzou", node) for s in shared):
            return fail("文件不存在", 404)
        return ok({"url": cdn_url("ilanzou", node)})
    owner = TOKENS.get(q.get("appToken", ""))
    if not owner:
        return fail("登录已过期，请重新登录", 401)
    acc = ACCOUNTS["ilanzou"][owner]
    mine = {i: n for i, n in nodes.items() if n["owner"] == owner}
    if req.path == "/proved/user/info":
        return ok({"nickname": acc["nickname"], "userId": owner})
    if req.path == "/proved/user/space":
        return ok({"totalSize": 10 * 1024 ** 3, "usedSize": sum(n["size"] for n in mine.values() if not n["dir"])})
    if req.path == "/proved/record/file/list":
        return ok(None, list=[file_json(n) for n in page_of(children("ilanzou", owner, q.get("folderId", "0")), q)])
    if req.path == "/proved/folder/add":
        parent = str(body.get("parentId", "0"))
        if not body.get("folderName") or (parent != "0" and parent not in mine):
            return fail("创建失败")
        return ok({"folderId": add_node("ilanzou", owner, parent, body["folderName"], True)["id"]})
    if req.path == "/proved/file/download":
        node = mine.get(q.get("fileId", ""))
        return ok({"url": cdn_url("ilanzou", node)}) if node and not node["dir"] else fail("文件不存在", 404)
    ids = [str(i) for i in body.get("fileIds", [body.get("fileId")])]
    if not ids or any(i not in mine for i in ids):
        return fail("文件不存在", 404)
    if req.path == "/proved/file/rename":
        mine[ids[0]]["name"] = body.get("fileName") or mine[ids[0]]["name"]
        return ok()
    if req.path == "/proved/file/move":
        target = str(body.get("targetId", "0"))
        if target != "0" and target not in mine:
            return fail("目标文件夹不对")
        errors = [e for e in (move("ilanzou", mine[i], target) for i in ids) if e]
        return fail(errors[0]) if errors else ok()
    if req.path == "/proved/file/delete":
        for i in ids:
            remove("ilanzou", i)
        return ok()
    if req.path == "/proved/share/add":
        sid, pwd = secrets.token_hex(5), secrets.token_hex(2)
        SHARES[sid] = {"owner": owner, "ids": ids, "pwd": pwd}
        return ok({"shareId": sid, "shareUrl": f"https://www.ilanzou.com/s/{sid}", "pwd": pwd})
    return None


def handle(req):
    if req.host == "pc.woozooo.com":
        return woozooo(req)
    if re.fullmatch(r"(.+\.)?lanzou[a-z]\.com", req.host):
        return share_page(req)
    if req.host == "developer.lanrar.com" and req.path == "/file/":
        node = NODES["lanzou"].get(LINKS.get(next(iter(req.query), "")))
        return redirect(cdn_url("lanzou", node)) if node else Response(404, "链接已失效")
    if req.host == "api.ilanzou.com":
        return ilanzou(req)
    return None


def admin(req):
    body = req.json()
    family = body.get("family", "lanzou")
    if req.path == "/accounts":
        return json_response(add_account(family, body))
    if req.path == "/files":
        ids = [add_node(family, body["owner"], body["parent"], n, size=body.get("size", 4096))["id"] for n in body["names"]]
        return json_response({"ids": ids})
    if req.path == "/expire":
        for token in [t for t, o in TOKENS.items() if ACCOUNTS["ilanzou"][o]["account"] == body.get("account")]:
            TOKENS.pop(token)
        return json_response({"ok": True})
    if req.path == "/tree":
        return json_response({"nodes": [n for n in NODES[family].values() if n["owner"] == body.get("owner")]})
    return None
