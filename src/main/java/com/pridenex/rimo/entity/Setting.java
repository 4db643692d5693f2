/*
 * Plain record of two string fields, id and nilai, with no logic.
 */
package com.pridenex.rimo.entity;

public class Setting {
    public String id, nilai;
}
