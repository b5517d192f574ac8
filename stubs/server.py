#!/usr/bin/env python3
"""Tiruan server usaha (api.php?a=...) untuk aplikasi Resi Packing: server yang asli tidak
tersedia. Hanya pustaka standar, di loopback, status di memori (hilang saat berhenti).
Menjawab persis JSON yang diurai Api.kt. Data pengguna, aturan, versi: data.json.
Pakai: python3 stubs/server.py [PORT] [DATA.json] [KEADAAN.json]
KEADAAN (opsional) menyimpan token, scan dan password, agar server yang dinyalakan ulang
memulai dari keadaan terakhir, seperti server asli dengan basis datanya."""
import json, os, re, secrets, sys, time
from datetime import date, datetime, timedelta
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "data.json")))
USERS = {u["username"]: u for u in DATA["users"]}
TOKEN = {}    # token -> username
RESI = []     # semua scan
KLIEN = {}    # klien_id -> (status, jawaban): scan yang dikirim ulang mendapat jawaban yang sama
SIMPAN = sys.argv[3] if len(sys.argv) > 3 else None
if SIMPAN and os.path.exists(SIMPAN):
    k = json.load(open(SIMPAN))
    TOKEN, RESI, KLIEN = k["token"], k["resi"], k["klien"]
    for u, p in k["sandi"].items():
        USERS[u]["password"] = p


def simpan():
    if SIMPAN:
        json.dump({"token": TOKEN, "resi": RESI, "klien": KLIEN,
                   "sandi": {u: v["password"] for u, v in USERS.items()}}, open(SIMPAN, "w"))


def normal(s):
    return re.sub(r"[^A-Z0-9]", "", s.upper())


def aturan(kode):
    return next((a for a in DATA["aturan"] if kode.startswith(a["awalan"])), None)


def bisa_batal(r):
    return r["status"] != "batal" and time.time() - r["t"] <= DATA["menit_batal"] * 60


def resi_json(r):
    d = {k: r[k] for k in ("id", "kode", "kurir", "marketplace", "status", "penerima")}
    return dict(d, waktu=datetime.fromtimestamp(r["t"]).strftime("%H:%M"), bisa_batal=bisa_batal(r))


def rekap(daftar):
    hidup = [r for r in daftar if r["status"] != "batal"]
    kurir = {}
    for r in hidup:
        kurir[r["kurir"]] = kurir.get(r["kurir"], 0) + 1
    return {"paket": sum(r["status"] == "ok" for r in daftar), "retur": sum(r["status"] == "retur" for r in daftar),
            "batal": sum(r["status"] == "batal" for r in daftar),
            "per_kurir": [{"nama": k, "n": n} for k, n in sorted(kurir.items())]}


def milik(user, tanggal=None):
    return [r for r in RESI if r["uid"] == user["id"] and (tanggal is None or r["tanggal"] == tanggal)]


def dobel(kode):
    return next((r for r in RESI if r["kode"] == kode and r["status"] != "batal"), None)


def pesan_dobel(r):
    u = next(u for u in DATA["users"] if u["id"] == r["uid"])
    return "Resi %s sudah discan %s pukul %s." % (r["kode"], u["nama"], resi_json(r)["waktu"])


def scan(user, f):
    kode, teks = normal(f.get("kode", "")), f.get("teks_label", "")
    if f.get("klien_id") in KLIEN:
        return KLIEN[f["klien_id"]]
    a = aturan(kode)
    if not 8 <= len(kode) <= 40 or (a and not a["min"] <= len(kode) <= a["max"]) or (not a and DATA["hanya_terdaftar"]):
        jawab = (422, {"ok": False, "pesan": "Resi %s tidak sesuai aturan kurir." % kode})
    elif dobel(kode):
        jawab = (409, {"ok": False, "jenis": "dobel", "pesan": pesan_dobel(dobel(kode))})
    else:
        t = time.time() - max(0, int(f.get("umur") or 0))
        penerima = re.search(r"penerima\s*:?\s*(.+)", teks, re.I)
        r = {"id": len(RESI) + 1, "uid": user["id"], "kode": kode, "kurir": a["kurir"] if a else "Lainnya",
             "marketplace": next((m for m in DATA["marketplace"] if m.lower() in teks.lower()), "Lainnya"),
             "penerima": penerima.group(1).strip() if penerima else "", "t": t,
             "tanggal": date.fromtimestamp(t).isoformat(), "status": "retur" if "RETUR" in teks.upper() else "ok",
             "foto": len(f.get("foto", b""))}
        RESI.append(r)
        jawab = (200, {"ok": True, "resi": resi_json(r), "rekap": rekap(milik(user, r["tanggal"]))})
    KLIEN[f.get("klien_id")] = jawab
    return jawab


def aksi(a, user, q, f):
    if a == "logout":
        TOKEN.pop(user["token"], None)
        return 200, {"ok": True}
    if a == "saya":
        return 200, {"ok": True, "user": publik(user), "usaha": DATA["usaha"], "hari_ini": date.today().isoformat(),
                     "aturan": DATA["aturan"], "hanya_terdaftar": DATA["hanya_terdaftar"],
                     "menit_batal": DATA["menit_batal"], "versi": DATA["versi"]}
    if a == "scan":
        return scan(user, f)
    if a == "harian":
        daftar = milik(user, q.get("tanggal"))
        return 200, {"ok": True, "rekap": rekap(daftar), "resi": [resi_json(r) for r in reversed(daftar)]}
    if a == "riwayat":
        daftar = [r for r in milik(user) if q.get("dari", "") <= r["tanggal"] <= q.get("sampai", "")]
        hari = sorted({r["tanggal"] for r in daftar}, reverse=True)
        return 200, {"ok": True, "rekap": rekap(daftar), "hari": [
            dict(rekap([r for r in daftar if r["tanggal"] == h]), tanggal=h) for h in hari]}
    if a == "cek":
        r = dobel(normal(q.get("kode", "")))
        return 200, {"ok": True, "ada": r is not None, "pesan": pesan_dobel(r) if r else ""}
    if a == "batal":
        r = next((r for r in milik(user) if str(r["id"]) == f.get("resi_id")), None)
        if not r or not bisa_batal(r):
            return 403, {"ok": False, "pesan": "Resi tidak bisa dibatalkan (lewat %d menit)." % DATA["menit_batal"]}
        r["status"] = "batal"
        return 200, {"ok": True, "pesan": "Resi %s dibatalkan." % r["kode"]}
    if a == "ganti_password":
        if f.get("lama") != user["password"]:
            return 400, {"ok": False, "pesan": "Password lama salah."}
        if len(f.get("baru", "")) < 6:
            return 400, {"ok": False, "pesan": "Password baru minimal 6 karakter."}
        USERS[user["username"]]["password"] = f["baru"]
        return 200, {"ok": True, "pesan": "Password berhasil diganti."}
    return 404, {"ok": False, "pesan": "Aksi tidak dikenal."}


def publik(u):
    return {k: u[k] for k in ("id", "nama", "username", "role")}


class Penangan(BaseHTTPRequestHandler):
    def do_GET(self):
        self.jawab(*self.layani({}))

    def do_POST(self):
        isi = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        jenis = self.headers.get("Content-Type", "")
        if jenis.startswith("multipart/"):
            pesan = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + jenis.encode() + b"\r\n\r\n" + isi)
            f = {p.get_param("name", header="content-disposition"): p.get_payload(decode=True) for p in pesan.iter_parts()}
            f = {k: v if k == "foto" else v.decode() for k, v in f.items()}
        else:
            f = {k: v[0] for k, v in parse_qs(isi.decode(), keep_blank_values=True).items()}
        hasil = self.layani(f)
        simpan()
        self.jawab(*hasil)

    def layani(self, f):
        q = {k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}
        a = q.get("a")
        if a == "login":
            u = USERS.get(f.get("username"))
            if not u or u["password"] != f.get("password"):
                return 401, {"ok": False, "pesan": "Username atau password salah."}
            token = secrets.token_hex(16)
            TOKEN[token] = u["username"]
            return 200, {"ok": True, "token": token, "user": publik(u)}
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        if token not in TOKEN:
            return 401, {"ok": False, "pesan": "Sesi berakhir, silakan masuk lagi."}
        return aksi(a, dict(USERS[TOKEN[token]], token=token), q, f)

    def jawab(self, kode, obj):
        isi = json.dumps(obj).encode()
        self.send_response(kode)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(isi)))
        self.end_headers()
        self.wfile.write(isi)

    def log_message(self, *a):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Penangan).serve_forever()
