/*
 * Plain record of public fields; notif starts empty and centang false, others at Java defaults.
 */
package com.pridenex.rimo.entity;

public class Pembayaran {
    public int id, paket;
    public String sn, no_plg, nama, alamat, hp, tgl_pasang, namapaket, notif = "", bulan, grup, namagrup, namauser, tgl_lunas;
    public int trx_id, user;
    public boolean centang = false;
}
