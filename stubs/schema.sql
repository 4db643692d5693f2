-- Schema of the backend stand-in (stubs/server.py): the tables behind the app's PHP endpoints.
-- Every data table is scoped by perusahaan (company code). No column is ever NULL: empty text is ''
-- and "no reference" is 0, so replies never carry JSON null.

CREATE TABLE konfigurasi (
    perusahaan TEXT NOT NULL,
    id         TEXT NOT NULL,            -- PERUSAHAAN, KONTAK, NOTA
    nilai      TEXT NOT NULL DEFAULT '',
    PRIMARY KEY (perusahaan, id)
);

CREATE TABLE level (
    id   INTEGER PRIMARY KEY,            -- 1 owner .. 6 mitra
    nama TEXT NOT NULL
);

CREATE TABLE grup (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    perusahaan TEXT NOT NULL,
    nama       TEXT NOT NULL
);

CREATE TABLE paket (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    perusahaan TEXT NOT NULL,
    nama       TEXT NOT NULL,
    harga      INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE users (
    id           INTEGER PRIMARY KEY AUTOINCREMENT,
    perusahaan   TEXT NOT NULL,
    nama         TEXT NOT NULL,
    username     TEXT NOT NULL,
    password     TEXT NOT NULL,
    level        INTEGER NOT NULL,       -- -> level.id
    newlevel     TEXT NOT NULL,          -- digit set the app tests with contains()
    newlevelnama TEXT NOT NULL DEFAULT '',
    grup         INTEGER NOT NULL DEFAULT 0,
    latitude     REAL NOT NULL DEFAULT 0,
    longitude    REAL NOT NULL DEFAULT 0,
    waktu        TEXT NOT NULL DEFAULT '',   -- time of the last position
    device       TEXT NOT NULL DEFAULT ''
);

CREATE TABLE pelanggan (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    perusahaan TEXT NOT NULL,
    no_plg     TEXT NOT NULL,
    nama       TEXT NOT NULL,
    alamat     TEXT NOT NULL DEFAULT '',
    hp         TEXT NOT NULL DEFAULT '',
    tgl_pasang TEXT NOT NULL DEFAULT '',     -- yyyy-MM-dd
    paket      INTEGER NOT NULL DEFAULT 0,
    sn         TEXT NOT NULL DEFAULT '',
    ip         TEXT NOT NULL DEFAULT '',
    grup       INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE transaksi (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    perusahaan TEXT NOT NULL,
    pelanggan  INTEGER NOT NULL,
    bulan      TEXT NOT NULL,                -- yyyy-MM
    paket      INTEGER NOT NULL DEFAULT 0,
    harga      INTEGER NOT NULL DEFAULT 0,   -- price as recorded at payment
    tgl_lunas  TEXT NOT NULL,                -- yyyy-MM-dd
    user       INTEGER NOT NULL DEFAULT 0,
    notif      TEXT NOT NULL DEFAULT '',
    UNIQUE (pelanggan, bulan)
);

CREATE TABLE pelangganbaru (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    perusahaan TEXT NOT NULL,
    tanggal    TEXT NOT NULL,                -- request date
    nama       TEXT NOT NULL,
    alamat     TEXT NOT NULL DEFAULT '',
    hp         TEXT NOT NULL DEFAULT '',
    paket      INTEGER NOT NULL DEFAULT 0,
    grup       INTEGER NOT NULL DEFAULT 0,
    catatan    TEXT NOT NULL DEFAULT '',
    no_plg     TEXT NOT NULL DEFAULT '',
    tgl_pasang TEXT NOT NULL DEFAULT '',     -- '' until installed (yyyy-MM-dd HH:mm:ss)
    sn         TEXT NOT NULL DEFAULT '',
    ip         TEXT NOT NULL DEFAULT '',
    user       INTEGER NOT NULL DEFAULT 0,   -- installer
    status     TEXT NOT NULL DEFAULT '0',    -- 0 awaiting, 1 accepted, 2 rejected
    foto       TEXT NOT NULL DEFAULT '',
    alasan     TEXT NOT NULL DEFAULT '',     -- rejection reason
    user_acc   INTEGER NOT NULL DEFAULT 0,   -- admin who accepted / rejected
    tgl_acc    TEXT NOT NULL DEFAULT ''
);

CREATE TABLE jnstrobel (
    id         INTEGER PRIMARY KEY AUTOINCREMENT,
    perusahaan TEXT NOT NULL,
    nama       TEXT NOT NULL
);

CREATE TABLE komplain (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    perusahaan    TEXT NOT NULL,
    tanggal       TEXT NOT NULL,             -- yyyy-MM-dd HH:mm:ss
    pelanggan     INTEGER NOT NULL,
    masalah       TEXT NOT NULL,
    user          INTEGER NOT NULL DEFAULT 0,  -- handler
    tgl_perbaikan TEXT NOT NULL DEFAULT '',
    tgl_selesai   TEXT NOT NULL DEFAULT '',
    solusi        TEXT NOT NULL DEFAULT '',
    alat          TEXT NOT NULL DEFAULT '',
    jumlah        TEXT NOT NULL DEFAULT '',
    jnstrobel     INTEGER NOT NULL DEFAULT 0,
    status        INTEGER NOT NULL DEFAULT 0,  -- 0 open, 1 done
    status_detail TEXT NOT NULL DEFAULT '',
    foto_sebelum  TEXT NOT NULL DEFAULT '',
    foto_sesudah  TEXT NOT NULL DEFAULT ''
);
