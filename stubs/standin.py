#!/usr/bin/env python3
"""The stand-in for the outside web services the program talks to over HTTP, which can't be had here.

The program sends every request for an outside host here when `yunx.standin` / `YUNX_STANDIN` holds
this server's base URL (see HttpClients): the path and query are kept and the original host comes in
the header X-Standin-Host. Each module listed in MODULES stands in for one family of services and
says at its top which; a module offers

    handle(req) -> Response | None      answer a request for one of its hosts (None: not mine)
    admin(req)  -> Response | None      answer /_admin/<module name>/... (data the tests add)

Media files (videos, images, audio, playlists) a module registers with `media()` are served as bytes
for any host, with Range and HEAD; one registered with a kind (picture, video, audio) is a real file of
that kind, made once with ffmpeg's test sources in the form its address asks for. A redirect to another host is written as
`/__standin/<scheme>/<host>/<path>` on this server, so the client follows it back here (HttpClients
maps it to the real address again). Start:

    python3 stubs/standin.py [--port 18080]     prints the port it listens on (--port 0: any free one)

With --exit-with-stdin it ends when its standard input closes (the process that started it is gone).
"""
import argparse
import hashlib
import json
import os
import re
import struct
import subprocess
import sys
import tempfile
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))


class Request:
    def __init__(self, method, scheme, host, path, query, headers, body):
        self.method = method
        self.scheme = scheme
        self.host = host.lower()
        self.path = path
        self.query = query  # name -> first value
        self.headers = headers  # lower-case name -> value
        self.body = body

    def header(self, name, default=""):
        return self.headers.get(name.lower(), default)

    @property
    def cookies(self):
        jar = {}
        for part in self.header("cookie").split(";"):
            if "=" in part:
                k, v = part.split("=", 1)
                jar[k.strip()] = v.strip()
        return jar

    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.body.decode("utf-8", "replace")).items()}

    def json(self):
        return json.loads(self.body.decode("utf-8") or "{}")

    @property
    def url(self):
        q = urllib.parse.urlencode(self.query)
        return f"{self.scheme}://{self.host}{self.path}" + (f"?{q}" if q else "")


class Response:
    def __init__(self, status=200, body=b"", content_type="text/plain; charset=utf-8", headers=None):
        self.status = status
        self.body = body.encode("utf-8") if isinstance(body, str) else body
        self.headers = [("Content-Type", content_type)] + list(headers or [])


def json_response(obj, status=200, headers=None):
    return Response(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8", headers)


def html_response(text, status=200, headers=None):
    return Response(status, text, "text/html; charset=utf-8", headers)


def standin_location(url):
    """Where a redirect to the real address `url` points on this server."""
    u = urllib.parse.urlsplit(url)
    return f"/__standin/{u.scheme}/{u.netloc}{u.path or '/'}" + (f"?{u.query}" if u.query else "")


def redirect(url, status=302, headers=None):
    return Response(status, b"", "text/html", [("Location", standin_location(url))] + list(headers or []))


# ---- media files ---------------------------------------------------------------------------

MEDIA = {}  # (host, path) -> {size, type, kind, referer, body, segment}
_media_lock = threading.Lock()

CONTENT_TYPES = {
    ".mp4": "video/mp4", ".m4s": "video/iso.segment", ".flv": "video/x-flv", ".ts": "video/mp2t",
    ".mov": "video/quicktime", ".m3u8": "application/vnd.apple.mpegurl", ".jpg": "image/jpeg",
    ".jpeg": "image/jpeg", ".png": "image/png", ".webp": "image/webp", ".gif": "image/gif",
    ".m4a": "audio/mp4", ".mp3": "audio/mpeg",
}
KIND_TYPES = {"picture": "image/jpeg", "video": "video/mp4", "audio": "audio/mp4"}
HLS_SEGMENTS = 2  # of one second each


def media(url, size=4096, referer=None, kind=None):
    """Serves `url` as a file of `size` bytes; an .m3u8 address is a playlist of two served segments.

    With `kind` ("picture", "video" or "audio") the file is a real one of that kind in the form the
    address's suffix names (a suffix-less address: JPEG, MP4, M4A); a DASH track (.m4s) is a fragmented
    MP4 holding only the video or, for kind "audio", only the audio. A picture is padded to `size`."""
    if not url:
        return
    u = urllib.parse.urlsplit(url if "://" in url else "https:" + url)
    path = urllib.parse.unquote(u.path)
    ext = os.path.splitext(path.split("!")[0])[1].lower()
    ctype = CONTENT_TYPES.get(ext) or KIND_TYPES.get(kind, "application/octet-stream")
    spec = {"size": int(size), "type": ctype, "referer": referer, "kind": kind}
    if ext == ".m3u8":
        base = path[: -len(ext)]
        names = [f"{base}_{i}.ts" for i in range(HLS_SEGMENTS if kind else 2)]
        length = 1.0 if kind else 4.0
        spec["body"] = (f"#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:{int(length)}\n"
                        + "".join(f"#EXTINF:{length},\n{n.rsplit('/', 1)[-1]}\n" for n in names)
                        + "#EXT-X-ENDLIST\n").encode()
        for i, n in enumerate(names):
            with _media_lock:
                MEDIA[(u.netloc.lower(), n)] = {"size": int(size), "type": "video/mp2t", "referer": referer,
                                                "kind": kind, "segment": i}
    with _media_lock:
        MEDIA[(u.netloc.lower(), path)] = spec


def media_bytes(key, spec):
    if "body" in spec:
        return spec["body"]
    seed = hashlib.sha256(f"{key[0]}{key[1]}".encode()).digest()
    if spec["type"].startswith("image/"):
        # A picture that shows: one colour taken from the address, padded to the file's size.
        if spec["kind"] and spec["type"] != "image/png":
            picture = made(f"{seed[:3].hex()}.{spec['type'][6:]}", "-f", "lavfi", "-i",
                           f"color=c=0x{seed[:3].hex()}:s=160x120", "-frames:v", "1")
        else:
            picture = solid_png(160, 120, seed[:3])
        return picture + b"\0" * max(0, spec["size"] - len(picture))
    if spec["kind"]:
        return real_media(spec)
    return (seed * (spec["size"] // len(seed) + 1))[: spec["size"]]


# ffmpeg's test sources: two seconds of a test card (160x120, 10 frames a second) and of a 440 Hz tone.
TEST_VIDEO = ["-f", "lavfi", "-i", "testsrc=s=160x120:r=10:d=2"]
TEST_AUDIO = ["-f", "lavfi", "-i", "sine=frequency=440:sample_rate=22050:duration=2"]
H264 = ["-c:v", "libx264", "-preset", "ultrafast", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-crf", "35",
        "-g", "10", "-sc_threshold", "0"]
AAC = ["-c:a", "aac", "-b:a", "24k", "-ac", "1"]
FRAGMENTED = ["-movflags", "frag_keyframe+empty_moov+default_base_moof", "-f", "mp4"]


def real_media(spec):
    """The real file of a video, audio track, DASH track or HLS segment for `spec`."""
    ctype, kind = spec["type"], spec["kind"]
    if ctype == "video/iso.segment" and kind == "audio":
        return made("track-audio.m4s", *TEST_AUDIO, "-vn", *AAC, *FRAGMENTED)
    if ctype == "video/iso.segment":
        return made("track-video.m4s", *TEST_VIDEO, "-an", *H264, *FRAGMENTED)
    if ctype == "video/mp2t":
        return made(f"seg{spec['segment']}.ts", *TEST_VIDEO, *TEST_AUDIO, *H264, *AAC, "-f", "hls", "-hls_time", "1",
                    "-hls_list_size", "0", "-hls_segment_filename", "seg%d.ts", "index.m3u8", output=False)
    if ctype == "audio/mpeg":
        return made("audio.mp3", *TEST_AUDIO, "-c:a", "libmp3lame", "-b:a", "32k", "-f", "mp3")
    if ctype.startswith("audio/"):
        return made("audio.m4a", *TEST_AUDIO, "-vn", *AAC, "-f", "mp4")
    form = {"video/x-flv": "flv", "video/quicktime": "mov"}.get(ctype, "mp4")
    return made(f"video.{form}", *TEST_VIDEO, *TEST_AUDIO, *H264, *AAC, "-movflags", "+faststart", "-f", form)


MADE = {}  # file name -> bytes
_made_lock = threading.Lock()


def made(name, *args, output=True):
    """The file `name` that ffmpeg writes when run with `args` (once; kept for later requests)."""
    with _made_lock:
        if name not in MADE:
            with tempfile.TemporaryDirectory() as tmp:
                subprocess.run(["ffmpeg", "-v", "error", "-y", *args] + ([name] if output else []),
                               cwd=tmp, check=True, stdin=subprocess.DEVNULL)
                for entry in os.listdir(tmp):
                    with open(os.path.join(tmp, entry), "rb") as f:
                        MADE.setdefault(entry, f.read())
        return MADE[name]


def media_length(url):
    """The length of the registered media file at `url` as served."""
    u = urllib.parse.urlsplit(url)
    key = (u.netloc.lower(), urllib.parse.unquote(u.path))
    return len(media_bytes(key, MEDIA[key]))


def solid_png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def serve_media(req):
    spec = MEDIA.get((req.host, urllib.parse.unquote(req.path)))
    if spec is None:
        return None
    if spec["referer"] and not req.header("referer").startswith(spec["referer"]):
        return Response(403, "forbidden: referer")
    data = media_bytes((req.host, urllib.parse.unquote(req.path)), spec)
    rng = re.fullmatch(r"bytes=(\d*)-(\d*)", req.header("range"))
    if rng and data:
        start = int(rng.group(1) or 0)
        end = min(int(rng.group(2)) if rng.group(2) else len(data) - 1, len(data) - 1)
        if start > end:
            return Response(416, b"", spec["type"], [("Content-Range", f"bytes */{len(data)}")])
        return Response(206, data[start:end + 1], spec["type"],
                        [("Content-Range", f"bytes {start}-{end}/{len(data)}"), ("Accept-Ranges", "bytes")])
    return Response(200, data, spec["type"], [("Accept-Ranges", "bytes")])


# ---- server ----------------------------------------------------------------------------------

MODULES = []


def load_modules():
    import video_sites
    MODULES.append(video_sites)
    import xunlei
    MODULES.append(xunlei)
    import pan123
    MODULES.append(pan123)
    import c139
    MODULES.append(c139)
    import baidu_pan
    MODULES.append(baidu_pan)
    import pan115
    MODULES.append(pan115)
    import guangya
    MODULES.append(guangya)
    import quark
    MODULES.append(quark)
    import github
    MODULES.append(github)
    import app_releases
    MODULES.append(app_releases)
    import lanzou
    MODULES.append(lanzou)


def dispatch(req):
    if req.host == "standin":
        m = re.match(r"/_admin/([a-z0-9_]+)(/.*)?$", req.path)
        if req.path == "/_admin/health":
            return json_response({"ok": True})
        for module in MODULES:
            if m and m.group(1) == module.NAME:
                req.path = m.group(2) or "/"
                return module.admin(req) or json_response({"error": "no such admin path"}, 404)
        return json_response({"error": "no such admin path"}, 404)
    answer = serve_media(req)
    if answer is not None:
        return answer
    for module in MODULES:
        answer = module.handle(req)
        if answer is not None:
            return answer
    return html_response(f"<h1>404</h1><p>{req.host}{req.path}</p>", 404)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("STANDIN_VERBOSE"):
            sys.stderr.write("standin: " + (fmt % args) + "\n")

    def _request(self):
        split = urllib.parse.urlsplit(self.path)
        path = split.path
        headers = {k.lower(): v for k, v in self.headers.items()}
        scheme, host = "https", headers.get("x-standin-host", "standin")
        m = re.match(r"/__standin/(https?)/([^/]+)(/.*)?$", path)
        if m:
            scheme, host, path = m.group(1), m.group(2), m.group(3) or "/"
        query = {k: v[0] for k, v in urllib.parse.parse_qs(split.query, keep_blank_values=True).items()}
        length = int(headers.get("content-length") or 0)
        body = self.rfile.read(length) if length else b""
        return Request(self.command, scheme, host, path, query, headers, body)

    def _answer(self, head_only=False):
        req = self._request()
        try:
            res = dispatch(req)
        except Exception as e:  # a fault of the stand-in shows as a 500 with its reason
            res = Response(500, f"stand-in error: {e!r}")
        self.send_response(res.status)
        for name, value in res.headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(res.body)))
        self.end_headers()
        if not head_only:
            self.wfile.write(res.body)

    def do_GET(self):
        self._answer()

    def do_POST(self):
        self._answer()

    def do_PUT(self):
        self._answer()

    def do_DELETE(self):
        self._answer()

    def do_PATCH(self):
        self._answer()

    def do_HEAD(self):
        self._answer(head_only=True)


def main():
    ap = argparse.ArgumentParser(description="stand-in for the outside web services")
    ap.add_argument("--port", type=int, default=18080)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--exit-with-stdin", action="store_true", help="end when standard input closes")
    args = ap.parse_args()
    sys.modules["standin"] = sys.modules[__name__]  # the modules import this file as "standin"
    load_modules()
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    print(server.server_address[1], flush=True)

    def watch_stdin():
        try:
            while sys.stdin.read(4096):
                pass
        except Exception:
            pass
        os._exit(0)

    if args.exit_with_stdin:
        threading.Thread(target=watch_stdin, daemon=True).start()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
