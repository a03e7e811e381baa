# Stand-in for the entitlement service, which can't be had here: a small HTTP server,
# Python 3 standard library only. Usage: python3 stubs/entitlement_service.py PORT DATA_FILE
# A GET on any path with ?username=NAME answers {"userEntitlements":[...]} with that user's
# entries of DATA_FILE (user names compared ignoring case), an empty array for an unknown user.
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        username = parse_qs(urlparse(self.path).query).get("username", [""])[0]
        with open(self.server.data_file) as data:
            users = json.load(data)["userEntitlements"]
        found = [u for u in users if u["userName"].lower() == username.lower()]
        body = json.dumps({"userEntitlements": found}).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.data_file = sys.argv[2]
    print("entitlement service stub on http://localhost:%s/entitlements" % sys.argv[1], flush=True)
    server.serve_forever()
