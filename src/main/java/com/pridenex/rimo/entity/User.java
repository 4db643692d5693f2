/*
 * Plain record of public fields; coordinates start at 0 and waktu empty.
 */
package com.pridenex.rimo.entity;

public class User {
    public int id, grup, level;
    public String username, password, nama, level_nama, grup_nama;
    public double latitude = 0, longitude = 0;
    public String waktu = "";
}
