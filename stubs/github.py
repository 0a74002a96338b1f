"""Stands in for GitHub: the REST API (api.github.com), raw file contents (raw.githubusercontent.com) and
release asset downloads (github.com/<owner>/<repo>/releases/download/...).

It keeps repositories in memory: each with its default branch, description, an optional fork parent,
files (path -> bytes and last commit date), a README and releases with assets; and tokens (token -> login).
Directory listings, README, releases, commit dates and file bytes are all computed from that data.
Admin: POST /_admin/github/repos
    {"owner", "name", "branch": "main", "description", "parent": "owner/name",
     "files": {"path": {"text": "...", "size": n, "date": "2024-01-02T03:04:05Z"}},
     "readme": "markdown", "releases": [{"tag", "name", "prerelease": false, "date", "assets": [{"name", "size"}]}]}
POST /_admin/github/tokens {"token", "login"}.
"""
import hashlib
import re
import threading

from standin import Response, json_response

NAME = "github"
REPOS = {}   # "owner/name" -> repo dict
TOKENS = {}  # token -> login
_lock = threading.Lock()


def file_bytes(repo, path):
    f = repo["files"][path]
    if "text" in f:
        return f["text"].encode("utf-8")
    seed = hashlib.sha256(f"{repo['full']}/{path}".encode()).digest()
    return (seed * (int(f.get("size", 1024)) // len(seed) + 1))[: int(f.get("size", 1024))]


def repo_json(r):
    out = {"name": r["name"], "full_name": r["full"], "description": r.get("description"),
           "fork": bool(r.get("parent")), "default_branch": r["branch"], "language": None,
           "updated_at": "2024-01-01T00:00:00Z", "pushed_at": "2024-01-01T00:00:00Z"}
    if r.get("parent"):
        out["parent"] = {"full_name": r["parent"]}
    return out


def login_of(req):
    auth = req.header("authorization")
    if not auth:
        return None, None
    login = TOKENS.get(auth.split(" ", 1)[-1].strip())
    if login is None:
        return None, json_response({"message": "Bad credentials"}, 401)
    return login, None


def handle(req):
    # A download mirror: "<mirror>/https://github.com/..." is answered as the GitHub address it wraps.
    inner = re.match(r"/https?:/+(github\.com|raw\.githubusercontent\.com)(/.*)", req.path)
    if inner and req.host not in ("github.com", "raw.githubusercontent.com", "api.github.com"):
        req.host, req.path = inner.group(1), inner.group(2)
    if req.host == "raw.githubusercontent.com":
        parts = req.path.strip("/").split("/", 3)
        r = REPOS.get("/".join(parts[:2])) if len(parts) == 4 else None
        if r is None:
            return None  # not a repository kept here (another module may keep it)
        if parts[2] != r["branch"] or parts[3] not in r["files"]:
            return Response(404, "404: Not Found")
        return Response(200, file_bytes(r, parts[3]), "application/octet-stream")
    if req.host == "github.com" and "/releases/download/" in req.path:
        full, rest = req.path.strip("/").split("/releases/download/", 1)
        tag, name = rest.split("/", 1)
        r = REPOS.get(full)
        if r is None:
            return None
        rel = next((x for x in (r or {}).get("releases", []) if x["tag"] == tag), None)
        asset = next((a for a in (rel or {}).get("assets", []) if a["name"] == name), None)
        if asset is None:
            return Response(404, "Not Found")
        seed = hashlib.sha256(f"{full}/{tag}/{name}".encode()).digest()
        return Response(200, (seed * (int(asset["size"]) // len(seed) + 1))[: int(asset["size"])], "application/octet-stream")
    if req.host != "api.github.com":
        return None
    login, refused = login_of(req)
    if refused:
        return refused
    answer = api(req, login)
    if answer is not None and answer.status == 200:  # conditional requests, as GitHub answers them
        etag = '"' + hashlib.sha1(answer.body).hexdigest() + '"'
        if req.header("if-none-match") == etag:
            return Response(304, b"", headers=[("ETag", etag)])
        answer.headers.append(("ETag", etag))
    return answer


def api(req, login):
    path = req.path.rstrip("/")
    if path == "/user":
        return json_response({"login": login}) if login else json_response({"message": "Requires authentication"}, 401)
    parts = path.strip("/").split("/")
    if parts[0] == "users" and len(parts) == 3 and parts[2] == "repos":
        return json_response([repo_json(r) for r in REPOS.values() if r["owner"] == parts[1]])
    if parts[0] != "repos" or len(parts) < 3:
        return json_response({"message": "Not Found"}, 404)
    r = REPOS.get(f"{parts[1]}/{parts[2]}")
    if r is None:
        return None
    what = parts[3] if len(parts) > 3 else ""
    if what == "":
        return json_response(repo_json(r))
    if what == "readme":
        if not r.get("readme"):
            return json_response({"message": "Not Found"}, 404)
        return Response(200, r["readme"], "text/plain; charset=utf-8")
    if what == "releases":
        return json_response([{
            "tag_name": x["tag"], "name": x.get("name") or x["tag"], "published_at": x.get("date", "2024-01-01T00:00:00Z"),
            "prerelease": bool(x.get("prerelease")), "draft": False,
            "assets": [{"name": a["name"], "size": int(a["size"]),
                        "browser_download_url": f"https://github.com/{r['full']}/releases/download/{x['tag']}/{a['name']}"}
                       for a in x.get("assets", [])]} for x in r.get("releases", [])])
    if what == "commits":
        p = req.query.get("path", "")
        dates = [f.get("date", "") for fp, f in r["files"].items() if fp == p or fp.startswith(p + "/")]
        return json_response([{"commit": {"committer": {"date": max(dates)}}}] if dates else [])
    if what == "contents":
        if req.query.get("ref", r["branch"]) != r["branch"]:
            return json_response({"message": "No commit found for the ref"}, 404)
        base = "/".join(parts[4:])
        entries = {}
        for fp in r["files"]:
            if base and not fp.startswith(base + "/"):
                continue
            rest = fp[len(base) + 1:] if base else fp
            head = rest.split("/", 1)[0]
            full = f"{base}/{head}" if base else head
            if "/" in rest:
                entries[full] = {"type": "dir", "size": 0}
            else:
                entries[full] = {"type": "file", "size": len(file_bytes(r, fp))}
        if not entries:
            return json_response({"message": "Not Found"}, 404)
        return json_response([{"name": p.rsplit("/", 1)[-1], "path": p, "type": e["type"], "size": e["size"],
                               "sha": hashlib.sha1(f"{r['full']}/{p}".encode()).hexdigest()} for p, e in sorted(entries.items())])
    return json_response({"message": "Not Found"}, 404)


def admin(req):
    body = req.json()
    with _lock:
        if req.path == "/repos":
            full = f"{body['owner']}/{body['name']}"
            REPOS[full] = {"owner": body["owner"], "name": body["name"], "full": full, "branch": body.get("branch", "main"),
                           "description": body.get("description"), "parent": body.get("parent"),
                           "files": body.get("files", {}), "readme": body.get("readme"), "releases": body.get("releases", [])}
            return json_response({"ok": True, "repo": full})
        if req.path == "/tokens":
            TOKENS[body["token"]] = body["login"]
            return json_response({"ok": True})
    return None
