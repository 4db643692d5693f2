/*
 * Plain record of public fields with no logic, where every field starts at 0 or an empty string,
 * so a freshly built instance holds no null until a caller assigns one.
 */
package com.pridenex.rimo.entity;

public class Komplain {
    public int id = 0;
    public String tanggal = "";
    public int pelanggan = 0;
    public String pelanggan_no_plg = "";
    public String pelanggan_nama = "";
    public String pelanggan_alamat = "";
    public String pelanggan_hp = "";
    public String masalah = "";
    public int user = 0;
    public String user_nama = "";
    public String tgl_perbaikan = "";
    public String tgl_selesai = "";
    public String solusi = "";
    public String alat = "";
    public String jumlah = "";
    public int status = 0;
    public String status_detail = "";
    public String foto_sebelum = "";
    public String foto_sesudah = "";
}
