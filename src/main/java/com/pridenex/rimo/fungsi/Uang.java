package com.pridenex.rimo.fungsi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Uang {

    public Uang() {}

    /**
     * The amount with a dot between each group of thousands: 1500000 gives "1.500.000".
     */
    public String convertToRibuan(int uang) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        return new DecimalFormat("#,##0", symbols).format(uang);
    }
}
