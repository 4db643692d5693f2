/*
 * Splash screen that logs in again with the credentials held in the session, then opens a screen
 * chosen by the user's level. onCreate writes a fixed perusahaan value to preferences before
 * starting Login. On success Login stores the returned profile in the same preferences.
 * onPostExecute waits two seconds, then routes by the level read through Sesi, or opens
 * LoginActivity when the login failed or could not run.
 */
package com.pridenex.rimo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.instalasi.InstalasiActivity;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.mainten.MaintenActivity;
import com.pridenex.rimo.mitra.MitraActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // permitAll turns off StrictMode checks for this thread, the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences prefs = getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the value is saved before Login starts.
        editor.putString(KonfigSistem.PERUSAHAAN, "riyadnetwork");
        editor.commit();
        new Login().execute();

        //alat pendetek crash
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            // Same guard as elsewhere: SendError is installed only if it is not already the
            // default handler.
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    /**
     * On API 26 and above this always returns ANDROID_ID. Below that it returns TelephonyManager's
     * device id when READ_PHONE_STATE is granted, and ANDROID_ID otherwise.
     */
    public String getDeviceID() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } else {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    class Login extends AsyncTask<String, String, String> {
        boolean result;

        @Override
        protected String doInBackground(String... strings) {
            result = false;
            if (new Network(WelcomeActivity.this).isNetworkAvailable()) {
                List params = new ArrayList();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(WelcomeActivity.this)});
                params.add(new String[]{"username", new Sesi().getUsername(WelcomeActivity.this)});
                params.add(new String[]{"password", new Sesi().getPassword(WelcomeActivity.this)});
                // The device id is sent along with the stored credentials.
                params.add(new String[]{"device", getDeviceID()});
                JSONObject json;
                try {
                    json = new HttpsConnection().request(KonfigSistem.SERVER_API + "login.php", params);
                    // A null reply, a JSON error or a request error all leave result false without
                    // any message, which leads to LoginActivity.
                    if (json == null) {

                    } else {
                        try {
                            result = json.getBoolean("result");
                            // The profile is written only on success; on failure the values stored
                            // before are kept.
                            if (result) {
                                JSONObject data = json.getJSONObject("data");

                                SharedPreferences prefs = getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(KonfigSistem.USER_ID, data.getString("id"));
                                editor.putString(KonfigSistem.USER_NAMA, data.getString("nama"));
                                editor.putString(KonfigSistem.USER_LEVEL, data.getString("level"));
                                // Level "1" is stored as OWNER and "2" as ADMINISTRATOR. Every
                                // other value, such as "4", "5" or "6", is stored as KARYAWAN.
                                if (data.getString("level").equals("1")) {
                                    editor.putString(KonfigSistem.USER_NAMA_LEVEL, "OWNER");
                                } else if (data.getString("level").equals("2")) {
                                    editor.putString(KonfigSistem.USER_NAMA_LEVEL, "ADMINISTRATOR");
                                } else {
                                    editor.putString(KonfigSistem.USER_NAMA_LEVEL, "KARYAWAN");
                                }
                                editor.putString(KonfigSistem.USER_GRUP, data.getString("grup"));
                                editor.putString(KonfigSistem.USER_GRUP_NAMA, data.getString("grup_nama"));
                                // If newlevel or newlevelnama is missing, JSONException is thrown
                                // before commit, so nothing from this reply is saved, but result
                                // is already true and routing uses the level stored before.
                                editor.putString(KonfigSistem.USER_NEW_LEVEL, data.getString("newlevel"));
                                editor.putString(KonfigSistem.USER_NEW_LEVEL_NAMA, data.getString("newlevelnama"));
                                editor.commit();
                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (Exception e) {
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (result) {
                // The two-second delay keeps the splash screen visible before moving on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Tests are substring checks in the order 5, 4, 6. Level "5" opens
                        // MaintenActivity, "4" opens InstalasiActivity, and "1" falls through to
                        // MainActivity.
                        if (new Sesi().getLevel(WelcomeActivity.this).contains("5")) {
                            startActivity(new Intent(WelcomeActivity.this, MaintenActivity.class)); //selanjutnya pindah activity
                        } else if (new Sesi().getLevel(WelcomeActivity.this).contains("4")) {
                            startActivity(new Intent(WelcomeActivity.this, InstalasiActivity.class)); //selanjutnya pindah activity
                        } else if (new Sesi().getLevel(WelcomeActivity.this).contains("6")) {
                            startActivity(new Intent(WelcomeActivity.this, MitraActivity.class)); //selanjutnya pindah activity
                        } else {
                            startActivity(new Intent(WelcomeActivity.this, MainActivity.class)); //selanjutnya pindah activity
                        }
                        // Finishing removes the splash screen from the back stack, so Back does
                        // not return to it.
                        finish(); //aktifity ini selesai
                    }
                }, 2000L);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(WelcomeActivity.this, LoginActivity.class)); //selanjutnya pindah activity
                        finish(); //aktifity ini selesai
                    }
                }, 2000L);
            }
        }
    }
}
