-- Seed data of the backend stand-in (stubs/server.py), loaded into a fresh database at each start.
-- Everything belongs to the company code the app sends: 'riyadnetwork'. Rows that must fall in the
-- current month (payments, a new customer, the installed request, complaints) are dated from
-- date('now','localtime').

INSERT INTO konfigurasi (perusahaan, id, nilai) VALUES
 ('riyadnetwork', 'PERUSAHAAN', 'RIYAD NETWORK'),
 ('riyadnetwork', 'KONTAK', 'WA 0812-3456-7890'),
 ('riyadnetwork', 'NOTA',
  '[PERUSAHAAN][ENTER][KONTAK][ENTER]--------------------------------[ENTER]'
  || 'BUKTI PEMBAYARAN INTERNET[ENTER]'
  || 'No Plg  : [NO_PLG][ENTER]Nama    : [NAMA_PLG][ENTER]Alamat  : [ALAMAT_PLG][ENTER]'
  || 'Kontak  : [KONTAK_PLG][ENTER]Pasang  : [TGL_PASANG][ENTER]Paket   : [PAKET][ENTER]'
  || 'SN      : [SN][ENTER]Bulan   : [BULAN][ENTER]Lunas   : [TGL_LUNAS][ENTER]'
  || 'Petugas : [KARYAWAN][ENTER]--------------------------------[ENTER]'
  || 'Terima kasih atas pembayaran Anda[ENTER][ENTER][ENTER]');

INSERT INTO level (id, nama) VALUES
 (1, 'OWNER'), (2, 'ADMINISTRATOR'), (3, 'KARYAWAN'), (4, 'INSTALASI'), (5, 'MAINTENANCE'), (6, 'MITRA');

INSERT INTO grup (id, perusahaan, nama) VALUES
 (1, 'riyadnetwork', 'UTARA'),
 (2, 'riyadnetwork', 'SELATAN');

INSERT INTO paket (id, perusahaan, nama, harga) VALUES
 (1, 'riyadnetwork', 'Paket 10 Mbps', 150000),
 (2, 'riyadnetwork', 'Paket 20 Mbps', 200000),
 (3, 'riyadnetwork', 'Paket 50 Mbps', 350000);

INSERT INTO users (id, perusahaan, nama, username, password, level, newlevel, newlevelnama, grup, latitude, longitude, waktu) VALUES
 (1, 'riyadnetwork', 'Budi Owner',       'owner',     'owner123',     1, '1', 'OWNER',         0, -7.8166, 112.0119, datetime('now','localtime','-5 minutes')),
 (2, 'riyadnetwork', 'Sari Admin',       'admin',     'admin123',     2, '2', 'ADMINISTRATOR', 0, -7.8201, 112.0155, datetime('now','localtime','-12 minutes')),
 (3, 'riyadnetwork', 'Andi Karyawan',    'karyawan',  'karyawan123',  3, '3', 'KARYAWAN',      0, -7.8102, 112.0087, datetime('now','localtime','-3 minutes')),
 (4, 'riyadnetwork', 'Joko Instalasi',   'instalasi', 'instalasi123', 4, '4', 'INSTALASI',     0, -7.8250, 112.0203, datetime('now','localtime','-1 minutes')),
 (5, 'riyadnetwork', 'Rudi Maintenance', 'mainten',   'mainten123',   5, '5', 'MAINTENANCE',   0, -7.8057, 112.0241, datetime('now','localtime','-8 minutes')),
 (6, 'riyadnetwork', 'Dewi Mitra',       'mitra',     'mitra123',     6, '6', 'MITRA',         2, -7.8312, 112.0034, datetime('now','localtime','-20 minutes'));

INSERT INTO jnstrobel (id, perusahaan, nama) VALUES
 (1, 'riyadnetwork', 'Kabel putus'),
 (2, 'riyadnetwork', 'Modem / ONT rusak'),
 (3, 'riyadnetwork', 'Konfigurasi jaringan');

INSERT INTO pelanggan (id, perusahaan, no_plg, nama, alamat, hp, tgl_pasang, paket, sn, ip, grup) VALUES
 (1, 'riyadnetwork', 'RN0001', 'Ahmad Fauzi',   'Jl. Mawar 12',     '081211110001', '2023-01-15', 1, 'ZTEG1A2B3C01', '192.168.10.11', 1),
 (2, 'riyadnetwork', 'RN0002', 'Siti Aminah',   'Jl. Melati 5',     '081211110002', '2023-03-02', 2, 'ZTEG1A2B3C02', '192.168.10.12', 1),
 (3, 'riyadnetwork', 'RN0003', 'Bambang Susilo','Jl. Kenanga 21',   '081211110003', '2023-06-20', 1, 'ZTEG1A2B3C03', '192.168.20.13', 2),
 (4, 'riyadnetwork', 'RN0004', 'Rina Wati',     'Jl. Anggrek 3',    '081211110004', '2024-02-11', 3, 'ZTEG1A2B3C04', '192.168.20.14', 2),
 (5, 'riyadnetwork', 'RN0005', 'Hendra Gunawan','Jl. Dahlia 8',     '081211110005', date('now','localtime','start of month'), 2, 'ZTEG1A2B3C05', '192.168.10.15', 1);

-- payments: customers 1 and 3 paid this month, customer 1 also last month
INSERT INTO transaksi (id, perusahaan, pelanggan, bulan, paket, harga, tgl_lunas, user, notif) VALUES
 (1, 'riyadnetwork', 1, strftime('%Y-%m','now','localtime'), 1, 150000, date('now','localtime','start of month'), 3, ''),
 (2, 'riyadnetwork', 3, strftime('%Y-%m','now','localtime'), 1, 150000, date('now','localtime'), 2, ''),
 (3, 'riyadnetwork', 1, strftime('%Y-%m','now','localtime','start of month','-1 month'), 1, 150000,
     date('now','localtime','start of month','-1 month'), 3, '');

-- new-customer requests: 1 pending, 2 installed by the installer (user 4) awaiting acceptance
INSERT INTO pelangganbaru (id, perusahaan, tanggal, nama, alamat, hp, paket, grup, catatan, no_plg, tgl_pasang, sn, ip, user, status) VALUES
 (1, 'riyadnetwork', date('now','localtime'), 'Eko Prasetyo', 'Jl. Flamboyan 7', '081322220001', 1, 1, 'Rumah cat hijau, dekat masjid', '', '', '', '', 0, '0'),
 (2, 'riyadnetwork', date('now','localtime','start of month'), 'Lina Marlina', 'Jl. Cempaka 14', '081322220002', 2, 2, 'Pasang sore hari', '',
     date('now','localtime') || ' 09:00:00', 'ZTEG9X8Y7Z02', '', 4, '0');

-- complaints: 1 open (customer 2), 2 done by the maintenance user (customer 3)
INSERT INTO komplain (id, perusahaan, tanggal, pelanggan, masalah, user, tgl_perbaikan, tgl_selesai, solusi, alat, jumlah, jnstrobel, status, status_detail) VALUES
 (1, 'riyadnetwork', date('now','localtime') || ' 08:15:00', 2, 'Internet mati sejak pagi, lampu LOS merah', 0, '', '', '', '', '', 0, 0, ''),
 (2, 'riyadnetwork', date('now','localtime','start of month') || ' 10:00:00', 3, 'Koneksi sering putus', 5,
     date('now','localtime','start of month') || ' 13:00:00', date('now','localtime','start of month') || ' 15:30:00',
     'Ganti konektor kabel drop core', 'Konektor SC', '2', 1, 1, 'Selesai');
