/*
 * Plain record of public fields; centang starts false, the rest at Java defaults.
 */
package com.pridenex.rimo.entity;

public class Pelanggan {
    public int id, paket;
    public String sn, no_plg, nama, alamat, hp, tgl_pasang, namapaket, ip, grup_nama, grup;
    public boolean centang = false;
}
