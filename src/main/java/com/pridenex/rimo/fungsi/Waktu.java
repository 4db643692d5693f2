/*
 * Formats, parses and converts date strings in fixed patterns, mostly yyyy-MM-dd and yyyy-MM-dd
 * HH:mm:ss, and maps day and month numbers to Indonesian names. Methods without a date argument
 * read the device clock in its default time zone at each call, so two calls can straddle a change
 * of second or day. Methods taking a string report failure by returning an empty string, zero or
 * the input unchanged rather than throwing, except where a split part is missing or not numeric.
 * prettyDate builds on getNamaHari and getNamaBulan(int), and the month-name lookups fall back to
 * getBulanOnly.
 */
package com.pridenex.rimo.fungsi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Holds no fields; every method builds its own SimpleDateFormat and Calendar, so nothing carries
 * over between calls.
 */
public class Waktu {
    public String getTanggalJam() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    public String getTanggal() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    public String getTahunOnly() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    public String getBulanOnly() {
        SimpleDateFormat df = new SimpleDateFormat("MM");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    public String getTanggalOnly() {
        SimpleDateFormat df = new SimpleDateFormat("dd");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    /**
     * The int variants parse the zero-padded text, so "03" becomes 3.
     */
    public int getTahunOnlyInt() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return Integer.parseInt(df.format(c.getTime()));
    }

    public int getBulanOnlyInt() {
        SimpleDateFormat df = new SimpleDateFormat("MM");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return Integer.parseInt(df.format(c.getTime()));
    }

    public int getTanggalOnlyInt() {
        SimpleDateFormat df = new SimpleDateFormat("dd");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return Integer.parseInt(df.format(c.getTime()));
    }

    /**
     * Calendar field 7 is DAY_OF_WEEK, numbered from 1 for Sunday (Minggu) to 7 for Saturday
     * (Sabtu), each number mapping to one Indonesian name.
     */
    public String getNamaHari() {
        int dayOfWeek = Calendar.getInstance().get(7);
        if (dayOfWeek == 1) {
            return "Minggu";
        }
        if (dayOfWeek == 2) {
            return "Senin";
        }
        if (dayOfWeek == 3) {
            return "Selasa";
        }
        if (dayOfWeek == 4) {
            return "Rabu";
        }
        if (dayOfWeek == 5) {
            return "Kamis";
        }
        if (dayOfWeek == 6) {
            return "Jum'at";
        }
        if (dayOfWeek != 7) {
            return "";
        }
        return "Sabtu";
    }

    /**
     * Returns "" when tanggal does not parse as yyyy-MM-dd; parsing is lenient by default, so an
     * out-of-range day rolls into the next month instead of failing, and text after the date part
     * is ignored.
     */
    public String getNamaHari(String tanggal) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(df.parse(tanggal));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        int dayOfWeek = calendar.get(7);
        if (dayOfWeek == 1) {
            return "Minggu";
        }
        if (dayOfWeek == 2) {
            return "Senin";
        }
        if (dayOfWeek == 3) {
            return "Selasa";
        }
        if (dayOfWeek == 4) {
            return "Rabu";
        }
        if (dayOfWeek == 5) {
            return "Kamis";
        }
        if (dayOfWeek == 6) {
            return "Jum'at";
        }
        if (dayOfWeek != 7) {
            return "";
        }
        return "Sabtu";
    }

    /**
     * Uses the same 1-to-7 numbering as the Calendar field, Sunday being 1, and returns 0 when
     * tanggal does not parse, so 0 marks failure.
     */
    public int getDayOfWeek(String tanggal) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(df.parse(tanggal));
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        return calendar.get(7);
    }

    /**
     * Splits on '-' and needs at least three parts with numeric day and month, otherwise it throws
     * ArrayIndexOutOfBoundsException or NumberFormatException; day part "05" and month part "03"
     * give "5 Maret" followed by the year part as written.
     */
    public String getTanggalIndonesia(String tanggal) {
        String[] split = tanggal.split("-");
        return Integer.parseInt(split[2]) + " " + getNamaBulan(Integer.parseInt(split[1])) + " " + split[0];
    }

    /**
     * Name of the current month from the two-digit text of getBulanOnly, e.g. "08" gives
     * "Agustus".
     */
    public String getNamaBulan() {
        String bln = getBulanOnly();
        if (bln.equalsIgnoreCase("01") || bln.equalsIgnoreCase("1")) {
            return "Januari";
        }
        if (bln.equalsIgnoreCase("02") || bln.equalsIgnoreCase("2")) {
            return "Pebruari";
        }
        if (bln.equalsIgnoreCase("03") || bln.equalsIgnoreCase("3")) {
            return "Maret";
        }
        if (bln.equalsIgnoreCase("04") || bln.equalsIgnoreCase("4")) {
            return "April";
        }
        if (bln.equalsIgnoreCase("05") || bln.equalsIgnoreCase("5")) {
            return "Mei";
        }
        if (bln.equalsIgnoreCase("06") || bln.equalsIgnoreCase("6")) {
            return "Juni";
        }
        if (bln.equalsIgnoreCase("07") || bln.equalsIgnoreCase("7")) {
            return "Juli";
        }
        if (bln.equalsIgnoreCase("08") || bln.equalsIgnoreCase("8")) {
            return "Agustus";
        }
        if (bln.equalsIgnoreCase("09") || bln.equalsIgnoreCase("9")) {
            return "September";
        }
        if (bln.equalsIgnoreCase("10")) {
            return "Oktober";
        }
        if (bln.equalsIgnoreCase("11")) {
            return "November";
        }
        if (bln.equalsIgnoreCase("12")) {
            return "Desember";
        }
        return "";
    }

    /**
     * Matching ignores case and also accepts Februari and Nopember; any unknown name falls back to
     * the current month as two digits, so a caller cannot tell an unknown name from the current
     * month.
     */
    public String getBulanString(String namabulan) {
        if (namabulan.equalsIgnoreCase("Januari")) {
            return "01";
        }
        if (namabulan.equalsIgnoreCase("Pebruari") || namabulan.equalsIgnoreCase("Februari")) {
            return "02";
        }
        if (namabulan.equalsIgnoreCase("Maret")) {
            return "03";
        }
        if (namabulan.equalsIgnoreCase("April")) {
            return "04";
        }
        if (namabulan.equalsIgnoreCase("Mei")) {
            return "05";
        }
        if (namabulan.equalsIgnoreCase("Juni")) {
            return "06";
        }
        if (namabulan.equalsIgnoreCase("Juli")) {
            return "07";
        }
        if (namabulan.equalsIgnoreCase("Agustus")) {
            return "08";
        }
        if (namabulan.equalsIgnoreCase("September")) {
            return "09";
        }
        if (namabulan.equalsIgnoreCase("Oktober")) {
            return "10";
        }
        if (namabulan.equalsIgnoreCase("November") || namabulan.equalsIgnoreCase("Nopember")) {
            return "11";
        }
        if (namabulan.equalsIgnoreCase("Desember")) {
            return "12";
        }
        return getBulanOnly();
    }

    /**
     * Only the Pebruari and November spellings match here; any other name, Februari included,
     * returns the current month number.
     */
    public int getBulanInt(String bulan) {
        if (bulan.equalsIgnoreCase("Januari")) {
            return 1;
        }
        if (bulan.equalsIgnoreCase("Pebruari")) {
            return 2;
        }
        if (bulan.equalsIgnoreCase("Maret")) {
            return 3;
        }
        if (bulan.equalsIgnoreCase("April")) {
            return 4;
        }
        if (bulan.equalsIgnoreCase("Mei")) {
            return 5;
        }
        if (bulan.equalsIgnoreCase("Juni")) {
            return 6;
        }
        if (bulan.equalsIgnoreCase("Juli")) {
            return 7;
        }
        if (bulan.equalsIgnoreCase("Agustus")) {
            return 8;
        }
        if (bulan.equalsIgnoreCase("September")) {
            return 9;
        }
        if (bulan.equalsIgnoreCase("Oktober")) {
            return 10;
        }
        if (bulan.equalsIgnoreCase("November")) {
            return 11;
        }
        if (bulan.equalsIgnoreCase("Desember")) {
            return 12;
        }
        return Integer.parseInt(getBulanOnly());
    }

    /**
     * 24-hour clock, so half past two in the afternoon gives 14:30:00.
     */
    public String getJam() {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    /**
     * Each of these returns one two-digit field of the current time.
     */
    public String getJamOnly() {
        SimpleDateFormat df = new SimpleDateFormat("HH");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    public String getMenitOnly() {
        SimpleDateFormat df = new SimpleDateFormat("mm");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    public String getDetikOnly() {
        SimpleDateFormat df = new SimpleDateFormat("ss");
        Calendar c = Calendar.getInstance();
        c.getTime();
        return df.format(c.getTime());
    }

    /**
     * Adds tambah days, negative to go back, with Calendar rolling over month and year ends;
     * adding 3 to day 30 of a 30-day month gives day 3 of the next month. Unparseable input comes
     * back unchanged.
     */
    public String getTanggal(String tanggal, int tambah) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(df.parse(tanggal));
        } catch (ParseException e) {
            e.printStackTrace();
            return tanggal;
        }
        // Field 5 is Calendar.DATE, so the shift is in whole days.
        calendar.add(5, tambah);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * Returns fromtgl unchanged when it does not match fromFormat, while an invalid pattern string
     * throws IllegalArgumentException uncaught; going from "dd/MM/yyyy" to "yyyy-MM-dd" reorders
     * the same fields.
     */
    public String convertFormat(String fromtgl, String fromFormat, String toFormat) {
        SimpleDateFormat df = new SimpleDateFormat(fromFormat);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(df.parse(fromtgl));
        } catch (ParseException e) {
            e.printStackTrace();
            return fromtgl;
        }
        return new SimpleDateFormat(toFormat).format(calendar.getTime());
    }

    /**
     * Reads only the first two '-' parts as year and month, so yyyy-MM and yyyy-MM-dd both work.
     * February gives 29 whenever the year is divisible by 4, else 28; any month number not listed,
     * including values outside 1 to 12, gives 30.
     */
    public int getJumlahHari(String bulan) {
        String[] split = bulan.split("-");
        int bln = Integer.parseInt(split[1]);
        int thn = Integer.parseInt(split[0]);
        if (bln == 2) {
            return thn % 4 == 0 ? 29 : 28;
        } else if (bln == 1 || bln == 3 || bln == 5 || bln == 7 || bln == 8 || bln == 10 || bln == 12) {
            return 31;
        }
        return 30;
    }

    /**
     * If tanggal splits and its day and month are numeric but the date does not parse, the weekday
     * is "" and the result starts with ", ".
     */
    public String prettyDate(String tanggal) {
        String hari = getNamaHari(tanggal);
        String[] split = tanggal.split("-");
        return hari + ", " + Integer.parseInt(split[2]) + " " + getNamaBulan(Integer.parseInt(split[1])) + " " + split[0];
    }

    /**
     * Both arguments use yyyy-MM-dd HH:mm:ss; the result is tglNEW minus tglOLD in the unit REQ
     * names (HARI, JAM, MENIT or DETIK, any case), truncated toward zero, so a 90-minute gap gives
     * 1 for JAM and 90 for MENIT. Reversed order gives a negative value; an unknown unit, a parse
     * failure or a null argument gives 0, the same as no gap.
     */
    public long selisih(String tglOLD, String tglNEW, String REQ) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d1 = format.parse(tglOLD);
            long diff = format.parse(tglNEW).getTime() - d1.getTime();
            if (REQ.equalsIgnoreCase("HARI")) {
                return TimeUnit.MILLISECONDS.toDays(diff);
            }
            if (REQ.equalsIgnoreCase("JAM")) {
                return TimeUnit.MILLISECONDS.toHours(diff);
            }
            if (REQ.equalsIgnoreCase("MENIT")) {
                return TimeUnit.MILLISECONDS.toMinutes(diff);
            }
            if (REQ.equalsIgnoreCase("DETIK")) {
                return TimeUnit.MILLISECONDS.toSeconds(diff);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Maps 1 to 12 to month names with the Pebruari spelling for 2; any other number gives an
     * empty string.
     */
    public String getNamaBulan(int bulan) {
        if (bulan == 1) {
            return "Januari";
        }
        if (bulan == 2) {
            return "Pebruari";
        }
        if (bulan == 3) {
            return "Maret";
        }
        if (bulan == 4) {
            return "April";
        }
        if (bulan == 5) {
            return "Mei";
        }
        if (bulan == 6) {
            return "Juni";
        }
        if (bulan == 7) {
            return "Juli";
        }
        if (bulan == 8) {
            return "Agustus";
        }
        if (bulan == 9) {
            return "September";
        }
        if (bulan == 10) {
            return "Oktober";
        }
        if (bulan == 11) {
            return "November";
        }
        if (bulan == 12) {
            return "Desember";
        }
        return "";
    }
}
