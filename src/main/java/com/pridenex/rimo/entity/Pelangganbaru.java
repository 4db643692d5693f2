/*
 * Plain record; user, status and the later strings start with preset defaults, not null.
 */
package com.pridenex.rimo.entity;

public class Pelangganbaru {
    public int id, paket;
    public String sn, no_plg, nama, alamat, hp, tgl_pasang, namapaket, tanggal, user = "0", namauser = "-",
            status = "0", grup = "", namagrup = "", ip = "", catatan = "", foto = "";
}
