package com.pridenex.rimo.konfigurasi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zj.btsdk.BluetoothService;

/**
 * The printer connection, kept for the whole process: the settings screen sets it up and the
 * payment page prints through it.
 */
public class Session {
    public static BluetoothService mService = null;
    public static BluetoothDevice con_dev = null;
    public static BluetoothAdapter mBluetoothAdapter = null;
    public static String namaprinter = null;
}
