#!/usr/bin/env python3
"""Stand-in for the Orb's outside "native browser" program (the 来源窗口), which can't be had here.

It is started beside the Orb (and the main program) with the same environment: `SHIQU_NATIVE_BROWSER=1`,
`SHIQU_NATIVE_SESSION`, `YUNX_DESKTOP_DATA_DIR` (the data folder, default ~/.yunx) and `YUNX_STANDIN`.
It speaks OrbNativeBrowserClient's file protocol in the data folder: on start it writes a new id to
`native-browser-generation.txt` and `session:generation` to `native-browser-ready.flag`; each request
`browser-requests/<id>.json` {"id", "operation", "generation", ...} is answered in
`browser-results/<id>.json` (official_download answers one state after another, each read and deleted
by the client before the next is written):
  extract {url, ready, source, timeoutMs, pollMs, scripts}: loads the page (and the first frame where
      the script reads it) and, without a script engine, finds what the script looks for: a link by
      its text (`textContent.trim()==='…'`) or a video address in the page -> {"value"}.
  login {url, domains}: signs a new user in on the stand-in server for that site -> {"status":
      "complete", "url", "cookies"}; the browser keeps the cookies.
  official_download {url, directory, code, loginOnly, remember}: Baidu share: logs in when it has no
      Baidu login (login_required), opens the share with the code, lets the user pick when it holds
      several files (selection_required, a small window), saves the file into the user's drive and
      downloads it into `directory`: loading/resolving/downloading {name, bytes, total, speed,
      canResume}/paused, then complete {path, name, total} (or login_complete, cancelled, error).
  official_control {target, action: pause|resume|cancel|show} -> {"value"}; official_logout ->
      {"status": "logout_complete"}; clear_cookies {domains} -> {"status": "complete", "value"};
  release {origin}: the caller is done with that request (a running one stops).
Pages and files are fetched through the stand-in server (YUNX_STANDIN, the real host in
X-Standin-Host). Its cookies are kept in `<data>/native-browser/cookies.json`. Extra page scripts
(`scripts`) are not run.
"""
import html
import json
import os
import re
import secrets
import signal
import sys
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
import uuid

DATA = os.environ.get("YUNX_DESKTOP_DATA_DIR") or os.path.join(os.path.expanduser("~"), ".yunx")
REQUESTS, RESULTS = os.path.join(DATA, "browser-requests"), os.path.join(DATA, "browser-results")
COOKIES = os.path.join(DATA, "native-browser", "cookies.json")
GENERATION = str(uuid.uuid4())
UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36"
VIDEO = re.compile(r"https?:(?://|\\/\\/)[^\"'\s<>()]+?\.(?:mp4|m3u8|flv|webm)(?:\?[^\"'\s<>\\]*)?")
# Sign-in on the stand-in server per site: cookie domain -> admin path, body and cookie line.
LOGINS = {
    "baidu.com": lambda t: ("baidu/accounts", {"cookie": f"BDUSS={t}", "name": "来源窗口用户"}, f"BDUSS={t}"),
    "115.com": lambda t: ("pan115/accounts", {"cookie": f"UID={t}; CID=c{t}; SEID=s{t}", "name": "来源窗口用户"},
                          f"UID={t}; CID=c{t}; SEID=s{t}"),
    "quark.cn": lambda t: ("quark/accounts", {"drive": "quark", "token": t, "nickname": "来源窗口用户"}, None),
    "uc.cn": lambda t: ("quark/accounts", {"drive": "uc", "token": t, "nickname": "来源窗口用户"}, None),
    "woozooo.com": lambda t: ("lanzou/accounts", {"family": "lanzou", "account": t, "password": t, "nickname": "来源窗口用户"}, None),
    "bilibili.com": lambda t: ("video/accounts", {"site": "bilibili", "cookie": f"SESSDATA={t}", "name": "来源窗口用户"}, f"SESSDATA={t}"),
    "xiaohongshu.com": lambda t: ("video/accounts", {"site": "xhs", "cookie": f"web_session={t}", "name": "来源窗口用户"}, f"web_session={t}"),
    "pixiv.net": lambda t: ("video/accounts", {"site": "pixiv", "cookie": f"PHPSESSID={t}", "name": "来源窗口用户"}, f"PHPSESSID={t}"),
}
SHARED = None  # the browser's kept cookies (a Jar), made at start
jobs = {}  # request id -> {"cancel": bool, "pause": bool, "downloading": bool}
lock = threading.Lock()


def matches(host, domain):
    host, domain = host.lstrip(".").lower(), domain.lstrip(".").lower()
    return host == domain or host.endswith("." + domain)


class Jar:
    """The browser's cookies; kept on disk when `keep`."""

    def __init__(self, keep=True):
        self.keep = keep
        self.items = json.load(open(COOKIES, encoding="utf-8")) if keep and os.path.isfile(COOKIES) else []

    def header(self, host):
        return "; ".join(f"{c['name']}={c['value']}" for c in self.items if matches(host, c["domain"]))

    def set(self, name, value, domain):
        self.items = [c for c in self.items if not (c["name"] == name and c["domain"] == domain)]
        self.items.append({"name": name, "value": value, "domain": domain, "path": "/", "secure": True, "expires": -1})
        self.save()

    def drop(self, domains):
        before = len(self.items)
        self.items = [c for c in self.items if not any(matches(c["domain"], d) for d in domains)]
        self.save()
        return before - len(self.items)

    def save(self):
        if self.keep:
            os.makedirs(os.path.dirname(COOKIES), exist_ok=True)
            write(COOKIES, self.items)


class NoRedirect(urllib.request.HTTPRedirectHandler):
    def redirect_request(self, *args):
        return None


OPENER = urllib.request.build_opener(NoRedirect)


def fetch(url, jar, form=None, headers=None):
    """GET (or POST `form`) through the stand-in server, following redirects; -> (response, real url)."""
    for _ in range(10):
        u = urllib.parse.urlsplit(url)
        h = {"User-Agent": UA, **(headers or {})}
        if jar.header(u.hostname or ""):
            h["Cookie"] = jar.header(u.hostname)
        target, base = url, os.environ.get("YUNX_STANDIN", "").rstrip("/")
        if base and u.hostname not in ("127.0.0.1", "localhost"):
            h["X-Standin-Host"] = u.netloc
            target = base + (u.path or "/") + ("?" + u.query if u.query else "")
        data = urllib.parse.urlencode(form).encode() if form is not None else None
        try:
            resp = OPENER.open(urllib.request.Request(target, data=data, headers=h), timeout=30)
        except urllib.error.HTTPError as e:
            resp = e
        for line in resp.headers.get_all("Set-Cookie") or []:
            pair, _, rest = line.partition(";")
            m = re.search(r"domain=([^;]+)", rest, re.I)
            if "=" in pair:
                jar.set(*pair.strip().split("=", 1), m.group(1).strip() if m else u.hostname)
        if resp.getcode() not in (301, 302, 303, 307, 308):
            return resp, url
        loc = resp.headers["Location"]
        m = re.match(r"/__standin/(https?)/(.*)$", loc)
        url, form = (f"{m.group(1)}://{m.group(2)}" if m else urllib.parse.urljoin(url, loc)), None
    raise RuntimeError("重定向过多")


def api(url, jar, form=None):
    resp, _ = fetch(url, jar, form)
    return json.loads(resp.read().decode("utf-8"))


def write(path, obj):
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(obj, f, ensure_ascii=False)
    os.replace(path + ".tmp", path)


def reply(rid, obj, wait=False):
    """Writes the answer; with `wait`, first lets the client take the one before (up to 20 s)."""
    path = os.path.join(RESULTS, rid + ".json")
    end = time.time() + 20
    while wait and os.path.exists(path) and time.time() < end and not jobs.get(rid, {}).get("released"):
        time.sleep(0.03)
    write(path, obj)


# ---- extract ---------------------------------------------------------------------------------------

def text_of(fragment):
    return html.unescape(re.sub(r"<[^>]+>", "", fragment)).strip()


UNKNOWN = object()  # the script looks for nothing this stand-in can find without a script engine


def evaluate(script, url, jar, pages):
    """What `script` would find on the page at `url` (None: nothing yet, UNKNOWN)."""
    def load(u):
        if u not in pages:
            resp, real = fetch(u, jar)
            if resp.getcode() >= 400:
                raise RuntimeError(f"页面无法打开（{resp.getcode()}）")
            pages[u] = (resp.read(4 << 20).decode("utf-8", "replace"), real)
        return pages[u]
    doc, doc_url = load(url)
    frame = re.search(r"<iframe[^>]+src=[\"']([^\"']+)", doc)
    if re.search(r"querySelector\(\s*['\"]iframe['\"]\s*\)", script) and frame:
        doc, doc_url = load(urllib.parse.urljoin(doc_url, html.unescape(frame.group(1))))
    wanted = re.search(r"textContent\.trim\(\)\s*===?\s*['\"]([^'\"]*)['\"]", script)
    if wanted:
        for a in re.finditer(r"<a\b[^>]*?href=[\"']([^\"']*)[\"'][^>]*>(.*?)</a>", doc, re.S):
            if text_of(a.group(2)) == wanted.group(1):
                return urllib.parse.urljoin(doc_url, html.unescape(a.group(1)))
        return None
    if "video" in script:
        found = VIDEO.search(doc)
        if found:
            address = found.group(0).replace("\\/", "/")
            title = re.search(r"<title>(.*?)</title>", doc, re.S)
            if re.search(r"\bvideo\s*:", script):  # the script answers an object
                return json.dumps({"video": address, "title": text_of(title.group(1)) if title else ""}, ensure_ascii=False)
            return address
        return None
    return UNKNOWN


def extract(req, job):
    end = time.time() + req.get("timeoutMs", 25000) / 1000
    while not job["cancel"] and time.time() < end:
        pages = {}
        value = evaluate(req["source"], req["url"], SHARED, pages)
        ready = evaluate(req["ready"], req["url"], SHARED, pages)
        if value is UNKNOWN:
            return {"status": "complete"}
        if value is not None and ready is not None:
            return {"status": "complete", "value": value}
        time.sleep(max(req.get("pollMs", 120), 500) / 1000)
    return {"status": "timeout"}


# ---- logins ----------------------------------------------------------------------------------------

def sign_in(domains, jar):
    """Signs a new user in on the stand-in server for the first of `domains` it knows; -> the new cookies."""
    for domain in domains:
        recipe = next((f for d, f in LOGINS.items() if matches(domain, d)), None)
        if recipe:
            path, body, line = recipe(secrets.token_hex(6))
            base = os.environ.get("YUNX_STANDIN", "").rstrip("/")
            request = urllib.request.Request(f"{base}/_admin/{path}", data=json.dumps(body).encode(), method="POST")
            answer = json.loads(urllib.request.urlopen(request, timeout=30).read().decode("utf-8"))
            cookies = [p.strip().split("=", 1) for p in (line or answer["cookie"]).split(";") if "=" in p]
            for name, value in cookies:
                jar.set(name, value, "." + domain.lstrip("."))
            return [{"name": n, "value": v, "domain": "." + domain.lstrip("."), "path": "/", "secure": True, "expires": -1}
                    for n, v in cookies]
    return None


def login(req, job):
    cookies = sign_in(req.get("domains", []), SHARED)
    if not cookies:
        return {"status": "cancelled"}
    return {"status": "complete", "url": req["url"], "cookies": cookies, "stored": {}}


# ---- Baidu official download -------------------------------------------------------------------------

def choose(names, rid, job):
    """The file-choice window; -> the index picked, or None when closed (or no display)."""
    try:
        import tkinter
        root = tkinter.Tk()
    except Exception:
        return None
    root.title("Talnoro 卡布 · 选择百度网盘文件")
    picked = {}
    box = tkinter.Listbox(root, width=50, height=min(len(names), 12))
    for name in names:
        box.insert("end", name)
    box.selection_set(0)
    box.pack(padx=8, pady=8)
    tkinter.Button(root, text="下载", command=lambda: picked.setdefault("i", box.curselection()[0])).pack(pady=(0, 8))
    root.protocol("WM_DELETE_WINDOW", lambda: picked.setdefault("i", None))
    last = 0
    while "i" not in picked and not job["cancel"]:
        if time.time() - last > 5:
            reply(rid, {"status": "selection_required"}, wait=True)
            last = time.time()
        root.update()
        time.sleep(0.05)
    root.destroy()
    return picked.get("i")


def share_files(surl, jar, folder=None):
    query = f"shorturl={surl}&root=1" if folder is None else f"shorturl={surl}&dir={urllib.parse.quote(folder)}"
    answer = api(f"https://pan.baidu.com/share/list?{query}&page=1&num=1000", jar)
    if answer["errno"] != 0:
        raise RuntimeError(answer.get("show_msg") or "分享无法打开")
    files = []
    for e in answer["list"]:
        files += share_files(surl, jar, e["path"])[0] if e["isdir"] else [e]
    return files, answer


def official_download(req, job):
    rid, jar = req["id"], SHARED if req.get("remember", True) else Jar(False)
    state = lambda **s: reply(rid, {"canResume": False, **s}, wait=True)
    state(status="loading")
    if "BDUSS=" not in jar.header("pan.baidu.com"):
        state(status="login_required", message="请在来源窗口完成登录")
        sign_in(["baidu.com"], jar)
    if req.get("loginOnly"):
        return {"status": "login_complete"}
    state(status="resolving")
    m = re.search(r"/s/1([\w-]+)", req["url"]) or re.search(r"surl=([\w-]+)", req["url"])
    if not m:
        return {"status": "error", "message": "请使用百度网盘分享链接"}
    surl = m.group(1)
    verify = api(f"https://pan.baidu.com/share/verify?surl={surl}", jar, {"pwd": req.get("code", "")})
    if verify["errno"] != 0:
        return {"status": "error", "message": verify.get("show_msg") or "提取码错误"}
    jar.set("BDCLND", verify["randsk"], ".baidu.com")
    files, listing = share_files(surl, jar)
    index = 0
    if len(files) > 1:
        state(status="selection_required")
        index = choose([f["path"].rsplit("/", 1)[-1] for f in files], rid, job)
        if index is None:
            return {"status": "cancelled", "message": "已关闭文件选择"}
    chosen = files[index]
    name = chosen["path"].rsplit("/", 1)[-1]
    token = api("https://pan.baidu.com/api/gettemplatevariable?fields=[\"bdstoken\"]", jar)["result"]["bdstoken"]
    saved = api(f"https://pan.baidu.com/share/transfer?shareid={listing['share_id']}&from={listing['uk']}&bdstoken={token}",
                jar, {"fsidlist": json.dumps([chosen["fs_id"]]), "path": "/"})
    if saved["errno"] == 0:
        fs_id = saved["extra"]["list"][0]["to_fs_id"]
    else:  # already in the drive from an earlier run
        mine = api("https://pan.baidu.com/api/list?dir=/&page=1&num=1000", jar)["list"]
        fs_id = next((e["fs_id"] for e in mine if e["server_filename"] == name), None)
        if fs_id is None:
            return {"status": "error", "message": saved.get("show_msg") or "保存到网盘失败"}
    dlink = api(f"https://pan.baidu.com/rest/2.0/xpan/multimedia?method=filemetas&dlink=1&fsids=[{fs_id}]", jar)["list"][0]["dlink"]
    total, part = chosen["size"], os.path.join(req["directory"], name + ".baidu-part")
    os.makedirs(req["directory"], exist_ok=True)
    done, start, last = 0, time.time(), 0
    with open(part, "wb") as out:
        while done < total or total == 0:
            if job["cancel"]:
                out.close()
                os.remove(part)
                return {"status": "cancelled", "message": "已取消"}
            if job["pause"]:
                if job.get("reported") != "paused":
                    state(status="paused", bytes=done, total=total, canResume=True)
                    job["reported"] = "paused"
                elif time.time() - last > 5:
                    state(status="paused", bytes=done, total=total, canResume=True)
                    last = time.time()
                time.sleep(0.1)
                continue
            job["reported"] = "downloading"
            resp, _ = fetch(dlink, jar, headers={"Range": f"bytes={done}-", "Referer": "https://pan.baidu.com/"})
            job["downloading"] = True
            while not job["pause"] and not job["cancel"]:
                chunk = resp.read(65536)
                if not chunk:
                    break
                out.write(chunk)
                done += len(chunk)
                if time.time() - last > 0.5:
                    speed = int(done / max(time.time() - start, 1e-3))
                    reply(rid, {"status": "downloading", "name": name, "bytes": done, "total": total, "speed": speed, "canResume": True})
                    last = time.time()
            job["downloading"] = False
            if total == 0 and not job["pause"]:
                break
    path, n = os.path.join(req["directory"], name), 1
    while os.path.exists(path):
        stem, ext = os.path.splitext(name)
        path, n = os.path.join(req["directory"], f"{stem} ({n}){ext}"), n + 1
    os.replace(part, path)
    return {"status": "complete", "path": path, "name": name, "total": done}


# ---- requests --------------------------------------------------------------------------------------

def control(req, job):
    target = jobs.get(req.get("target", ""))
    if target is None or target.get("operation") != "official_download":
        return {"value": False}
    action = req["action"]
    if action == "pause":
        target["pause"] = True
    elif action == "resume":
        if not target["pause"]:
            return {"value": False}
        target["pause"] = False
    elif action == "cancel":
        target["cancel"] = True
    return {"value": True}


def logout(req, job):
    SHARED.drop(["baidu.com"])
    return {"status": "logout_complete"}


def clear_cookies(req, job):
    SHARED.drop(req.get("domains", []))
    return {"status": "complete", "value": True}


OPERATIONS = {"extract": extract, "login": login, "official_download": official_download, "official_control": control,
              "official_logout": logout, "clear_cookies": clear_cookies}


def run(req):
    rid, job = req["id"], jobs[req["id"]]
    try:
        answer = OPERATIONS[req["operation"]](req, job)
    except Exception as e:  # the caller shows the message
        answer = {"status": "error", "message": str(e)[:200] or "来源窗口出错"}
    if not job.get("released"):
        reply(rid, answer, wait=True)
    with lock:
        jobs.pop(rid, None)


def main():
    os.makedirs(REQUESTS, exist_ok=True)
    os.makedirs(RESULTS, exist_ok=True)
    global SHARED
    SHARED = Jar()
    with open(os.path.join(DATA, "native-browser-generation.tmp"), "w") as f:
        f.write(GENERATION)
    os.replace(os.path.join(DATA, "native-browser-generation.tmp"), os.path.join(DATA, "native-browser-generation.txt"))
    ready = os.path.join(DATA, "native-browser-ready.flag")
    with open(ready, "w") as f:
        f.write(f"{os.environ.get('SHIQU_NATIVE_SESSION', '')}:{GENERATION}")
    print("ready", GENERATION, flush=True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        serve()
    finally:  # no longer ready once it ends
        os.remove(ready)


def serve():
    while True:
        for entry in sorted(os.listdir(REQUESTS)):
            if not entry.endswith(".json"):
                continue
            path = os.path.join(REQUESTS, entry)
            try:
                req = json.load(open(path, encoding="utf-8"))
                os.remove(path)
            except (OSError, ValueError):
                continue
            if req.get("generation", GENERATION) != GENERATION:
                continue  # meant for an earlier start of this program
            if req.get("operation") == "release":
                with lock:
                    if req.get("origin") in jobs:
                        jobs[req["origin"]].update(released=True, cancel=True)
                continue
            if req.get("operation") in OPERATIONS:
                with lock:
                    jobs[req["id"]] = {"operation": req["operation"], "cancel": False, "pause": False}
                threading.Thread(target=run, args=(req,), daemon=True).start()
        time.sleep(0.03)


if __name__ == "__main__":
    main()
