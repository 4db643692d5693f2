/*
 * Shows one Pelanggan record in text views, first from the intent extras and then from a server
 * reload, and offers edit and delete actions that depend on the session level. onCreate reads the
 * extras, fills the views and wires the two buttons. onStart runs GetData, which posts the token,
 * the session's perusahaan value and the id to pelanggan.php; on success it overwrites both the
 * views and the shared string fields. The edit button forwards those shared fields to
 * PelangganFormActivity. The delete button asks for confirmation and then runs Hapus against
 * pelanggan_hapus.php. Both tasks show a blocking progress dialog, and their background step sets
 * flags that onPostExecute reads.
 */
package com.pridenex.rimo;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pridenex.rimo.entity.Pelanggan;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelangganDetailActivity  extends AppCompatActivity {
    /**
     * Last record parsed by GetData. It is null until a load succeeds with a non-empty data array,
     * and a later load that yields no element leaves the earlier record in place.
     */
    Pelanggan pelanggan;
    /**
     * String copies of the record that the edit button forwards. paket and grup are forwarded but
     * never displayed; textPaket and textGrup show namapaket and grup_nama instead.
     */
    String id, no_plg, nama, alamat, hp, tgl_pasang, paket, namapaket, sn, grup, grup_nama, ip;
    TextView textNoPlg, textNama, textAlamat, textHp, textTglPasang, textPaket, textSn, textGrup, textIp;
    Button btnUbah, btnHapus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pelanggan_detail);

        //ubah title bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow this enables is handled in onOptionsItemSelected, which closes the
            // screen.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // These intent values are passed on to the edit form. GetData replaces them with the
        // reloaded record, so the form always opens with the newest values.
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

        textNoPlg = findViewById(R.id.textNoPlg);
        textNama = findViewById(R.id.textNama);
        textAlamat = findViewById(R.id.textAlamat);
        textHp = findViewById(R.id.textHp);
        textTglPasang = findViewById(R.id.textTglPasang);
        textPaket = findViewById(R.id.textPaket);
        textSn = findViewById(R.id.textSn);
        textGrup = findViewById(R.id.textGrup);
        textIp = findViewById(R.id.textIp);

        // Filling the views from the extras right away lets the screen show data before GetData
        // answers; a missing extra arrives as null and shows as empty text.
        textNoPlg.setText(no_plg);
        textNama.setText(nama);
        textAlamat.setText(alamat);
        textHp.setText(hp);
        textTglPasang.setText(tgl_pasang);
        textPaket.setText(namapaket);
        textSn.setText(sn);
        textGrup.setText(grup_nama);
        textIp.setText(ip);

        btnUbah = findViewById(R.id.btnUbah);
        btnUbah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Access is refused unless the session level string contains "1", "2" or "3"
                // anywhere, so a value such as "13" passes on its "1". getLevel is called up to
                // three times per click.
                if (!new Sesi().getLevel(PelangganDetailActivity.this).contains("1")
                        && !new Sesi().getLevel(PelangganDetailActivity.this).contains("2")
                        && !new Sesi().getLevel(PelangganDetailActivity.this).contains("3")
                ) {
                    Toast.makeText(PelangganDetailActivity.this, "Akses ditolak", Toast.LENGTH_SHORT).show();
                } else {
                    // The form gets the current field values, which are the reloaded ones once
                    // GetData has succeeded.
                    Intent intent = new Intent(PelangganDetailActivity.this, PelangganFormActivity.class);
                    intent.putExtra("id", id);
                    intent.putExtra("no_plg", no_plg);
                    intent.putExtra("nama", nama);
                    intent.putExtra("alamat", alamat);
                    intent.putExtra("hp", hp);
                    intent.putExtra("tgl_pasang", tgl_pasang);
                    intent.putExtra("paket", paket);
                    intent.putExtra("namapaket", namapaket);
                    intent.putExtra("sn", sn);
                    intent.putExtra("grup", grup);
                    intent.putExtra("grup_nama", grup_nama);
                    intent.putExtra("ip", ip);
                    startActivity(intent);
                }
            }
        });

        btnHapus = findViewById(R.id.btnHapus);
        btnHapus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!new Sesi().getLevel(PelangganDetailActivity.this).contains("1")
                        && !new Sesi().getLevel(PelangganDetailActivity.this).contains("2")
                        && !new Sesi().getLevel(PelangganDetailActivity.this).contains("3")
                ) {
                    Toast.makeText(PelangganDetailActivity.this, "Akses ditolak", Toast.LENGTH_SHORT).show();
                } else {
                    // The confirmation dialog is not cancelable, so back or an outside tap does
                    // not close it; only Batal or Ya do.
                    final Dialog dialog = new Dialog(PelangganDetailActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_warning_delete);

                    // A full-size window with a transparent background leaves the layout itself to
                    // draw everything visible; the same setup is repeated for each dialog in this
                    // screen.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("");
                    dialog.setCancelable(false);

                    TextView textPesan = dialog.findViewById(R.id.textPesan);
                    textPesan.setText("Delete data ini?");

                    dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Ya starts Hapus with the id read in onCreate and closes the confirmation,
                    // after which the progress dialog from Hapus takes over.
                    dialog.findViewById(R.id.btnYa).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            (new Hapus(id)).execute();
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        // The instanceof check installs SendError only when it is not already the default handler,
        // so a new instance of this screen does not replace one already in place.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    /**
     * onStart runs on first display and again each time the screen comes back to the foreground,
     * for example after the edit form closes, so changes saved there are reloaded here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        new GetData().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow ends the screen just as back would; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes one record by id. doInBackground writes result and message, and onPostExecute, which
     * AsyncTask runs after it on the main thread, reads them to choose the success or failure
     * dialog.
     */
    class Hapus extends AsyncTask<String, String, String> {
        /**
         * Captured when the task is built, so the request uses the id as it was when Ya was
         * pressed.
         */
        String id;
        boolean result = false;
        String message = "";
        Dialog dialogLoading;

        Hapus(String id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog cannot be cancelled and stays up until onPostExecute dismisses
            // it.
            dialogLoading = new Dialog(PelangganDetailActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Reset first so that an offline or failed attempt reports failure.
            result = false;

            // With no network, the request is skipped; result stays false and message stays empty,
            // so the failure dialog shows no text.
            if (new Network(PelangganDetailActivity.this).isNetworkAvailable()) {
                try {
                    List<String[]> dataPost = new ArrayList<>();
                    dataPost.add(new String[] {"key", KonfigSistem.TOKEN});
                    dataPost.add(new String[] {"perusahaan", new Sesi().getPerusahaan(PelangganDetailActivity.this)});
                    dataPost.add(new String[] {"id", this.id});

                    HttpsConnection httpsConnection = new HttpsConnection();
                    JSONObject jsonObject = httpsConnection.request(KonfigSistem.SERVER_API + "pelanggan_hapus.php", dataPost);

                    // A null response ends the task with result still false.
                    if (jsonObject == null) {
                        return null;
                    }

                    try {
                        // result is read before message, so if "message" is missing, result can
                        // already be true; the success dialog is still shown because message is
                        // only used on failure.
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {
                    }
                } catch (Exception e) {
                }
            }

            // The return value is unused; the outcome reaches onPostExecute only through the
            // fields.
            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            if (isDestroyed()) return; // the screen went away while the request ran
            dialogLoading.dismiss();

            // On success, OK also finishes the activity, so the deleted record is not left on
            // screen.
            if (result) {
                final Dialog dialog = new Dialog(PelangganDetailActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");
                TextView textPesan = dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil dihapus");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });

                dialog.show();
            } else {
                // The failure dialog shows the server's message, or empty text when offline, when
                // there was no response or when the reply could not be parsed.
                final Dialog dialog = new Dialog(PelangganDetailActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");
                TextView textPesan = dialog.findViewById(R.id.textPesan);
                textPesan.setText(message);

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Reloads the record for the activity's id and, on success, refreshes the views and the fields
     * the edit button forwards.
     */
    class GetData extends AsyncTask<String, String, String> {
        boolean result = false;
        String message = "";
        Dialog dialogLoading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogLoading = new Dialog(PelangganDetailActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Reset so a failed reload never reuses the outcome of an earlier run; each onStart
            // creates a new task anyway.
            result = false;
            if (new Network(PelangganDetailActivity.this).isNetworkAvailable()) {
                try {
                    List<String[]> dataPost = new ArrayList<>();
                    dataPost.add(new String[] {"key", KonfigSistem.TOKEN});
                    dataPost.add(new String[] {"perusahaan", new Sesi().getPerusahaan(PelangganDetailActivity.this)});
                    // The activity's id is read at run time; nothing in this screen changes it
                    // after onCreate, and the reloaded record's id is not copied back.
                    dataPost.add(new String[] {"id", PelangganDetailActivity.this.id});

                    HttpsConnection httpsConnection = new HttpsConnection();
                    JSONObject jsonObject = httpsConnection.request(KonfigSistem.SERVER_API + "pelanggan.php", dataPost);

                    if (jsonObject == null) {
                        return null;
                    }

                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");

                        // data is parsed only when the server reports success; if "message" is
                        // missing, the exception skips this step, result stays true and pelanggan
                        // keeps its old value.
                        if (result) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            // Each element overwrites pelanggan, so the last one wins; with two
                            // elements, the second is shown. An empty array leaves pelanggan as it
                            // was.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jo = jsonArray.getJSONObject(i);
                                // pelanggan points at the new object before its fields are read,
                                // so a missing or non-numeric field throws here with only the
                                // earlier fields set, while result stays true.
                                pelanggan = new Pelanggan();
                                pelanggan.id = jo.getInt("id");
                                pelanggan.no_plg = jo.getString("no_plg");
                                pelanggan.nama = jo.getString("nama");
                                pelanggan.alamat = jo.getString("alamat");
                                pelanggan.hp = jo.getString("hp");
                                pelanggan.tgl_pasang = jo.getString("tgl_pasang");
                                pelanggan.paket = jo.getInt("paket");
                                pelanggan.namapaket = jo.getString("namapaket");
                                pelanggan.sn = jo.getString("sn");
                                pelanggan.grup = jo.getString("grup");
                                pelanggan.grup_nama = jo.getString("grup_nama");
                                pelanggan.ip = jo.getString("ip");
                            }
                        }
                    } catch (JSONException e) {
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            if (isDestroyed()) return; // the screen went away while the request ran
            dialogLoading.dismiss();

            // The views, and the fields that UBAH passes on, are updated only on success with a
            // record. Otherwise they keep the values taken from the intent.
            if (result && pelanggan != null) {
                textNoPlg.setText(no_plg = pelanggan.no_plg);
                textNama.setText(nama = pelanggan.nama);
                textAlamat.setText(alamat = pelanggan.alamat);
                textHp.setText(hp = pelanggan.hp);
                textTglPasang.setText(tgl_pasang = pelanggan.tgl_pasang);
                textPaket.setText(namapaket = pelanggan.namapaket);
                textSn.setText(sn = pelanggan.sn);
                textGrup.setText(grup_nama = pelanggan.grup_nama);
                textIp.setText(ip = pelanggan.ip);
                // paket is an int in the record and is turned back into a string, for example 5
                // becomes "5", to match the string extra the form receives.
                paket = pelanggan.paket + "";
                grup = pelanggan.grup;
            }
        }
    }
}
