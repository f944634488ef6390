#!/usr/bin/env python3
"""Stand-in for an IPTV provider (Xtream player API and M3U playlist), for running and testing
TelroVik TV on a machine without a real provider. It serves the catalogue in a JSON data file
(stubs/catalog.json) to one user name and password:

  GET /player_api.php?username=U&password=P&action=...   the actions ProviderClient sends
  GET /get.php?username=U&password=P                     the same catalogue as an M3U playlist
  GET /live/U/P/ID.ts, /movie/U/P/ID.EXT, /series/U/P/ID.EXT   30 seconds of silence (WAV)
  GET /art/NAME.svg                                      a plain placeholder poster

  python3 stubs/provider.py --port 8701 --data stubs/catalog.json --user demo --password demo
"""
import argparse
import base64
import json
import struct
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def silence_wav(seconds=30, rate=8000):
    """A mono G.711 mu-law WAV file of silence (0xFF is mu-law's zero)."""
    data = b"\xff" * (seconds * rate)
    header = b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
    fmt = b"fmt " + struct.pack("<IHHIIHH", 16, 7, 1, rate, rate, 1, 8)
    return header + fmt + b"data" + struct.pack("<I", len(data)) + data


class Catalogue:
    def __init__(self, data):
        self.data = data
        self.live = {str(s["stream_id"]): s for s in data["live_streams"]}
        self.vod = {str(s["stream_id"]): s for s in data["vod_streams"]}
        self.series = {str(s["series_id"]): s for s in data["series"]}
        self.episodes = {}
        for s in data["series"]:
            for season, eps in s["seasons"].items():
                for num, ep in enumerate(eps, 1):
                    self.episodes[ep["id"]] = (s, int(season), num, ep)

    def categories(self, kind):
        return [dict(c, parent_id=0) for c in self.data[kind + "_categories"]]

    def live_streams(self, base):
        return [{"num": i + 1, "name": s["name"], "stream_type": "live", "stream_id": s["stream_id"],
                 "stream_icon": f"{base}/art/live-{s['stream_id']}.svg", "epg_channel_id": f"ch{s['stream_id']}",
                 "category_id": s["category_id"]} for i, s in enumerate(self.data["live_streams"])]

    def vod_streams(self, base):
        out = []
        for i, s in enumerate(self.data["vod_streams"]):
            item = {k: v for k, v in s.items() if k not in ("genre", "releasedate")}
            item.update(num=i + 1, stream_type="movie", stream_icon=f"{base}/art/movie-{s['stream_id']}.svg")
            out.append(item)
        return out

    def series_list(self, base):
        return [{k: v for k, v in s.items() if k != "seasons"} | {"cover": f"{base}/art/series-{s['series_id']}.svg"}
                for s in self.data["series"]]

    def series_info(self, series_id):
        s = self.series.get(series_id)
        if s is None:
            return {"info": {}, "episodes": {}}
        episodes = {season: [{"id": ep["id"], "episode_num": num, "title": ep["title"], "season": int(season),
                              "container_extension": "mp4", "duration_secs": ep["duration_secs"]}
                             for num, ep in enumerate(eps, 1)]
                    for season, eps in s["seasons"].items()}
        return {"info": {"name": s["name"], "plot": s["plot"], "genre": s["genre"]}, "episodes": episodes}

    def vod_info(self, vod_id):
        s = self.vod.get(vod_id)
        if s is None:
            return {"info": [], "movie_data": {}}
        return {"info": {"name": s["name"], "genre": s.get("genre", ""), "releasedate": s.get("releasedate", ""),
                         "rating": s.get("rating", "0")},
                "movie_data": {"stream_id": s["stream_id"], "container_extension": s["container_extension"]}}

    def short_epg(self, stream_id, limit):
        """Now and next from the channel's daily schedule, which starts at 00:00 UTC and repeats."""
        s = self.live.get(stream_id)
        if s is None or not s.get("epg"):
            return {"epg_listings": []}
        now = int(time.time())
        start = now - now % 86400
        listings = []
        i = 0
        while len(listings) < limit:
            title, minutes = s["epg"][i % len(s["epg"])]
            stop = start + minutes * 60
            if stop > now:
                listings.append({"id": f"{stream_id}-{start}", "epg_id": f"ch{stream_id}",
                                 "title": base64.b64encode(title.encode()).decode(),
                                 "start_timestamp": str(start), "stop_timestamp": str(stop)})
            start = stop
            i += 1
        return {"epg_listings": listings}

    def m3u(self, base, user, password):
        lines = ["#EXTM3U"]
        groups = {k: {c["category_id"]: c["category_name"] for c in self.data[k + "_categories"]}
                  for k in ("live", "vod", "series")}
        for s in self.data["live_streams"]:
            lines.append(f'#EXTINF:-1 tvg-id="ch{s["stream_id"]}" tvg-logo="{base}/art/live-{s["stream_id"]}.svg" '
                         f'group-title="{groups["live"][s["category_id"]]}",{s["name"]}')
            lines.append(f"{base}/live/{user}/{password}/{s['stream_id']}.ts")
        for s in self.data["vod_streams"]:
            lines.append(f'#EXTINF:-1 tvg-logo="{base}/art/movie-{s["stream_id"]}.svg" '
                         f'group-title="{groups["vod"][s["category_id"]]}",{s["name"]}')
            lines.append(f"{base}/movie/{user}/{password}/{s['stream_id']}.{s['container_extension']}")
        for s in self.data["series"]:
            for season, eps in s["seasons"].items():
                for num, ep in enumerate(eps, 1):
                    lines.append(f'#EXTINF:-1 tvg-logo="{base}/art/series-{s["series_id"]}.svg" '
                                 f'group-title="Series | {groups["series"][s["category_id"]]}",'
                                 f'{s["name"]} S{int(season):02d}E{num:02d}')
                    lines.append(f"{base}/series/{user}/{password}/{ep['id']}.mp4")
        return "\n".join(lines) + "\n"

    def has_stream(self, kind, stream_id):
        return stream_id in {"live": self.live, "movie": self.vod, "series": self.episodes}[kind]


def make_handler(catalogue, user, password):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, content_type="application/json"):
            if not isinstance(body, bytes):
                body = (body if isinstance(body, str) else json.dumps(body)).encode()
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(body)

        def do_HEAD(self):
            self.do_GET()

        def do_GET(self):
            url = urlsplit(self.path)
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            base = f"http://{self.headers.get('Host', 'localhost')}"
            parts = url.path.strip("/").split("/")
            if url.path in ("/player_api.php", "/get.php"):
                if q.get("username") != user or q.get("password") != password:
                    return self.send(401, {"user_info": {"auth": 0}})
                if url.path == "/get.php":
                    return self.send(200, catalogue.m3u(base, user, password), "audio/x-mpegurl")
                action = q.get("action", "")
                answers = {
                    "get_live_categories": lambda: catalogue.categories("live"),
                    "get_vod_categories": lambda: catalogue.categories("vod"),
                    "get_series_categories": lambda: catalogue.categories("series"),
                    "get_live_streams": lambda: catalogue.live_streams(base),
                    "get_vod_streams": lambda: catalogue.vod_streams(base),
                    "get_series": lambda: catalogue.series_list(base),
                    "get_series_info": lambda: catalogue.series_info(q.get("series_id", "")),
                    "get_vod_info": lambda: catalogue.vod_info(q.get("vod_id", "")),
                    "get_short_epg": lambda: catalogue.short_epg(q.get("stream_id", ""), int(q.get("limit", "4"))),
                }
                if action not in answers:
                    return self.send(400, {"error": f"unknown action {action}"})
                return self.send(200, answers[action]())
            if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
                kind, u, p, name = parts
                if u != user or p != password:
                    return self.send(401, b"", "text/plain")
                if not catalogue.has_stream(kind, name.rsplit(".", 1)[0]):
                    return self.send(404, b"not found", "text/plain")
                return self.send(200, silence_wav(), "audio/wav")
            if len(parts) == 2 and parts[0] == "art" and parts[1].endswith(".svg"):
                hue = sum(parts[1].encode()) % 360
                svg = (f'<svg xmlns="http://www.w3.org/2000/svg" width="200" height="300">'
                       f'<rect width="200" height="300" fill="hsl({hue},55%,40%)"/></svg>')
                return self.send(200, svg, "image/svg+xml")
            return self.send(404, {"error": "not found"})

        def log_message(self, fmt, *args):
            print("provider:", fmt % args, flush=True)

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8701)
    ap.add_argument("--data", default="stubs/catalog.json")
    ap.add_argument("--user", default="demo")
    ap.add_argument("--password", default="demo")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        catalogue = Catalogue(json.load(f))
    server = ThreadingHTTPServer((args.host, args.port), make_handler(catalogue, args.user, args.password))
    print(f"provider stand-in on http://{args.host}:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
