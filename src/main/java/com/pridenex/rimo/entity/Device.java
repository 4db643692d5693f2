/*
 * Plain record of public fields with no logic; unset strings stay null.
 */
package com.pridenex.rimo.entity;

public class Device {
    public int id;
    public int user;
    public String namauser;
    public String keterangan;
    public String sn;
}
