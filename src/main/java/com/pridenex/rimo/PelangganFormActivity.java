/*
 * Shows a form to add or edit one customer, prefilled from the launching intent's extras, and
 * saves it through a server call. On creation, GetData fetches the package list in the background,
 * and setPaket fills the spinner once that finishes. The group comes back from GrupActivity
 * through onActivityResult, and the install date comes from a date picker. The save button checks
 * required fields before starting Simpan. Simpan copies the views into the activity fields on the
 * UI thread, posts them from a worker thread, and shows a success or failure dialog.
 */
package com.pridenex.rimo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pridenex.rimo.entity.Paket;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelangganFormActivity extends AppCompatActivity {
    /**
     * Start as the intent extras and are overwritten by Simpan.onPreExecute before sending; grup
     * and grup_nama also change in onActivityResult, and id decides whether Simpan adds or
     * updates.
     */
    String id, no_plg, nama, alamat, hp, tgl_pasang, paket, namapaket, sn, grup, grup_nama, ip;

    EditText textNoPlg, textNama, textAlamat, textHp, textSn, textIp;
    TextView textTglPasang, textGrup;
    Spinner spinnerPaket;
    Button btnSimpan;

    /**
     * Replaced by GetData.onPreExecute, filled by its background thread, then read on the UI
     * thread by setPaket and by both save paths to turn a package name into its id.
     */
    List<Paket> listPaket = new ArrayList<Paket>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pelanggan_form);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // getStringExtra returns null for any extra the caller did not put, so a missing extra
        // leaves its field null.
        id = getIntent().getStringExtra("id");
        no_plg = getIntent().getStringExtra("no_plg");
        nama = getIntent().getStringExtra("nama");
        alamat = getIntent().getStringExtra("alamat");
        hp = getIntent().getStringExtra("hp");
        tgl_pasang = getIntent().getStringExtra("tgl_pasang");
        paket = getIntent().getStringExtra("paket");
        namapaket = getIntent().getStringExtra("namapaket");
        sn = getIntent().getStringExtra("sn");
        grup = getIntent().getStringExtra("grup");
        grup_nama = getIntent().getStringExtra("grup_nama");
        ip = getIntent().getStringExtra("ip");

        textNoPlg = (EditText) findViewById(R.id.textNoPlg);
        textNama = (EditText) findViewById(R.id.textNama);
        textAlamat = (EditText) findViewById(R.id.textAlamat);
        textHp = (EditText) findViewById(R.id.textHp);
        textSn = (EditText) findViewById(R.id.textSn);
        textTglPasang = (TextView) findViewById(R.id.textTglPasang);
        spinnerPaket = (Spinner) findViewById(R.id.spinnerPaket);
        textGrup = (TextView) findViewById(R.id.textGrup);
        textIp = (EditText) findViewById(R.id.textIp);

        textNoPlg.setText(no_plg);
        textNama.setText(nama);
        textAlamat.setText(alamat);
        textHp.setText(hp);
        textSn.setText(sn);
        textTglPasang.setText(tgl_pasang);
        textGrup.setText(grup_nama);
        textIp.setText(ip);

        // Request code 1 here is the one onActivityResult checks for before taking the chosen
        // group.
        textGrup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PelangganFormActivity.this, GrupActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        textTglPasang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current text seeds the picker; if it does not parse as yyyy-MM-dd (for
                // example an empty field), the ParseException is only printed and the calendar
                // keeps the current time, so the picker opens on today.
                final String date = textTglPasang.getText().toString();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();

                try {
                    calendar.setTime(dateFormat.parse(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // DatePicker reports month zero-based, so onDateSet adds one and zero-pads month
                // and day to rebuild a yyyy-MM-dd string matching the format parsed above.
                DatePickerDialog datePickerDialog = new DatePickerDialog(PelangganFormActivity.this, R.style.TimePickerTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        String realDate;

                        realDate = year+"";

                        // For example month index 2 and day 5 append "-03" and then "-05" to the
                        // year.
                        if (month+1<10) {
                            realDate += "-0"+(month+1);
                        } else {
                            realDate += "-"+(month+1);
                        }

                        if (day<10) {
                            realDate += "-0"+day;
                        } else {
                            realDate += "-"+day;
                        }

                        textTglPasang.setText(realDate);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();

            }
        });

        btnSimpan = (Button) findViewById(R.id.btnSimpan);
        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals serve only the checks below; Simpan reads the views again itself in
                // onPreExecute.
                String no_plg = textNoPlg.getText().toString();
                String nama = textNama.getText().toString();
                String alamat = textAlamat.getText().toString();
                String hp = textHp.getText().toString();
                String sn = textSn.getText().toString();
                String tgl_pasang = textTglPasang.getText().toString();
                Object selectedPaket = spinnerPaket.getSelectedItem();
                String paket = selectedPaket != null ? selectedPaket.toString() : "";
                String ip = textIp.getText().toString();

                // Replace the selected package name with its id
                for (int i=0; i<listPaket.size(); i++) {
                    // If two packages share a name, the last one's id wins; if no name matches,
                    // paket keeps the name text, which is non-empty and passes the check.
                    if (listPaket.get(i).nama.equals(paket)) {
                        paket = listPaket.get(i).id+"";
                    }
                }

                // Fields are checked in this order, and only the first empty one gets a toast and
                // focus; sn and the group are not checked.
                if (no_plg.equals("")) {
                    Toast.makeText(PelangganFormActivity.this, "Masukkan no pelanggan", Toast.LENGTH_SHORT).show();
                    textNoPlg.requestFocus();
                } else if (nama.equals("")) {
                    Toast.makeText(PelangganFormActivity.this, "Masukkan nama", Toast.LENGTH_SHORT).show();
                    textNama.requestFocus();
                } else if (alamat.equals("")) {
                    Toast.makeText(PelangganFormActivity.this, "Masukkan alamat", Toast.LENGTH_SHORT).show();
                    textAlamat.requestFocus();
                } else if (hp.equals("")) {
                    Toast.makeText(PelangganFormActivity.this, "Masukkan no HP", Toast.LENGTH_SHORT).show();
                    textHp.requestFocus();
                } else if (tgl_pasang.equals("")) {
                    Toast.makeText(PelangganFormActivity.this, "Masukkan tanggal pasang", Toast.LENGTH_SHORT).show();
                    textTglPasang.requestFocus();
                } else if (paket.equals("")) {
                    Toast.makeText(PelangganFormActivity.this, "Pilih paket", Toast.LENGTH_SHORT).show();
                } else if (ip.equals("")) {
                    Toast.makeText(PelangganFormActivity.this, "Masukkan IP Address", Toast.LENGTH_SHORT).show();
                    textIp.requestFocus();
                } else {
                    new Simpan().execute();
                }
            }
        });

        // Runs at each creation; the spinner stays empty until GetData's onPostExecute calls
        // setPaket.
        new GetData().execute();

        // Installs a new SendError only when the current default handler is not already one, so
        // later creations keep the existing handler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate just closes the form without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the spinner entries in list order and preselects the one whose name equals namapaket;
     * when none matches, currentPaket stays empty and the spinner keeps its default first
     * position.
     */
    private void setPaket() {
        String listPaketAll[] = new String[listPaket.size()];
        String currentPaket = "";

        for (int i=0; i<listPaket.size(); i++) {
            listPaketAll[i] = listPaket.get(i).nama;

            if (namapaket.equals(listPaket.get(i).nama)) {
                currentPaket = listPaket.get(i).nama;
            }
        }

        ArrayAdapter adapterPaket = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listPaketAll);
        spinnerPaket.setAdapter(adapterPaket);

        if (!currentPaket.equals("")) {
            // getPosition returns the first entry with this name, so a duplicated name selects its
            // first occurrence.
            spinnerPaket.setSelection(adapterPaket.getPosition(currentPaket));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to request code 1 updates the group; a cancelled pick keeps the
        // previous grup and its label.
        if (requestCode==1 && resultCode==RESULT_OK) {
            grup = data.getStringExtra("id");
            grup_nama = data.getStringExtra("nama");
            textGrup.setText(grup_nama);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** TASK **/
    class GetData extends AsyncTask<String, String, String> {
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the UI
         * thread.
         */
        boolean result = false;
        String message = "";
        Dialog dialogLoading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A non-cancelable full-screen dialog covers the form until onPostExecute dismisses
            // it.
            dialogLoading = new Dialog(PelangganFormActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();

            // The list is replaced before the background work starts, so a repeated run does not
            // keep old entries.
            listPaket = new ArrayList<Paket>();
        }

        @Override
        protected String doInBackground(String... params) {
            Network network = new Network(PelangganFormActivity.this);
            // When isNetworkAvailable is false nothing is requested, and onPostExecute sees result
            // false with an empty message.
            if(network.isNetworkAvailable()) {
                List<String[]> postData = new ArrayList<String[]>();
                postData.add(new String[]{"key", KonfigSistem.TOKEN});
                postData.add(new String[]{"perusahaan", new Sesi().getPerusahaan(PelangganFormActivity.this)});

                try {
                    HttpsConnection httpsConnection = new HttpsConnection();
                    JSONObject jsonObject = httpsConnection.request(KonfigSistem.SERVER_API + "paket.php", postData);
                    // A null response returns with result false and message empty.
                    if(jsonObject == null){
                        return null;
                    }

                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");

                        if (result) {
                            // Each entry must have an integer id and a string nama; the first
                            // entry that lacks either ends the loop through the JSONException
                            // below.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            for (int i=0; i<jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);

                                Paket paket = new Paket();
                                paket.id = object.getInt("id");
                                paket.nama = object.getString("nama");

                                listPaket.add(paket);
                            }
                        }
                    } catch (JSONException e) {
                        // the package list stays as far as it was read, and the error is shown
                        result = false;
                        message = e.toString();
                    }
                } catch (Exception e) {
                    // the package list stays empty, and the error is shown
                    message = e.toString();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            dialogLoading.dismiss();
            // setPaket runs whether or not loading worked, so the spinner shows whatever packages
            // were read, possibly none.
            if (!result) Toast.makeText(PelangganFormActivity.this, message, Toast.LENGTH_SHORT).show();
            setPaket();
        }
    }

    /**
     * Saves the form; it expects the validation in the save button's listener to have passed and
     * listPaket to be loaded for the name-to-id mapping.
     */
    class Simpan extends AsyncTask<String, String, String> {
        boolean result = false;
        String message = "";
        Dialog dialogLoading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogLoading = new Dialog(PelangganFormActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();

            // Views are read here on the UI thread because doInBackground runs on a worker thread;
            // the values travel through the activity fields.
            no_plg = textNoPlg.getText().toString();
            nama = textNama.getText().toString();
            alamat = textAlamat.getText().toString();
            hp = textHp.getText().toString();
            tgl_pasang = textTglPasang.getText().toString();
            paket = spinnerPaket.getSelectedItem().toString();
            sn = textSn.getText().toString();
            ip = textIp.getText().toString();

            // Same mapping as in the save button's listener: a matching name becomes its id, and
            // otherwise the name text is sent.
            for (int i=0; i<listPaket.size(); i++) {
                if (listPaket.get(i).nama.equals(paket)) {
                    paket = listPaket.get(i).id+"";
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            Network network = new Network(PelangganFormActivity.this);
            if(network.isNetworkAvailable()) {
                List<String[]> postData = new ArrayList<String[]>();
                postData.add(new String[]{"key", KonfigSistem.TOKEN});
                postData.add(new String[]{"perusahaan", new Sesi().getPerusahaan(PelangganFormActivity.this)});
                // id and grup are not read from views; they come from the intent or from
                // onActivityResult.
                postData.add(new String[]{"id", id});
                postData.add(new String[]{"no_plg", no_plg});
                postData.add(new String[]{"nama", nama});
                postData.add(new String[]{"alamat", alamat});
                postData.add(new String[]{"hp", hp});
                postData.add(new String[]{"tgl_pasang", tgl_pasang});
                postData.add(new String[]{"paket", paket});
                postData.add(new String[]{"sn", sn});
                postData.add(new String[]{"grup", grup});
                postData.add(new String[]{"ip", ip});

                try {
                    HttpsConnection httpsConnection = new HttpsConnection();
                    JSONObject jsonObject;
                    // An empty id sends the data to pelanggan_tambah.php, and any other id sends
                    // it to pelanggan_ubah.php.
                    if (id.equals("")) {
                        jsonObject = httpsConnection.request(KonfigSistem.SERVER_API + "pelanggan_tambah.php", postData);
                    } else {
                        jsonObject = httpsConnection.request(KonfigSistem.SERVER_API + "pelanggan_ubah.php", postData);
                    }

                    // A null response returns with result false, so the failure dialog shows with
                    // the still-empty message.
                    if(jsonObject == null){
                        return null;
                    }

                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {
                        // ignored; result stays as far as it was read
                    }
                } catch (Exception e) {
                    // ignored; result stays false
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            dialogLoading.dismiss();

            // On success, OK dismisses the dialog and finishes the activity, returning to the
            // screen that opened it.
            if (result) {
                final Dialog dialog = new Dialog(PelangganFormActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);

                textJudul.setText("Sukses");
                textPesan.setText("Data berhasil disimpan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });

                dialog.show();
            } else {
                // On failure the server's message, or an empty one, is shown and the form stays
                // open for another try.
                final Dialog dialog = new Dialog(PelangganFormActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);

                textJudul.setText("Gagal");
                textPesan.setText(message);

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }
}
