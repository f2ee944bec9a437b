# Stand-in for the OpenRouter and DeepSeek chat-completions servers, on loopback, for runs on this machine.
"""Answers POST .../chat/completions with a reply computed from the request: the model and the
last user message. A request without a bearer token gets 401.

    python3 stubs/chat_server.py [port]        (default port 8089)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            return self.reply(401, {"error": {"message": "missing bearer token"}})
        if not self.path.endswith("/chat/completions"):
            return self.reply(404, {"error": {"message": "no such endpoint"}})
        try:
            request = json.loads(body)
            users = [m["content"] for m in request["messages"] if m["role"] == "user"]
            text = f"({request['model']}) You said: {users[-1] if users else ''}"
        except (ValueError, KeyError, TypeError) as error:
            return self.reply(400, {"error": {"message": f"bad request: {error}"}})
        self.reply(200, {"choices": [{"message": {"role": "assistant", "content": text}}]})

    def reply(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
