#!/usr/bin/env python3
"""Stand-in for an IPTV provider's Xtream server, so the client's Xtream lists can be tried locally.

Serves on 127.0.0.1, from the files in the data folder:
  player_api.php  the account check (no action) and the listing and detail actions the client asks for
  get.php         the live channels as an M3U list (type=m3u or m3u_plus)
  xmltv.php       data/guide.xml with its schedule moved to start three hours before the current hour
  /live/, /movie/, /series/, /timeshift/  media/<live|movie|series>/<id>.<ext> when present, else 404
Accounts, port and folders come from settings.json beside this file; XTREAM_PORT overrides the port.
Standard library only:  python3 stubs/xtream/server.py
"""
import json
import os
import re
import xml.etree.ElementTree as ET
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = Path(__file__).resolve().parent
SETTINGS = json.loads((HERE / "settings.json").read_text(encoding="utf-8"))
DATA = HERE / SETTINGS.get("data", "data")
MEDIA = HERE / SETTINGS.get("media", "media")
PORT = int(os.environ.get("XTREAM_PORT", SETTINGS.get("port", 8095)))

# Each listing action answers with data/<action>.json; the detail actions pick one id from theirs.
LISTINGS = {"get_live_categories", "get_live_streams", "get_vod_categories", "get_vod_streams",
            "get_series_categories", "get_series"}
DETAILS = {"get_vod_info": "vod_id", "get_series_info": "series_id"}
STREAM = re.compile(r"/(live|movie|series)/([^/]+)/([^/]+)/([0-9]+)\.([A-Za-z0-9]+)")
TIMESHIFT = re.compile(r"/timeshift/([^/]+)/([^/]+)/[0-9]+/[^/]+/([0-9]+)\.ts")
XMLTV_TIME = "%Y%m%d%H%M%S %z"
MEDIA_TYPES = {"ts": "video/mp2t", "mp4": "video/mp4", "mkv": "video/x-matroska"}


def load(name):
    return json.loads((DATA / name).read_text(encoding="utf-8"))


def account(username, password):
    """The matching account, or None for unknown credentials."""
    return next((a for a in SETTINGS["accounts"]
                 if a["username"] == username and a["password"] == password), None)


def active(user):
    return user is not None and user.get("status", "Active").lower() == "active"


def guide():
    """guide.xml with every programme moved by one shift, so its first start falls 3 h before this hour."""
    root = ET.parse(DATA / "guide.xml").getroot()
    programmes = root.findall("programme")
    when = lambda p, name: datetime.strptime(p.get(name), XMLTV_TIME)
    hour = datetime.now(timezone.utc).replace(minute=0, second=0, microsecond=0)
    first = min((when(p, "start") for p in programmes), default=hour)
    shift = hour - timedelta(hours=3) - first
    for p in programmes:
        for name in ("start", "stop"):
            p.set(name, (when(p, name) + shift).strftime(XMLTV_TIME))
    return ET.tostring(root, encoding="utf-8", xml_declaration=True)


def playlist(root, username, password, plus):
    """The live channels as M3U; m3u_plus adds the tvg, group and adult attributes."""
    groups = {c["category_id"]: c["category_name"] for c in load("get_live_categories.json")}
    lines = ["#EXTM3U"]
    for s in load("get_live_streams.json"):
        name = s["name"]
        attributes = ""
        if plus:
            attributes = (f' tvg-id="{s.get("epg_channel_id", "")}" tvg-name="{name}" tvg-logo="{s.get("stream_icon", "")}"'
                          f' group-title="{groups.get(str(s.get("category_id")), "")}"')
            if str(s.get("is_adult")) == "1":
                attributes += ' is-adult="1"'
        lines.append(f"#EXTINF:-1{attributes},{name}")
        lines.append(f"{root}/live/{quote(username, safe='')}/{quote(password, safe='')}/{s['stream_id']}.ts")
    return ("\n".join(lines) + "\n").encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        user = account(query.get("username"), query.get("password"))
        if url.path == "/player_api.php":
            self.api(user, query)
        elif url.path in ("/get.php", "/xmltv.php"):
            if not active(user):
                self.send(401, b"Unauthorized\n", "text/plain")
            elif url.path == "/xmltv.php":
                self.send(200, guide(), "application/xml; charset=utf-8")
            elif query.get("type") not in ("m3u", "m3u_plus"):
                self.send(400, b"Unknown type\n", "text/plain")
            else:
                root = "http://" + self.headers.get("Host", f"127.0.0.1:{PORT}")
                body = playlist(root, query["username"], query["password"], query["type"] == "m3u_plus")
                self.send(200, body, "audio/x-mpegurl; charset=utf-8")
        elif match := STREAM.fullmatch(url.path):
            folder, username, password, stream, extension = match.groups()
            self.media(username, password, MEDIA / folder / f"{stream}.{extension}")
        elif match := TIMESHIFT.fullmatch(url.path):
            username, password, stream = match.groups()
            self.media(username, password, MEDIA / "live" / f"{stream}.ts")
        else:
            self.send(404, b"Not found\n", "text/plain")

    def api(self, user, query):
        """Without an action, or for refused credentials, the answer is the account's user_info."""
        action = query.get("action")
        if not active(user) or action is None:
            info = {"auth": 0} if user is None else {
                "username": user["username"], "auth": 1, "status": user.get("status", "Active")}
            self.json({"user_info": info})
        elif action in LISTINGS:
            self.json(load(f"{action}.json"))
        elif action in DETAILS:
            # An unknown id answers an empty object, which the client reads as no details and no episodes.
            self.json(load(f"{action}.json").get(query.get(DETAILS[action], ""), {}))
        else:
            self.send(400, b"Unknown action\n", "text/plain")

    def media(self, username, password, path):
        if not active(account(unquote(username), unquote(password))):
            return self.send(401, b"Unauthorized\n", "text/plain")
        if not path.is_file():
            return self.send(404, b"Not found\n", "text/plain")
        size = path.stat().st_size
        start, end, status = 0, size - 1, 200
        # One "bytes=first-[last]" range is honoured, as players ask when seeking.
        if ranged := re.fullmatch(r"bytes=([0-9]+)-([0-9]*)", self.headers.get("Range", "")):
            start = int(ranged[1])
            end = min(int(ranged[2]), size - 1) if ranged[2] else size - 1
            if start > end:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                self.send_header("Content-Length", "0")
                return self.end_headers()
            status = 206
        self.send_response(status)
        self.send_header("Content-Type", MEDIA_TYPES.get(path.suffix[1:].lower(), "application/octet-stream"))
        self.send_header("Content-Length", str(end - start + 1))
        self.send_header("Accept-Ranges", "bytes")
        if status == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.end_headers()
        with path.open("rb") as source:
            source.seek(start)
            left = end - start + 1
            while left > 0 and (chunk := source.read(min(left, 65536))):
                self.wfile.write(chunk)
                left -= len(chunk)

    def json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print(f"Xtream stand-in on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()
