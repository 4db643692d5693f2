/*
 * Plain record of two int fields and a name, with no logic.
 */
package com.pridenex.rimo.entity;

public class Paket {
    public int id, harga;
    public String nama;
}
