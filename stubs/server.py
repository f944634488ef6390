#!/usr/bin/env python3
"""Stand-in for the TelroVik server, for running and testing TelroVik TV on a machine without one.
It keeps its state in memory and serves what the app calls:

  GET  /api/status, / and /index.html          probe and a plain page (the server's web UI shell)
  GET  /app-version.json                       the app version given with --app-version
  POST /api/sync/pair, /api/sync/adopt-playlist, /api/sync/changes; GET /api/sync/snapshot
  POST /api/account/register, /login, /logout, /sync/changes, /playlist;
  GET  /api/account/sync/snapshot, /api/account/playlist/full
  GET  /api/remote/status; POST /api/remote/command   a player whose state the commands change
  GET  /api/profiles/P/play/ID, /api/stream?u=URL; POST /api/profiles/P/watch, /api/markers/seek
  GET  /subtitles/NAME                          a WebVTT file of stubs/subtitles

Play info carries `markers` worked out from the seek reports received for that content id (introEnd
where forward jumps from the first quarter land, creditsLead how long before the end jumps to the end
leave; none without reports), and `subtitles`: each WebVTT file in stubs/subtitles whose header line
`Title:` names the title, with the language of its `Language:` line.

  python3 stubs/server.py --port 8702 --pair-code 1234 \
      --playlist-kind xtream --playlist-url http://127.0.0.1:8701 --playlist-user demo --playlist-password demo
"""
import argparse
import json
import os
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from statistics import median
from urllib.parse import parse_qs, quote, unquote, urlsplit
from urllib.request import urlopen

SUBTITLES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "subtitles")
PAGE = b"""<!doctype html><html lang="nl"><head><meta charset="utf-8"><title>TelroVik server (stand-in)</title>
</head><body><h1>TelroVik server</h1><p>Dit is de stand-in van de TelroVik-server.</p></body></html>"""


class State:
    def __init__(self, args):
        self.lock = threading.Lock()
        self.args = args
        self.playlist = {"kind": args.playlist_kind, "url": args.playlist_url,
                         "username": args.playlist_user, "password": args.playlist_password}
        self.devices = {}          # device id -> token
        self.device_changes = []   # changes sent by paired devices
        self.accounts = {}         # email -> {password, changes, playlist}
        self.sessions = {}         # token -> email
        self.records = []          # watch and seek reports of the player
        channels = [c.strip() for c in args.channels.split(",") if c.strip()]
        self.remote = {"channels": channels, "channel": 0, "title": channels[0] if channels else "",
                       "playing": True, "positionSecs": 0, "durationSecs": args.remote_duration,
                       "volume": 50, "muted": False, "lastKey": None}


def snapshot(changes):
    """The stored changes and the profiles that their profile.upsert and profile.remove leave."""
    profiles = {}
    for c in changes:
        payload = c.get("payload") or {}
        if c.get("type") == "profile.upsert" and payload.get("id"):
            profiles[payload["id"]] = payload
        elif c.get("type") == "profile.remove":
            profiles.pop(payload.get("id") or c.get("entityId", "").partition("|")[2], None)
    return {"changes": changes, "profiles": list(profiles.values())}


def remote_status(r):
    """The remote player's state, as the status and each command answer it."""
    return {k: r[k] for k in ("title", "playing", "positionSecs", "durationSecs", "volume", "muted", "lastKey")}


def remote_command(r, command):
    if command == "toggle":
        r["playing"] = not r["playing"]
    elif command == "stop":
        r["playing"], r["positionSecs"] = False, 0
    elif command in ("back10", "fwd10"):
        step = 10 if command == "fwd10" else -10
        r["positionSecs"] = max(0, min(r["durationSecs"], r["positionSecs"] + step))
    elif command == "mute":
        r["muted"] = not r["muted"]
    elif command in ("volUp", "volDown"):
        r["volume"] = max(0, min(100, r["volume"] + (10 if command == "volUp" else -10)))
    elif command in ("zapNext", "zapPrev") and r["channels"]:
        r["channel"] = (r["channel"] + (1 if command == "zapNext" else -1)) % len(r["channels"])
        r["title"], r["positionSecs"], r["playing"] = r["channels"][r["channel"]], 0, True
    elif command in ("up", "down", "left", "right", "enter", "back"):
        r["lastKey"] = command
    else:
        return False
    return True


def markers(records, content_id):
    """introEnd and creditsLead from the seek reports for this content id, or None without any."""
    intro, credits = [], []
    for r in records:
        b = r["body"]
        if r["path"] != "/api/markers/seek" or b.get("contentId") != content_id:
            continue
        before, after, dur = float(b.get("before", 0)), float(b.get("after", 0)), float(b.get("durationSecs", 0))
        if dur <= 0 or after - before < 4:
            continue
        if after >= dur - 1 and before >= dur / 2:
            credits.append(dur - before)
        elif before <= dur / 4:
            intro.append(after)
    found = {}
    if intro:
        found["introEnd"] = round(median(intro), 1)
    if credits:
        found["creditsLead"] = round(median(credits))
    return found or None


def subtitles(title):
    """The WebVTT files of stubs/subtitles whose header names this title: their url and language."""
    found = []
    for name in sorted(os.listdir(SUBTITLES)):
        with open(os.path.join(SUBTITLES, name), encoding="utf-8-sig") as f:
            header = dict(line.split(":", 1) for line in f.read().split("\n\n", 1)[0].splitlines()[1:] if ":" in line)
        if header.get("Title", "").strip() == title:
            found.append({"url": "/subtitles/" + quote(name), "language": header.get("Language", "").strip()})
    return found


def provider_json(playlist, action, **params):
    query = "&".join(f"{k}={quote(str(v))}" for k, v in
                     dict(username=playlist["username"], password=playlist["password"], action=action, **params).items())
    with urlopen(f"{playlist['url'].rstrip('/')}/player_api.php?{query}", timeout=10) as res:
        return json.load(res)


def play_info(playlist, content_id, season, episode):
    """Play info for a live:, movie:, series: or episode: id, looked up at the provider."""
    base = playlist["url"].rstrip("/")
    auth = f"{playlist['username']}/{playlist['password']}"
    kind, _, rest = content_id.partition(":")
    if kind == "live":
        for s in provider_json(playlist, "get_live_streams"):
            if str(s["stream_id"]) == rest:
                return {"direct": f"{base}/live/{auth}/{rest}.ts", "title": s["name"], "duration": 0,
                        "isLive": True, "next": None}
    elif kind == "movie":
        for s in provider_json(playlist, "get_vod_streams"):
            if str(s["stream_id"]) == rest:
                return {"direct": f"{base}/movie/{auth}/{rest}.{s.get('container_extension', 'mp4')}",
                        "title": s["name"], "duration": int(float(s.get("episode_run_time") or 90)) * 60,
                        "isLive": False, "next": None}
    elif kind in ("series", "episode"):
        series_id, _, episode_id = rest.partition(":")
        info = provider_json(playlist, "get_series_info", series_id=series_id)
        ordered = sorted(((int(k), e) for k, eps in info.get("episodes", {}).items() for e in eps),
                         key=lambda p: (p[0], int(p[1].get("episode_num", 0))))
        for i, (s, e) in enumerate(ordered):
            if (season > 0 and (s, int(e["episode_num"])) == (season, episode)) or \
                    (season <= 0 and str(e["id"]) == episode_id):
                nxt = ordered[i + 1] if i + 1 < len(ordered) else None
                return {"direct": f"{base}/series/{auth}/{e['id']}.{e.get('container_extension', 'mp4')}",
                        "title": f"{info.get('info', {}).get('name', '')} — S{s}A{e['episode_num']} {e['title']}",
                        "duration": int(e.get("duration_secs", 0)), "isLive": False,
                        "next": {"season": nxt[0], "episode": int(nxt[1]["episode_num"]), "title": nxt[1]["title"]}
                        if nxt else None}
    return None


def make_handler(state):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, content_type="application/json"):
            if not isinstance(body, bytes):
                body = json.dumps(body).encode()
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def body(self):
            length = int(self.headers.get("Content-Length") or 0)
            try:
                return json.loads(self.rfile.read(length) or b"{}")
            except ValueError:
                return {}

        def device_ok(self):
            token = state.devices.get(self.headers.get("X-TelroVik-Device", ""))
            return token is not None and token == self.headers.get("X-TelroVik-Pairing")

        def account(self):
            auth = self.headers.get("Authorization", "")
            return state.sessions.get(auth[7:]) if auth.startswith("Bearer ") else None

        def do_GET(self):
            self.route("GET")

        def do_POST(self):
            self.route("POST")

        def route(self, method):
            url = urlsplit(self.path)
            path, q = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
            if method == "GET" and path == "/api/stream" and q.get("u"):
                return self.relay(q["u"])
            data = self.body() if method == "POST" else {}
            with state.lock:
                self.send(*self.answer(method, path, q, data))

        def answer(self, method, path, q, data):
            r = state.remote
            if method == "GET" and path in ("/", "/index.html"):
                return 200, PAGE, "text/html; charset=utf-8"
            if method == "GET" and path.startswith("/subtitles/"):
                name = os.path.basename(unquote(path))
                if name not in os.listdir(SUBTITLES):
                    return 404, {"error": "Niet gevonden"}
                with open(os.path.join(SUBTITLES, name), "rb") as f:
                    return 200, f.read(), "text/vtt; charset=utf-8"
            if method == "GET" and path == "/api/status":
                return 200, {"product": "TelroVik server stand-in", "version": "stand-in"}
            if method == "GET" and path == "/app-version.json" and state.args.app_version:
                return 200, {"version": state.args.app_version, "url": f"http://{self.headers.get('Host')}/app.apk"}
            # Device pairing and sync.
            if method == "POST" and path == "/api/sync/pair":
                if data.get("code") != state.args.pair_code:
                    return 403, {"error": "Onbekende koppelcode"}
                device_id, token = "device-" + secrets.token_hex(4), secrets.token_hex(16)
                state.devices[device_id] = token
                return 200, {"deviceId": device_id, "token": token}
            if path.startswith("/api/sync/"):
                if not self.device_ok():
                    return 401, {"error": "Koppeling ongeldig"}
                if method == "POST" and path == "/api/sync/adopt-playlist":
                    return 200, {"playlist": state.playlist}
                if method == "POST" and path == "/api/sync/changes":
                    state.device_changes.extend(data.get("changes", []))
                    return 200, {"accepted": len(data.get("changes", []))}
                if method == "GET" and path == "/api/sync/snapshot":
                    return 200, snapshot(state.device_changes)
            # Cloud account.
            if method == "POST" and path in ("/api/account/register", "/api/account/login"):
                email, password = data.get("email", "").strip().lower(), data.get("password", "")
                if not email or not password:
                    return 400, {"error": "E-mailadres en wachtwoord zijn verplicht"}
                known = state.accounts.get(email)
                if path.endswith("register"):
                    if known:
                        return 409, {"error": "Dit e-mailadres is al geregistreerd"}
                    state.accounts[email] = {"password": password, "changes": [], "playlist": None}
                elif not known or known["password"] != password:
                    return 401, {"error": "Onjuist e-mailadres of wachtwoord"}
                token = secrets.token_hex(16)
                state.sessions[token] = email
                return 200, {"token": token, "account": {"email": email}}
            if path.startswith("/api/account/"):
                email = self.account()
                if email is None:
                    return 401, {"error": "Niet ingelogd"}
                acc = state.accounts[email]
                if method == "POST" and path == "/api/account/logout":
                    state.sessions.pop(self.headers["Authorization"][7:], None)
                    return 200, {"ok": True}
                if method == "POST" and path == "/api/account/sync/changes":
                    acc["changes"].extend(data.get("changes", []))
                    return 200, {"accepted": len(data.get("changes", []))}
                if method == "GET" and path == "/api/account/sync/snapshot":
                    return 200, snapshot(acc["changes"])
                if method == "GET" and path == "/api/account/playlist/full":
                    if not acc["playlist"]:
                        return 404, {"error": "Geen playlist gekoppeld aan dit account"}
                    return 200, {"playlist": acc["playlist"]}
                if method == "POST" and path == "/api/account/playlist":
                    acc["playlist"] = {k: data.get(k, "") for k in ("kind", "url", "username", "password")}
                    return 200, {"ok": True}
            # Remote control of the server's player.
            if method == "GET" and path == "/api/remote/status":
                return 200, remote_status(r)
            if method == "POST" and path == "/api/remote/command":
                if not remote_command(r, data.get("command")):
                    return 400, {"error": "Onbekend commando"}
                return 200, remote_status(r)
            # The player with a server.
            parts = path.split("/")
            if method == "GET" and len(parts) == 6 and parts[1:3] == ["api", "profiles"] and parts[4] == "play":
                try:
                    content_id = unquote(parts[5])
                    info = play_info(state.playlist, content_id, int(q.get("season", 0)), int(q.get("episode", 0)))
                except OSError as e:
                    return 502, {"error": f"Provider niet bereikbaar: {e}"}
                if not info:
                    return 404, {"error": "Niet gevonden"}
                return 200, dict(info, nativeUrl=info["direct"], markers=markers(state.records, content_id),
                                 subtitles=subtitles(info["title"]))
            if method == "POST" and (path == "/api/markers/seek" or
                                     (len(parts) == 5 and parts[1:3] == ["api", "profiles"] and parts[4] == "watch")):
                state.records.append({"path": path, "body": data})
                if path == "/api/markers/seek":
                    print("server: seek report", json.dumps(data), flush=True)
                return 200, {"ok": True}
            return 404, {"error": "Niet gevonden"}

        def relay(self, url):
            try:
                with urlopen(url, timeout=10) as res:
                    self.send(res.status, res.read(), res.headers.get("Content-Type", "application/octet-stream"))
            except OSError as e:
                self.send(502, {"error": str(e)})

        def log_message(self, fmt, *args):
            print("server:", fmt % args, flush=True)

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8702)
    ap.add_argument("--pair-code", default="1234")
    ap.add_argument("--playlist-kind", default="xtream", choices=["xtream", "m3u"])
    ap.add_argument("--playlist-url", default="http://127.0.0.1:8701")
    ap.add_argument("--playlist-user", default="demo")
    ap.add_argument("--playlist-password", default="demo")
    ap.add_argument("--channels", default="Nederland 1,Nederland 2,Nachrichten 24,Sport Live")
    ap.add_argument("--remote-duration", type=int, default=3600)
    ap.add_argument("--app-version", default="", help="version that /app-version.json announces")
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.host, args.port), make_handler(State(args)))
    print(f"server stand-in on http://{args.host}:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
