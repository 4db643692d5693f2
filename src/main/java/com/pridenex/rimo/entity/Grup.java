/*
 * Plain record of an int id and a name, with no logic.
 */
package com.pridenex.rimo.entity;

public class Grup {
    public int id;
    public String nama;
}
