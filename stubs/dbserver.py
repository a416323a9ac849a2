#!/usr/bin/env python3
"""Stand-in for the phone-database server, which can't be had here.

Builds one phone database per data file in stubs/data (<code>.txt) as the app reads them: an
SQLite file with a table info (date as yyyymmdd, quantity of entries, format version) and a table
numbers (the number in international digits, name, line2 to line6). It serves
  GET /dblist.json  a JSON array, one object a database: c code, d date, s size of the .db in
                    bytes, q quantity, z size of the zip in bytes
  GET /<code>.zip   the database, zipped
on 127.0.0.1, at the port of the app's server_url string (8765) unless --port says otherwise.
"""
import argparse
import io
import json
import os
import sqlite3
import tempfile
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def build_database(code, text_path, folder):
    """Reads a data file: '#date=', '#version=' lines, then number|name|line2|...|line6."""
    meta, rows = {}, []
    with open(text_path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.startswith("#"):
                key, _, value = line[1:].partition("=")
                meta[key.strip()] = value.strip()
            elif line.strip():
                fields = (line.split("|") + [""] * 7)[:7]
                rows.append(fields)
    db_path = os.path.join(folder, code + ".db")
    con = sqlite3.connect(db_path)
    con.execute("create table info (date text, quantity integer, version integer)")
    con.execute("create table numbers (number text primary key, name text, line2 text, "
                "line3 text, line4 text, line5 text, line6 text)")
    con.execute("insert into info values (?, ?, ?)", (meta["date"], len(rows), int(meta["version"])))
    con.executemany("insert into numbers values (?, ?, ?, ?, ?, ?, ?)", rows)
    con.commit()
    con.close()
    with open(db_path, "rb") as f:
        db_bytes = f.read()
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr(code + ".db", db_bytes)
    return {"c": code, "d": meta["date"], "s": len(db_bytes), "q": len(rows),
            "z": len(buffer.getvalue())}, buffer.getvalue()


def build_all(data_folder):
    listing, zips = [], {}
    with tempfile.TemporaryDirectory() as folder:
        for name in sorted(os.listdir(data_folder)):
            if name.endswith(".txt"):
                code = name[:-4]
                entry, zipped = build_database(code, os.path.join(data_folder, name), folder)
                listing.append(entry)
                zips[code] = zipped
    return json.dumps(listing).encode("utf-8"), zips


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data", default=os.path.join(HERE, "data"))
    args = parser.parse_args()
    listing, zips = build_all(args.data)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            path = self.path.lstrip("/")
            if path == "dblist.json":
                self.reply(200, "application/json", listing)
            elif path.endswith(".zip") and path[:-4] in zips:
                self.reply(200, "application/zip", zips[path[:-4]])
            else:
                self.reply(404, "text/plain", b"not found\n")

        def reply(self, status, content_type, body):
            self.send_response(status)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("serving %d databases on http://127.0.0.1:%d/" % (len(zips), args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
