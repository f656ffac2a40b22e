#!/usr/bin/env python3
"""A plain stand-in for the maker's cloud service, for local runs and tests; not a rebuild of it.

It answers the calls GrnCloudClient makes (management.php, license.php, vpn-device.php) with the
fields the client reads, from its own small state. It listens on 127.0.0.1 only.

    python3 stubs/cloud/cloud_stub.py [--port PORT] [--data DIR]

PORT defaults to $GRN_CLOUD_PORT or 8790 (0 picks a free port; the chosen one is printed).
DIR defaults to $GRN_CLOUD_DATA or stubs/cloud/data. Point the program at it with
-Dgrn.cloud.endpoint=http://127.0.0.1:PORT

Files in DIR (each is read again on every request):
  state.json         kept by the stand-in: devices, their snapshots and PIN state, job outcomes,
                     VPN leases. Tests may set "vpnPaid": true at its top to get a paid VPN
                     answer, and devices[MAC].blocked = true to block web management.
  jobs.json          written by the tester: [{"id": "...", "command": {...},
                     "expectedFingerprint": "..."}]; claimed in order until finished. Each
                     outcome is kept in state.json under jobs[ID] (state, code, heartbeats,
                     deferrals, resultTarget, resultFingerprint).
  pin-commands.json  written by the tester: PIN commands as ListPinCommand.parse takes them,
                     without deviceId (filled with the caller's device); each is handed out until
                     the device reports a result for its listId and revision.

The licence answer always refuses, so the edition stays free; VPN access is unpaid unless a test
writes "vpnPaid": true into state.json.

VPN: all the devices in state.json share one account, so one VPN lease is live at a time. A lease
lives LEASE_SECONDS from its profile request or its last heartbeat ("until" in the lease). While
another device's lease is live, a profile request is refused with 409 vpn_in_use_elsewhere and
share-status lists that device (its MAC as label) in inUse; a profile request with
"takeover": true moves the lease to the caller, and the former holder's next heartbeat is refused
with 409 vpn_taken_over.
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

DEVICE = re.compile(r"(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")
OWNER = re.compile(r"[a-f0-9]{64}")
HEX32 = re.compile(r"[a-f0-9]{32}")
LEASE_SECONDS = 120
CATALOG = [
    {"key": "es-madrid", "country": "ES", "city": "Madrid", "servers": 2},
    {"key": "de-frankfurt", "country": "DE", "city": "Frankfurt", "servers": 1},
]


class Refusal(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


class Store:
    def __init__(self, folder):
        self.folder = folder
        os.makedirs(folder, exist_ok=True)

    def read(self, name, default):
        try:
            with open(os.path.join(self.folder, name), encoding="utf-8") as handle:
                return json.load(handle)
        except FileNotFoundError:
            return default

    def write_state(self, state):
        path = os.path.join(self.folder, "state.json")
        with open(path + ".tmp", "w", encoding="utf-8") as handle:
            json.dump(state, handle, indent=2, sort_keys=True)
        os.replace(path + ".tmp", path)


def enrolled(state, device, owner):
    record = state["devices"].get(device)
    if record is None:
        raise Refusal(401, "device_not_enrolled")
    if record["owner"] != owner:
        raise Refusal(401, "unauthorized")
    return record


def management(op, body, device, owner, state, store):
    if op == "enroll":
        record = state["devices"].setdefault(device, {})
        record.update(owner=owner, key=str(body.get("key", "")), version=str(body.get("version", "")),
                      snapshot=body.get("snapshot"), enrolledAt=int(time.time()))
        return {"enrolled": True}
    record = enrolled(state, device, owner)
    if op == "report":
        record["snapshot"] = body.get("snapshot")
        return {"reported": True}
    if op == "management-status":
        if not record.get("blocked"):
            return {"blocked": False}
        record.setdefault("requestId", secrets.token_hex(16))
        return {"blocked": True, "canReactivate": True, "requestId": record["requestId"]}
    if op == "management-reactivate":
        if not record.get("blocked") or body.get("confirmed") is not True or body.get("requestId") != record.get("requestId"):
            raise Refusal(409, "reactivation_invalid")
        record["blocked"] = False
        record.pop("requestId", None)
        return {"blocked": False}
    if op == "pin-sync":
        return pin_sync(body, device, record, store)
    if op in ("claim", "defer", "heartbeat", "finish"):
        return job_call(op, body, device, record, state, store)
    raise Refusal(400, "invalid_operation")


def pin_sync(body, device, record, store):
    if body.get("protocol") != 2:
        raise Refusal(400, "unsupported_protocol")
    record["pins"] = {item["id"]: item for item in body.get("lists", []) if isinstance(item, dict) and "id" in item}
    record["pinComplete"] = body.get("complete") is True
    results = record.setdefault("pinResults", {})
    for result in body.get("results", []):
        results["%s#%s" % (result.get("id"), result.get("rev"))] = result.get("code")
    commands = []
    for command in store.read("pin-commands.json", []):
        if "%s#%s" % (command.get("listId"), command.get("revision")) not in results:
            commands.append(dict(command, deviceId=device))
    return {"protocol": 2, "commands": commands[:100]}


def job_call(op, body, device, record, state, store):
    jobs = state["jobs"]
    now = time.time()
    if op == "claim":
        for entry in store.read("jobs.json", []):
            job = jobs.setdefault(entry["id"], {"state": "queued", "heartbeats": 0, "deferrals": 0})
            if job["state"] == "finished" or job["state"] == "leased" and job["leaseUntil"] > now:
                continue
            digest = hashlib.sha256(json.dumps([entry.get("command"), entry.get("expectedFingerprint")],
                                               sort_keys=True).encode()).hexdigest()
            job.update(state="leased", lease=secrets.token_hex(16), leaseUntil=now + LEASE_SECONDS,
                       device=device, digest=digest)
            return {"job": {"id": entry["id"], "digest": digest, "lease": job["lease"],
                            "command": entry.get("command"), "expectedFingerprint": entry.get("expectedFingerprint")}}
        return {"job": None}
    job = jobs.get(str(body.get("id")))
    if job is None or job.get("lease") != body.get("lease"):
        raise Refusal(409, "lease_mismatch")
    if op == "finish":
        job.update(state="finished", code=body.get("code"), resultTarget=body.get("resultTarget"),
                   resultFingerprint=body.get("resultFingerprint"), finishedAt=int(now))
        record["snapshot"] = body.get("snapshot")
        return {"finished": True}
    if job["state"] != "leased":
        raise Refusal(409, "lease_mismatch")
    if op == "defer":
        job.update(state="queued", lease=None, deferrals=job["deferrals"] + 1)
        return {"deferred": True}
    job.update(leaseUntil=now + LEASE_SECONDS, heartbeats=job["heartbeats"] + 1)
    return {"leaseSeconds": LEASE_SECONDS}


def vpn(op, body, device, owner, state):
    record = enrolled(state, device, owner)
    lease = record.get("vpnLease")
    now = time.time()
    holder = next((mac for mac, other in state["devices"].items()
                   if mac != device and other.get("vpnLease", {}).get("until", 0) > now), None)
    if op == "disconnect":
        # A lease is released in either mode; none known means it is already gone.
        if lease is None or lease["session"] != body.get("session"):
            raise Refusal(404, "vpn_session_not_found")
        del record["vpnLease"]
        return {"released": True}
    if op not in ("status", "profile", "heartbeat", "share-status", "share-respond"):
        raise Refusal(400, "invalid_operation")
    if state.get("vpnPaid") is not True:
        raise Refusal(403, "vpn_access_unavailable")
    if op == "status":
        return {"protocol": "openvpn", "ready": True, "catalog": CATALOG}
    if op == "share-status":
        return {"protocol": "openvpn", "invitations": [], "members": [], "own": {"active": True},
                "maxDevices": 5, "inUse": [{"label": holder}] if holder else []}
    if op == "share-respond":
        raise Refusal(404, "vpn_share_not_found")
    if op == "heartbeat":
        if lease is None or lease["session"] != body.get("session"):
            taken = record.get("vpnTakenOver") == body.get("session")
            raise Refusal(409, "vpn_taken_over" if taken else "vpn_session_not_found")
        lease["until"] = now + LEASE_SECONDS
        return {"active": True, "recoveryAction": "none"}
    location = next((item for item in CATALOG if item["key"] == body.get("location")), None)
    index = body.get("serverIndex")
    if location is None or not isinstance(index, int) or not 0 <= index < location["servers"]:
        raise Refusal(404, "vpn_location_unknown")
    session = body.get("leaseRequest")
    if not isinstance(session, str) or not HEX32.fullmatch(session):
        raise Refusal(400, "invalid_lease_request")
    if holder is not None:
        if body.get("takeover") is not True:
            raise Refusal(409, "vpn_in_use_elsewhere")
        state["devices"][holder]["vpnTakenOver"] = state["devices"][holder].pop("vpnLease")["session"]
    lease = {"session": session, "location": location["key"], "serverIndex": index,
             "username": "grn-" + secrets.token_hex(16), "password": secrets.token_hex(24),
             "credentialGeneration": secrets.token_hex(8), "until": now + LEASE_SECONDS}
    record["vpnLease"] = lease
    transport = "tcp" if body.get("transport") == "tcp" else "udp"
    config = "client\ndev tun\nproto %s\nremote %d.%s.vpn.invalid 1194\nauth-user-pass\n" % (
        transport, index, location["key"])
    return {"protocol": "openvpn", "profile": config, "username": lease["username"],
            "password": lease["password"], "session": session,
            "credentialGeneration": lease["credentialGeneration"], "heartbeatSeconds": 60}


class Handler(BaseHTTPRequestHandler):
    store = None

    def reply(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.reply(405, {"error": "method_not_allowed"})

    def do_POST(self):
        # The client joins endpoint and path with "/", so "//management.php" is accepted too.
        url = urlsplit(self.path)
        name = url.path.lstrip("/")
        op = parse_qs(url.query).get("op", [""])[0]
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}")
            if not isinstance(body, dict):
                raise Refusal(400, "invalid_body")
            device = body.get("device")
            owner = (self.headers.get("Authorization") or "").removeprefix("Bearer ")
            if not isinstance(device, str) or not DEVICE.fullmatch(device) or not OWNER.fullmatch(owner):
                raise Refusal(401, "unauthorized")
            if name == "license.php":
                raise Refusal(404, "license_not_found")
            state = self.store.read("state.json", {})
            state.setdefault("devices", {})
            state.setdefault("jobs", {})
            if name == "management.php":
                answer = management(op, body, device, owner, state, self.store)
            elif name == "vpn-device.php":
                answer = vpn(op, body, device, owner, state)
            else:
                raise Refusal(404, "not_found")
            self.store.write_state(state)
            self.reply(200, answer)
        except Refusal as refusal:
            self.reply(refusal.status, {"error": refusal.code})
        except ValueError:
            self.reply(400, {"error": "invalid_body"})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Plain local stand-in for the cloud service.")
    parser.add_argument("--port", type=int, default=int(os.environ.get("GRN_CLOUD_PORT", "8790")))
    parser.add_argument("--data", default=os.environ.get("GRN_CLOUD_DATA", os.path.join(here, "data")))
    options = parser.parse_args()
    Handler.store = Store(options.data)
    server = HTTPServer(("127.0.0.1", options.port), Handler)
    print("cloud stand-in on http://127.0.0.1:%d data %s" % (server.server_port, options.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
