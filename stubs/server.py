#!/usr/bin/env python3
"""Stand-in for the servers the app talks to (note server; later the OpenAPI,
partner sign-in, Weibo API and skin download), for tests and the README's start.
Not the real servers.

Start (as root, for port 443):  python3 stubs/server.py [--port N]
Prints "ready" once every listener is bound, then serves until killed.
Each service listens with TLS on its own loopback address, read from stubs/hosts
(the same file the JVM uses via -Djdk.net.hosts.file); see SERVICES below.

Note server wire format (all ints big-endian), many frames per connection:
  client: [int32 1][int32 len][UTF-8 JSON with "CMD"]               command
          [int32 3][int64 attId][int32 start][int32 len][len bytes]  upload data
  server: [int32 1][int32 len][UTF-8 JSON]                          reply
          ([int32 2][raw bytes] is reserved for downloads, later)
"""
import argparse, json, os, re, socketserver, ssl, struct, sys, threading

PROTOCOL_VER = 27
HERE = os.path.dirname(os.path.abspath(__file__))


# ---------------------------------------------------------------- state

class Account:
    def __init__(self, user_id, username, nickname, email, password, cat_id, cat_name, invite_id=0):
        self.user_id, self.username, self.nickname, self.email = user_id, username, nickname, email
        self.password = password                 # MD5 hex as sent by the client
        self.default_cat_id, self.default_cat_name = cat_id, cat_name
        self.invite_id = invite_id               # 0 if none


class State:
    """Everything the note server remembers, in memory; hold `lock` to touch it."""
    def __init__(self):
        self.lock = threading.RLock()
        self.accounts = {}                       # lower-case username -> Account
        self.next_user_id = 1001
        self.next_id = 5001                      # shared by folders (cats), notes, ...

    def new_id(self):
        self.next_id += 1
        return self.next_id - 1

    def find(self, name):
        """Account by username or email (case-insensitive), or None."""
        name = str(name or "").lower()
        return self.accounts.get(name) or next(
            (a for a in self.accounts.values() if a.email.lower() == name), None)

    def email_taken(self, email):
        return any(a.email.lower() == str(email).lower() for a in self.accounts.values())


STATE = State()


class Session:
    """One client connection."""
    def __init__(self, peer):
        self.peer = peer
        self.account = None                      # the logged-in Account, or None


# ---------------------------------------------------------------- commands

COMMANDS = {}                                    # "CMD" -> handler(session, req) -> reply dict


def command(name, login=False):
    def register(fn):
        def handler(session, req):
            if login and session.account is None:
                return {"RESULT": -2}
            with STATE.lock:
                return fn(session, req)
        COMMANDS[name] = handler
        return fn
    return register


USERNAME_RE = re.compile(r"[A-Za-z0-9_]{4,20}")
EMAIL_RE = re.compile(r"[^@\s]+@[^@\s]+\.[^@\s]+")


@command("APP_REG")
def app_reg(s, req):
    return {"RESULT": 0 if req.get("PROTOCOL") == PROTOCOL_VER else 1}


@command("REG")
def reg(s, req):
    username, email = str(req.get("USERNAME", "")), str(req.get("EMAIL", ""))
    if username.lower() in STATE.accounts:
        return {"RESULT": 1}
    if STATE.email_taken(email):
        return {"RESULT": 2}
    a = Account(STATE.next_user_id, username, req.get("NICKNAME", ""), email,
                req.get("PASSWORD", ""), STATE.new_id(), req.get("DEFAULT_CAT", ""),
                int(req.get("INVITE_ID") or 0))
    STATE.next_user_id += 1
    STATE.accounts[username.lower()] = a
    s.account = a
    return {"RESULT": 0, "USER_ID": a.user_id, "DEFAULT_CAT_ID": a.default_cat_id}


@command("LOGIN")
def login(s, req):
    if int(req.get("USER_TYPE") or 0) != 0:
        return {"RESULT": 5}                     # partner sign-in: later
    a = STATE.find(req.get("USERNAME"))
    if a is None:
        return {"RESULT": 1}
    if a.password != req.get("PASSWORD"):
        return {"RESULT": 2}
    s.account = a
    return {"RESULT": 0, "USER_ID": a.user_id, "USERNAME": a.username, "NICKNAME": a.nickname,
            "EMAIL": a.email, "DEFAULT_CAT_ID": a.default_cat_id, "INVITE_ID": a.invite_id}


@command("FORGET_PWD")
def forget_pwd(s, req):
    return {"RESULT": 0 if STATE.find(req.get("USERNAME")) else 1}


@command("CHECK_USERNAME")
def check_username(s, req):
    name = str(req.get("USERNAME", ""))
    return {"RESULT": 1 if name.lower() in STATE.accounts or not USERNAME_RE.fullmatch(name) else 0}


@command("CHECK_EMAIL")
def check_email(s, req):
    email = str(req.get("EMAIL", ""))
    return {"RESULT": 1 if STATE.email_taken(email) or not EMAIL_RE.fullmatch(email) else 0}


@command("SET_INVITE_ID", login=True)
def set_invite_id(s, req):
    if s.account.invite_id:
        return {"RESULT": 1}
    try:
        inviter = int(req.get("INVITE_ID"))
    except (TypeError, ValueError):
        inviter = 0
    if inviter == s.account.user_id or not any(a.user_id == inviter for a in STATE.accounts.values()):
        return {"RESULT": -361}
    s.account.invite_id = inviter
    return {"RESULT": 0}


def upload_data(s, att_id, start, data):
    """Type-3 frame: a piece of an attachment. Not stored yet."""
    return {"RESULT": 0, "UPLOAD_SIZE": start + len(data)}


# ---------------------------------------------------------------- connections

class NoteHandler(socketserver.StreamRequestHandler):
    """One TLS connection to the note server: frames in, one reply frame each."""
    def setup(self):
        self.request = self.server.ssl_context.wrap_socket(self.request, server_side=True)
        super().setup()

    def read(self, n):
        data = self.rfile.read(n)
        if len(data) != n:
            raise EOFError
        return data

    def handle(self):
        session = Session(self.client_address)
        try:
            while True:
                (kind,) = struct.unpack(">i", self.read(4))
                if kind == 1:
                    (n,) = struct.unpack(">i", self.read(4))
                    reply = self.dispatch(session, self.read(n))
                elif kind == 3:
                    att_id, start, n = struct.unpack(">qii", self.read(16))
                    reply = upload_data(session, att_id, start, self.read(n))
                else:
                    print(f"{self.client_address}: bad frame type {kind}", file=sys.stderr)
                    return
                body = json.dumps(reply).encode()
                self.wfile.write(struct.pack(">ii", 1, len(body)) + body)
                self.wfile.flush()
        except (EOFError, ConnectionError, ssl.SSLError):
            pass

    @staticmethod
    def dispatch(session, raw):
        try:
            req = json.loads(raw.decode("utf-8"))
            handler = COMMANDS.get(req.get("CMD"))
            if handler is None:
                return {"RESULT": -1, "MSG": "unknown command"}
            return handler(session, req)
        except Exception as e:                   # a stand-in: answer, don't die
            return {"RESULT": -1, "MSG": f"bad request: {e!r}"}


# ---------------------------------------------------------------- skin download

import http.server, io, zipfile, zlib


def png(w, h, rgb, level=9):
    """A one-colour RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes(rgb) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, level)) + chunk(b"IEND", b""))


def skin_zip(size, pad=0):
    """A skin archive of size bytes (the size the app lists): a placeholder in colours unlike the
    app's own for each drawable TNUtilsSkin draws; page_bg uncompressed, then a padding comment."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for name, rgb in [("toolbg", (200, 0, 200)), ("back", (255, 128, 0)), ("divide", (0, 128, 128)),
                          ("btn_default_normal", (128, 0, 255)), ("btn_default_pressed", (255, 0, 128)),
                          ("btn_default_selected", (128, 255, 0)), ("skin_icon_default", (64, 64, 0)),
                          ("skin_icon_aoyun", (0, 64, 64)), ("green", (0, 0, 128)), ("red", (128, 0, 0))]:
            z.writestr(name + ".png", png(32, 32, rgb))
        z.writestr("page_bg.png", png(480, 360, (255, 255, 0), 0))
        z.comment = b" " * pad
    data = buf.getvalue()
    return data if len(data) == size else skin_zip(size, size - len(data))


SKINS = {"android0006": skin_zip(538510)}


class SkinHandler(http.server.BaseHTTPRequestHandler):
    """The skin download (skin.notes.example): GET /skins/NAME.zip; an unknown skin is 404."""
    def setup(self):
        self.request = self.server.ssl_context.wrap_socket(self.request, server_side=True)
        super().setup()

    def do_GET(self):
        m = re.fullmatch(r"/skins/(\w+)\.zip", self.path)
        data = SKINS.get(m.group(1)) if m else None
        if data is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/zip")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


# ---------------------------------------------------------------- listeners

# First host name of a line in stubs/hosts -> handler class serving that address.
# Later: "openapi.notes.example", "oauth.notes.example", "api.weibo.com", "skin.notes.example".
SERVICES = {
    "s2.socket.example": NoteHandler,
    "skin.notes.example": SkinHandler,
}


class TLSServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True

    def handle_error(self, request, client_address):    # one line, not a traceback
        print(f"{client_address}: {sys.exc_info()[1]!r}", file=sys.stderr)


def read_hosts(path):
    """[(address, [names...])] from a hosts file."""
    entries = []
    with open(path) as f:
        for line in f:
            fields = line.split("#", 1)[0].split()
            if len(fields) > 1:
                entries.append((fields[0], fields[1:]))
    return entries


def main():
    global PROTOCOL_VER
    ap = argparse.ArgumentParser(description="Stand-in servers for the notes app.")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--hosts", default=os.path.join(HERE, "hosts"))
    ap.add_argument("--protocol", type=int, default=PROTOCOL_VER, help="the protocol APP_REG accepts")
    args = ap.parse_args()
    PROTOCOL_VER = args.protocol
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "server.crt"), os.path.join(HERE, "server.key"))
    servers = []
    for address, names in read_hosts(args.hosts):
        handler = SERVICES.get(names[0])
        if handler:
            server = TLSServer((address, args.port), handler)
            server.ssl_context = ctx
            servers.append(server)
            print(f"{names[0]}: {address}:{args.port}", file=sys.stderr)
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("ready", flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
