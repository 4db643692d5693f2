/*
 * Derives a per-device serial and an activation code from a device identifier by salted MD5
 * hashing and character picking. getDeviceID supplies the input, getNoSeri hashes it twice into a
 * dashed serial, and getAktivasi hashes that serial twice into an eight-character code, so one
 * identifier always yields the same pair. isPackageInstalled is a separate package-manager lookup.
 */
package com.pridenex.rimo.fungsi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Register {
    private Context context;

    public Register(Context _context) {
        this.context = _context;
    }

    /**
     * From Android O on only ANDROID_ID is used; older releases prefer the telephony device id
     * when READ_PHONE_STATE is granted, else ANDROID_ID.
     */
    public String getDeviceID() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getNoSeri() {
        String sn = md5(getDeviceID());
        String snx = md5("" + sn.charAt(3) + sn.charAt(9) + sn.charAt(1) + sn.charAt(0) + sn.charAt(7) + sn.charAt(9));
        // Four groups of four characters picked from the second hash, joined by dashes into 19
        // characters; the prints below show them before upper-casing.
        String snSetting = "" + snx.charAt(2) + snx.charAt(8) + snx.charAt(0) + snx.charAt(4) + "-" + snx.charAt(2) + snx.charAt(0) + snx.charAt(1) + snx.charAt(7) + "-" + snx.charAt(6) + snx.charAt(3) + snx.charAt(8) + snx.charAt(2) + "-" + snx.charAt(1) + snx.charAt(5) + snx.charAt(11) + snx.charAt(7);
        System.out.println("ENC : " + snx);
        System.out.println("SERI : " + snSetting);
        return snSetting.toUpperCase();
    }

    public String getAktivasi() {
        String sn = md5(getNoSeri());
        String snAkt = md5("" + sn.charAt(7) + sn.charAt(0) + sn.charAt(3) + sn.charAt(10) + sn.charAt(12) + sn.charAt(4) + sn.charAt(4) + sn.charAt(8));
        String aktivasi = "" + snAkt.charAt(5) + snAkt.charAt(10) + snAkt.charAt(8) + snAkt.charAt(1) + snAkt.charAt(2) + snAkt.charAt(0) + snAkt.charAt(4) + snAkt.charAt(7);
        return aktivasi.toUpperCase();
    }

    /**
     * Wraps s in a fixed prefix and suffix and hashes it with the default charset. Bytes are
     * written by toHexString without zero padding, so 0x0A gives "a" and 0xFF gives "ff", and the
     * result runs 16 to 32 characters, covering index 12, the highest the callers read; if MD5 is
     * unavailable it returns "" and those charAt calls throw.
     */
    public String md5(String s) {
        String s2 = "*$&@#" + s + "^_^";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s2.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte b : messageDigest) {
                hexString.append(Integer.toHexString(b & 255));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Flags 0 request only basic info; NameNotFoundException is the sole signal of absence.
     */
    public boolean isPackageInstalled(String packagename) {
        try {
            context.getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
