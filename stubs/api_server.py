#!/usr/bin/env python3
"""Stand-in for MeteoApp's API server, which cannot be had here.

Serves what the app asks of it, computed from the readings in api_data.json beside this file:
  GET  /stations/latest/all  every station with its latest reading as station_data
  POST /data                 one station's hourly readings in a date range, paged
Every request needs the header Build-Number at least --min-build, else 403.

    python3 stubs/api_server.py --port 8765 [--min-build 7.0]
"""
import argparse
import json
import math
import os
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_data.json")
PARTICULATES = ("pm10_aqi", "pm10_val", "pm25_aqi", "pm25_val")


def load(path):
    """{types, stations, readings: {station_id: [{update_stamp, type: value}]}}, oldest first."""
    with open(path) as f:
        raw = json.load(f)
    readings = {}
    for station_id, rows in raw["readings"].items():
        rows = [dict(zip(["update_stamp"] + raw["types"], row)) for row in rows]
        readings[station_id] = sorted(rows, key=lambda r: parse_stamp(r["update_stamp"]))
    return {"types": raw["types"], "stations": raw["stations"], "readings": readings}


def parse_stamp(text):
    """"yyyy-MM-dd HH:mm:ss"; the time may come unpadded or without seconds, e.g. "9:5"."""
    day, time = text.strip().split(" ", 1)
    parts = [int(p) for p in time.strip().split(":")] + [0, 0]
    return datetime(*[int(p) for p in day.split("-")], *parts[:3])


def latest_all(data):
    result = []
    for station in data["stations"]:
        rows = data["readings"].get(station["station_id"], [])
        station_data = {}
        if rows:
            latest = rows[-1]
            station_data["update_stamp"] = latest["update_stamp"]
            for t in data["types"]:
                station_data[t + "_1hr"] = latest.get(t)
            day = latest["update_stamp"][:10]
            for t in PARTICULATES:
                # negative numbers mark failed readings, as nulls mark missing ones
                values = [r[t] for r in rows if r["update_stamp"][:10] == day and r.get(t) is not None and r[t] >= 0]
                station_data[t + "_min"] = min(values) if values else None
                station_data[t + "_max"] = max(values) if values else None
        result.append(dict(station, station_data=station_data))
    return {"station_latest_data": result}


def station_rows(data, query):
    start, end = parse_stamp(query["date_time_from"]), parse_stamp(query["date_time_to"])
    types = [t for t in query["types"] if t in data["types"]]
    rows = [r for r in data["readings"].get(str(query["station_id"]), [])
            if start <= parse_stamp(r["update_stamp"]) <= end]
    limit, page = int(query.get("limit", 50)), int(query.get("page", 1))
    if limit < 1 or page < 1:
        raise ValueError("page and limit start at 1")
    picked = rows[(page - 1) * limit:page * limit]
    return {"rows": [dict({"update_stamp": r["update_stamp"]}, **{t + "_1hr": r.get(t) for t in types}) for r in picked],
            "pagination": {"total_page": int(math.ceil(len(rows) / float(limit))), "total_entries": len(rows)}}


def build_number(text):
    return tuple(int(p) for p in text.strip().split("."))


def make_handler(data, min_build):
    class Handler(BaseHTTPRequestHandler):
        def send(self, status, body):
            payload = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(payload)))
            self.end_headers()
            self.wfile.write(payload)

        def authorised(self):
            try:
                return build_number(self.headers.get("Build-Number", "")) >= min_build
            except ValueError:
                return False

        def do_GET(self):
            if self.path != "/stations/latest/all":
                return self.send(404, {"error": "not found"})
            if not self.authorised():
                return self.send(403, {"error": "build not authorized"})
            self.send(200, latest_all(data))

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            if self.path != "/data":
                return self.send(404, {"error": "not found"})
            if not self.authorised():
                return self.send(403, {"error": "build not authorized"})
            try:
                answer = station_rows(data, json.loads(body))
            except (ValueError, KeyError, TypeError, AttributeError):
                return self.send(400, {"error": "bad request"})
            self.send(200, answer)

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--min-build", default="7.0")
    parser.add_argument("--data", default=DATA_FILE)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(load(args.data), build_number(args.min_build)))
    print("API stand-in on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
