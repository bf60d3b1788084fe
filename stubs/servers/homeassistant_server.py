#!/usr/bin/env python3
"""Stand-in for a Home Assistant server (its REST API), for tests and manual runs.

Only what the app uses:
  GET  /api/services                    -> list of domains with their services (Home Assistant's shape)
  POST /api/services/<domain>/<service> -> records the call, answers 200 with a JSON list of states
  GET  /api/calls                       -> the recorded calls (stand-in only, for tests)
Every request must carry "Authorization: Bearer <token>", otherwise 401.

Usage: python3 stubs/servers/homeassistant_server.py --port 8123 --token TOKEN
"""

import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SERVICES = [
    {
        "domain": "light",
        "services": {
            "turn_on": {
                "name": "Turn on",
                "description": "Turn on one or more lights and adjust properties of the light.",
                "fields": {
                    "entity_id": {"description": "The light to turn on.", "example": "light.bedroom"},
                    "brightness": {"description": "Number indicating brightness, 0..255.", "example": 120},
                    "color_name": {"description": "A human-readable color name.", "example": "red"},
                },
            },
            "turn_off": {
                "name": "Turn off",
                "description": "Turn off one or more lights.",
                "fields": {
                    "entity_id": {"description": "The light to turn off.", "example": "light.bedroom"},
                    "transition": {"description": "Duration it takes to turn off, in seconds.", "example": 60},
                },
            },
        },
    },
    {
        "domain": "switch",
        "services": {
            "turn_on": {
                "name": "Turn on",
                "description": "Turn a switch on.",
                "fields": {"entity_id": {"description": "The switch to turn on.", "example": "switch.coffee_maker"}},
            },
            "toggle": {
                "name": "Toggle",
                "description": "Toggle a switch on/off.",
                "fields": {"entity_id": {"description": "The switch to toggle.", "example": "switch.coffee_maker"}},
            },
        },
    },
    {
        "domain": "homeassistant",
        "services": {
            "restart": {
                "name": "Restart",
                "description": "Restart Home Assistant.",
                "fields": {},
            },
        },
    },
]

CALLS = []
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    token = ""

    def _send_json(self, code, obj):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def _authorized(self):
        if self.headers.get("Authorization") == "Bearer " + self.token:
            return True
        self._send_json(401, {"message": "401: Unauthorized"})
        return False

    def do_GET(self):
        if not self._authorized():
            return
        if self.path == "/api/services":
            self._send_json(200, SERVICES)
        elif self.path == "/api/calls":
            with LOCK:
                self._send_json(200, list(CALLS))
        else:
            self._send_json(404, {"message": "Not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8")
        if not self._authorized():
            return
        parts = self.path.split("/")
        # ["", "api", "services", domain, service]
        if len(parts) != 5 or parts[1] != "api" or parts[2] != "services":
            self._send_json(404, {"message": "Not found"})
            return
        domain, service = parts[3], parts[4]
        known = any(d["domain"] == domain and service in d["services"] for d in SERVICES)
        if not known:
            self._send_json(400, {"message": "Service %s.%s not found." % (domain, service)})
            return
        try:
            data = json.loads(raw) if raw else {}
        except ValueError:
            self._send_json(400, {"message": "Data should be valid JSON."})
            return
        with LOCK:
            CALLS.append({"domain": domain, "service": service, "data": data,
                          "token": self.headers.get("Authorization")[len("Bearer "):]})
        entity_ids = data.get("entity_id", []) if isinstance(data, dict) else []
        if isinstance(entity_ids, str):
            entity_ids = [entity_ids]
        state = "off" if service == "turn_off" else "on"
        self._send_json(200, [{"entity_id": e, "state": state, "attributes": {}} for e in entity_ids])


def main():
    parser = argparse.ArgumentParser(description="Stand-in Home Assistant server")
    parser.add_argument("--port", type=int, default=8123)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--token", required=True)
    args = parser.parse_args()
    Handler.token = args.token
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("Home Assistant stand-in on http://%s:%d" % (args.host, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
