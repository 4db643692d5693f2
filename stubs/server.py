#!/usr/bin/env python3
# Stand-in for the Rimo app's PHP backend, which is not available: a small HTTP server that answers
# every endpoint the app calls, POST /api/<name>.php and /api/v2/<name>.php (form-encoded, JSON
# replies), from a fresh in-memory SQLite database built from schema.sql + seed.sql (beside this
# file) at each start. Uploaded photos (upload_gambar.php) are kept in a temp dir and served back
# at GET /foto/<nama>. Python 3 standard library only.
# Run: python3 stubs/server.py [--port 8181]   (binds 127.0.0.1, prints "listening on <port>")
import argparse
import json
import os
import re
import shutil
import signal
import sqlite3
import sys
import tempfile
import threading
import traceback
from datetime import datetime
from email.parser import BytesHeaderParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
TOKEN = "rimo-2f9c41d7"
LOCK = threading.Lock()   # one request at a time on the shared connection
db = None
PORT = 8181
FOTO_DIR = None


# ---------------------------------------------------------------- helpers
def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def ok(message, **extra):
    return dict(result=True, message=message, **extra)


def fail(message):
    return {"result": False, "message": message}


def rows(sql, *params):
    return [dict(r) for r in db.execute(sql, params)]


def one(sql, *params):
    r = db.execute(sql, params).fetchone()
    return dict(r) if r else None


def run(sql, *params):
    return db.execute(sql, params)


def num(v):
    """A decimal id or amount as int, else None."""
    v = (v or "").strip()
    return int(v) if re.fullmatch(r"[0-9]+", v) else None


def nums(v):
    """A comma list of ids ("4,9,12") as ints, else None."""
    out = [num(x) for x in (v or "").split(",")]
    return out if out and None not in out else None


def is_month(v):
    return bool(re.fullmatch(r"\d{4}-\d{2}", v or ""))


def is_date(v):
    return bool(re.fullmatch(r"\d{4}-\d{2}-\d{2}", v or ""))


def marks(n):
    return ",".join("?" * n)


def listed(data, what):
    return ok(("Data %s berhasil dimuat" % what) if data else ("Belum ada data %s" % what), data=data)


def changed(cur, message, missing="Data tidak ditemukan"):
    return ok(message) if cur.rowcount else fail(missing)


def grup_id(v, co):
    """"" / "0" -> 0 (no group), an existing group id -> id, else None."""
    g = num(v) if (v or "").strip() not in ("", "0") else 0
    return g if g == 0 or (g is not None and one("SELECT id FROM grup WHERE id=? AND perusahaan=?", g, co)) else None


def paket_id(v, co):
    p = num(v)
    return p if p is not None and one("SELECT id FROM paket WHERE id=? AND perusahaan=?", p, co) else None


def user_ok(v, co):
    u = num(v)
    return u if u is not None and one("SELECT id FROM users WHERE id=? AND perusahaan=?", u, co) else None


def text(f, *names):
    return {n: (f.get(n) or "").strip() for n in names}


def nonull(o):
    if isinstance(o, dict):
        return {k: nonull(v) for k, v in o.items()}
    if isinstance(o, list):
        return [nonull(v) for v in o]
    return "" if o is None else o


# ---------------------------------------------------------------- list queries (end with "WHERE x.perusahaan=?")
PELANGGAN = """SELECT p.id, p.no_plg, p.nama, p.alamat, p.hp, p.tgl_pasang, p.paket, COALESCE(k.nama,'') AS namapaket,
  p.sn, CAST(p.grup AS TEXT) AS grup, COALESCE(g.nama,'') AS grup_nama, p.ip
  FROM pelanggan p LEFT JOIN paket k ON k.id=p.paket LEFT JOIN grup g ON g.id=p.grup WHERE p.perusahaan=?"""

TRANSAKSI = """SELECT p.id, p.no_plg, p.nama, p.alamat, p.hp, p.tgl_pasang, p.paket, COALESCE(k.nama,'') AS namapaket,
  p.sn, CAST(p.grup AS TEXT) AS grup, COALESCE(g.nama,'') AS namagrup, COALESCE(t.id,0) AS trx_id,
  COALESCE(t.bulan,?) AS bulan, COALESCE(t.tgl_lunas,'') AS tgl_lunas, COALESCE(t.user,0) AS user,
  COALESCE(u.nama,'') AS namauser, COALESCE(t.notif,'') AS notif, COALESCE(t.harga,k.harga,0) AS hargapaket
  FROM pelanggan p LEFT JOIN paket k ON k.id=p.paket LEFT JOIN grup g ON g.id=p.grup
  LEFT JOIN transaksi t ON t.pelanggan=p.id AND t.bulan=? LEFT JOIN users u ON u.id=t.user
  WHERE p.perusahaan=? ORDER BY p.no_plg"""

PELANGGANBARU = """SELECT b.id, b.tanggal, b.nama, b.alamat, b.hp, b.paket, COALESCE(k.nama,'') AS namapaket, b.no_plg,
  b.tgl_pasang, b.sn, CAST(b.user AS TEXT) AS user, COALESCE(u.nama,'') AS namauser, b.status,
  CAST(b.grup AS TEXT) AS grup, COALESCE(g.nama,'') AS grup_nama, b.ip,
  CASE WHEN b.status='2' THEN trim(b.catatan || ' (Ditolak: ' || b.alasan || ')') ELSE b.catatan END AS catatan, b.foto
  FROM pelangganbaru b LEFT JOIN paket k ON k.id=b.paket LEFT JOIN grup g ON g.id=b.grup
  LEFT JOIN users u ON u.id=b.user WHERE b.perusahaan=?"""

KOMPLAIN_COLS = """c.id, c.tanggal, c.pelanggan, COALESCE(p.no_plg,'') AS pelanggan_no_plg, COALESCE(p.nama,'') AS pelanggan_nama,
  COALESCE(p.alamat,'') AS pelanggan_alamat, c.masalah, c.user, COALESCE(u.nama,'') AS user_nama, c.tgl_perbaikan,
  c.solusi, c.status"""
MAINTENANCE_COLS = KOMPLAIN_COLS + """, COALESCE(p.hp,'') AS pelanggan_hp, c.tgl_selesai, c.alat, c.jumlah,
  c.status_detail, c.foto_sebelum, c.foto_sesudah"""
KOMPLAIN_FROM = """ FROM komplain c LEFT JOIN pelanggan p ON p.id=c.pelanggan LEFT JOIN users u ON u.id=c.user
  WHERE c.perusahaan=?"""
KOMPLAIN = "SELECT " + KOMPLAIN_COLS + KOMPLAIN_FROM
MAINTENANCE = "SELECT " + MAINTENANCE_COLS + KOMPLAIN_FROM

USERS = """SELECT u.id, u.nama, u.username, u.level, COALESCE(l.nama,'') AS level_nama, u.grup,
  COALESCE(g.nama,'') AS grup_nama, u.latitude, u.longitude, u.waktu
  FROM users u LEFT JOIN level l ON l.id=u.level LEFT JOIN grup g ON g.id=u.grup WHERE u.perusahaan=? ORDER BY u.level, u.id"""

# ---------------------------------------------------------------- endpoints: name -> handler(form, perusahaan)
H = {}


def api(name):
    def register(fn):
        H[name] = fn
        return fn
    return register


@api("login")
def login(f, co):
    u = one("""SELECT u.id, u.nama, u.level, u.grup, COALESCE(g.nama,'') AS grup_nama, u.newlevel, u.newlevelnama
               FROM users u LEFT JOIN grup g ON g.id=u.grup
               WHERE u.perusahaan=? AND u.username=? AND u.password=?""", co, f.get("username", ""), f.get("password", ""))
    if not f.get("username") or not u:
        return fail("Username atau password salah")
    run("UPDATE users SET device=? WHERE id=?", f.get("device", ""), u["id"])
    return ok("Login berhasil, selamat datang %s" % u["nama"], data={k: str(v) for k, v in u.items()})


@api("home")
def home(f, co):
    bulan = f.get("bulan", "")
    if not is_month(bulan):
        return fail("Bulan tidak valid (format yyyy-MM)")
    count = lambda sql, *p: db.execute(sql, p).fetchone()[0]
    lunas, pendapatan = db.execute("""SELECT COUNT(*), COALESCE(SUM(t.harga),0) FROM transaksi t
        JOIN pelanggan p ON p.id=t.pelanggan WHERE t.perusahaan=? AND t.bulan=?""", (co, bulan)).fetchone()
    return ok("Ringkasan bulan %s berhasil dimuat" % bulan,
              pemasanganbaru=count("SELECT COUNT(*) FROM pelangganbaru WHERE perusahaan=? AND status='0'", co),
              pelanggan=count("SELECT COUNT(*) FROM pelanggan WHERE perusahaan=?", co),
              pelangganbaru=count("SELECT COUNT(*) FROM pelanggan WHERE perusahaan=? AND substr(tgl_pasang,1,7)=?", co, bulan),
              lunas=lunas, pendapatan=pendapatan)


@api("konfigurasi")
def konfigurasi(f, co):
    return listed(rows("SELECT id, nilai FROM konfigurasi WHERE perusahaan=? ORDER BY id", co), "konfigurasi")


# --- grup
@api("grup")
def grup(f, co):
    return listed(rows("SELECT id, nama FROM grup WHERE perusahaan=? ORDER BY id", co), "grup")


def grup_simpan(f, co, gid):
    nama = text(f, "nama")["nama"]
    if not nama:
        return fail("Nama grup wajib diisi")
    if one("SELECT id FROM grup WHERE perusahaan=? AND lower(nama)=lower(?) AND id<>?", co, nama, gid or 0):
        return fail("Nama grup %s sudah ada" % nama)
    if gid:
        return changed(run("UPDATE grup SET nama=? WHERE id=? AND perusahaan=?", nama, gid, co), "Grup berhasil diubah", "Grup tidak ditemukan")
    run("INSERT INTO grup (perusahaan, nama) VALUES (?,?)", co, nama)
    return ok("Grup berhasil ditambahkan")


H["grup_tambah"] = lambda f, co: grup_simpan(f, co, None)
H["grup_ubah"] = lambda f, co: grup_simpan(f, co, num(f.get("id")) or -1)


@api("grup_hapus")
def grup_hapus(f, co):
    gid = num(f.get("id"))
    cur = run("DELETE FROM grup WHERE id=? AND perusahaan=?", gid, co)
    for table in ("pelanggan", "pelangganbaru", "users"):   # keep references numeric: 0 = no group
        run("UPDATE %s SET grup=0 WHERE grup=? AND perusahaan=?" % table, gid, co)
    return changed(cur, "Grup berhasil dihapus", "Grup tidak ditemukan")


# --- paket
@api("paket")
def paket(f, co):
    return listed(rows("SELECT id, nama, harga FROM paket WHERE perusahaan=? ORDER BY harga, nama", co), "paket")


def paket_simpan(f, co, pid):
    nama, harga = text(f, "nama")["nama"], num(f.get("harga"))
    if not nama:
        return fail("Nama paket wajib diisi")
    if harga is None:
        return fail("Harga paket harus berupa angka bulat tanpa titik")
    if one("SELECT id FROM paket WHERE perusahaan=? AND lower(nama)=lower(?) AND id<>?", co, nama, pid or 0):
        return fail("Nama paket %s sudah ada" % nama)
    if pid:
        return changed(run("UPDATE paket SET nama=?, harga=? WHERE id=? AND perusahaan=?", nama, harga, pid, co),
                       "Paket berhasil diubah", "Paket tidak ditemukan")
    run("INSERT INTO paket (perusahaan, nama, harga) VALUES (?,?,?)", co, nama, harga)
    return ok("Paket berhasil ditambahkan")


H["paket_tambah"] = lambda f, co: paket_simpan(f, co, None)
H["paket_ubah"] = lambda f, co: paket_simpan(f, co, num(f.get("id")) or -1)
H["paket_hapus"] = lambda f, co: changed(run("DELETE FROM paket WHERE id=? AND perusahaan=?", num(f.get("id")), co),
                                         "Paket berhasil dihapus", "Paket tidak ditemukan")


# --- pelanggan
@api("pelanggan")
def pelanggan(f, co):
    if (f.get("id") or "").strip():
        data = rows(PELANGGAN + " AND p.id=?", co, num(f.get("id")))
        return ok("Data pelanggan berhasil dimuat", data=data) if data else fail("Pelanggan tidak ditemukan")
    return listed(rows(PELANGGAN + " ORDER BY p.no_plg", co), "pelanggan")


def pelanggan_simpan(f, co, pid):
    v = text(f, "no_plg", "nama", "alamat", "hp", "tgl_pasang", "sn", "ip")
    for k, label in (("no_plg", "nomor pelanggan"), ("nama", "nama"), ("alamat", "alamat"), ("hp", "nomor HP"), ("ip", "IP address")):
        if not v[k]:
            return fail("Kolom %s wajib diisi" % label)
    if not is_date(v["tgl_pasang"]):
        return fail("Tanggal pasang tidak valid (format yyyy-MM-dd)")
    v["paket"], v["grup"] = paket_id(f.get("paket"), co), grup_id(f.get("grup"), co)
    if v["paket"] is None:
        return fail("Paket tidak ditemukan")
    if v["grup"] is None:
        return fail("Grup tidak ditemukan")
    if one("SELECT id FROM pelanggan WHERE perusahaan=? AND no_plg=? AND id<>?", co, v["no_plg"], pid or 0):
        return fail("Nomor pelanggan %s sudah dipakai" % v["no_plg"])
    cols = ("no_plg", "nama", "alamat", "hp", "tgl_pasang", "paket", "sn", "ip", "grup")
    if pid:
        return changed(run("UPDATE pelanggan SET %s WHERE id=? AND perusahaan=?" % ", ".join(c + "=?" for c in cols),
                           *[v[c] for c in cols], pid, co), "Data pelanggan berhasil diubah", "Pelanggan tidak ditemukan")
    run("INSERT INTO pelanggan (perusahaan, %s) VALUES (?,%s)" % (", ".join(cols), marks(len(cols))), co, *[v[c] for c in cols])
    return ok("Pelanggan berhasil ditambahkan")


H["pelanggan_tambah"] = lambda f, co: pelanggan_simpan(f, co, None)
H["pelanggan_ubah"] = lambda f, co: pelanggan_simpan(f, co, num(f.get("id")) or -1)


def pelanggan_hapus_ids(ids, co):
    if ids is None:
        return fail("Pilih pelanggan yang akan dihapus")
    q = marks(len(ids))
    for table in ("transaksi", "komplain"):   # their payments and complaints go with them
        run("DELETE FROM %s WHERE perusahaan=? AND pelanggan IN (%s)" % (table, q), co, *ids)
    n = run("DELETE FROM pelanggan WHERE perusahaan=? AND id IN (%s)" % q, co, *ids).rowcount
    return ok("%d pelanggan berhasil dihapus" % n) if n else fail("Pelanggan tidak ditemukan")


H["pelanggan_hapus"] = lambda f, co: pelanggan_hapus_ids(nums(f.get("id")), co)
H["pelanggan_hapus_masal"] = lambda f, co: pelanggan_hapus_ids(nums(f.get("id")), co)


@api("pelanggan_grup")
def pelanggan_grup(f, co):
    ids, g = nums(f.get("id")), grup_id(f.get("grup"), co)
    if ids is None:
        return fail("Pilih pelanggan yang akan diatur grupnya")
    if g is None:
        return fail("Grup tidak ditemukan")
    n = run("UPDATE pelanggan SET grup=? WHERE perusahaan=? AND id IN (%s)" % marks(len(ids)), g, co, *ids).rowcount
    return ok("Grup berhasil diatur untuk %d pelanggan" % n) if n else fail("Pelanggan tidak ditemukan")


# --- pelangganbaru (requests) and instalasi
@api("pelangganbaru")
def pelangganbaru(f, co):
    return listed(rows(PELANGGANBARU + " AND b.status='0' ORDER BY b.tanggal, b.id", co), "pelanggan baru")


@api("pelangganbaru_history")
def pelangganbaru_history(f, co):
    bulan = f.get("bulan", "")
    if not is_month(bulan):
        return fail("Bulan tidak valid (format yyyy-MM)")
    return listed(rows(PELANGGANBARU + """ AND substr(CASE WHEN b.tgl_pasang<>'' THEN b.tgl_pasang ELSE b.tanggal END,1,7)=?
        AND (b.tgl_pasang<>'' OR b.status<>'0') ORDER BY b.tgl_pasang DESC, b.id DESC""", co, bulan), "pemasangan")


def pelangganbaru_simpan(f, co, bid):
    v = text(f, "nama", "alamat", "hp", "catatan")
    for k, label in (("nama", "nama"), ("alamat", "alamat"), ("hp", "nomor HP")):
        if not v[k]:
            return fail("Kolom %s wajib diisi" % label)
    v["paket"], v["grup"] = paket_id(f.get("paket"), co), grup_id(f.get("grup"), co)
    if v["paket"] is None:
        return fail("Paket tidak ditemukan")
    if v["grup"] is None:
        return fail("Grup tidak ditemukan")
    if bid:
        return changed(run("""UPDATE pelangganbaru SET nama=?, alamat=?, hp=?, paket=?, grup=?, catatan=?
                              WHERE id=? AND perusahaan=? AND status='0'""",
                           v["nama"], v["alamat"], v["hp"], v["paket"], v["grup"], v["catatan"], bid, co),
                       "Data pelanggan baru berhasil diubah", "Permintaan pelanggan baru tidak ditemukan")
    run("INSERT INTO pelangganbaru (perusahaan, tanggal, nama, alamat, hp, paket, grup, catatan) VALUES (?,?,?,?,?,?,?,?)",
        co, now()[:10], v["nama"], v["alamat"], v["hp"], v["paket"], v["grup"], v["catatan"])
    return ok("Pelanggan baru berhasil ditambahkan")


H["pelangganbaru_tambah"] = lambda f, co: pelangganbaru_simpan(f, co, None)
H["pelangganbaru_ubah"] = lambda f, co: pelangganbaru_simpan(f, co, num(f.get("id")) or -1)
H["pelangganbaru_hapus"] = lambda f, co: changed(run("DELETE FROM pelangganbaru WHERE id=? AND perusahaan=?", num(f.get("id")), co),
                                                 "Permintaan pelanggan baru berhasil dihapus", "Permintaan pelanggan baru tidak ditemukan")
H["pelangganbaru_acc"] = lambda f, co: changed(
    run("UPDATE pelangganbaru SET status='1', tgl_acc=? WHERE id=? AND perusahaan=? AND status='0'", now(), num(f.get("id")), co),
    "Data berhasil diacc", "Permintaan pelanggan baru tidak ditemukan atau sudah diproses")


def pending_request(f, co):
    return one("SELECT * FROM pelangganbaru WHERE id=? AND perusahaan=? AND status='0'", num(f.get("id")), co)


@api("pelangganbaru_instal")
def pelangganbaru_instal(f, co):
    b = pending_request(f, co)
    if not b:
        return fail("Permintaan pelanggan baru tidak ditemukan atau sudah diproses")
    if not b["tgl_pasang"]:
        return fail("Pelanggan baru ini belum dipasang oleh teknisi")
    v = text(f, "nama", "alamat", "hp", "tgl_pasang", "sn", "no_plg", "ip")
    for k in ("nama", "alamat", "hp", "sn"):
        v[k] = v[k] or b[k]
    v["tgl_pasang"] = (v["tgl_pasang"] or b["tgl_pasang"])[:10]
    if not v["no_plg"] or not v["ip"]:
        return fail("Nomor pelanggan dan IP address wajib diisi")
    if not is_date(v["tgl_pasang"]):
        return fail("Tanggal pasang tidak valid")
    if one("SELECT id FROM pelanggan WHERE perusahaan=? AND no_plg=?", co, v["no_plg"]):
        return fail("Nomor pelanggan %s sudah dipakai" % v["no_plg"])
    run("""INSERT INTO pelanggan (perusahaan, no_plg, nama, alamat, hp, tgl_pasang, paket, sn, ip, grup)
           VALUES (?,?,?,?,?,?,?,?,?,?)""", co, v["no_plg"], v["nama"], v["alamat"], v["hp"], v["tgl_pasang"], b["paket"], v["sn"], v["ip"], b["grup"])
    run("UPDATE pelangganbaru SET status='1', no_plg=?, sn=?, ip=?, user_acc=?, tgl_acc=? WHERE id=?",
        v["no_plg"], v["sn"], v["ip"], num(f.get("user")) or 0, now(), b["id"])
    return ok("Pelanggan %s berhasil diterima dan ditambahkan" % v["nama"])


@api("pelangganbaru_tolak")
def pelangganbaru_tolak(f, co):
    b, alasan = pending_request(f, co), text(f, "alasan")["alasan"]
    if not b:
        return fail("Permintaan pelanggan baru tidak ditemukan atau sudah diproses")
    if not alasan:
        return fail("Alasan penolakan wajib diisi")
    run("UPDATE pelangganbaru SET status='2', alasan=?, user_acc=?, tgl_acc=? WHERE id=?", alasan, num(f.get("user")) or 0, now(), b["id"])
    return ok("Pemasangan %s ditolak" % b["nama"])


@api("instalasi")
def instalasi(f, co):
    if not (f.get("id") or "").strip():   # without id: the requests still awaiting installation
        return listed(rows(PELANGGANBARU + " AND b.status='0' AND b.tgl_pasang='' ORDER BY b.tanggal, b.id", co), "instalasi")
    data = rows(PELANGGANBARU + " AND b.id=?", co, num(f.get("id")))
    return ok("Data instalasi berhasil dimuat", data=data) if data else fail("Data instalasi tidak ditemukan")


@api("instalasi_pasang")
def instalasi_pasang(f, co):
    b, sn, user = pending_request(f, co), text(f, "sn")["sn"], user_ok(f.get("user"), co)
    if not b:
        return fail("Data instalasi tidak ditemukan atau sudah diproses")
    if b["tgl_pasang"]:
        return fail("Pelanggan ini sudah dipasang")
    if not sn:
        return fail("SN perangkat wajib diisi")
    if user is None:
        return fail("User teknisi tidak ditemukan")
    run("UPDATE pelangganbaru SET sn=?, user=?, tgl_pasang=? WHERE id=?", sn, user, now(), b["id"])
    return ok("Pemasangan berhasil disimpan")


# --- transaksi (payments)
@api("transaksi")
def transaksi(f, co):
    bulan = f.get("bulan", "")
    if not is_month(bulan):
        return fail("Bulan tidak valid (format yyyy-MM)")
    return listed(rows(TRANSAKSI, bulan, bulan, co), "pembayaran")


def bayar(co, bulan, plg, pkt, tgl, user):
    """Records one payment; returns an error message or ""."""
    if not one("SELECT id FROM pelanggan WHERE id=? AND perusahaan=?", plg, co):
        return "Pelanggan tidak ditemukan"
    if one("SELECT id FROM transaksi WHERE pelanggan=? AND bulan=?", plg, bulan):
        return "Pelanggan sudah lunas untuk bulan %s" % bulan
    harga = one("SELECT harga FROM paket WHERE id=? AND perusahaan=?", pkt, co)
    run("INSERT INTO transaksi (perusahaan, pelanggan, bulan, paket, harga, tgl_lunas, user) VALUES (?,?,?,?,?,?,?)",
        co, plg, bulan, pkt or 0, harga["harga"] if harga else 0, tgl, user)
    return ""


def bayar_cek(f, co):
    if not is_month(f.get("bulan")):
        return "Bulan tidak valid (format yyyy-MM)"
    if not is_date(f.get("tgl_lunas")):
        return "Tanggal lunas tidak valid (format yyyy-MM-dd)"
    return "" if user_ok(f.get("user"), co) is not None else "User tidak ditemukan"


@api("transaksi_tambah")
def transaksi_tambah(f, co):
    err = bayar_cek(f, co) or bayar(co, f["bulan"], num(f.get("pelanggan")), num(f.get("paket")), f["tgl_lunas"], num(f["user"]))
    return fail(err) if err else ok("Pembayaran berhasil disimpan")


@api("transaksi_tambah_masal")
def transaksi_tambah_masal(f, co):
    plgs, pkts = nums(f.get("pelanggan")), nums(f.get("paket"))
    err = bayar_cek(f, co)
    if not err and (plgs is None or pkts is None or len(plgs) != len(pkts)):
        err = "Daftar pelanggan dan paket tidak valid"
    if err:
        return fail(err)
    errors = [e for e in (bayar(co, f["bulan"], p, k, f["tgl_lunas"], num(f["user"])) for p, k in zip(plgs, pkts)) if e]
    saved = len(plgs) - len(errors)
    if not saved:
        return fail("Tidak ada pembayaran yang disimpan: " + errors[0])
    return ok("%d pembayaran berhasil disimpan" % saved + (", %d dilewati (sudah lunas atau tidak ditemukan)" % len(errors) if errors else ""))


H["transaksi_hapus"] = lambda f, co: changed(run("DELETE FROM transaksi WHERE id=? AND perusahaan=?", num(f.get("id")), co),
                                             "Pembayaran berhasil dibatalkan", "Pembayaran tidak ditemukan")


# --- komplain and maintenance
@api("komplain")
def komplain(f, co):
    return listed(rows(KOMPLAIN + " AND c.status=0 ORDER BY c.tanggal DESC, c.id DESC", co), "komplain")


@api("komplain_history")
def komplain_history(f, co):
    bulan = f.get("bulan", "")
    if not is_month(bulan):
        return fail("Bulan tidak valid (format yyyy-MM)")
    return listed(rows(KOMPLAIN + " AND substr(c.tanggal,1,7)=? ORDER BY c.tanggal DESC, c.id DESC", co, bulan), "komplain")


@api("komplain_pelanggan")
def komplain_pelanggan(f, co):
    plg = num(f.get("pelanggan"))
    if not one("SELECT id FROM pelanggan WHERE id=? AND perusahaan=?", plg, co):
        return fail("Pelanggan tidak ditemukan")
    return listed(rows(KOMPLAIN + " AND c.pelanggan=? ORDER BY c.status, c.tanggal DESC, c.id DESC", co, plg), "komplain")


@api("komplain_tambah")
def komplain_tambah(f, co):
    plg, masalah = num(f.get("pelanggan")), text(f, "masalah")["masalah"]
    if not one("SELECT id FROM pelanggan WHERE id=? AND perusahaan=?", plg, co):
        return fail("Pelanggan tidak ditemukan")
    if not masalah:
        return fail("Masalah wajib diisi")
    run("INSERT INTO komplain (perusahaan, tanggal, pelanggan, masalah) VALUES (?,?,?,?)", co, now(), plg, masalah)
    return ok("Komplain berhasil ditambahkan")


@api("komplain_ditangani")
def komplain_ditangani(f, co):
    solusi, user = text(f, "solusi")["solusi"], user_ok(f.get("user"), co)
    if not solusi:
        return fail("Solusi wajib diisi")
    if user is None:
        return fail("User tidak ditemukan")
    return changed(run("UPDATE komplain SET solusi=?, user=?, tgl_perbaikan=? WHERE id=? AND perusahaan=? AND status=0",
                       solusi, user, now(), num(f.get("id")), co),
                   "Komplain berhasil ditangani", "Komplain tidak ditemukan atau sudah selesai")


H["komplain_acc"] = lambda f, co: changed(
    run("""UPDATE komplain SET status=1, status_detail='Diterima', tgl_selesai=CASE WHEN tgl_selesai='' THEN ? ELSE tgl_selesai END
           WHERE id=? AND perusahaan=? AND status=0""", now(), num(f.get("id")), co),
    "Komplain telah ditangani", "Komplain tidak ditemukan atau sudah selesai")
H["komplain_hapus"] = lambda f, co: changed(run("DELETE FROM komplain WHERE id=? AND perusahaan=?", num(f.get("id")), co),
                                            "Komplain berhasil dihapus", "Komplain tidak ditemukan")


@api("maintenance")
def maintenance(f, co):
    if not (f.get("id") or "").strip():   # without id: the open complaints
        return listed(rows(MAINTENANCE + " AND c.status=0 ORDER BY c.tanggal, c.id", co), "maintenance")
    data = rows(MAINTENANCE + " AND c.id=?", co, num(f.get("id")))
    return ok("Data komplain berhasil dimuat", data=data) if data else fail("Komplain tidak ditemukan")


@api("jnstrobel")
def jnstrobel(f, co):
    return listed(rows("SELECT id, nama FROM jnstrobel WHERE perusahaan=? ORDER BY id", co), "jenis trobel")


@api("maintenance_fix")
def maintenance_fix(f, co):
    v, user = text(f, "solusi", "alat", "jumlah"), user_ok(f.get("user"), co)
    trobel = num(f.get("jnstrobel"))
    if not one("SELECT id FROM jnstrobel WHERE id=? AND perusahaan=?", trobel, co):
        return fail("Jenis trobel tidak ditemukan")
    if not v["solusi"]:
        return fail("Solusi wajib diisi")
    if user is None:
        return fail("User teknisi tidak ditemukan")
    t = now()
    return changed(run("""UPDATE komplain SET jnstrobel=?, solusi=?, alat=?, jumlah=?, user=?, status=1, status_detail='Selesai',
                          tgl_perbaikan=CASE WHEN tgl_perbaikan='' THEN ? ELSE tgl_perbaikan END, tgl_selesai=?
                          WHERE id=? AND perusahaan=? AND status=0""",
                       trobel, v["solusi"], v["alat"], v["jumlah"] or "0", user, t, t, num(f.get("id")), co),
                   "Penanganan komplain berhasil disimpan", "Komplain tidak ditemukan atau sudah selesai")


# --- users
@api("user")
def user(f, co):
    return listed([{k: r[k] for k in r if k != "level_nama"} for r in rows(USERS, co)], "user")


@api("user_a")
def user_a(f, co):
    return listed([{k: r[k] for k in r if k not in ("latitude", "longitude", "waktu")} for r in rows(USERS, co)], "user")


def user_simpan(f, co, uid):
    v = text(f, "nama", "username", "password")
    level = one("SELECT id, nama FROM level WHERE id=?", num(f.get("level")))
    g = grup_id(f.get("grup"), co)
    if not v["nama"] or not v["username"]:
        return fail("Nama dan username wajib diisi")
    if not v["password"] and not uid:
        return fail("Password wajib diisi")
    if not level:
        return fail("Level user tidak valid")
    if g is None:
        return fail("Grup tidak ditemukan")
    if one("SELECT id FROM users WHERE perusahaan=? AND username=? AND id<>?", co, v["username"], uid or 0):
        return fail("Username %s sudah dipakai" % v["username"])
    if uid:
        return changed(run("""UPDATE users SET nama=?, username=?, password=CASE WHEN ?='' THEN password ELSE ? END,
                              level=?, newlevel=?, newlevelnama=?, grup=? WHERE id=? AND perusahaan=?""",
                           v["nama"], v["username"], v["password"], v["password"], level["id"], str(level["id"]), level["nama"], g, uid, co),
                       "User berhasil diubah", "User tidak ditemukan")
    run("""INSERT INTO users (perusahaan, nama, username, password, level, newlevel, newlevelnama, grup)
           VALUES (?,?,?,?,?,?,?,?)""", co, v["nama"], v["username"], v["password"], level["id"], str(level["id"]), level["nama"], g)
    return ok("User berhasil ditambahkan")


H["user_tambah"] = lambda f, co: user_simpan(f, co, None)
H["user_ubah"] = lambda f, co: user_simpan(f, co, num(f.get("id")) or -1)
H["user_hapus"] = lambda f, co: changed(run("DELETE FROM users WHERE id=? AND perusahaan=?", num(f.get("id")), co),
                                        "User berhasil dihapus", "User tidak ditemukan")


# --- photo upload (multipart): nama "pelangganbaru/..." -> request foto; "komplain/..." -> tipe 1 before, 2 after
@api("upload_gambar")
def upload_gambar(f, co):
    nama, data, rid = f.get("nama") or "", f.get("foto"), num(f.get("id"))
    if not isinstance(data, bytes) or not data:
        return fail("File foto tidak ada")
    if nama.startswith("pelangganbaru/") and len(nama) > 14:
        table, col = "pelangganbaru", "foto"
    elif nama.startswith("komplain/") and len(nama) > 9 and f.get("tipe") in ("1", "2"):
        table, col = "komplain", ("foto_sebelum" if f.get("tipe") == "1" else "foto_sesudah")
    else:
        return fail("Nama atau tipe foto tidak valid")
    if not one("SELECT id FROM %s WHERE id=? AND perusahaan=?" % table, rid, co):
        return fail("Data untuk foto ini tidak ditemukan")
    run("UPDATE %s SET %s=? WHERE id=?" % (table, col), "http://localhost:%d/foto/%s" % (PORT, quote(nama)), rid)
    if col == "foto_sebelum":
        run("UPDATE komplain SET tgl_perbaikan=? WHERE id=? AND tgl_perbaikan=''", (f.get("tanggal") or "").strip() or now(), rid)
    with open(os.path.join(FOTO_DIR, quote(nama, safe="")), "wb") as out:
        out.write(data)
    return ok("Foto berhasil diunggah")


# ---------------------------------------------------------------- HTTP
def parse_multipart(ctype, body):
    """Form fields of a multipart body; file parts as bytes, text parts (whatever their own
    Content-Type says) as UTF-8 text."""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    fields = {}
    for chunk in body.split(b"--" + m.group(1).encode())[1:] if m else []:
        if chunk.startswith(b"--"):
            break
        head, _, content = chunk.partition(b"\r\n\r\n")
        headers = BytesHeaderParser().parsebytes(head.lstrip(b"\r\n") + b"\r\n\r\n")
        name = headers.get_param("name", header="content-disposition")
        content = content[:-2] if content.endswith(b"\r\n") else content
        if name:
            fields[name] = content if headers.get_filename() is not None else content.decode("utf-8", "replace")
    return fields


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, code, obj):
        self.send(code, json.dumps(nonull(obj), ensure_ascii=False).encode("utf-8"))

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return body
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        m = re.fullmatch(r"/api/(?:v2/)?([a-z0-9_]+)\.php", self.path.split("?")[0])
        handler = H.get(m.group(1)) if m else None
        body = self.read_body()
        if not handler:
            return self.send_json(404, fail("Alamat %s tidak dikenal" % self.path))
        ctype = self.headers.get("Content-Type", "")
        if ctype.lower().startswith("multipart/"):
            f = parse_multipart(ctype, body)
        else:
            f = {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()}
        with LOCK:
            try:
                if f.get("key") != TOKEN:
                    out = fail("Akses ditolak: kunci aplikasi (key) tidak valid")
                else:
                    out = handler(f, f.get("perusahaan") or "")
                    db.commit()
            except Exception:
                db.rollback()
                traceback.print_exc()
                out = fail("Terjadi kesalahan pada server")
        self.send_json(200, out)

    def do_GET(self):
        path = unquote(self.path.split("?")[0])
        file = os.path.join(FOTO_DIR, quote(path[len("/foto/"):], safe="")) if path.startswith("/foto/") else ""
        if file and os.path.isfile(file):
            with open(file, "rb") as src:
                return self.send(200, src.read(), "image/jpeg")
        self.send(404, "Tidak ditemukan".encode(), "text/plain; charset=utf-8")


def main():
    global db, PORT, FOTO_DIR
    parser = argparse.ArgumentParser(description="Stand-in for the Rimo app's PHP backend")
    parser.add_argument("--port", type=int, default=8181)
    PORT = parser.parse_args().port
    db = sqlite3.connect(":memory:", check_same_thread=False)
    db.row_factory = sqlite3.Row
    for name in ("schema.sql", "seed.sql"):
        with open(os.path.join(HERE, name), encoding="utf-8") as sql:
            db.executescript(sql.read())
    db.commit()
    FOTO_DIR = tempfile.mkdtemp(prefix="rimo-foto-")
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))   # so the photo dir is removed on kill
    print("listening on %d" % PORT, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        shutil.rmtree(FOTO_DIR, ignore_errors=True)


if __name__ == "__main__":
    sys.exit(main())
