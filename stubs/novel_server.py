"""Stand-in for the novel service that OriginalNovelApi talks to, and for its SMS gateway.

Run: python3 stubs/novel_server.py PORT. It serves /qk on 127.0.0.1 from books.json beside it,
keeps users and tokens in memory, and prints `SMS <phone> <code>` where the real service would
send a text message.
"""
import hashlib
import json
import os
import random
import struct
import sys
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "books.json"), encoding="utf-8") as f:
    DATA = json.load(f)
BOOKS = {book["id"]: book for book in DATA["books"]}

users = {}    # user_id -> {"nickname", "mobile"}
tokens = {}   # token -> user_id
codes = {}    # phone -> the last SMS code sent to it

PAGES = {"agreement": "用户协议", "privacy": "隐私政策"}


def ok(data):
    return {"code": 200, "msg": "success", "data": data}


def error(code, msg):
    return {"code": code, "msg": msg}


def new_token(user_id):
    token = uuid.uuid4().hex
    tokens[token] = user_id
    return token


def chapters(book):
    """The book's chapters, numbered from 1, with ids made of the book id and the number."""
    return [dict(chapter, chapter_id=str(book["id"] * 100 + n), sort_id=n)
            for n, chapter in enumerate(book["chapters"], 1)]


def cover_png(book_id):
    """A small one-colour PNG, its colour taken from the book id."""
    rgb = bytes(((book_id * 67) % 200 + 40, (book_id * 131) % 200 + 40, (book_id * 29) % 200 + 40))
    raw = b"".join(b"\0" + rgb * 60 for _ in range(80))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 60, 80, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def card_list(host, query):
    channel = int(query.get("channel_id", ["1"])[0])
    cards = []
    for card in DATA["cards"]:
        if card["channel_id"] != channel:
            continue
        books = [BOOKS[book_id] for book_id in card["books"]]
        cards.append({
            "title": card["title"], "subhead": card["subhead"], "column_num": card["column_num"],
            "resource_type": card["resource_type"],
            "resource_list": [{
                "id": book["id"], "name": book["name"], "author": book["author"],
                "is_end": book["is_end"], "intro": book["intro"], "score": book["score"],
                "cover_url": "http://%s/qk/cover/%d.png" % (host, book["id"]),
                "chapter_num": len(book["chapters"]), "app_status": book["app_status"],
            } for book in books],
        })
    return ok(cards)


def chapter_detail(query):
    book = BOOKS.get(int(query.get("bookId", ["0"])[0] or 0))
    if book is None:
        return error(404, "书籍不存在")
    items = chapters(book)
    chapter_id = query.get("chapterId", [""])[0]
    if chapter_id:
        found = [n for n, item in enumerate(items) if item["chapter_id"] == chapter_id]
    else:
        sort = int(query.get("sort_id", ["1"])[0] or 1)
        found = [n for n, item in enumerate(items) if item["sort_id"] == sort]
    if not found:
        return error(404, "章节不存在")
    n = found[0]
    chapter = items[n]
    content = [{"type": "text", "content": text} for text in chapter["text"]]
    content.insert(1, {"type": "image", "content": "http://example.invalid/illustration.png"})
    return ok({"chapter": {
        "chapter_id": chapter["chapter_id"], "chapter_name": chapter["name"],
        "pre_chapter_id": items[n - 1]["chapter_id"] if n > 0 else "",
        "next_chapter_id": items[n + 1]["chapter_id"] if n + 1 < len(items) else "",
        "sort_id": chapter["sort_id"], "content": content,
    }})


def full_chapter(body):
    book = BOOKS.get(int(body.get("book_id") or 0))
    if book is None:
        return error(404, "书籍不存在")
    return ok({"chapters": [{"chapter_id": item["chapter_id"], "chapter_name": item["name"],
                             "sort_id": item["sort_id"]} for item in chapters(book)]})


def sms_code(body):
    phone = str(body.get("PhoneNumber", ""))
    if len(phone) != 11 or not phone.isdigit():
        return error(400, "手机号格式不正确")
    codes[phone] = "%06d" % random.randrange(1000000)
    print("SMS %s %s" % (phone, codes[phone]), flush=True)
    return ok({})


def verify_sms_code(body, user_id):
    phone = str(body.get("mobile", ""))
    code = str(body.get("smsCode", ""))
    if not code or codes.get(phone) != code:
        return ok({"code": 1002, "msg": "验证码错误"})
    del codes[phone]
    owner = next((uid for uid, user in users.items() if user["mobile"] == phone), None)
    if owner is None:
        owner = user_id
        users[owner]["mobile"] = phone
    return ok({"token": new_token(owner)})


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request()

    def handle_request(self):
        url = urlsplit(self.path)
        if not url.path.startswith("/qk/"):
            return self.send(404, "text/plain", b"not found")
        endpoint = url.path[len("/qk"):]
        if endpoint.startswith("/cover/") and endpoint.endswith(".png"):
            name = endpoint[len("/cover/"):-len(".png")]
            if name.isdigit():
                return self.send(200, "image/png", cover_png(int(name)))
        if endpoint.startswith("/page/") and endpoint[len("/page/"):] in PAGES:
            title = PAGES[endpoint[len("/page/"):]]
            html = "<html><head><meta charset='utf-8'><title>%s</title></head><body><h1>%s</h1>" \
                   "<p>本页为%s的示例文本。</p></body></html>" % (title, title, title)
            return self.send(200, "text/html; charset=utf-8", html.encode("utf-8"))
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = {}
        self.send_json(self.answer(endpoint, parse_qs(url.query), body))

    def answer(self, endpoint, query, body):
        base = "http://" + self.headers.get("Host", "") + "/qk"
        ak = hashlib.md5((base + endpoint + "test" + self.headers.get("ts", "")).encode("utf-8")).hexdigest()
        if self.headers.get("ak") != ak:
            return error(401, "签名错误")
        if endpoint == "/user/login":
            user_id = len(users) + 1
            users[user_id] = {"nickname": "读者%d" % user_id, "mobile": ""}
            return ok({"token": new_token(user_id)})
        user_id = tokens.get(self.headers.get("Token", ""))
        if user_id is None:
            return error(1004, "登录已过期")
        if endpoint == "/book/getCardList":
            return card_list(self.headers.get("Host", ""), query)
        if endpoint == "/book/getHapContentStyleDetail":
            return chapter_detail(query)
        if endpoint == "/book/fullChapter":
            return full_chapter(body)
        if endpoint == "/user/smsCode":
            return sms_code(body)
        if endpoint == "/user/verifySmsCode":
            return verify_sms_code(body, user_id)
        if endpoint == "/user/info":
            return ok(dict(users[user_id], user_id=user_id))
        if endpoint == "/user/logout":
            del tokens[self.headers.get("Token")]
            return ok({})
        return error(404, "接口不存在")

    def send_json(self, reply):
        self.send(200, "application/json; charset=utf-8", json.dumps(reply, ensure_ascii=False).encode("utf-8"))

    def send(self, status, kind, payload):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1])
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("novel_server listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
