#!/usr/bin/env python3
"""Stand-in for the external download engine program (Gopeed), which can't be had here.

It is what the user installs from an archive in the "下载引擎" screen: the archive holds the
launcher `gopeed` (started by com.eldeza.app.data.gopeed.GopeedEngine) and this script. It serves the
local REST API that GopeedEngine calls, on the host/port given, each request carrying X-Api-Token:

  GET    /api/v1/info                    {version}
  PUT    /api/v1/config                  {maxRunning?, downloadDir?} -> the config in force
  POST   /api/v1/tasks                   {req:{url, extra:{header, trackers}, labels}, opt:{name, path,
                                          extra:{connections}}} -> task id
  GET    /api/v1/tasks/{id}              task view
  GET    /api/v1/tasks/{id}/stats        {connections, seeds, peers, totalPeers}
  PUT    /api/v1/tasks/{id}/pause        PUT /api/v1/tasks/{id}/continue
  DELETE /api/v1/tasks/{id}              (an unfinished task's partial file goes with it)

Replies are {"code": 0, "msg": "", "data": ...}; a failure has a non-zero code and the reason in msg.
http(s) URLs are downloaded for real into the task's folder (one connection, resumed with Range
after a pause). Magnet, ed2k and .torrent tasks look for peers and, finding none, end with an error.
Tasks are kept in <storage>/tasks.json, so they outlive a restart. When YUNX_STANDIN names the
program's stand-in server (as for the program itself), links to outside hosts are fetched from it,
the real host in the X-Standin-Host header.

    gopeed --host 127.0.0.1 --port 9999 --token SECRET --storage DIR
"""
import argparse
import json
import os
import re
import threading
import time
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

VERSION = "1.0.0-standin"
PEER_SEARCH_SECONDS = 3
LIVE = ("ready", "running", "wait")

lock = threading.RLock()
tasks = {}
workers = {}
config = {"maxRunning": 5, "downloadDir": ""}
store = ""


def save():
    # One writer at a time: two threads sharing the temporary file would race on the rename.
    with lock:
        data = {"config": config, "tasks": [{k: v for k, v in t.items() if not k.startswith("_")}
                                             for t in tasks.values()]}
        tmp = store + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(data, f)
        os.replace(tmp, store)


def is_p2p(url):
    u = url.strip().lower()
    return u.startswith("magnet:") or u.startswith("ed2k://") or ("://" not in u and u.endswith(".torrent"))


def view(t):
    return {k: t[k] for k in ("id", "status", "name", "path", "size", "downloaded", "speed", "used", "error")}


def schedule():
    """Starts waiting tasks while fewer than maxRunning run."""
    with lock:
        running = sum(1 for t in tasks.values() if t["status"] == "running")
        for t in sorted(tasks.values(), key=lambda x: x["created"]):
            if running >= max(1, config["maxRunning"]):
                break
            if t["status"] in ("ready", "wait"):
                t["status"] = "running"
                t["error"] = ""
                stop = threading.Event()
                workers[t["id"]] = stop
                threading.Thread(target=run, args=(t, stop), daemon=True).start()
                running += 1
    save()


def finish(t, stop, status, error=""):
    with lock:
        if stop.is_set() or t["id"] not in tasks:
            return
        t["status"], t["error"], t["speed"], t["_conns"] = status, error, 0, 0
    schedule()


def run(t, stop):
    try:
        if is_p2p(t["url"]):
            t["_conns"] = 0
            if not stop.wait(PEER_SEARCH_SECONDS):
                finish(t, stop, "error", "no peers found for this resource")
            return
        download(t, stop)
        if not stop.is_set():
            finish(t, stop, "done")
    except Exception as e:  # the task ends with the reason, the engine keeps serving
        finish(t, stop, "error", str(e) or type(e).__name__)


def file_name(resp, url):
    cd = resp.headers.get("Content-Disposition", "")
    m = re.search(r"filename\*=(?:UTF-8'')?([^;]+)", cd, re.I) or re.search(r'filename="?([^";]+)"?', cd, re.I)
    name = urllib.parse.unquote(m.group(1).strip()) if m else urllib.parse.unquote(urllib.parse.urlsplit(url).path.rsplit("/", 1)[-1])
    return os.path.basename(name) or "download"


def free_name(folder, name):
    base, ext = os.path.splitext(name)
    n, candidate = 1, name
    # A name another task of this folder holds is taken too: its file may not exist yet.
    while os.path.exists(os.path.join(folder, candidate)) or os.path.exists(os.path.join(folder, candidate + ".part")) \
            or any(t["path"] == folder and t["name"] == candidate for t in tasks.values()):
        candidate = "%s (%d)%s" % (base, n, ext)
        n += 1
    return candidate


def standin(url, headers):
    """Sends a link to an outside host to the stand-in server named by YUNX_STANDIN, if any."""
    base, u = os.environ.get("YUNX_STANDIN", ""), urllib.parse.urlsplit(url)
    host = u.hostname or ""
    if not base or host in ("localhost", "::1") or host.startswith("127."):
        return url, headers
    b = urllib.parse.urlsplit(base)
    return urllib.parse.urlunsplit((b.scheme, b.netloc, u.path, u.query, "")), dict(headers, **{"X-Standin-Host": host})


def download(t, stop):
    folder = t["path"] or config["downloadDir"] or os.getcwd()
    os.makedirs(folder, exist_ok=True)
    with lock:  # a paused worker writes nothing more once its stop is set, so the size holds
        part = os.path.join(folder, t["name"] + ".part") if t["name"] else ""
        offset = os.path.getsize(part) if part and os.path.exists(part) else 0
    url, headers = standin(t["url"], t["headers"])
    # Addresses may hold raw non-ASCII (file names); they go out percent-encoded, as a browser sends them.
    req = urllib.request.Request(urllib.parse.quote(url, safe="%/:=&?~#+!$,;'@()*[]"), headers=headers)
    if offset:
        req.add_header("Range", "bytes=%d-" % offset)
    opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))
    with opener.open(req, timeout=30) as resp:
        if resp.status != 206:
            offset = 0
        length = resp.headers.get("Content-Length")
        total = resp.headers.get("Content-Range", "").rpartition("/")[2]
        with lock:
            if not t["name"]:
                t["name"] = free_name(folder, file_name(resp, t["url"]))
                part = os.path.join(folder, t["name"] + ".part")
            t["path"] = folder
            t["size"] = int(total) if total.isdigit() else (offset + int(length) if length else -1)
            t["downloaded"], t["_conns"] = offset, 1
        save()
        window_at, window_bytes, started = time.time(), 0, time.time()
        with open(part, "ab" if offset else "wb", buffering=0) as out:
            while True:
                block = resp.read(65536)
                with lock:
                    if not block or stop.is_set():
                        break
                    out.write(block)
                    t["downloaded"] += len(block)
                now = time.time()
                window_bytes += len(block)
                if now - window_at >= 0.5:
                    t["speed"] = int(window_bytes / (now - window_at))
                    window_at, window_bytes = now, 0
        t["used"] += int((time.time() - started) * 1000)
    if stop.is_set():
        return
    if t["size"] >= 0 and t["downloaded"] != t["size"]:
        raise IOError("connection closed at %d of %d bytes" % (t["downloaded"], t["size"]))
    t["size"] = t["downloaded"]
    os.replace(part, os.path.join(folder, t["name"]))


def stop_worker(tid):
    stop = workers.pop(tid, None)
    if stop:
        stop.set()


class Handler(BaseHTTPRequestHandler):
    def reply(self, data=None, code=0, msg="", http=200):
        body = json.dumps({"code": code, "msg": msg, "data": data}).encode()
        self.send_response(http)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, method):
        if self.headers.get("X-Api-Token") != args.token:
            return self.reply(code=401, msg="invalid token", http=401)
        size = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(size) or b"{}") if size else {}
        parts = [p for p in urllib.parse.urlsplit(self.path).path.split("/") if p][2:]
        route = (method, parts[0] if parts else "", len(parts), parts[2] if len(parts) > 2 else "")
        if route[:2] == ("GET", "info"):
            return self.reply({"version": VERSION, "runtime": "python"})
        if route[:2] == ("PUT", "config"):
            with lock:
                if "maxRunning" in body:
                    config["maxRunning"] = max(1, min(int(body["maxRunning"]), 32))
                if body.get("downloadDir"):
                    config["downloadDir"] = body["downloadDir"]
            schedule()
            return self.reply(dict(config))
        if route == ("POST", "tasks", 1, ""):
            return self.create(body)
        tid = parts[1] if len(parts) > 1 else ""
        with lock:
            t = tasks.get(tid)
            if parts[:1] != ["tasks"] or t is None:
                return self.reply(code=404, msg="task not found", http=404)
            if route[2:] == (2, "") and method == "GET":
                return self.reply(view(t))
            if method == "GET" and route[3] == "stats":
                n = 0 if is_p2p(t["url"]) else -1
                return self.reply({"connections": t.get("_conns", 0), "seeds": n, "peers": n, "totalPeers": n})
            if method == "PUT" and route[3] == "pause":
                if t["status"] in LIVE:
                    stop_worker(tid)
                    t["status"], t["speed"], t["_conns"] = "pause", 0, 0
            elif method == "PUT" and route[3] == "continue":
                if t["status"] in ("pause", "error"):
                    t["status"] = "wait"
            elif method == "DELETE" and route[2] == 2:
                stop_worker(tid)
                del tasks[tid]
                part = os.path.join(t["path"] or "", t["name"] + ".part")
                if t["status"] != "done" and t["name"] and os.path.isfile(part):
                    os.remove(part)  # an unfinished task leaves nothing behind; a finished file stays
            else:
                return self.reply(code=400, msg="unknown request", http=400)
        schedule()
        return self.reply(None)

    def create(self, body):
        req, opt = body.get("req") or {}, body.get("opt") or {}
        url = (req.get("url") or "").strip()
        if not url:
            return self.reply(code=400, msg="url is empty", http=400)
        if not is_p2p(url) and urllib.parse.urlsplit(url).scheme not in ("http", "https"):
            return self.reply(code=400, msg="unsupported protocol", http=400)
        extra = req.get("extra") or {}
        with lock:
            tid = "%x%04x" % (int(time.time() * 1000), len(tasks) + 1)
            folder = opt.get("path") or config["downloadDir"]
            name = opt.get("name") or ""
            tasks[tid] = {"id": tid, "url": url, "headers": extra.get("header") or {},
                          "trackers": extra.get("trackers") or [], "labels": req.get("labels") or {},
                          "connections": (opt.get("extra") or {}).get("connections", 0),
                          "name": free_name(folder, name) if name and folder else name, "path": folder,
                          "status": "ready", "size": -1, "downloaded": 0, "speed": 0, "used": 0,
                          "error": "", "created": time.time()}
        schedule()
        return self.reply(tid)

    def do_GET(self):
        self.handle_any("GET")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")

    def log_message(self, fmt, *a):
        pass


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=9999)
    ap.add_argument("--token", default="")
    ap.add_argument("--storage", default=".")
    args = ap.parse_args()
    os.makedirs(args.storage, exist_ok=True)
    store = os.path.join(args.storage, "tasks.json")
    if os.path.exists(store):
        with open(store, encoding="utf-8") as f:
            saved = json.load(f)
        config.update(saved.get("config") or {})
        for t in saved.get("tasks") or []:
            if t["status"] in LIVE:
                t["status"] = "wait"
            t["speed"] = 0
            tasks[t["id"]] = t
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    schedule()
    print("gopeed stand-in %s on %s:%d" % (VERSION, args.host, args.port), flush=True)
    server.serve_forever()
