"""Stands in for Xunlei drive (迅雷网盘): its account service xluser-ssl.xunlei.com (sign-in with password
or SMS code, token refresh, the captcha/"shield" service with its web verification page, the user) and
its drive service api-pan.xunlei.com (files, folders, move, rename, trash, shares, restore, quota); file
bytes are served from dl.xunlei.com.

It keeps users, tokens, captcha tokens, each user's folder tree and the shares in memory (seeded from
data/xunlei.json). Errors come as {"error", "error_code", "error_description"}: 16 a dead access
token, 9 a missing/stale captcha token (with "url" when the device must pass the web check first).
Admin (POST /_admin/xunlei/...): expire_tokens {user_id} (access tokens die), revoke_refresh {user_id},
expire_captcha {user_id}, web_token {user_id, client: "web"} (tokens as the web page would keep them),
sms {phone} (the last code sent), files {user_id} (the user's live files), user {...} (add a user).
"""
import json
import os
import secrets
import threading
import time
import urllib.parse

from standin import json_response, html_response, media

NAME = "xunlei"
USER_HOST = "xluser-ssl.xunlei.com"
DRIVE_HOST = "api-pan.xunlei.com"
DL_HOST = "dl.xunlei.com"
CLIENTS = {"Xp6vsxz_7IYVw2BB", "Xqp0kJBXWhwaTpB6"}

USERS = {}      # user_id -> user dict (+ "files": id -> file)
ACCESS = {}     # access token -> user_id
REFRESH = {}    # refresh token -> (user_id, client_id)
CAPTCHA = {}    # captcha token -> (user_id or "", device_id)
VERIFIED = set()  # device ids that passed the web check
SMS = {}        # verification_id -> (phone, code)
SMS_TOKENS = {}  # verification token -> phone
SHARES = {}     # share_id -> {owner, ids, pass_code, status, title}
PASS_TOKENS = {}  # pass_code_token -> share_id
_lock = threading.RLock()
_seq = [1000]


def new_id(prefix="VN"):
    with _lock:
        _seq[0] += 1
        return f"{prefix}{_seq[0]}"


def err(code, name, text, status=400, **extra):
    return json_response(dict({"error": name, "error_code": code, "error_description": text}, **extra), status)


def add_file(user, name, parent="", size=0, folder=False, fid=None):
    f = {"id": fid or new_id("VF"), "name": name, "kind": "drive#folder" if folder else "drive#file",
         "size": str(size), "parent_id": parent, "created_time": time.strftime("%Y-%m-%dT%H:%M:%S+08:00"),
         "trashed": False}
    user["files"][f["id"]] = f
    if not folder:
        f["url"] = f"https://{DL_HOST}/{user['id']}/{f['id']}/{urllib.parse.quote(name)}"
        media(f["url"], size)
    return f


def add_tree(user, nodes, parent=""):
    for n in nodes:
        f = add_file(user, n["name"], parent, n.get("size", 0), "children" in n, n.get("id"))
        add_tree(user, n.get("children", []), f["id"])


def add_user(u):
    user = {k: v for k, v in u.items() if k not in ("tree", "shares")}
    user["files"] = {}
    with _lock:
        USERS[user["id"]] = user
    add_tree(user, u.get("tree", []))
    for s in u.get("shares", []):
        SHARES[s["id"]] = {"owner": user["id"], "ids": [by_name(user, n)["id"] for n in s["files"]],
                           "pass_code": s.get("pass_code", ""), "status": s.get("status", "OK"), "title": s["title"]}
    return user


def by_name(user, name):
    return next(f for f in user["files"].values() if f["name"] == name)


def issue_tokens(user_id, client):
    access, refresh = "xa-" + secrets.token_hex(8), "xr-" + secrets.token_hex(8)
    with _lock:
        ACCESS[access] = user_id
        REFRESH[refresh] = (user_id, client)
    return {"token_type": "Bearer", "access_token": access, "refresh_token": refresh, "expires_in": 7200, "sub": user_id}


def live(user, parent):
    return sorted((f for f in user["files"].values() if f["parent_id"] == parent and not f["trashed"]),
                  key=lambda f: (f["kind"] != "drive#folder", f["name"]))


def subtree(user, fid):
    out = [user["files"][fid]]
    for c in live(user, fid):
        out += subtree(user, c["id"])
    return out


def page(files, req):
    limit = int(req.query.get("limit") or 100)
    start = int(req.query.get("page_token") or 0)
    chunk = files[start:start + limit]
    nxt = str(start + limit) if start + limit < len(files) else ""
    return {"files": [{k: v for k, v in f.items() if k not in ("url", "trashed")} for f in chunk], "next_page_token": nxt}


def copy_into(owner, user, fid, parent):
    src = owner["files"][fid]
    dst = add_file(user, src["name"], parent, int(src["size"]), src["kind"] == "drive#folder")
    for c in live(owner, fid):
        copy_into(owner, user, c["id"], dst["id"])
    return dst


# ---- account service -------------------------------------------------------------------------

def captcha_init(req):
    body = req.json()
    device, action = body.get("device_id", ""), body.get("action", "")
    username = (body.get("meta") or {}).get("username", "")
    user = USERS.get(username) or next((u for u in USERS.values() if username in (u.get("username"), "+86 " + u.get("phone", ""), u.get("phone"))), None)
    if action.startswith("POST:/v1/auth/") and user and user.get("verify") and device not in VERIFIED:
        url = f"https://{USER_HOST}/verify?device_id={urllib.parse.quote(device)}"
        return err(9, "captcha_required", "captcha required", 400, url=url)
    token = "ck-" + secrets.token_hex(8)
    with _lock:
        CAPTCHA[token] = (user["id"] if user else "", device)
    return json_response({"captcha_token": token, "expires_in": 300, "url": ""})


def captcha_ok(req, body=None):
    token = req.header("x-captcha-token") or (body or {}).get("captcha_token", "")
    return token in CAPTCHA


def signin(req):
    body = req.json()
    if body.get("client_id") not in CLIENTS:
        return err(3, "invalid_client", "unknown client")
    if not captcha_ok(req, body):
        return err(9, "captcha_invalid", "captcha token invalid")
    if body.get("verification_token"):
        phone = SMS_TOKENS.pop(body["verification_token"], None)
        user = next((u for u in USERS.values() if "+86 " + u.get("phone", "") == phone), None)
        if user is None:
            return err(4002, "invalid_grant", "verification token invalid")
    else:
        user = next((u for u in USERS.values() if u.get("username") == body.get("username")), None)
        if user is None or user.get("password") != body.get("password"):
            return err(4022, "invalid_account_or_password", "account or password wrong")
    return json_response(issue_tokens(user["id"], body["client_id"]))


def verification(req):
    body = req.json()
    if not captcha_ok(req, body):
        return err(9, "captcha_invalid", "captcha token invalid")
    vid, code = "vf-" + secrets.token_hex(6), f"{secrets.randbelow(900000) + 100000}"
    with _lock:
        SMS[vid] = (body.get("phone_number", ""), code)
    return json_response({"verification_id": vid, "is_user": True, "expires_in": 600})


def verification_verify(req):
    body = req.json()
    phone, code = SMS.get(body.get("verification_id"), (None, None))
    if code is None or code != body.get("verification_code"):
        return err(4002, "invalid_argument", "verification code wrong")
    token = "vt-" + secrets.token_hex(6)
    SMS_TOKENS[token] = phone
    return json_response({"verification_token": token})


def token(req):
    body = req.json()
    owner = REFRESH.pop(body.get("refresh_token", ""), None)
    if owner is None or owner[1] != body.get("client_id"):
        if owner:
            REFRESH[body["refresh_token"]] = owner
        return err(4126, "invalid_grant", "refresh token invalid", 401)
    return json_response(issue_tokens(owner[0], owner[1]))


def user_of(req):
    auth = req.header("authorization")
    return USERS.get(ACCESS.get(auth[7:], "")) if auth.startswith("Bearer ") else None


def handle_user(req):
    p = req.path
    if p == "/v1/shield/captcha/init":
        return captcha_init(req)
    if p == "/verify":
        VERIFIED.add(req.query.get("device_id", ""))
        return html_response("<p>验证完成，请回到应用</p>")
    if p == "/v1/auth/signin":
        return signin(req)
    if p == "/v1/auth/verification":
        return verification(req)
    if p == "/v1/auth/verification/verify":
        return verification_verify(req)
    if p == "/v1/auth/token":
        return token(req)
    if p == "/v1/user/me":
        user = user_of(req)
        if user is None:
            return err(16, "unauthenticated", "token expired", 401)
        return json_response({"sub": user["id"], "name": user["name"], "phone_number": user.get("phone", "")})
    return None


# ---- drive service ---------------------------------------------------------------------------

def handle_drive(req):
    user = user_of(req)
    if user is None:
        return err(16, "unauthenticated", "token expired", 401)
    owner = CAPTCHA.get(req.header("x-captcha-token"))
    if owner is None or owner[0] not in (user["id"], ""):
        return err(9, "captcha_invalid", "captcha token invalid")
    p, m = req.path, req.method
    files = user["files"]
    body = req.json() if m in ("POST", "PATCH") else {}
    with _lock:
        if p == "/drive/v1/files" and m == "GET":
            return json_response(page(live(user, req.query.get("parent_id", "")), req))
        if p == "/drive/v1/files" and m == "POST":
            if any(f["name"] == body["name"] for f in live(user, body.get("parent_id", ""))):
                return err(3, "file_name_exists", "同名文件已存在")
            return json_response({"file": add_file(user, body["name"], body.get("parent_id", ""), folder=True)})
        if p.startswith("/drive/v1/files/") and ":" not in p:
            f = files.get(p.rsplit("/", 1)[1])
            if f is None or f["trashed"]:
                return err(5, "file_not_found", "文件不存在", 404)
            if m == "PATCH":
                f["name"] = body["name"]
                return json_response(f)
            out = {k: v for k, v in f.items() if k not in ("url", "trashed")}
            out["web_content_link"] = f.get("url", "")
            return json_response(out)
        if p == "/drive/v1/files:batchMove":
            for i in body["ids"]:
                files[i]["parent_id"] = body["to"]["parent_id"]
            return json_response({})
        if p == "/drive/v1/files:batchTrash":
            for i in body["ids"]:
                for f in subtree(user, i):
                    f["trashed"] = True
            return json_response({})
        if p == "/drive/v1/about":
            used = sum(int(f["size"]) for f in files.values() if not f["trashed"])
            return json_response({"kind": "drive#about", "quota": {"limit": str(user.get("quota", 2 << 40)), "usage": str(used)}})
        if p == "/drive/v1/share" and m == "POST":
            sid, code = "VN" + secrets.token_hex(6), secrets.token_hex(2)
            SHARES[sid] = {"owner": user["id"], "ids": body["file_ids"], "pass_code": code, "status": "OK", "title": body.get("title", "")}
            return json_response({"share_id": sid, "share_url": f"https://pan.xunlei.com/s/{sid}", "pass_code": code})
        if p == "/drive/v1/share" and m == "GET":
            share = SHARES.get(req.query.get("share_id"))
            if share is None or share["status"] != "OK":
                return json_response({"share_status": share["status"] if share else "NOT_FOUND", "share_status_text": "分享不存在"})
            if share["pass_code"] and req.query.get("pass_code") != share["pass_code"]:
                status = "PASS_CODE_ERROR" if req.query.get("pass_code") else "PASS_CODE_EMPTY"
                return json_response({"share_status": status, "share_status_text": "提取码不正确"})
            tok = "pt-" + secrets.token_hex(6)
            PASS_TOKENS[tok] = req.query["share_id"]
            return json_response({"share_status": "OK", "pass_code_token": tok, "title": share["title"]})
        if p == "/drive/v1/share/detail":
            sid = req.query.get("share_id")
            if PASS_TOKENS.get(req.query.get("pass_code_token")) != sid:
                return err(4, "permission_denied", "pass code token invalid", 403)
            share, parent = SHARES[sid], req.query.get("parent_id", "")
            owner = USERS[share["owner"]]
            listed = [owner["files"][i] for i in share["ids"]] if not parent else live(owner, parent)
            return json_response(page([f for f in listed if not f["trashed"]], req))
        if p == "/drive/v1/share/restore":
            sid = body.get("share_id")
            if PASS_TOKENS.get(body.get("pass_code_token")) != sid:
                return err(4, "permission_denied", "pass code token invalid", 403)
            owner = USERS[SHARES[sid]["owner"]]
            ids = [copy_into(owner, user, i, body.get("parent_id", ""))["id"] for i in body["file_ids"]]
            return json_response({"restore_status": "RESTORE_COMPLETE", "file_ids": ids})
    return err(5, "not_found", "no such api", 404)


def handle(req):
    if req.host == USER_HOST:
        return handle_user(req)
    if req.host == DRIVE_HOST:
        return handle_drive(req)
    return None


def admin(req):
    body = req.json() if req.body else {}
    uid = body.get("user_id", "")
    with _lock:
        if req.path == "/expire_tokens":
            for t in [t for t, u in ACCESS.items() if u == uid]:
                del ACCESS[t]
        elif req.path == "/revoke_refresh":
            for t in [t for t, (u, _) in REFRESH.items() if u == uid]:
                del REFRESH[t]
        elif req.path == "/expire_captcha":
            for t in [t for t, (u, _) in CAPTCHA.items() if u in (uid, "")]:
                del CAPTCHA[t]
        elif req.path == "/web_token":
            tokens = issue_tokens(uid, "Xqp0kJBXWhwaTpB6")
            return json_response(dict(tokens, device_id="wd" + secrets.token_hex(8)))
        elif req.path == "/sms":
            phone = "+86 " + body.get("phone", "")
            code = next((c for p, c in reversed(list(SMS.values())) if p == phone), "")
            return json_response({"code": code})
        elif req.path == "/files":
            user = USERS[uid]
            return json_response({"files": [f for f in user["files"].values() if not f["trashed"]]})
        elif req.path == "/user":
            add_user(body)
        else:
            return None
    return json_response({"ok": True})


with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "xunlei.json"), encoding="utf-8") as fh:
    for _u in json.load(fh)["users"]:
        add_user(_u)
