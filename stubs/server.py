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
import argparse, hashlib, json, os, re, socketserver, ssl, struct, sys, threading, time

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
        self.rev = 0                             # revision counter, one for all changes
        self.cats, self.tags, self.notes, self.atts = {}, {}, {}, {}   # id -> dict

    def new_id(self):
        self.next_id += 1
        return self.next_id - 1

    def find(self, name):
        """Account by username or email (case-insensitive), or None."""
        name = str(name or "").lower()
        return self.accounts.get(name) or next(
            (a for a in self.accounts.values() if a.email.lower() == name), None)

    def touch(self, item):
        """Gives an item (a dict) the next revision."""
        self.rev += 1
        item["REVISION"] = self.rev
        return item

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
    STATE.cats[a.default_cat_id] = STATE.touch({"CAT_ID": a.default_cat_id, "CAT_NAME": a.default_cat_name,
                                                "PARENT_ID": 0, "TRASH": 0, "PROJECT_ID": 0, "USER": a.user_id})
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


# ---------------------------------------------------------------- sync: folders, tags, notes, attachments
# Each item is a dict keyed as on the wire, with USER (owner) and PROJECT_ID (0: the owner's own).
# SYNC_* answer the items in the asker's scope changed after REVISION, oldest first, PAGE at a time
# (MORE = 1 when more are left), with the REVISION to ask from next.

PAGE = 20


def mine(s, item, project=0):
    return item["PROJECT_ID"] == project and (project or item["USER"] == s.account.user_id)


def changed(s, items, req, keep=lambda i: True):
    found = sorted((i for i in items.values() if mine(s, i, int(req.get("PROJECT_ID") or 0))
                    and i["REVISION"] > int(req.get("REVISION") or 0) and keep(i)), key=lambda i: i["REVISION"])
    page = found[:PAGE]
    wire = [{k: v for k, v in i.items() if k not in ("USER", "CONTENT", "DATA")} for i in page]
    return {"RESULT": 0, "MORE": int(len(found) > PAGE),
            "REVISION": page[-1]["REVISION"] if page else int(req.get("REVISION") or 0)}, wire


def owned(s, items, key, req):
    item = items.get(int(req.get(key) or 0))
    return item if item and (item["USER"] == s.account.user_id or item["PROJECT_ID"]) else None


@command("UPDATE_USER", login=True)
def update_user(s, req):
    s.account.default_cat_id = int(req["DEFAULT_CAT_ID"])
    return {"RESULT": 0}


@command("SYNC_USER", login=True)
def sync_user(s, req):
    a = s.account
    return {"RESULT": 0, "USERNAME": a.username, "NICKNAME": a.nickname, "EMAIL": a.email,
            "DEFAULT_CAT_ID": a.default_cat_id}


@command("ADD_CAT", login=True)
def add_cat(s, req):
    cat_id = STATE.new_id()
    STATE.cats[cat_id] = STATE.touch({"CAT_ID": cat_id, "CAT_NAME": req["CAT_NAME"], "PARENT_ID": int(req.get("PARENT_ID") or 0),
                                      "TRASH": 0, "PROJECT_ID": int(req.get("PROJECT_ID") or 0), "USER": s.account.user_id})
    return {"RESULT": 0, "CAT_ID": cat_id, "REVISION": STATE.cats[cat_id]["REVISION"]}


@command("UPDATE_CAT", login=True)
def update_cat(s, req):
    cat = owned(s, STATE.cats, "CAT_ID", req)
    if cat is None:
        return {"RESULT": 1}
    cat.update(CAT_NAME=req["CAT_NAME"], PARENT_ID=int(req.get("PARENT_ID") or 0), TRASH=int(req.get("TRASH") or 0))
    return {"RESULT": 0, "REVISION": STATE.touch(cat)["REVISION"]}


@command("SYNC_CAT", login=True)
def sync_cat(s, req):
    reply, reply["CATS"] = changed(s, STATE.cats, req)
    return reply


@command("ADD_TAG", login=True)
def add_tag(s, req):
    tag_id = STATE.new_id()
    STATE.tags[tag_id] = STATE.touch({"TAG_ID": tag_id, "TAG_NAME": req["TAG_NAME"], "TRASH": 0,
                                      "PROJECT_ID": 0, "USER": s.account.user_id})
    return {"RESULT": 0, "TAG_ID": tag_id, "REVISION": STATE.tags[tag_id]["REVISION"]}


@command("UPDATE_TAG", login=True)
def update_tag(s, req):
    tag = owned(s, STATE.tags, "TAG_ID", req)
    if tag is None:
        return {"RESULT": 1}
    tag.update(TAG_NAME=req["TAG_NAME"], TRASH=int(req.get("TRASH") or 0))
    return {"RESULT": 0, "REVISION": STATE.touch(tag)["REVISION"]}


@command("SYNC_TAG", login=True)
def sync_tag(s, req):
    reply, reply["TAGS"] = changed(s, STATE.tags, req)
    return reply


def note_fields(note, req, content=True):
    note.update(CAT_ID=int(req["CAT_ID"]), TITLE=req.get("TITLE", ""), TRASH=int(req.get("TRASH") or 0))
    if content:
        note.update(CONTENT=req.get("CONTENT", ""), DIGEST=hashlib.md5(req.get("CONTENT", "").encode()).hexdigest(),
                    UPDATE_TIME=int(time.time()))
    return {"RESULT": 0, "NOTE_ID": note["NOTE_ID"], "REVISION": STATE.touch(note)["REVISION"]}


@command("ADD_NOTE", login=True)
def add_note(s, req):
    note_id = STATE.new_id()
    STATE.notes[note_id] = {"NOTE_ID": note_id, "PROJECT_ID": int(req.get("PROJECT_ID") or 0), "USER": s.account.user_id,
                            "CREATOR": s.account.user_id, "CREATOR_NICK": s.account.nickname,
                            "CREATE_TIME": int(req.get("CREATE_TIME") or time.time()), "TAGS": [], "ATTS": []}
    return note_fields(STATE.notes[note_id], req)


@command("UPDATE_NOTE", login=True)
def update_note(s, req):
    note = owned(s, STATE.notes, "NOTE_ID", req)
    return note_fields(note, req) if note else {"RESULT": 1}


@command("UPDATE_NOTE_WITHOUT_CONTENT", login=True)
def update_note_without_content(s, req):
    note = owned(s, STATE.notes, "NOTE_ID", req)
    return note_fields(note, req, content=False) if note else {"RESULT": 1}


@command("UPDATE_NOTE_TAG", login=True)
def update_note_tag(s, req):
    note = owned(s, STATE.notes, "NOTE_ID", req)
    if note is None:
        return {"RESULT": 1}
    note["TAGS"] = [int(t) for t in req.get("TAGS", [])]
    return {"RESULT": 0, "REVISION": STATE.touch(note)["REVISION"]}


@command("UPDATE_NOTE_ATT", login=True)
def update_note_att(s, req):
    """Declares the note's attachments; new ones get an ATT_ID, their data comes by UPLOAD_ATT."""
    note = owned(s, STATE.notes, "NOTE_ID", req)
    if note is None:
        return {"RESULT": 1}
    ids = []
    for a in req.get("ATTS", []):
        att_id = int(a.get("ATT_ID") or 0) or STATE.new_id()
        STATE.atts.setdefault(att_id, {"ATT_ID": att_id, "DATA": b""}).update(
            FILE_NAME=a["FILE_NAME"], SIZE=int(a["SIZE"]), DIGEST=a["DIGEST"], TYPE=int(a["TYPE"]))
        ids.append({"LOCAL_ID": a["LOCAL_ID"], "ATT_ID": att_id})
    note["ATTS"] = [i["ATT_ID"] for i in ids]
    return {"RESULT": 0, "ATTS": ids, "REVISION": STATE.touch(note)["REVISION"]}


def att_of(s, att_id):
    att = STATE.atts.get(int(att_id or 0))
    return att if att and any(att["ATT_ID"] in n["ATTS"] and mine(s, n, n["PROJECT_ID"]) for n in STATE.notes.values()) else None


@command("UPLOAD_ATT", login=True)
def upload_att(s, req):
    """0: send the data from UPLOAD_SIZE on; 1: the server has it all; 2: no such attachment."""
    att = att_of(s, req.get("ATT_ID"))
    if att is None:
        return {"RESULT": 2}
    if len(att["DATA"]) >= att["SIZE"]:
        return {"RESULT": 1, "REVISION": STATE.rev}
    return {"RESULT": 0, "UPLOAD_SIZE": len(att["DATA"])}


def upload_data(s, att_id, start, data):
    """Type-3 frame: a piece of an attachment from byte START; 2 asks again from UPLOAD_SIZE."""
    with STATE.lock:
        att = att_of(s, att_id) if s.account else None
        if att is None:
            return {"RESULT": 1}
        if start != len(att["DATA"]):
            return {"RESULT": 2, "UPLOAD_SIZE": len(att["DATA"])}
        att["DATA"] += data
        return {"RESULT": 0, "UPLOAD_SIZE": len(att["DATA"]), "REVISION": STATE.rev}


@command("SYNC_NOTE", login=True)
def sync_note(s, req):
    cat = int(req.get("CAT_ID") or 0)
    reply, notes = changed(s, STATE.notes, req, lambda n: not cat or n["CAT_ID"] == cat)
    for n in notes:
        n["ATTS"] = [{k: v for k, v in STATE.atts[a].items() if k != "DATA"} for a in n["ATTS"]]
    reply["NOTES"] = notes
    return reply


@command("SYNC_NOTE_BY_ID", login=True)
def sync_note_by_id(s, req):
    note = owned(s, STATE.notes, "NOTE_ID", req)
    if note is None:
        return {"RESULT": 1}
    return {"RESULT": 0, "NOTE_ID": note["NOTE_ID"], "TITLE": note["TITLE"], "CONTENT": note["CONTENT"],
            "DIGEST": note["DIGEST"], "REVISION": note["REVISION"]}


ATT_CHUNK = 64 * 1024


@command("SYNC_ATT_DATA_BY_ID", login=True)
def sync_att_data_by_id(s, req):
    """Raw data of the attachment from START on, ATT_CHUNK at most; 1 when it isn't all there."""
    att = att_of(s, req.get("ATT_ID"))
    if att is None or len(att["DATA"]) < att["SIZE"]:
        return {"RESULT": 1}
    start = int(req.get("START") or 0)
    return RawReply(att["DATA"][start:start + ATT_CHUNK])


class RawReply(bytes):
    """A reply sent as a type-2 frame of raw bytes."""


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
                kind, body = (2, reply) if isinstance(reply, RawReply) else (1, json.dumps(reply).encode())
                self.wfile.write(struct.pack(">ii", kind, len(body)) + body)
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
