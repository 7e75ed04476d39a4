#!/usr/bin/env python3
"""Stand-in for the servers the app talks to (the note server, the OpenAPI, the
partner sign-in, the Weibo API and the skin download), for tests and the README's
start. Not the real servers.

Start (as root, for port 443):  python3 stubs/server.py [--port N]
Prints "ready" once every listener is bound, then serves until killed.
Each service listens with TLS on its own loopback address, read from stubs/hosts
(the same file the JVM uses via -Djdk.net.hosts.file); see SERVICES below.

Note server wire format (all ints big-endian), many frames per connection:
  client: [int32 1][int32 len][UTF-8 JSON with "CMD"]               command
          [int32 3][int64 attId][int32 start][int32 len][len bytes]  upload data
  server: [int32 1][int32 len][UTF-8 JSON]                          reply
          [int32 2][int32 len][raw bytes]                            attachment data, thumbnails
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
        self.partner = None                      # (USER_TYPE, UNIQUE_ID) of a partner login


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
        a = partner_login(s, req)                # the Account it logs in, or a reply
        if isinstance(a, dict):
            return a
    else:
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
    return item["PROJECT_ID"] == project and (privs(s, project) if project else item["USER"] == s.account.user_id)


def changed(s, items, req, keep=lambda i: True):
    found = sorted((i for i in items.values() if mine(s, i, int(req.get("PROJECT_ID") or 0))
                    and i["REVISION"] > int(req.get("REVISION") or 0) and keep(i)), key=lambda i: i["REVISION"])
    page = found[:PAGE]
    wire = [{k: v for k, v in i.items() if k not in ("USER", "CONTENT", "DATA")} for i in page]
    return {"RESULT": 0, "MORE": int(len(found) > PAGE),
            "REVISION": page[-1]["REVISION"] if page else int(req.get("REVISION") or 0)}, wire


def owned(s, items, key, req):
    """The item if the asker may change it (SYNC_*: read it): its own, or by the privileges of its group."""
    item = items.get(int(req.get(key) or 0))
    if item is None or not item["PROJECT_ID"]:
        return item if item and item["USER"] == s.account.user_id else None
    create, read, write, delete, _ = privs(s, item["PROJECT_ID"]) or [0] * 5
    if str(req.get("CMD")).startswith("SYNC"):
        return item if read else None
    if int(req.get("TRASH") or 0) > item.get("TRASH", 0):
        return item if delete else None
    return item if write or create and item["USER"] == s.account.user_id else None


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
    if not may_add(s, req):
        return {"RESULT": 1}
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
    if not may_add(s, req):
        return {"RESULT": 1}
    note_id = STATE.new_id()
    STATE.notes[note_id] = {"NOTE_ID": note_id, "PROJECT_ID": int(req.get("PROJECT_ID") or 0), "USER": s.account.user_id,
                            "CREATOR": s.account.user_id, "CREATOR_NICK": s.account.nickname,
                            "CREATE_TIME": int(req.get("CREATE_TIME") or time.time()), "TAGS": [], "ATTS": []}
    return log_note(s, STATE.notes[note_id], note_fields(STATE.notes[note_id], req))


@command("UPDATE_NOTE", login=True)
def update_note(s, req):
    note = owned(s, STATE.notes, "NOTE_ID", req)
    return log_note(s, note, note_fields(note, req)) if note else {"RESULT": 1}


@command("UPDATE_NOTE_WITHOUT_CONTENT", login=True)
def update_note_without_content(s, req):
    note = owned(s, STATE.notes, "NOTE_ID", req)
    return log_note(s, note, note_fields(note, req, content=False)) if note else {"RESULT": 1}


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
    note = owned(s, STATE.notes, "NOTE_ID", req) or public(STATE.notes.get(int(req.get("NOTE_ID") or 0)))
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


# ---------------------------------------------------------------- partner accounts (note server)

PARTNERS = {1: "baidu", 2: "sina", 3: "qq", 5: "360", 6: "renren", 8: "189"}   # USER_TYPE -> partner
BINDINGS = {}            # (USER_TYPE, UNIQUE_ID) -> {"account", "show_name", "access", "refresh"}


def partner_login(s, req):
    """LOGIN with a partner identity, vouched for by a token of the partner sign-in stand-in.
    OPERATION 0 logs in the account bound to it (5: none), 2 first makes one named SHOW_NAME
    (6: name taken); 1 and 3 bind it to the logged-in account (7: bound to another account,
    8: this account has that partner already) and answer the result only."""
    user_type, uid, op = int(req["USER_TYPE"]), str(req.get("UNIQUE_ID")), int(req.get("OPERATION") or 0)
    tok = TOKENS.get(req.get("ACCESS_TOKEN"))
    if tok is None or (tok["partner"], tok["uid"]) != (PARTNERS.get(user_type), uid):
        return {"RESULT": -1, "MSG": "not the partner's token"}
    b = BINDINGS.get((user_type, uid))
    fields = {"show_name": req.get("SHOW_NAME"), "access": req.get("ACCESS_TOKEN"), "refresh": req.get("REFRESH_TOKEN")}
    if op in (1, 3):
        if s.account is None:
            return {"RESULT": -2}
        if b and b["account"] is not s.account:
            return {"RESULT": 7}
        if any(t == user_type and v["account"] is s.account for (t, _), v in BINDINGS.items()):
            return {"RESULT": 8}
        BINDINGS[(user_type, uid)] = dict(fields, account=s.account)
        return {"RESULT": 0}
    if b is None:
        name = str(req.get("SHOW_NAME"))
        if op != 2:
            return {"RESULT": 5}
        if name.lower() in STATE.accounts:
            return {"RESULT": 6}
        a = STATE.accounts[name.lower()] = Account(STATE.next_user_id, name, name, "", req.get("PASSWORD", ""),
                                                  STATE.new_id(), "便签")
        STATE.next_user_id += 1
        b = BINDINGS[(user_type, uid)] = {"account": a}
    b.update(fields)
    s.partner = (user_type, uid)
    return b["account"]


def my_binding(s, req):
    b = BINDINGS.get((int(req.get("USER_TYPE") or 0), str(req.get("UNIQUE_ID"))))
    return b if b and b["account"] is s.account else None


@command("GET_BINDING_LIST", login=True)
def get_binding_list(s, req):
    return {"RESULT": 0, "BINDINGS": [
        {"USER_TYPE": t, "UNIQUE_ID": u, "SHOW_NAME": b["show_name"], "ACCESS_TOKEN": b["access"],
         "REFRESH_TOKEN": b["refresh"]} for (t, u), b in BINDINGS.items() if b["account"] is s.account]}


@command("UNBINDING", login=True)
def unbinding(s, req):
    key = (int(req.get("USER_TYPE") or 0), str(req.get("UNIQUE_ID")))
    if my_binding(s, req) is None:
        return {"RESULT": 2}
    if s.partner == key:                         # the partner this session logged in with
        return {"RESULT": 1}
    del BINDINGS[key]
    return {"RESULT": 0}


@command("UPDATE_TOKEN", login=True)
def update_token(s, req):
    b = my_binding(s, req)
    if b is None:
        return {"RESULT": 2}
    b.update(access=req.get("ACCESS_TOKEN"), refresh=req.get("REFRESH_TOKEN"))
    return {"RESULT": 0}


# ---------------------------------------------------------------- groups (note server)
# A group is made by the OpenAPI (below); its folders and notes are items with its PROJECT_ID.
# Members: user id -> creator, active, pending, deny or removed. The creator may do everything,
# an active member what the group's type lets (PRIVS: create, read, write, delete, manage).
# Logs: join requests (for the creator), changes of and comments on a note (for the other members),
# each unread for those it is for until SET_NOTE_READED or APPROVE_USER.

GROUPS = {}              # id -> {"id", "name", "intro", "type", "creator" (Account), "status", "time", "members"}
LOGS = []                # {"LOG_ID", "PROJECT_ID", "TYPE" (join, update), "USER_ID", "NICK", "NOTE_ID", "TITLE", "TIME", "unread"}
PRIVS = {"trust": [1, 1, 1, 1, 0], "limited": [1, 1, 0, 0, 0], "readonly": [0, 1, 0, 0, 0]}


def privs(s, project):
    g = GROUPS.get(project)
    status = g and g["members"].get(s.account.user_id)
    return [1] * 5 if status == "creator" else PRIVS[g["type"]] if status == "active" else None


def may_add(s, req):
    project = int(req.get("PROJECT_ID") or 0)
    return not project or (privs(s, project) or [0])[0]


def add_log(g, kind, who, note_id, title, readers):
    LOGS.append({"LOG_ID": STATE.new_id(), "PROJECT_ID": g["id"], "TYPE": kind, "USER_ID": who.user_id, "NICK": who.nickname,
                 "NOTE_ID": note_id, "TITLE": title, "TIME": int(time.time()), "unread": set(readers)})


def log_note(s, note, reply, kind="update"):
    g = GROUPS.get(note["PROJECT_ID"])
    if g:
        add_log(g, kind, s.account, note["NOTE_ID"], note["TITLE"], [u for u, st in g["members"].items()
                                                                       if st in ("creator", "active") and u != s.account.user_id])
    return reply


def unread(s, project):
    return sum(1 for l in LOGS if l["PROJECT_ID"] == project and s.account.user_id in l["unread"])


def group_wire(s, g):
    return {"PROJECT_ID": g["id"], "NAME": g["name"], "INTRO": g["intro"], "CREATOR_NICK": g["creator"].nickname,
            "MEMBER_COUNT": sum(1 for st in g["members"].values() if st in ("creator", "active")), "STATUS": g["status"],
            "USER_STATUS": g["members"].get(s.account.user_id, "none"), "UNREAD": unread(s, g["id"]),
            "CREATE_TIME": g["time"], "PRIVS": privs(s, g["id"]) or [0] * 5}


@command("SYNC_PROJECT", login=True)
def sync_project(s, req):
    return {"RESULT": 0, "PROJECTS": [group_wire(s, g) for g in GROUPS.values() if privs(s, g["id"])]}


@command("GET_PROJECT", login=True)
def get_project(s, req):
    g = GROUPS.get(int(req.get("PROJECT_ID") or 0))
    return {"RESULT": 0, "PROJECT": group_wire(s, g)} if g else {"RESULT": 1}


@command("FIND_PROJECTS", login=True)
def find_projects(s, req):
    """The group PROJECT_ID and those whose name holds NAME."""
    name, project = str(req.get("NAME") or ""), int(req.get("PROJECT_ID") or 0)
    return {"RESULT": 0, "PROJECTS": [group_wire(s, g) for g in GROUPS.values() if g["id"] == project or name and name in g["name"]]}


@command("JOIN_PROJECT", login=True)
def join_project(s, req):
    """0: joined (trust); 1: no such active group; 2: asked, the creator decides; 3: a member; 4: the creator."""
    g = GROUPS.get(int(req.get("PROJECT_ID") or 0))
    if g is None or g["status"] != "active":
        return {"RESULT": 1}
    status = g["members"].get(s.account.user_id)
    if status in ("creator", "active"):
        return {"RESULT": 4 if status == "creator" else 3}
    if g["type"] == "trust":
        g["members"][s.account.user_id] = "active"
        return {"RESULT": 0}
    if status != "pending":
        g["members"][s.account.user_id] = "pending"
        add_log(g, "join", s.account, 0, str(req.get("MESSAGE") or ""), [g["creator"].user_id])
    return {"RESULT": 2}


@command("GET_UNREAD_LIST", login=True)
def get_unread_list(s, req):
    project = int(req.get("PROJECT_ID") or 0)
    return {"RESULT": 0, "LOGS": [{k: v for k, v in l.items() if k != "unread"} for l in LOGS
                                  if l["PROJECT_ID"] == project and s.account.user_id in l["unread"]]}


@command("SET_NOTE_READED", login=True)
def set_note_readed(s, req):
    """Marks the logs of NOTE_ID (-1: all) read for the asker; UNREAD: how many are left."""
    project, note = int(req.get("PROJECT_ID") or 0), int(req.get("NOTE_ID") or 0)
    for l in LOGS:
        if l["PROJECT_ID"] == project and note in (-1, l["NOTE_ID"]):
            l["unread"].discard(s.account.user_id)
    return {"RESULT": 0, "UNREAD": unread(s, project)}


@command("APPROVE_USER", login=True)
def approve_user(s, req):
    """The creator lets a pending USER_ID in (STATUS active) or not (deny): 0; 1 with the member's
    STATUS when that was decided already; 2 when the asker may not."""
    g, user = GROUPS.get(int(req.get("PROJECT_ID") or 0)), int(req.get("USER_ID") or 0)
    if g is None or g["creator"] is not s.account or req.get("STATUS") not in ("active", "deny"):
        return {"RESULT": 2}
    status = g["members"].get(user, "none")
    if status == "pending":
        g["members"][user] = req["STATUS"]
    for l in LOGS:
        if l["PROJECT_ID"] == g["id"] and l["TYPE"] == "join" and l["USER_ID"] == user:
            l["unread"].discard(s.account.user_id)
    return {"RESULT": 0 if status == "pending" else 1, "STATUS": status, "UNREAD": unread(s, g["id"])}
# ---------------------------------------------------------------- public notes and comments (note server)
# A shared note has SHARE_TIME, SHARE_PASSWORD (the MD5 the client sent, or "") and ORDER_POINT: "1"
# and the note's last follow time (share or comment), kept unique so that pages can go on below it.
# COMMENTS: id -> {COMMENT_ID, NOTE_ID, PROJECT_ID (the note's group, 0 none), USER_ID, NICKNAME,
# EMAIL, CONTENT, POST_TIME, STATUS (1 deleted), REVISION}; a group's update log can read them here.

COMMENTS = {}


def public(note):
    return note if note and note.get("SHARE_TIME") and not note["TRASH"] else None


def readable(s, note):
    return note if note and (public(note) or not note["TRASH"] and mine(s, note, note["PROJECT_ID"])) else None


def follow(note):
    t = max(int(time.time()), max((n.get("ORDER_POINT", 0) % 10 ** 10 for n in STATE.notes.values()), default=0) + 1)
    note["ORDER_POINT"] = int("1%010d" % t)


@command("SHARE_NOTE", login=True)
def share_note(s, req):
    note = owned(s, STATE.notes, "NOTE_ID", req)
    if note is None or note["TRASH"]:
        return {"RESULT": 1}
    note.update(SHARE_TIME=int(time.time()), SHARE_PASSWORD=str(req.get("PASSWORD") or ""))
    follow(note)
    return {"RESULT": 0, "SHARE_TIME": note["SHARE_TIME"], "ORDER_POINT": note["ORDER_POINT"]}


@command("GET_SHARE_NOTES", login=True)
def get_share_notes(s, req):
    """Shared notes below ORDER_POINT (0: from the top), newest first, COUNT at most; USER_ID 0: everyone's."""
    point, user, count = int(req.get("ORDER_POINT") or 0), int(req.get("USER_ID") or 0), int(req.get("COUNT") or PAGE)
    found = sorted((n for n in STATE.notes.values() if public(n) and (not point or n["ORDER_POINT"] < point)
                    and (not user or n["USER"] == user)), key=lambda n: -n["ORDER_POINT"])
    wire = []
    for n in found[:count]:
        images = [a for a in n["ATTS"] if STATE.atts[a]["TYPE"] == 1 and len(STATE.atts[a]["DATA"]) >= STATE.atts[a]["SIZE"]]
        wire.append({k: n[k] for k in ("NOTE_ID", "TITLE", "DIGEST", "CREATOR", "CREATOR_NICK", "CREATE_TIME", "UPDATE_TIME",
                                        "SHARE_TIME", "SHARE_PASSWORD", "ORDER_POINT")})
        wire[-1].update(SHORT_CONTENT=re.sub(r"<[^>]*>", "", n["CONTENT"])[:int(req.get("LENGTH") or 100)], STAR=0, COPY_COUNT=0,
                        COM_COUNT=sum(c["NOTE_ID"] == n["NOTE_ID"] for c in COMMENTS.values()),
                        ATT_COUNT=len(n["ATTS"]), THUMBNAIL_ID=images[0] if images else 0)
    return {"RESULT": 0, "NOTES": wire, "MORE": int(len(found) > count)}


@command("GET_NOTE_THUMBNAIL", login=True)
def get_note_thumbnail(s, req):
    """The image attachment ATT_ID of a shared note, its bytes as they are."""
    att = STATE.atts.get(int(req.get("ATT_ID") or 0))
    if att and att["TYPE"] == 1 and any(att["ATT_ID"] in n["ATTS"] and public(n) for n in STATE.notes.values()):
        return RawReply(att["DATA"])
    return {"RESULT": 1}


@command("ADD_COMMENT", login=True)
def add_comment(s, req):
    """0: posted; 2: the asker may not read the note."""
    note = readable(s, STATE.notes.get(int(req.get("NOTE_ID") or 0)))
    if note is None:
        return {"RESULT": 2}
    c = STATE.touch({"COMMENT_ID": STATE.new_id(), "NOTE_ID": note["NOTE_ID"], "PROJECT_ID": note["PROJECT_ID"],
                     "USER_ID": s.account.user_id, "NICKNAME": s.account.nickname, "EMAIL": s.account.email,
                     "CONTENT": str(req.get("CONTENT", "")), "POST_TIME": int(time.time()), "STATUS": 0})
    COMMENTS[c["COMMENT_ID"]] = c
    if public(note):
        follow(note)
    log_note(s, note, None, "comment")
    return {"RESULT": 0, "COMMENT_ID": c["COMMENT_ID"], "POST_TIME": c["POST_TIME"],
            "COM_COUNT": sum(x["NOTE_ID"] == note["NOTE_ID"] for x in COMMENTS.values())}


@command("SYNC_COMMENT", login=True)
def sync_comment(s, req):
    """The note's comments changed after REVISION, oldest first, COUNT at most; 2: may not read the note."""
    note = readable(s, STATE.notes.get(int(req.get("NOTE_ID") or 0)))
    if note is None:
        return {"RESULT": 2}
    coms = sorted((c for c in COMMENTS.values() if c["NOTE_ID"] == note["NOTE_ID"]), key=lambda c: c["REVISION"])
    page = [c for c in coms if c["REVISION"] > int(req.get("REVISION") or 0)][:int(req.get("COUNT") or PAGE)]
    return {"RESULT": 0, "COMMENTS": page, "COM_COUNT": len(coms),
            "REVISION": page[-1]["REVISION"] if page else int(req.get("REVISION") or 0),
            "LATEST_REVISION": coms[-1]["REVISION"] if coms else 0}


@command("DELETE_COMMENT", login=True)
def delete_comment(s, req):
    """0: deleted (by its writer or the note's owner); 1: not allowed; 2: no such comment."""
    c = COMMENTS.get(int(req.get("COMMENT_ID") or 0))
    if c is None:
        return {"RESULT": 2}
    if s.account.user_id not in (c["USER_ID"], STATE.notes[c["NOTE_ID"]]["USER"]):
        return {"RESULT": 1}
    c["STATUS"] = 1
    return {"RESULT": 0, "REVISION": STATE.touch(c)["REVISION"]}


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


# ---------------------------------------------------------------- partner sign-in and Weibo API (HTTPS)

import email.parser, email.policy, http.server, io, secrets, urllib.parse, zipfile, zlib

TOKENS = {}              # access token -> {"partner", "uid", "name", "refresh", "live"}
PARTNER_UIDS = {}        # (partner, account name) -> uid
STATUSES = []            # Weibo statuses: {"id", "uid", "text", "pic_size"}


class HTTPSHandler(http.server.BaseHTTPRequestHandler):
    """One TLS connection of an HTTPS service; answer(path, fields) -> (HTTP status, JSON reply)."""
    def setup(self):
        self.request = self.server.ssl_context.wrap_socket(self.request, server_side=True)
        super().setup()

    def log_message(self, *args):
        pass

    def fields(self):
        """The query's, form's or multipart form's fields (a file part as bytes)."""
        url = urllib.parse.urlsplit(self.path)
        f = dict(urllib.parse.parse_qsl(url.query))
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            for part in msg.iter_parts():
                data = part.get_payload(decode=True)
                f[part.get_param("name", header="content-disposition")] = data if part.get_filename() else data.decode()
        else:
            f.update(urllib.parse.parse_qsl(body.decode()))
        return url.path, f

    def do_GET(self):
        path, f = self.fields()
        with STATE.lock:
            status, reply = self.answer(path, f)
        body = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_GET


def issue_token(partner, uid, name):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    TOKENS[access] = {"partner": partner, "uid": uid, "name": name, "refresh": refresh, "live": True}
    return {"access_token": access, "refresh_token": refresh, "uid": uid, "name": name}


class PartnerHandler(HTTPSHandler):
    """Partner sign-in stand-in (oauth.notes.example, oauth2.notes.example): one plain OAuth2 server
    for every partner the app names, at /<partner>/ (baidu, sina, qq, 360, renren, 189). Sign-in
    services are not rebuilt: any account name signs in, and keeps its uid.
      POST /<p>/token  grant_type=password, username  |  grant_type=refresh_token, refresh_token
                       -> access_token, refresh_token, uid, name (a refresh ends the old token)
      GET  /<p>/me?access_token=  -> uid, name of the token's account
      /expire?access_token=  ends that token now, as its lifetime would (for tests)
    An unknown or ended token answers 401 {"error": "invalid_token"}."""
    def answer(self, path, f):
        tok = TOKENS.get(f.get("access_token"))
        if path == "/expire" and tok:
            tok["live"] = False
            return 200, {}
        partner, _, call = path.strip("/").partition("/")
        if partner not in PARTNERS.values():
            return 404, {"error": "not_found"}
        if call == "token" and f.get("grant_type") == "password" and f.get("username"):
            uid = PARTNER_UIDS.setdefault((partner, f["username"]), str(1000000001 + len(PARTNER_UIDS)))
            return 200, issue_token(partner, uid, f["username"])
        if call == "token" and f.get("grant_type") == "refresh_token":
            old = next((t for t in TOKENS.values() if t["partner"] == partner and t["live"]
                        and t["refresh"] == f.get("refresh_token")), None)
            if old is None:
                return 400, {"error": "invalid_grant"}
            old["live"] = False
            return 200, issue_token(partner, old["uid"], old["name"])
        if call == "me" and tok and tok["live"] and tok["partner"] == partner:
            return 200, {"uid": tok["uid"], "name": tok["name"]}
        return 401, {"error": "invalid_token"}


class WeiboHandler(HTTPSHandler):
    """Weibo API stand-in (api.weibo.com, upload.api.weibo.com): statuses of the accounts that
    live Sina tokens of the partner sign-in stand-in belong to.
      POST /2/statuses/update.json  access_token, status
      POST /2/statuses/upload.json  multipart: access_token, status, pic
      GET  /2/statuses/user_timeline.json?access_token=  the account's statuses, newest first
    An unknown token answers 21332 invalid_access_token, an ended one 21327 expired_token."""
    def answer(self, path, f):
        tok = TOKENS.get(f.get("access_token"))
        if tok is None or tok["partner"] != "sina":
            return 401, {"error": "invalid_access_token", "error_code": 21332, "request": path}
        if not tok["live"]:
            return 401, {"error": "expired_token", "error_code": 21327, "request": path}
        if path == "/2/statuses/user_timeline.json":
            return 200, {"statuses": [st for st in reversed(STATUSES) if st["uid"] == tok["uid"]]}
        if path not in ("/2/statuses/update.json", "/2/statuses/upload.json"):
            return 404, {"error": "not found", "error_code": 10014, "request": path}
        status = {"id": len(STATUSES) + 1, "uid": tok["uid"], "text": f.get("status", ""),
                  "pic_size": len(f.get("pic", b""))}
        STATUSES.append(status)
        return 200, status


class OpenAPIHandler(HTTPSHandler):
    """OpenAPI stand-in (openapi.notes.example, openapi2.notes.example), one process with the note
    server: makes groups in its state, the asker their creator.
      POST /group/create  username, password (MD5, as the note server has it), name, intro,
                          type (trust, limited, readonly)  -> {"result": 0, "group_id": id}
    or result 400000 (unknown account or bad input), 400001 (a group has that name)."""
    def answer(self, path, f):
        a = STATE.find(f.get("username"))
        if path != "/group/create" or a is None or a.password != f.get("password") or f.get("type") not in PRIVS or not f.get("name"):
            return 200, {"result": 400000}
        if any(g["name"] == f["name"] for g in GROUPS.values()):
            return 200, {"result": 400001}
        gid = STATE.new_id()
        GROUPS[gid] = {"id": gid, "name": f["name"], "intro": f.get("intro", ""), "type": f["type"], "creator": a,
                       "status": "active", "time": int(time.time()), "members": {a.user_id: "creator"}}
        return 200, {"result": 0, "group_id": gid}


# ---------------------------------------------------------------- skin download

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


class SkinHandler(HTTPSHandler):
    """The skin download (skin.notes.example): GET /skins/NAME.zip; an unknown skin is 404."""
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
SERVICES = {
    "s2.socket.example": NoteHandler,
    "skin.notes.example": SkinHandler,
    "oauth.notes.example": PartnerHandler,
    "api.weibo.com": WeiboHandler,
    "openapi.notes.example": OpenAPIHandler,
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
