#!/usr/bin/env python3
"""Stand-in for the app's JSON API (the server behind ru.mirelia.tv.Api), for local runs and tests.

python3 stubs/server.py --port N [--offer-version CODE]
Binds 127.0.0.1 (port 0 takes a free one); the first line of output is "port N".
Titles come from titles.json beside it; accounts, sessions, lists, progress and promo codes live
in memory. Seeded account: partner / partner123 (role "partner", no subscription).
Images, stream files and the update file are placeholders made here in code.
"""
import argparse, colorsys, hashlib, html, json, math, os, re, secrets, struct, threading, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "titles.json"), encoding="utf-8"))
TITLES = {t["id"]: t for t in DATA["titles"]}
DAY = 86400000
LOCK = threading.RLock()
CFG = {"base": "", "version": 106, "ttl": 300}
USERS, SESSIONS, PROMOS, NONCES = {}, {}, {}, {}
SEQ = {"user": 0, "promo": 0, "entry": 0}
ROUTES = []


def now():
    return int(time.time() * 1000)


def nxt(k):
    SEQ[k] += 1
    return SEQ[k]


def iso(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def new_user(username, password, role="user", email=None, tg=None):
    u = {"id": nxt("user"), "username": username, "password": password, "role": role, "email": email,
         "until": 0, "ref": None, "tg": tg, "fav": [], "wl": [], "prog": {}, "pins": []}
    USERS[u["id"]] = u
    return u


new_user("partner", "partner123", "partner")


def route(method, pattern):
    def deco(f):
        ROUTES.append((method, re.compile(pattern + "$"), f))
        return f
    return deco


# ── placeholder files ──────────────────────────────────────────────────────

def png(w, h, rgb, inset=0, bg=(255, 255, 255)):
    """A solid w×h PNG; with inset, a solid square of rgb on a bg border."""
    rows = b""
    for y in range(h):
        row = b"".join(bytes(rgb if inset <= x < w - inset and inset <= y < h - inset else bg) for x in range(w))
        rows += b"\0" + row
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def hue(i, v):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb((i * 0.137) % 1, 0.55, v))


IMAGES = {}


def image(kind, n):
    key = (kind, n)
    if key not in IMAGES:
        IMAGES[key] = {"p": lambda: png(40, 60, hue(n, 0.75)), "b": lambda: png(64, 36, hue(n, 0.4)),
                       "a": lambda: png(32, 32, (120, 130, 150))}[kind]()
    return IMAGES[key]


QR = png(33, 33, (20, 20, 20), inset=4)
STREAM = b"".join(hashlib.sha256(b"stream%d" % i).digest() for i in range(128))  # 4 KB
APK = {}


def apk(code):
    if code not in APK:  # about 1 MB, deterministic for a version code
        APK[code] = b"".join(hashlib.sha256(b"%d:%d" % (code, i)).digest() for i in range(32772))[:1048699]
    return APK[code]


# ── cards and titles ───────────────────────────────────────────────────────

def plural(n, one, few, many):
    if n % 10 == 1 and n % 100 != 11:
        return f"{n} {one}"
    return f"{n} {few if 2 <= n % 10 <= 4 and not 12 <= n % 100 <= 14 else many}"


def card(t):
    c = {"id": t["id"], "type": t["type"], "title": t["title"], "year": t["year"], "quality": t["quality"],
         "rating": t["rating"], "poster": f"{CFG['base']}/img/p/{t['id']}.png",
         "backdrop": f"{CFG['base']}/img/b/{t['id']}.png"}
    cats = t.get("categories") or []
    if cats:
        c["typeLabel"] = DATA["categories"][cats[0]][1]
    if t["type"] == "tv":
        c["season"] = plural(len(t["seasons"]), "сезон", "сезона", "сезонов")
    return c


def episodes(t):
    """[(s, e, title, voices)] in the tree's order."""
    out = []
    for s, eps in enumerate(t.get("seasons") or [], 1):
        for e, ep in enumerate(eps, 1):
            out.append((s, e, ep, t["voices"]) if isinstance(ep, str) else (s, e, ep["t"], ep["v"]))
    return out


def progress_card(t, p):
    return dict(card(t), entryId=p["eid"], position=p["pos"], duration=p["dur"])


def history(u):
    ps = sorted(u["prog"].items(), key=lambda kv: -kv[1]["t"])
    return [progress_card(TITLES[i], p) for i, p in ps]


def unfinished(u):
    ps = sorted(u["prog"].items(), key=lambda kv: -kv[1]["t"])
    return [progress_card(TITLES[i], p) for i, p in ps if p["dur"] > 0 and p["pos"] < 0.95 * p["dur"]]


def by(key):
    return {"new": lambda t: (t["added"], t["id"]), "rating": lambda t: (t["rating"], t["votes"]),
            "votes": lambda t: (t["votes"], t["rating"]), "year": lambda t: (t["year"], t["added"])}.get(key)


def ranked(key, items=None):
    return sorted(items if items is not None else DATA["titles"], key=by(key), reverse=True)


# ── sessions and accounts ──────────────────────────────────────────────────

def active(u):
    return u["until"] > now()


def public(u):
    return {"id": u["id"], "username": u["username"], "role": u["role"], "email": u["email"]}


def sign_in(r, u, evict=False):
    """Starts a session for u; the client's previous session is replaced by it."""
    mine = sorted((s for s in SESSIONS.items() if s[1]["uid"] == u["id"] and s[0] != r.sid),
                  key=lambda s: s[1]["created"])
    if len(mine) >= 3 and not evict:
        return False
    for sid, _ in mine[:max(0, len(mine) - 2)]:
        del SESSIONS[sid]
    SESSIONS.pop(r.sid, None)
    sid = secrets.token_hex(16)
    ua = r.ua.strip()
    SESSIONS[sid] = {"uid": u["id"], "device": ua[:80] or "Устройство", "created": now()}
    r.cookie, r.sid, r.user = sid, sid, u
    return True


def signed_in(u):
    return {"ok": True, "user": public(u), "subscription": {"active": active(u)}}


def need_user(f):
    def g(r, *a):
        return f(r, *a) if r.user else (401, {"ok": False, "error": "auth_required", "message": "Войдите в аккаунт"})
    return g


@route("POST", "/api/app/login")
def login(r):
    u = next((u for u in USERS.values() if u["username"] == r.body.get("username")), None)
    if not u or u["password"] != r.body.get("password"):
        return 401, {"ok": False, "message": "Неверный логин или пароль"}
    kick = r.body.get("kickSid")
    if kick in SESSIONS and SESSIONS[kick]["uid"] == u["id"]:
        del SESSIONS[kick]
    if not sign_in(r, u):
        devs = [{"sid": sid, "device": s["device"], "created_at": s["created"]}
                for sid, s in SESSIONS.items() if s["uid"] == u["id"]]
        return 428, {"error": "device_limit", "devices": devs}
    return signed_in(u)


@route("POST", "/api/app/register")
def register(r):
    name, pw = str(r.body.get("username") or "").strip(), str(r.body.get("password") or "")
    if not name or not pw:
        return 400, {"ok": False, "message": "Введите логин и пароль"}
    if any(u["username"].lower() == name.lower() for u in USERS.values()):
        return 409, {"ok": False, "message": "Этот логин уже занят"}
    u = new_user(name, pw, email=(str(r.body.get("email") or "").strip() or None))
    sign_in(r, u)
    return signed_in(u)


@route("POST", "/api/app/logout")
def logout(r):
    SESSIONS.pop(r.sid, None)
    return {"ok": True}


@route("GET", "/api/app/me")
def me(r):
    u = r.user
    if not u:
        return {"user": None, "subscription": None, "counts": None}
    left = max(0, math.ceil((u["until"] - now()) / DAY))
    return {"user": public(u),
            "subscription": {"active": active(u), "daysLeft": left, "until": iso(u["until"]) if u["until"] else None},
            "counts": {"fav": len(u["fav"]), "wl": len(u["wl"]), "hist": len(u["prog"]), "prog": len(unfinished(u))}}


@route("GET", "/api/app/devices")
@need_user
def devices(r):
    return {"devices": [{"sid": sid, "device": s["device"], "createdAt": s["created"], "current": sid == r.sid}
                        for sid, s in SESSIONS.items() if s["uid"] == r.user["id"]]}


@route("POST", "/api/app/devices/kick")
@need_user
def kick(r):
    s = SESSIONS.get(r.body.get("sid"))
    if not s or s["uid"] != r.user["id"]:
        return 404, {"ok": False}
    del SESSIONS[r.body["sid"]]
    return {"ok": True}


# ── catalogue ──────────────────────────────────────────────────────────────

@route("GET", "/api/app/home")
def home(r):
    heroes = [card(t) for t in ranked("rating")[:5]]
    rows = []
    if r.user and unfinished(r.user):
        rows.append({"key": "continue", "title": "Продолжить просмотр", "items": unfinished(r.user)[:12]})
    rows.append({"key": "trending", "title": "Популярное", "items": [card(t) for t in ranked("votes")[:12]]})
    rows.append({"key": "latest", "title": "Новинки", "items": [card(t) for t in ranked("new")[:12]]})
    for typ, title in (("movie", "Фильмы"), ("tv", "Сериалы")):
        ts = [t for t in ranked("new") if t["type"] == typ]
        rows.append({"key": typ, "title": title, "items": [card(t) for t in ts[:12]], "more": {"type": typ}})
    for slug, (name, _) in DATA["categories"].items():
        ts = [t for t in ranked("new") if slug in (t.get("categories") or [])]
        if ts:
            rows.append({"key": slug, "title": name, "items": [card(t) for t in ts[:12]], "more": {"category": slug}})
    return {"hero": heroes[0] if heroes else None, "heroes": heroes, "rows": rows}


@route("GET", "/api/app/catalog")
def catalog(r):
    q = r.q
    ts = [t for t in DATA["titles"]
          if (not q.get("type") or t["type"] == q["type"]) and (not q.get("genre") or q["genre"] in t["genres"])
          and (not q.get("category") or q["category"] in (t.get("categories") or []))
          and (not q.get("year") or str(t["year"]) == q["year"])]
    ts = ranked(q.get("sort") if by(q.get("sort")) else "new", ts)
    page = max(1, int(q["page"])) if q.get("page", "").isdigit() else 1
    return {"items": [card(t) for t in ts[(page - 1) * 12:page * 12]], "totalPages": max(1, math.ceil(len(ts) / 12))}


@route("GET", "/api/app/genres")
def genres(r):
    def count(field, slug):
        return sum(slug in (t.get(field) or []) for t in DATA["titles"])
    return {"genres": [{"slug": s, "name": n, "cnt": count("genres", s)} for s, n in DATA["genres"].items()],
            "categories": [{"slug": s, "name": n[0], "cnt": count("categories", s)} for s, n in DATA["categories"].items()]}


@route("GET", "/api/app/search")
def search(r):
    q = r.q.get("q", "").strip().casefold()
    hits = [t for t in ranked("votes") if q and (q in t["title"].casefold() or q in t["orig"].casefold())]
    return {"items": [card(t) for t in hits]}


@route("GET", r"/api/app/title/(\d+)")
def title(r, tid):
    t = TITLES.get(int(tid))
    if not t:
        return 404, {"error": "not_found"}
    photos = DATA["photos"]
    actors = [{"name": a, "photo": f"/img/a/{photos.index(a)}.png"} if a in photos else a for a in t["actors"]]
    eps = episodes(t)
    similar = sorted((o for o in DATA["titles"] if o is not t and set(o["genres"]) & set(t["genres"])),
                     key=lambda o: (-len(set(o["genres"]) & set(t["genres"])), -o["rating"]))
    u = r.user
    return dict(card(t), origTitle=t["orig"], description=t["description"], countries=t["countries"],
                duration=t["duration"], translations=", ".join(t["voices"]),
                episodesInfo=(plural(len(t["seasons"]), "сезон", "сезона", "сезонов") + ", "
                              + plural(len(eps), "серия", "серии", "серий")) if eps else None,
                hasPlayer=t.get("player", True), genres=[{"name": DATA["genres"][g]} for g in t["genres"]],
                actors=actors, similar=[card(o) for o in similar[:10]],
                inFav=bool(u and t["id"] in u["fav"]), inList=bool(u and t["id"] in u["wl"]))


# ── watching ───────────────────────────────────────────────────────────────

def access(r, tid):
    """(title, None) when r may play tid, else (None, (code, body))."""
    t = TITLES.get(int(tid))
    if not t:
        return None, (404, {"ok": False, "error": "not_found"})
    if not t.get("player", True):
        return None, (404, {"ok": False, "error": "no_player", "message": "Ещё не вышло"})
    if not r.user:
        return None, (401, {"ok": False, "error": "auth_required"})
    if not active(r.user):
        return None, (402, {"ok": False, "error": "subscription_required"})
    return t, None


def pick(t, u, s, e):
    """(s, e, episode title, voices) asked for; without s and e the last watched, else the first."""
    if t["type"] != "tv":
        return None, None, None, t["voices"]
    eps = episodes(t)
    if s is None and e is None:
        p = u["prog"].get(t["id"])
        s, e = (p["s"], p["e"]) if p and p["s"] else (eps[0][0], eps[0][1])
    s, e = int(s if s is not None else 1), int(e if e is not None else 1)
    return next((ep for ep in eps if ep[0] == s and ep[1] == e), None)


def stream_of(t, ep, v):
    s, e, name, voices = ep
    v = v if 0 <= v < len(voices) else 0
    top = int(re.sub(r"\D", "", t["quality"]) or 480)
    qs = [q for q in (2160, 1080, 720, 480, 360) if q <= top][:3]
    url = lambda q: f"{CFG['base']}/media/{t['id']}/{s or 0}-{e or 0}-{v}/{q}.mp4"
    return {"file": url(qs[0]), "variants": [{"quality": q, "url": url(q)} for q in qs],
            "duration": t["duration"] * 60, "voice": voices[v], "season": s, "episode": e, "episodeTitle": name}, v


def num(x, default=None):
    try:
        return int(x)
    except (TypeError, ValueError):
        return default


def target(r, tid, args):
    """The title and episode a stream call names (args: its query or body), or its error answer."""
    t, err = access(r, tid)
    if err:
        return None, None, err
    ep = pick(t, r.user, num(args.get("s")), num(args.get("e")))
    return t, ep, None if ep else (404, {"ok": False, "error": "not_found"})


@route("GET", r"/api/app/watch/(\d+)")
def watch(r, tid):
    t, err = access(r, tid)
    return err or {"ok": True, "url": f"{CFG['base']}/player/{t['id']}"}


@route("GET", r"/api/app/stream/(\d+)")
def stream(r, tid):
    t, ep, err = target(r, tid, r.q)
    if err:
        return err
    st, v = stream_of(t, ep, num(r.q.get("v"), 0))
    p = r.user["prog"].get(t["id"])
    pos = p["eps"].get(f"{ep[0]}-{ep[1]}", [0, 0]) if p else [0, 0]
    seasons = {}
    for s, e, name, voices in episodes(t):
        seasons.setdefault(s, []).append({"n": e, "title": name, "voices": voices})
    return {"ok": True, "title": t["title"],
            "tree": {"type": t["type"], "voices": t["voices"],
                     "seasons": [{"n": s, "title": f"Сезон {s}", "episodes": es} for s, es in seasons.items()]},
            "current": {"s": ep[0], "e": ep[1], "v": v},
            "resume": {"position": 0 if 0 < pos[1] <= pos[0] / 0.95 else pos[0]}, "stream": st}


@route("POST", r"/api/app/stream/(\d+)/resolve")
def resolve(r, tid):
    t, ep, err = target(r, tid, r.body)
    if err:
        return err
    return dict(stream_of(t, ep, num(r.body.get("v"), 0))[0], ok=True)


@route("POST", r"/api/app/stream/(\d+)/progress")
def progress(r, tid):
    t, err = access(r, tid)
    if err:
        return err
    ep = pick(t, r.user, num(r.body.get("s")), num(r.body.get("e")))
    pos, dur = num(r.body.get("position")), num(r.body.get("duration"), 0)
    if not ep or pos is None:
        return 400, {"ok": False}
    p = r.user["prog"].setdefault(t["id"], {"eid": nxt("entry"), "eps": {}})
    p.update(s=ep[0], e=ep[1], pos=pos, dur=dur, t=now())
    p["eps"][f"{ep[0]}-{ep[1]}"] = [pos, dur]
    return {"ok": True}


@route("GET", r"/player/(\d+)")
def player(r, tid):
    t = TITLES.get(int(tid))
    if not t or not t.get("player", True):
        return 404, b"not found", "text/plain"
    st, _ = stream_of(t, episodes(t)[0] if t["type"] == "tv" else (None, None, None, t["voices"]), 0)
    page = (f'<!doctype html><html><head><meta charset="utf-8"><title>{t["title"]}</title></head>'
            f'<body style="margin:0;background:#000"><video src="{st["file"]}" controls autoplay '
            f'style="width:100%;height:100%"></video></body></html>')
    return 200, page.encode(), "text/html; charset=utf-8"


# ── lists ──────────────────────────────────────────────────────────────────

KINDS = {"favorite": "fav", "watchlist": "wl"}


@route("POST", "/api/library")
@need_user
def library_toggle(r):
    kind, tid = KINDS.get(r.body.get("kind")), num(r.body.get("title_id"))
    if not kind or tid not in TITLES:
        return 400, {"error": "bad_request"}
    lst = r.user[kind]
    if tid in lst:
        lst.remove(tid)
    else:
        lst.insert(0, tid)
    return {"in": tid in lst}


@route("GET", "/api/app/library")
@need_user
def library(r):
    kind = KINDS.get(r.q.get("kind"))
    if not kind:
        return 400, {"error": "bad_request"}
    return {"items": [card(TITLES[i]) for i in r.user[kind]]}


@route("GET", "/api/app/history")
@need_user
def history_list(r):
    return {"items": history(r.user)}


@route("GET", "/api/app/continue")
@need_user
def continue_list(r):
    return {"items": unfinished(r.user)}


@route("POST", "/api/app/history/clear")
@need_user
def history_clear(r):
    r.user["prog"].clear()
    return {"ok": True}


@route("POST", "/api/app/history/remove")
@need_user
def history_remove(r):
    eid = num(r.body.get("entryId"))
    tid = next((i for i, p in r.user["prog"].items() if p["eid"] == eid), None)
    if tid is None:
        return 404, {"ok": False}
    del r.user["prog"][tid]
    return {"ok": True}


# ── promo codes ────────────────────────────────────────────────────────────

def partner_only(f):
    def g(r, *a):
        if not r.user:
            return 401, {"ok": False, "error": "auth_required"}
        if r.user["role"] not in ("partner", "admin"):
            return 403, {"ok": False, "error": "forbidden", "message": "Только для партнёров"}
        return f(r, *a)
    return g


def own_promo(r, pid):
    p = PROMOS.get(int(pid))
    return p if p and (p["owner"] == r.user["id"] or r.user["role"] == "admin") else None


@route("GET", "/api/app/partner")
@partner_only
def partner(r):
    mine = sorted((p for p in PROMOS.values() if p["owner"] == r.user["id"]), key=lambda p: -p["id"])
    refs = [u for u in USERS.values() if u["ref"] == r.user["id"]]
    return {"stat": {"codes": len(mine), "uses": sum(p["uses"] for p in mine), "refs": len(refs),
                     "refsSub": sum(active(u) for u in refs)},
            "promos": [{k: p[k] for k in ("id", "code", "days", "uses", "maxUses", "note", "enabled")} for p in mine],
            "referrals": [{"username": u["username"],
                           "sub": "до " + iso(u["until"])[:10] if active(u) else "нет"} for u in refs]}


@route("POST", "/api/app/partner/promos")
@partner_only
def promo_create(r):
    days, count, max_uses = (num(r.body.get(k)) for k in ("days", "count", "maxUses"))
    if not days or days < 1 or not count or not 1 <= count <= 100 or max_uses is None or max_uses < 0:
        return 400, {"ok": False, "message": "Проверьте срок, количество и лимит"}
    codes = []
    for _ in range(count):
        code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(8))
        pid = nxt("promo")
        PROMOS[pid] = {"id": pid, "code": code, "days": days, "uses": 0, "maxUses": max_uses,
                       "note": str(r.body.get("note") or ""), "enabled": True, "owner": r.user["id"], "users": []}
        codes.append(code)
    return {"ok": True, "codes": codes}


@route("POST", r"/api/app/partner/promos/(\d+)/toggle")
@partner_only
def promo_toggle(r, pid):
    p = own_promo(r, pid)
    if not p:
        return 404, {"ok": False}
    p["enabled"] = not p["enabled"]
    return {"ok": True}


@route("POST", r"/api/app/partner/promos/(\d+)/delete")
@partner_only
def promo_delete(r, pid):
    p = own_promo(r, pid)
    if not p:
        return 404, {"ok": False}
    del PROMOS[p["id"]]
    return {"ok": True}


@route("POST", "/api/app/pin")
@need_user
def pin(r):
    code = str(r.body.get("code") or "").strip().upper()
    p = next((p for p in PROMOS.values() if p["code"] == code), None)
    u = r.user
    if not p or not p["enabled"] or (p["maxUses"] > 0 and p["uses"] >= p["maxUses"]):
        return 400, {"ok": False, "message": "Код не найден или уже использован"}
    if u["id"] in p["users"]:
        return 400, {"ok": False, "message": "Вы уже активировали этот код"}
    p["uses"] += 1
    p["users"].append(u["id"])
    u["until"] = max(u["until"], now()) + p["days"] * DAY
    u["ref"] = p["owner"]
    u["pins"].insert(0, {"code": p["code"], "days": p["days"], "activated_at": iso(now())})
    return {"ok": True, "days": p["days"]}


@route("GET", "/api/app/pins")
@need_user
def pins(r):
    return {"items": r.user["pins"]}


# ── Telegram sign-in (stand-in: the link's page confirms a Telegram name) ──

@route("GET", "/api/tg/new")
def tg_new(r):
    n = secrets.token_hex(12)
    NONCES[n] = {"t": now(), "name": None, "done": False}
    return {"nonce": n, "link": f"{CFG['base']}/tg/confirm?n={n}"}


@route("GET", "/tg/confirm")
def tg_confirm(r):
    n, name = r.q.get("n", ""), r.q.get("name", "").strip().lstrip("@")
    x = NONCES.get(n)
    if not x or x["done"] or now() - x["t"] > CFG["ttl"] * 1000:
        body = "<p>Ссылка устарела.</p>"
    elif name:
        x["name"] = name
        body = f"<p>Вход подтверждён для @{html.escape(name)}. Вернитесь в приложение.</p>"
    else:
        body = (f'<form method="get"><input type="hidden" name="n" value="{n}">'
                '<input name="name" placeholder="Имя в Telegram"> <button>Подтвердить</button></form>')
    page = f'<!doctype html><html><head><meta charset="utf-8"><title>Вход</title></head><body>{body}</body></html>'
    return 200, page.encode(), "text/html; charset=utf-8"


@route("GET", "/api/tg/poll")
def tg_poll(r):
    x = NONCES.get(r.q.get("n", ""))
    if not x or x["done"] or now() - x["t"] > CFG["ttl"] * 1000:
        return {"ok": False, "state": "expired"}
    if not x["name"]:
        return {"ok": False, "state": "pending"}
    name = x["name"]
    linked = next((u for u in USERS.values() if u["tg"] == name), None)
    taken = next((u for u in USERS.values() if u["username"].lower() == name.lower()), None)
    if (r.user and linked and linked is not r.user) or (not r.user and not linked and taken):
        return {"ok": False, "state": "conflict", "msg": "Этот Telegram уже привязан к другому аккаунту"}
    u = linked or r.user or new_user(name, secrets.token_hex(8), tg=name)
    u["tg"] = name
    x["done"] = True
    sign_in(r, u, evict=True)
    return {"ok": True, "username": u["username"]}


@route("GET", "/api/tg/qr")
def tg_qr(r):
    return (200, QR, "image/png") if r.q.get("n") in NONCES else (404, b"not found", "text/plain")


# ── update and files ───────────────────────────────────────────────────────

@route("GET", "/api/app/version")
def version(r):
    code = CFG["version"]
    return {"versionCode": code, "versionName": f"2.{code - 101}" if code > 101 else str(code),
            "apkUrl": f"{CFG['base']}/files/mirelia-{code}.apk", "notes": "Исправления и улучшения."}


@route("GET", r"/files/mirelia-(\d+)\.apk")
def apk_file(r, code):
    return 200, apk(int(code)), "application/vnd.android.package-archive", True


@route("GET", r"/img/([pba])/(\d+)\.png")
def img(r, kind, n):
    n = int(n)
    ok = n in TITLES if kind != "a" else n < len(DATA["photos"])
    return (200, image(kind, n), "image/png") if ok else (404, b"not found", "text/plain")


@route("GET", r"/media/(\d+)/\d+-\d+-\d+/\d+\.mp4")
def media(r, tid):
    t = TITLES.get(int(tid))
    return (200, STREAM, "video/mp4", True) if t and t.get("player", True) else (404, b"not found", "text/plain")


# ── HTTP ───────────────────────────────────────────────────────────────────

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def do_GET(self):
        self.handle_any("GET")

    def do_HEAD(self):
        self.handle_any("GET", head=True)

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method, head=False):
        url = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            body = {}
        self.body = body if isinstance(body, dict) else {}
        self.q = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.ua = self.headers.get("User-Agent", "")
        self.cookie = None
        jar = dict(c.strip().split("=", 1) for c in self.headers.get("Cookie", "").split(";") if "=" in c)
        with LOCK:
            self.sid = jar.get("connect.sid") if jar.get("connect.sid") in SESSIONS else None
            self.user = USERS[SESSIONS[self.sid]["uid"]] if self.sid else None
            res = (404, {"error": "not_found"})
            for m, rx, f in ROUTES:
                hit = rx.match(url.path)
                if hit and m == method:
                    res = f(self, *hit.groups())
                    break
                if hit:
                    res = (405, {"error": "method_not_allowed"})
        if isinstance(res, dict):
            res = (200, res)
        code, data = res[0], res[1]
        ctype, ranged = (res[2], len(res) > 3) if len(res) > 2 else ("application/json; charset=utf-8", False)
        if isinstance(data, (dict, list)):
            data = json.dumps(data, ensure_ascii=False).encode()
        self.send(code, data, ctype, ranged, head)

    def send(self, code, data, ctype, ranged, head):
        total, headers = len(data), {}
        rng = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip()) if ranged and code == 200 else None
        if ranged:
            headers["Accept-Ranges"] = "bytes"
        if rng and (rng[1] or rng[2]):
            a, b = rng[1], rng[2]
            start, end = (int(a), min(int(b) if b else total - 1, total - 1)) if a else (max(0, total - int(b)), total - 1)
            if start > end or start >= total:
                code, data, headers["Content-Range"] = 416, b"", f"bytes */{total}"
            else:
                code, data, headers["Content-Range"] = 206, data[start:end + 1], f"bytes {start}-{end}/{total}"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers.items():
            self.send_header(k, v)
        if self.cookie:
            self.send_header("Set-Cookie", f"connect.sid={self.cookie}; Path=/; HttpOnly")
        self.end_headers()
        if not head:
            self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's API")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--offer-version", type=int, default=106, help="versionCode that /api/app/version offers")
    a = ap.parse_args()
    ThreadingHTTPServer.request_queue_size, ThreadingHTTPServer.daemon_threads = 64, True
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    port = srv.server_address[1]
    CFG.update(base=f"http://127.0.0.1:{port}", version=a.offer_version)
    print(f"port {port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
