package com.pridenex.rimo.mitra;

import android.os.Bundle;
import android.view.View;

import com.pridenex.rimo.MainActivity;

/**
 * Start screen of partners (level 6): the payments page alone, without the tab row. It stays a
 * MainActivity because the pages cast their host to it.
 */
public class MitraActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        halamanAwal = 2;
        induk = "MITRA";
        super.onCreate(savedInstanceState);
        tabLayout.setVisibility(View.GONE);
    }
}
