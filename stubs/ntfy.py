#!/usr/bin/env python3
"""Stand-in for an ntfy server (not the real one): only what the app calls, kept in memory.

  POST /<topic>                            store the body as a message of that topic, answer its JSON
  GET  /<topic>/json?poll=1&since=<all|id> that topic's messages after since, one JSON object a line
  GET  /v1/health                          {"healthy": true}

Any other POST path is stored the same way, so the custom endpoint can point here too.
Run: python3 stubs/ntfy.py [port]   (default 8090)
"""
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

topics = {}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, text, kind="application/json"):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        topic = urlsplit(self.path).path.strip("/")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        msg = {"id": secrets.token_hex(6), "time": int(time.time()), "event": "message", "topic": topic, "message": body}
        with lock:
            topics.setdefault(topic, []).append(msg)
        print(f"POST /{topic} [{self.headers.get('Content-Type')}] {body}", flush=True)
        self.answer(200, json.dumps(msg, ensure_ascii=False))

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/v1/health":
            return self.answer(200, '{"healthy":true}')
        if not url.path.endswith("/json"):
            return self.answer(404, '{"error":"not found"}')
        since = parse_qs(url.query).get("since", ["all"])[0]
        with lock:
            msgs = list(topics.get(url.path[1:-len("/json")], []))
        ids = [m["id"] for m in msgs]
        if since in ids:
            msgs = msgs[ids.index(since) + 1:]
        self.answer(200, "".join(json.dumps(m, ensure_ascii=False) + "\n" for m in msgs), "application/x-ndjson")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    print(f"ntfy stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
