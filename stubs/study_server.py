#!/usr/bin/env python3
"""Stand-in for the study server, for running and testing the app on this machine only.

It answers the client's calls under /touch/ the way the app reads them, from a deck folder
(deck.json plus the images it names), with accounts and sessions kept in memory. The sign-in
part is a plain stand-in, not a real account service.

    python3 stubs/study_server.py stubs/deck [port]

prints the endpoint to point the app at (the zalvinor.endpoint system property).
"""
import base64
import json
import mimetypes
import os
import re
import secrets
import sys
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DAY = 24 * 3600
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")


class StudyError(Exception):
    """An error key that the app shows through its error_* strings."""


class Study:
    def __init__(self, folder):
        self.folder = folder
        with open(os.path.join(folder, "deck.json"), encoding="utf-8") as f:
            self.deck = json.load(f)
        self.cards = {}
        for chapter in self.deck["chapters"]:
            for section in chapter["sections"]:
                for card in section["cards"]:
                    self.cards[card["id"]] = card
        self.accounts = {}  # username -> {"password", "email", "tests"}
        self.sessions = {}  # token -> (username, expiry)

    def register(self, test_id, data):
        username, email_address = data.get("username", ""), data.get("email", "")
        password, password2 = data.get("password", ""), data.get("password2", "")
        if not username:
            raise StudyError("error_username_empty")
        if not email_address:
            raise StudyError("error_email_empty")
        if not EMAIL.match(email_address):
            raise StudyError("error_email_format")
        if not password:
            raise StudyError("error_password_empty")
        if password != password2:
            raise StudyError("error_password_confirmation")
        if not test_id:
            raise StudyError("error_testid_empty")
        account = self.accounts.setdefault(username, {"password": password, "email": email_address, "tests": set()})
        if account["password"] != password:
            raise StudyError("error_invalid_credentials")
        if test_id in account["tests"]:
            raise StudyError("error_already_registered")
        account["tests"].add(test_id)
        return "registered"

    def login(self, test_id, data):
        username, password = data.get("username", ""), data.get("password", "")
        if not username:
            raise StudyError("error_username_empty")
        if not password:
            raise StudyError("error_password_empty")
        account = self.accounts.get(username)
        if account is None or account["password"] != password:
            raise StudyError("error_invalid_credentials")
        if test_id not in account["tests"]:
            raise StudyError("error_test_not_registered")
        token = secrets.token_hex(16)
        expiry = time.time() + (30 * DAY if data.get("remember") == "true" else DAY)
        self.sessions[token] = (username, expiry)
        return token, expiry

    def check_session(self, cookie_header, test_id):
        for part in (cookie_header or "").split(";"):
            name, _, token = part.strip().partition("=")
            session = self.sessions.get(token) if name == "session" else None
            if session and session[1] > time.time() and test_id in self.accounts[session[0]]["tests"]:
                return
        raise StudyError("unauthorized")

    def check_test(self, test_id):
        if test_id != str(self.deck["test"]):
            raise StudyError("not_found")

    def flashcards(self):
        ids, categories, index = [], [], 0
        for chapter in self.deck["chapters"]:
            categories += [chapter["title"], str(index)]
            for section in chapter["sections"]:
                categories += [section["title"], str(index)]
                ids += [card["id"] for card in section["cards"]]
                index += len(section["cards"])
        return "%%".join(ids) + "%%%%" + "%%".join(categories) + "%%%%" + str(self.deck["version"])

    def side(self, card_id, side, base):
        card = self.cards.get(card_id)
        if card is None or side not in ("0", "1"):
            raise StudyError("not_found")
        return card["answer" if side == "1" else "question"].replace("{{server}}", base)

    def pages(self, base):
        return json.dumps({name: html.replace("{{server}}", base) for name, html in self.deck["pages"].items()})


class Handler(BaseHTTPRequestHandler):
    study = None

    def reply(self, body, content_type="application/json", cookie=None):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)

    def message(self, kind, text, cookie=None):
        self.reply(json.dumps({"type": kind, "message": text}).encode("utf-8"), cookie=cookie)

    def base(self):
        host, port = self.server.server_address[:2]
        return "http://%s:%d/touch/" % (host, port)

    def parts(self):
        path = urllib.parse.urlparse(self.path).path
        if not path.startswith("/touch/"):
            raise StudyError("not_found")
        return [p for p in path[len("/touch/"):].split("/")]

    def do_GET(self):
        try:
            parts = self.parts()
            if parts[0] == "images" and len(parts) == 2 and "/" not in parts[1] and not parts[1].startswith("."):
                with open(os.path.join(self.study.folder, parts[1]), "rb") as f:
                    data = f.read()
                return self.reply(data, mimetypes.guess_type(parts[1])[0] or "application/octet-stream")
            test_id = parts[1] if len(parts) > 1 else ""
            self.study.check_session(self.headers.get("Cookie"), test_id)
            self.study.check_test(test_id)
            if parts[0] == "flashcards":
                return self.message("success", self.study.flashcards())
            if parts[0] == "pages":
                return self.message("success", self.study.pages(self.base()))
            if parts[0] == "flashcard" and len(parts) >= 4:
                return self.message("success", self.study.side(parts[2], parts[3], self.base()))
            raise StudyError("not_found")
        except StudyError as e:
            self.message("error", str(e))
        except OSError:
            self.message("error", "not_found")

    def do_POST(self):
        try:
            parts = self.parts()
            length = int(self.headers.get("Content-Length", "0"))
            form = urllib.parse.parse_qs(self.rfile.read(length).decode("utf-8"))
            data = json.loads(base64.b64decode(form.get("data", [""])[0]).decode("utf-8") or "{}")
            test_id = parts[1] if len(parts) > 1 else ""
            if parts[0] == "register":
                return self.message("success", self.study.register(test_id, data))
            if parts[0] == "login":
                token, expiry = self.study.login(test_id, data)
                # a session cookie unless the user asked to stay logged in; the expiry takes the
                # Netscape cookie date form, which the client's default cookie spec reads
                cookie = "session=%s; Path=/" % token
                if data.get("remember") == "true":
                    cookie += "; Expires=" + time.strftime("%a, %d-%b-%y %H:%M:%S GMT", time.gmtime(expiry))
                return self.message("success", "logged_in", cookie)
            raise StudyError("not_found")
        except StudyError as e:
            self.message("error", str(e))
        except ValueError:
            self.message("error", "bad_request")

    def log_message(self, *args):
        pass


def main():
    Handler.study = Study(sys.argv[1])
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("http://127.0.0.1:%d/touch/" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
