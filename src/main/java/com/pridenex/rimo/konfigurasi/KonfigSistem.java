package com.pridenex.rimo.konfigurasi;

import android.os.Environment;

/**
 * App-wide settings: the backend's addresses and key, the folder for photos and crash logs, and the
 * names of the stored preferences.
 */
public class KonfigSistem {

    // the backend (stubs/server.py on this machine); both bases end with "/"
    public static final String SERVER_API = "http://localhost:8181/api/";
    public static final String SERVER_API_V2 = "http://localhost:8181/api/v2/";
    public static final String TOKEN = "rimo-2f9c41d7";

    public static final String DIR_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Rimo/";

    public static final String PREF_NAME = "rimo_pref";
    public static final String PERUSAHAAN = "perusahaan";
    public static final String NAMAPERUSAHAAN = "nama_perusahaan";
    public static final String KONTAKPERUSAHAAN = "kontak_perusahaan";
    public static final String NOTA = "nota";
    public static final String PELANGGAN_BARU = "pelanggan_baru";
    public static final String PELANGGANBARU_BARU = "pelangganbaru_baru";
    public static final String USER_ID = "user_id";
    public static final String USER_NAMA = "user_nama";
    public static final String USER_USERNAME = "user_username";
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_LEVEL = "user_level";
    public static final String USER_NAMA_LEVEL = "user_nama_level";
    public static final String USER_GRUP = "user_grup";
    public static final String USER_GRUP_NAMA = "user_grup_nama";
    public static final String USER_NEW_LEVEL = "user_new_level";
    public static final String USER_NEW_LEVEL_NAMA = "user_new_level_nama";
}
