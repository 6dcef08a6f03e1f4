#!/usr/bin/env python3
"""Stand-in for the school portal (a server that can't be had here), for runs and tests.

Answers the calls that usControl makes under /VrServer/, from its own data file (portal.json):
device authorisation, admin and user login, token info, logout and the course list. Devices,
authentication codes and tokens live in memory. Pictures under /VrServer/pic/ are plain solid
squares, one colour a name.

Usage: python3 portal.py PORT [DATA_FILE]   (listens on 127.0.0.1)
"""
import copy
import hashlib
import json
import struct
import sys
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = {}
DEVICES = {}  # authentication code -> (serial, model)
TOKENS = {}   # token -> account (admin or user)


def png(name):
    """A 16x16 solid PNG whose colour comes from the name."""
    r, g, b = hashlib.md5(name.encode()).digest()[:3]
    raw = b"".join(b"\0" + bytes((r, g, b)) * 16 for _ in range(16))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def login(accounts, body):
    for account in accounts:
        if account["username"] == body.get("username") and account["password"] == body.get("password"):
            token = uuid.uuid4().hex
            TOKENS[token] = account
            return token
    return None


class Portal(BaseHTTPRequestHandler):
    def own_url(self):
        host, port = self.server.server_address[:2]
        return "http://%s:%d" % (host, port)

    def picture(self, path):
        return self.own_url() + "/VrServer/" + path

    def do_GET(self):
        if self.path.startswith("/VrServer/pic/"):
            self.reply(200, png(self.path), "image/png")
        else:
            self.reply(404, b"not found", "text/plain")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = {}
        name = self.path.rsplit("/", 1)[-1]
        if name == "VRdoFristLoginFuntion":
            answer = self.authorise(body)
        elif self.headers.get("authentication") not in DEVICES:
            answer = {"message": "false", "data": "device not authorised"}
        else:
            handler = {
                "VrAdminUserLogin.VRserver": self.admin_login,
                "VrTokenGetObject.VRserver": self.token_object,
                "VrOrdinaryUserLogin.VRserver": self.user_login,
                "VrLoginOut.VRserver": self.logout,
                "VrCLassGreant.VRserver": self.classes,
            }.get(name)
            if handler is None:
                self.reply(404, b"not found", "text/plain")
                return
            answer = handler(body)
        self.reply(200, json.dumps(answer, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def authorise(self, body):
        serial = self.headers.get("code")
        if not serial:
            return {"message": "false", "data": "no device code"}
        code = uuid.uuid4().hex
        DEVICES[code] = (serial, body.get("codeName"))
        return {"message": "true", "authentication": code}

    def admin_login(self, body):
        token = login(DATA["admins"], body)
        if token is None:
            return {"message": "false", "data": "wrong username or password"}
        answer = {"message": "true", "token": token, "serveraddress": self.own_url(),
                  "srcas": {"srcASimg": self.picture("pic/logo-%s.png" % DATA["company"]["companyid"])}}
        answer.update(DATA["company"])
        return answer

    def user_login(self, body):
        token = login(DATA["users"], body)
        if token is None:
            return {"message": "false", "data": "wrong username or password"}
        return {"message": "true", "token": token}

    def token_object(self, body):
        account = TOKENS.get(self.headers.get("token"))
        if account is None:
            return {"message": "false", "data": "token invalid"}
        return {"message": "true", "data": {key: account[key] for key in ("pid", "realname", "part", "weixinPublicId")}}

    def logout(self, body):
        if TOKENS.pop(self.headers.get("token"), None) is None:
            return {"message": "false", "data": "token invalid"}
        return {"message": "true"}

    def classes(self, body):
        lists = DATA["classes"].get(body.get("uid"))
        if lists is None:
            return {"message": "false", "data": "no courses for this account"}
        lists = copy.deepcopy(lists)
        for key in ("classOnGreaddata", "classOffGreaddata"):
            for entry in lists[key]:
                entry["yBClassPager"]["classImgAddress"] = self.picture(entry["yBClassPager"]["classImgAddress"])
        for category in lists["classCategoryList"]:
            category["text_default"] = self.picture(category["text_default"])
        return {"message": "true", "code": body.get("code"), "data": lists}

    def reply(self, status, data, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("portal: %s\n" % (fmt % args))


if __name__ == "__main__":
    port = int(sys.argv[1])
    with open(sys.argv[2] if len(sys.argv) > 2 else __file__.rsplit("/", 1)[0] + "/portal.json", encoding="utf-8") as f:
        DATA.update(json.load(f))
    ThreadingHTTPServer(("127.0.0.1", port), Portal).serve_forever()
