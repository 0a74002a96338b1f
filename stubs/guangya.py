"""Stands in for GuangYa cloud drive (光鸭云盘): its account service (account.guangyapan.com: captcha,
password and SMS sign-in/sign-up, token refresh, user info), its business API
(api.guangyapan.com/userres/v1: file list, create folder, rename, move, delete, download address,
capacity, shares, share listing, restore into one's drive, task status) and its download host
(dl.guangyapan.com, served as bytes).

It keeps users, tokens (bound to the X-Device-Id they were issued for, valid one hour), captcha and
SMS state, each user's folder tree and the shares in memory, so every call changes or reads that
state. Seeded users (phone / password): 13800000001 / guangya-pass-1 ("光鸭用户甲") and
13800000002 / guangya-pass-2 ("光鸭用户乙"), each with a small folder tree; user 乙 shares 视频 and
readme.md at https://www.guangyapan.com/s/gyseed1 with the passcode abcd.
Admin: POST /_admin/guangya/sms {"phone"} -> {"code"} (the last SMS code sent to that phone);
POST /_admin/guangya/files {"phone", "parentId", "count"} adds that many files to a folder.
"""
import itertools
import secrets
import threading
import time
import urllib.parse

from standin import json_response, media

NAME = "guangya"
USERS = {}      # phone -> {id, phone, password, name}
TOKENS = {}     # access token -> {phone, device, expires}
REFRESH = {}    # refresh token -> phone
CAPTCHAS = {}   # captcha token -> action
VERIFY = {}     # verification id -> {phone, code}
VERIFIED = {}   # verification token -> phone
SMS = {}        # phone -> last code
FILES = {}      # file id -> {id, name, size, dir, parent, owner, ctime}
SHARES = {}     # share id -> {owner, ids, code, expires, title}
SHARE_TOKENS = {}  # share access token -> share id
TASKS = {}      # task id -> status
_ids = itertools.count(1)
_lock = threading.RLock()
TOKEN_LIFE = 3600


def new_id(prefix):
    return f"{prefix}{next(_ids)}"


def add_file(owner, parent, name, size=0, is_dir=False):
    fid = new_id("gyf")
    FILES[fid] = {"id": fid, "name": name, "size": size, "dir": is_dir, "parent": parent, "owner": owner,
                  "ctime": time.strftime("%Y-%m-%d %H:%M:%S")}
    return fid


def add_user(phone, name, password=""):
    USERS[phone] = {"id": new_id("gyu"), "phone": phone, "password": password, "name": name}
    docs = add_file(phone, "", "文档", is_dir=True)
    add_file(phone, docs, "说明.txt", 2048)
    add_file(phone, docs, "报告.pdf", 50_000)
    video = add_file(phone, "", "视频", is_dir=True)
    add_file(phone, video, "demo.mp4", 300_000)
    extra = add_file(phone, video, "花絮", is_dir=True)
    add_file(phone, extra, "clip.mp4", 80_000)
    add_file(phone, "", "readme.md", 1200)
    return video


add_user("13800000001", "光鸭用户甲", "guangya-pass-1")
_seed_video = add_user("13800000002", "光鸭用户乙", "guangya-pass-2")
SHARES["gyseed1"] = {"owner": "13800000002", "title": "视频合集", "code": "abcd", "expires": 0,
                     "ids": [_seed_video] + [f for f, v in FILES.items() if v["owner"] == "13800000002" and v["name"] == "readme.md"]}


# ---- account service ----------------------------------------------------------------------

def account_error(error, description, status=400):
    return json_response({"error": error, "error_description": description}, status)


def issue_tokens(phone, device):
    access, refresh = "gya-" + secrets.token_hex(12), "gyr-" + secrets.token_hex(12)
    TOKENS[access] = {"phone": phone, "device": device, "expires": time.time() + TOKEN_LIFE}
    REFRESH[refresh] = phone
    return json_response({"token_type": "Bearer", "access_token": access, "refresh_token": refresh,
                          "expires_in": TOKEN_LIFE, "sub": USERS[phone]["id"]})


def take_captcha(req, action):
    return CAPTCHAS.pop(req.header("x-captcha-token"), None) == action


def bearer_user(req):
    token = TOKENS.get(req.header("authorization").removeprefix("Bearer "))
    if not token or token["expires"] < time.time():
        return None, "登录已过期"
    if token["device"] != req.header("x-device-id"):
        return None, "设备标识不符"
    return token["phone"], None


def account_api(req):
    path = req.path
    if path == "/v1/user/me":
        phone, err = bearer_user(req)
        if not phone:
            return account_error("unauthenticated", err, 401)
        u = USERS[phone]
        return json_response({"sub": u["id"], "name": u["name"], "phone_number": u["phone"]})
    body = req.json()
    device = req.header("x-device-id")
    if path == "/v1/shield/captcha/init":
        token = "gyc-" + secrets.token_hex(8)
        CAPTCHAS[token] = body.get("action")
        return json_response({"captcha_token": token, "url": "", "expires_in": 300})
    if path == "/v1/auth/verification":
        if not take_captcha(req, "POST:/v1/auth/verification"):
            return account_error("captcha_invalid", "验证令牌无效")
        phone = body.get("phone_number", "")
        if not (phone.isdigit() and len(phone) == 11):
            return account_error("invalid_argument", "手机号格式不正确")
        vid, code = new_id("gyv"), f"{secrets.randbelow(900000) + 100000}"
        VERIFY[vid] = {"phone": phone, "code": code}
        SMS[phone] = code
        return json_response({"verification_id": vid, "is_user": phone in USERS, "expires_in": 300})
    if path == "/v1/auth/verification/verify":
        v = VERIFY.get(body.get("verification_id"))
        if not v or v["code"] != body.get("verification_code"):
            return account_error("invalid_argument", "验证码错误")
        del VERIFY[body["verification_id"]]
        token = "gyvt-" + secrets.token_hex(8)
        VERIFIED[token] = v["phone"]
        return json_response({"verification_token": token})
    if path == "/v1/auth/signin":
        username = body.get("username", "")
        if body.get("verification_token"):
            if VERIFIED.pop(body["verification_token"], None) != username or username not in USERS:
                return account_error("invalid_grant", "验证码无效")
            return issue_tokens(username, device)
        if not take_captcha(req, "POST:/v1/auth/signin"):
            return account_error("captcha_invalid", "验证令牌无效")
        user = USERS.get(username)
        if not user or not user["password"] or user["password"] != body.get("password"):
            return account_error("invalid_grant", "账号或密码错误")
        return issue_tokens(username, device)
    if path == "/v1/auth/signup":
        phone = body.get("phone_number", "")
        if VERIFIED.pop(body.get("verification_token", ""), None) != phone:
            return account_error("invalid_grant", "验证码无效")
        if phone in USERS:
            return account_error("already_exists", "该手机号已注册")
        add_user(phone, body.get("name") or phone)
        return issue_tokens(phone, device)
    if path == "/v1/auth/token" and body.get("grant_type") == "refresh_token":
        phone = REFRESH.pop(body.get("refresh_token", ""), None)
        if not phone:
            return account_error("invalid_grant", "refresh_token 无效")
        for access in [a for a, t in TOKENS.items() if t["phone"] == phone and t["device"] == device]:
            del TOKENS[access]
        return issue_tokens(phone, device)
    return account_error("not_found", path, 404)


# ---- business API -------------------------------------------------------------------------

def ok(data=None):
    return json_response({"code": 0, "msg": "success", "data": data if data is not None else {}})


def fail(code, msg):
    return json_response({"code": code, "msg": msg}, 401 if code == 401 else 200)


def item(f):
    return {"fileId": f["id"], "fileName": f["name"], "fileSize": f["size"], "resType": 2 if f["dir"] else 1,
            "parentId": f["parent"], "ctime": f["ctime"]}


def children(owner, parent):
    kids = [f for f in FILES.values() if f["owner"] == owner and f["parent"] == parent]
    return sorted(kids, key=lambda f: (not f["dir"], f["name"]))


def subtree(fid):
    out = [fid]
    for f in [f for f in FILES.values() if f["parent"] == fid]:
        out += subtree(f["id"])
    return out


def own_folder(phone, fid):
    return fid == "" or (fid in FILES and FILES[fid]["owner"] == phone and FILES[fid]["dir"])


def copy_into(src, owner, parent):
    f = FILES[src]
    new = add_file(owner, parent, f["name"], f["size"], f["dir"])
    for kid in [k for k in FILES.values() if k["parent"] == src]:
        copy_into(kid["id"], owner, new)


def share_of(token):
    sid = SHARE_TOKENS.get(token)
    return SHARES.get(sid) if sid else None


def in_share(share, fid):
    while fid:
        if fid in share["ids"]:
            return True
        fid = FILES[fid]["parent"] if fid in FILES else ""
    return False


def business_api(req):
    op = req.path.removeprefix("/userres/v1/")
    body = req.json()
    if op == "get_share_access_token":
        share = SHARES.get(body.get("shareId"))
        if not share:
            return fail(404, "分享不存在或已取消")
        if share["expires"] and share["expires"] < time.time():
            return fail(410, "分享已过期")
        if share["code"] and share["code"] != body.get("code"):
            return fail(403, "提取码错误")
        token = "gys-" + secrets.token_hex(8)
        SHARE_TOKENS[token] = body["shareId"]
        return ok({"accessToken": token, "title": share["title"]})
    if op == "get_share_page_files_list":
        share = share_of(body.get("accessToken", ""))
        if not share:
            return fail(401, "分享访问令牌无效")
        parent = body.get("parentId", "")
        if parent and not in_share(share, parent):
            return fail(404, "目录不在分享中")
        files = [FILES[i] for i in share["ids"] if i in FILES] if not parent else children(share["owner"], parent)
        start, size = int(body.get("cursor") or 0), int(body.get("pageSize", 100))
        more = start + size < len(files)
        return ok({"list": [item(f) for f in files[start:start + size]], "hasMore": more,
                   "cursor": str(start + size) if more else ""})
    phone, err = bearer_user(req)
    if not phone:
        return fail(401, err)
    if op == "file/get_file_list":
        files = children(phone, body.get("parentId", ""))
        page, size = int(body.get("page", 0)), int(body.get("pageSize", 100))
        return ok({"list": [item(f) for f in files[page * size:(page + 1) * size]], "total": len(files)})
    if op == "file/create_dir":
        parent, name = body.get("parentId", ""), body.get("dirName", "")
        if not own_folder(phone, parent):
            return fail(404, "目标文件夹不存在")
        if body.get("failIfNameExist") and any(f["name"] == name for f in children(phone, parent)):
            return fail(409, "同名文件已存在")
        return ok({"fileId": add_file(phone, parent, name, is_dir=True), "resType": 2})
    if op == "file/rename":
        f = FILES.get(body.get("fileId"))
        if not f or f["owner"] != phone:
            return fail(404, "文件不存在")
        f["name"] = body.get("newName", f["name"])
        return ok()
    if op == "file/move":
        target = body.get("parentId", "")
        if not own_folder(phone, target):
            return fail(404, "目标文件夹不存在")
        ids = body.get("fileIds", [])
        if any(FILES.get(i, {}).get("owner") != phone or target in subtree(i) for i in ids):
            return fail(400, "不能移动到自身或其子文件夹")
        for i in ids:
            FILES[i]["parent"] = target
        return ok()
    if op == "file/delete":
        for i in body.get("fileIds", []):
            if FILES.get(i, {}).get("owner") == phone:
                for j in subtree(i):
                    FILES.pop(j, None)
        return ok()
    if op == "file/get_download_url":
        f = FILES.get(body.get("fileId"))
        if not f or f["owner"] != phone or f["dir"]:
            return fail(404, "文件不存在")
        url = f"https://dl.guangyapan.com/d/{f['id']}/{urllib.parse.quote(f['name'])}"
        media(url, f["size"])
        return ok({"signedUrl": url + "?sign=" + secrets.token_hex(6), "fileName": f["name"], "fileSize": f["size"]})
    if op == "get_user_capacity":
        used = sum(f["size"] for f in FILES.values() if f["owner"] == phone)
        return ok({"totalSpace": 2 * 1024 ** 4, "usedSpace": used})
    if op == "share_file":
        ids = [i for i in body.get("fileIds", []) if FILES.get(i, {}).get("owner") == phone]
        if not ids:
            return fail(400, "没有可分享的文件")
        sid, days = "gys" + secrets.token_hex(4), int(body.get("validateDuration") or 0)
        SHARES[sid] = {"owner": phone, "ids": ids, "title": body.get("title", ""),
                       "code": body.get("code", "") if body.get("shareType") == 1 else "",
                       "expires": time.time() + days * 86400 if days else 0}
        return ok({"shareId": sid, "shareUrl": f"https://www.guangyapan.com/s/{sid}", "code": SHARES[sid]["code"]})
    if op == "restore_share":
        share = share_of(body.get("accessToken", ""))
        parent = body.get("parentId", "")
        if not share:
            return fail(401, "分享访问令牌无效")
        if not own_folder(phone, parent):
            return fail(404, "目标文件夹不存在")
        ids = body.get("fileIds", [])
        if not ids or not all(i in FILES and in_share(share, i) for i in ids):
            return fail(404, "文件不在分享中")
        for i in ids:
            copy_into(i, phone, parent)
        task = new_id("gyt")
        TASKS[task] = 2
        return ok({"taskId": task})
    if op == "get_task_status":
        return ok({"status": TASKS.get(body.get("taskId"), 3)})
    return fail(404, "no such operation: " + op)


def handle(req):
    if req.host == "account.guangyapan.com":
        with _lock:
            return account_api(req)
    if req.host == "api.guangyapan.com" and req.path.startswith("/userres/v1/"):
        with _lock:
            return business_api(req)
    return None


def admin(req):
    body = req.json()
    with _lock:
        if req.path == "/sms":
            return json_response({"code": SMS.get(body.get("phone"), "")})
        if req.path == "/files":
            ids = [add_file(body["phone"], body.get("parentId", ""), f"file{n:04d}.bin", 100 + n)
                   for n in range(int(body.get("count", 1)))]
            return json_response({"ids": ids})
    return None
