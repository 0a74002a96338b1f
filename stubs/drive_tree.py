"""Helper for the cloud-drive stand-ins (pan123.py, c139.py): the folders and files each account keeps,
with the operations the drives offer (list, create folder, rename, move, delete, copy from a share).
Not a module of its own; the stand-ins import it."""
import hashlib
import itertools
import threading
import time

_ids = itertools.count(1001)


class Tree:
    def __init__(self):
        self.nodes = {}  # id -> {id, name, dir, size, parent, owner, created}
        self.lock = threading.RLock()

    def add(self, owner, parent, name, is_dir, size=0):
        with self.lock:
            node = {"id": str(next(_ids)), "name": name, "dir": is_dir, "size": 0 if is_dir else int(size),
                    "parent": str(parent), "owner": owner, "created": time.strftime("%Y-%m-%d %H:%M:%S")}
            self.nodes[node["id"]] = node
            return node

    def seed(self, owner, parent, spec):
        """spec: {name: size (a file) | {...} (a folder)}"""
        for name, value in spec.items():
            node = self.add(owner, parent, name, isinstance(value, dict), 0 if isinstance(value, dict) else value)
            if node["dir"]:
                self.seed(owner, node["id"], value)

    def get(self, owner, node_id):
        node = self.nodes.get(str(node_id))
        return node if node and node["owner"] == owner else None

    def children(self, owner, parent):
        with self.lock:
            found = [n for n in self.nodes.values() if n["owner"] == owner and n["parent"] == str(parent)]
        return sorted(found, key=lambda n: (not n["dir"], n["name"]))

    def ancestors(self, node):
        while node:
            yield node
            node = self.nodes.get(node["parent"])

    def within(self, node_id, roots):
        node = self.nodes.get(str(node_id))
        return any(n["id"] in roots for n in self.ancestors(node))

    def remove(self, owner, node_id):
        with self.lock:
            for child in self.children(owner, node_id):
                self.remove(owner, child["id"])
            self.nodes.pop(str(node_id), None)

    def move(self, owner, node_id, parent):
        """False when moving a folder into itself or one of its own folders."""
        node, target = self.get(owner, node_id), self.nodes.get(str(parent))
        if node is None or (target and self.within(parent, {node["id"]})):
            return False
        node["parent"] = str(parent)
        return True

    def copy(self, node, owner, parent):
        with self.lock:
            new = self.add(owner, parent, node["name"], node["dir"], node["size"])
            for child in self.children(node["owner"], node["id"]):
                self.copy(child, owner, new["id"])
            return new

    def used(self, owner):
        return sum(n["size"] for n in self.nodes.values() if n["owner"] == owner)


def etag(node):
    return hashlib.md5(f"{node['id']}:{node['size']}".encode()).hexdigest()
