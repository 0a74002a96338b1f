"""Stands in for where the program looks for its own new versions and announcements: the GitHub
Releases API of its release repository (api.github.com/repos/<repo>/releases), the release files
(github.com/<repo>/releases/download/<tag>/<name>) and the announcements file
(raw.githubusercontent.com/<repo>/main/announcements.json).

It keeps releases and announcements in memory (seeded from data/app_releases.json). A release:
{"tag_name", "name", "body", "prerelease", "draft", "assets": [{"name", "size"}]}; an announcement:
{"id", "title", "content", "time", "images", "popup"}.
Admin: POST /_admin/releases/releases (a release), POST /_admin/releases/announcements (an
announcement), POST /_admin/releases/reset (forget all).
"""
import json
import os
import threading

from standin import Response, json_response, media

NAME = "releases"
REPO = "eldeza/yunx-desktop"
RELEASES = []
ANNOUNCEMENTS = []
_lock = threading.Lock()


def add_release(r):
    tag = r["tag_name"]
    assets = []
    for a in r.get("assets", []):
        url = f"https://github.com/{REPO}/releases/download/{tag}/{a['name']}"
        media(url, a.get("size", 4096))
        assets.append({"name": a["name"], "size": a.get("size", 4096), "browser_download_url": url})
    release = {"tag_name": tag, "name": r.get("name", tag), "body": r.get("body", ""),
               "prerelease": bool(r.get("prerelease")), "draft": bool(r.get("draft")),
               "html_url": f"https://github.com/{REPO}/releases/tag/{tag}", "assets": assets}
    with _lock:
        RELEASES[:] = [x for x in RELEASES if x["tag_name"] != tag] + [release]


def add_announcement(a):
    with _lock:
        ANNOUNCEMENTS[:] = [x for x in ANNOUNCEMENTS if x["id"] != a["id"]] + [a]


def load_seed():
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "app_releases.json")
    with open(path, encoding="utf-8") as f:
        seed = json.load(f)
    for r in seed.get("releases", []):
        add_release(r)
    for a in seed.get("announcements", []):
        add_announcement(a)


def admin(req):
    if req.method != "POST":
        return None
    if req.path == "/releases":
        r = req.json()
        if not r.get("tag_name"):
            return json_response({"error": "tag_name required"}, 400)
        add_release(r)
        return json_response({"ok": True})
    if req.path == "/announcements":
        a = req.json()
        if not a.get("id"):
            return json_response({"error": "id required"}, 400)
        add_announcement(a)
        return json_response({"ok": True})
    if req.path == "/reset":
        with _lock:
            RELEASES.clear()
            ANNOUNCEMENTS.clear()
        return json_response({"ok": True})
    return None


def handle(req):
    if req.host == "api.github.com" and req.path == f"/repos/{REPO}/releases":
        with _lock:
            # newest first, as GitHub lists them
            return json_response(list(reversed(RELEASES)))
    if req.host == "raw.githubusercontent.com" and req.path == f"/{REPO}/main/announcements.json":
        with _lock:
            return json_response({"announcements": list(ANNOUNCEMENTS)})
    return None


load_seed()
