/*
 * Reads user and company values from the app's private SharedPreferences file named by
 * KonfigSistem.PREF_NAME, one getter per key, and writes nothing. Each call opens the preferences
 * through the Context it is given, so the class holds no state. A key that was never stored yields
 * "", except for the company, which yields "-", and the company name, which yields the app_name
 * string.
 */
package com.pridenex.rimo;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridenex.rimo.konfigurasi.KonfigSistem;

public class Sesi {

    /**
     * With no fields, any instance behaves like any other and can be created wherever a value is
     * needed.
     */
    public Sesi() {}

    public String getId (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KonfigSistem.USER_ID, "");
    }

    public String getNama (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KonfigSistem.USER_NAMA, "");
    }

    public String getUsername (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KonfigSistem.USER_USERNAME, "");
    }

    public String getPassword (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KonfigSistem.USER_PASSWORD, "");
    }

    public String getLevel (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KonfigSistem.USER_NEW_LEVEL, "");
    }

    public String getLevelNama (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KonfigSistem.USER_NEW_LEVEL_NAMA, "");
    }

    public String getGrup (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KonfigSistem.USER_GRUP, "");
    }

    public String getGrupNama (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KonfigSistem.USER_GRUP_NAMA, "");
    }

    public String getPerusahaan (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        // "-" rather than "" when no company was saved.
        return prefs.getString(KonfigSistem.PERUSAHAAN, "-");
    }

    public String getNamaPerusahaan (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        // Falls back to the app_name resource, so the app's own name appears until a company name
        // is saved.
        return prefs.getString(KonfigSistem.NAMAPERUSAHAAN, context.getResources().getString(R.string.app_name));
    }

}
