/*
 * Lists the Komplain entries of one pelanggan and lets the user add, handle, approve and delete
 * them through a remote API. onCreate reads the pelanggan from the launching Intent, fills the
 * header and starts GetData. GetData loads every entry for that pelanggan, splits them by status
 * into an open list and a history list, and draws one inflated row per entry. Each write action
 * runs its own AsyncTask (Tambah, Ditangani, Acc, Hapus) that posts name/value pairs, shows the
 * outcome in a full-screen dialog and, after a confirmed success, starts a fresh GetData so the
 * screen is rebuilt from the server. Every task hands its outcome over in its own result and
 * message fields; its String return value is always null.
 */
package com.pridenex.rimo;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pridenex.rimo.entity.Komplain;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KomplainPelangganActivity extends AppCompatActivity {

    /**
     * Reads the four Intent extras, binds the views and header text, wires the add button, then
     * starts the first GetData load. The views must be bound before GetData runs, because its
     * onPostExecute writes into the layouts found here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_komplain_pelanggan);

        // show back button on action toolbar
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // enabled only when one exists. Its clicks arrive in onOptionsItemSelected as
        // android.R.id.home.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The id extra is kept as a String and sent unchanged as the pelanggan parameter by
        // GetData and Tambah; the other three extras are only displayed. getStringExtra gives null
        // for an extra the Intent lacks.
        pelanggan = getIntent().getStringExtra("id");
        pelanggan_no_plg = getIntent().getStringExtra("no_plg");
        pelanggan_nama = getIntent().getStringExtra("nama");
        pelanggan_alamat = getIntent().getStringExtra("alamat");

        textPelangganNoPlg = (TextView) findViewById(R.id.textPelangganNoPlg);
        textPelangganNama = (TextView) findViewById(R.id.textPelangganNama);
        textPelangganAlamat = (TextView) findViewById(R.id.textPelangganAlamat);
        layoutKomplain = (LinearLayout) findViewById(R.id.layoutKomplain);
        layoutRiwayatKomplain = (LinearLayout) findViewById(R.id.layoutRiwayatKomplain);
        mainLayoutKomplain = (LinearLayout) findViewById(R.id.mainLayoutKomplain);
        mainLayoutRiwayatKomplain = (LinearLayout) findViewById(R.id.mainLayoutRiwayatKomplain);
        btnTambah = (Button) findViewById(R.id.btnTambah);

        // The header is filled once here; later GetData reloads rebuild only the two lists, never
        // these three fields.
        textPelangganNoPlg.setText(pelanggan_no_plg);
        textPelangganNama.setText(pelanggan_nama);
        textPelangganAlamat.setText(pelanggan_alamat);

        // Each click builds a new input dialog. Tambah receives the dialog itself so it can close
        // it only after a confirmed save, which keeps the typed text in place after a failure.
        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // tambah komplain
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                // requestWindowFeature has to come before setContentView, because Android rejects
                // feature requests once content is set. Every dialog in this class keeps the same
                // order.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_masalah);
                // A window stretched to full size with a transparent background leaves the dialog
                // layout's own views as the only visible content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                // Not cancelable, so the back key and outside touches do nothing; the dialog
                // closes only through its buttons or through Tambah's success path.
                dialog.setCancelable(false);

                final EditText textMasalah = (EditText) dialog.findViewById(R.id.textMasalah);
                View btnBatal = dialog.findViewById(R.id.btnBatal);
                View btnSimpan = dialog.findViewById(R.id.btnSimpan);

                btnBatal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                btnSimpan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a truly empty field is rejected. equalsIgnoreCase("") has no
                        // letters to compare and does not trim, so an input of two spaces passes
                        // and is sent as masalah.
                        if (textMasalah.getText().toString().equalsIgnoreCase(""))
                        {
                            Toast.makeText(KomplainPelangganActivity.this, "Masukkan uraian permasalahan pelanggan", Toast.LENGTH_SHORT).show();
                        } else {
                            // A new task is created on each press, because an AsyncTask instance
                            // can run only once. A second press after a failure therefore gets a
                            // fresh Tambah.
                            new Tambah(textMasalah.getText().toString(), dialog).execute();
                        }
                    }
                });
                dialog.show();
            }
        });

        // First load. Every later reload comes from the OK button of a success dialog in Hapus,
        // Tambah, Ditangani or Acc.
        new GetData().execute();

        // Set uncaughtExceptionHandler
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            // Installed only when the current default handler is not already a SendError, so
            // recreating this activity does not replace one SendError with another. The default
            // handler is process-wide and stays set after this activity finishes.
            Thread.setDefaultUncaughtExceptionHandler(new SendError(KomplainPelangganActivity.this));
        }
    }

    /**
     * Handles only the up arrow: it finishes the activity and returns true to mark the event
     * consumed. Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The same object as KomplainPelangganActivity.this. The long-click and approve handlers use
     * it for their Toast and dialogs.
     */
    Activity activity = this;

    /**
     * Filled from the Intent in onCreate. pelanggan is the id posted to the API; the other three
     * only feed the header TextViews.
     */
    String pelanggan;
    String pelanggan_no_plg;
    String pelanggan_nama;
    String pelanggan_alamat;

    /**
     * View references bound in onCreate. layoutKomplain and layoutRiwayatKomplain receive the
     * rows, and each mainLayout container is hidden as a whole when its list is empty.
     */
    TextView textPelangganNoPlg;
    TextView textPelangganNama;
    TextView textPelangganAlamat;
    LinearLayout layoutKomplain;
    LinearLayout layoutRiwayatKomplain;
    LinearLayout mainLayoutKomplain;
    LinearLayout mainLayoutRiwayatKomplain;
    Button btnTambah;

    /**
     * Loads every Komplain for this pelanggan and rebuilds both sections. onPreExecute shows a
     * blocking progress dialog and swaps in fresh lists; doInBackground fills them from
     * komplain_pelanggan.php; onPostExecute clears the row containers and inflates one row per
     * entry. Each run therefore fully replaces the previous screen.
     */
    class GetData extends AsyncTask<String, String, String> {

        /**
         * Outcome handed from doInBackground to onPostExecute. The String return value is always
         * null and is never read; message is shown in a Toast whenever result is false.
         */
        boolean result = false;
        String message = "";

        /**
         * Created and shown in onPreExecute and dismissed first thing in onPostExecute. Because it
         * is not cancelable, it blocks input for the whole request.
         */
        Dialog dialogLoading;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogLoading = new Dialog(KomplainPelangganActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();

            // New list objects are created on each run, on the UI thread, before doInBackground
            // starts adding to them. A reload therefore never appends to the entries of the
            // previous load.
            listKomplain = new ArrayList<Komplain>();
            listHistoriKomplain = new ArrayList<Komplain>();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // Reset so that a skipped request, such as one with no network, counts as a failure
            // with an empty message.
            result = false;
            Network jaringan = new Network(KomplainPelangganActivity.this);
            // Without a network no request is made. result stays false, so onPostExecute shows a
            // Toast with the empty message and hides both sections.
            if(jaringan.isNetworkAvailable()){
                List<String[]> params = new ArrayList<>();

                // Each parameter is a two-element String array of name and value. The perusahaan
                // value is fetched from Sesi on every run rather than stored.
                params.add(new String[] {"key", KonfigSistem.TOKEN});
                params.add(new String[] {"perusahaan", new Sesi().getPerusahaan(KomplainPelangganActivity.this)});
                params.add(new String[] {"pelanggan", pelanggan});

                try {
                    HttpsConnection https = new HttpsConnection();
                    // The endpoint is SERVER_API with komplain_pelanggan.php appended. Any
                    // exception thrown by the request lands in the outer catch, whose text becomes
                    // the Toast message.
                    JSONObject json = https.request(KonfigSistem.SERVER_API + "komplain_pelanggan.php", params);
                    // A null reply ends the task with result false and message still empty.
                    if (json == null) {
                        return null;
                    }
                    try {
                        // result is read before message. When result is false the data array is
                        // never read, and the server's message is what the Toast shows.
                        result = json.getBoolean("result");
                        message = json.getString("message");
                        if(result) {
                            JSONArray datas = json.getJSONArray("data");
                            for (int i = 0; i < datas.length(); i++){
                                JSONObject data = datas.getJSONObject(i);
                                // Each field is read with a typed getter. A missing key, or an id,
                                // pelanggan, user or status that is not a number, throws
                                // JSONException and stops the loop at that entry.
                                Komplain komplain = new Komplain();
                                komplain.id = data.getInt("id");
                                komplain.tanggal = data.getString("tanggal");
                                komplain.pelanggan = data.getInt("pelanggan");
                                komplain.pelanggan_no_plg = data.getString("pelanggan_no_plg");
                                komplain.pelanggan_nama = data.getString("pelanggan_nama");
                                komplain.pelanggan_alamat = data.getString("pelanggan_alamat");
                                komplain.masalah = data.getString("masalah");
                                komplain.user = data.getInt("user");
                                komplain.user_nama = data.getString("user_nama");
                                komplain.tgl_perbaikan = data.getString("tgl_perbaikan");
                                komplain.solusi = data.getString("solusi");
                                komplain.status = data.getInt("status");

                                // Status 0 puts the entry in the open list; any other value, such
                                // as 1 or 2, puts it in the history list.
                                if(data.getInt("status") == 0){
                                    listKomplain.add(komplain);
                                } else {
                                    listHistoriKomplain.add(komplain);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException part way through the loop keeps the complaints already
                        // added, and onPostExecute still draws them, along with the error.
                        result = false;
                        message = e.toString();
                        return null;
                    }
                } catch (Exception e) {
                    // result keeps the false set at the start of doInBackground, so onPostExecute
                    // shows this exception text.
                    message = e.toString();
                    return null;
                }
            }
            return null;
        }

        /**
         * With no network, a null reply or a parse error, the lists hold only the entries added
         * before the stop, possibly none. An empty list hides its whole section; a failed load
         * also shows its message.
         */
        @Override
        protected void onPostExecute(String result){
            dialogLoading.dismiss();
            // The parameter named result is the unused null return value and hides the field, so
            // this.result is needed to reach the real outcome.
            if (!this.result) Toast.makeText(KomplainPelangganActivity.this, message, Toast.LENGTH_SHORT).show();
            // Old rows are removed before either list is drawn, so a reload that returns fewer
            // entries leaves no stale rows behind.
            layoutKomplain.removeAllViews();
            layoutRiwayatKomplain.removeAllViews();

            // Open entries. Each row stores its id in textId, and the click, long-click and
            // approve handlers read it back from there instead of holding the Komplain object.
            for(int i = 0; i < listKomplain.size(); i++)
            {
                // Inflated with the container as parent but attachToRoot false. The row takes its
                // layout params from layoutKomplain and is added explicitly at the end of the
                // iteration.
                View listView = getLayoutInflater().inflate(R.layout.list_komplain_pelanggan, layoutKomplain, false);

                final TextView textId = listView.findViewById(R.id.textId);
                TextView textTanggal = (TextView) listView.findViewById(R.id.textTanggal);
                final TextView textMasalah = (TextView) listView.findViewById(R.id.textMasalah);
                final LinearLayout layoutSolusi = (LinearLayout) listView.findViewById(R.id.layoutSolusi);
                final TextView textUser = (TextView) listView.findViewById(R.id.textUser);
                final TextView textTglPerbaikan = (TextView) listView.findViewById(R.id.textTglPerbaikan);
                final TextView textSolusi = (TextView) listView.findViewById(R.id.textSolusi);
                ImageView btnAcc = (ImageView) listView.findViewById(R.id.btnAcc);

                textId.setText(listKomplain.get(i).id+"");
                textTanggal.setText(listKomplain.get(i).tanggal);
                textMasalah.setText(listKomplain.get(i).masalah);
                textTglPerbaikan.setText(listKomplain.get(i).tgl_perbaikan);
                // An empty tgl_perbaikan marks an entry that has not been handled yet. Its
                // solution block is hidden and textTglPerbaikan stays empty, which is exactly what
                // the click handler below tests.
                if(listKomplain.get(i).tgl_perbaikan.equalsIgnoreCase("")) {
                    layoutSolusi.setVisibility(View.GONE);
                } else {
                    layoutSolusi.setVisibility(View.VISIBLE);
                    textUser.setText(listKomplain.get(i).user_nama);
                    textTglPerbaikan.setText(listKomplain.get(i).tgl_perbaikan);
                    textSolusi.setText(listKomplain.get(i).solusi);
                }

                // The handler reads the row's own TextViews at click time, so it sees the values
                // this run drew into the row.
                listView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only an entry whose textTglPerbaikan is empty opens the handling dialog;
                        // a click on a row that is already handled does nothing.
                        if(textTglPerbaikan.getText().toString().equalsIgnoreCase("")){
                            // solusi
                            final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_solusi);
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            dialog.setTitle("");
                            dialog.setCancelable(false);

                            final EditText textSolusi = (EditText) dialog.findViewById(R.id.textSolusi);
                            View btnBatal = dialog.findViewById(R.id.btnBatal);
                            View btnSimpan = dialog.findViewById(R.id.btnSimpan);

                            btnBatal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            btnSimpan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Same empty-only check as the add dialog: text consisting
                                    // only of spaces still passes.
                                    if (textSolusi.getText().toString().equalsIgnoreCase(""))
                                    {
                                        Toast.makeText(KomplainPelangganActivity.this, "Masukkan uraian penanganan", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Passes the row's id text, for example "42" for id 42,
                                        // together with the typed solusi. The dialog stays open
                                        // until OK on the success dialog closes it.
                                        new Ditangani(textId.getText().toString(), textSolusi.getText().toString(), dialog).execute();
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                });

                // A long press asks for delete confirmation. It returns true in both branches, so
                // the press is consumed and does not also fire the row's click handler.
                listView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Allowed when the level string from Sesi contains 1, 2 or 3 anywhere,
                        // because this is a substring check: "2" and "13" pass, while "4" and an
                        // empty level fail.
                        if(!new Sesi().getLevel(KomplainPelangganActivity.this).contains("1") && !new Sesi().getLevel(KomplainPelangganActivity.this).contains("2") && !new Sesi().getLevel(KomplainPelangganActivity.this).contains("3")){
                            Toast.makeText(activity, "Akses ditolak", Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_warning_delete);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setTitle("");
                        dialog.setCancelable(false);
                        TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                        textPesan.setText("Delete data ini?");
                        View btnBatal = dialog.findViewById(R.id.btnBatal);
                        View btnYa = dialog.findViewById(R.id.btnYa);

                        btnBatal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        btnYa.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The confirm dialog is closed right after Hapus starts. Hapus
                                // therefore holds no dialog reference, and its own result dialog
                                // appears next.
                                new Hapus(textId.getText().toString()).execute();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return true;
                    }
                });

                // The row's approve icon. It applies the same level rule as the long press, then
                // opens a confirm dialog whose approve button starts Acc.
                btnAcc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!new Sesi().getLevel(KomplainPelangganActivity.this).contains("1") && !new Sesi().getLevel(KomplainPelangganActivity.this).contains("2") && !new Sesi().getLevel(KomplainPelangganActivity.this).contains("3")){
                            Toast.makeText(KomplainPelangganActivity.this, "Akses ditolak", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_acc);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setTitle("");
                        dialog.setCancelable(false);
                        TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                        textPesan.setText("Komplain telah ditangani");
                        View btnTutup = dialog.findViewById(R.id.btnTutup);
                        // Inside this handler, btnAcc names the button from dialog_acc and hides
                        // the row's ImageView of the same name.
                        View btnAcc = dialog.findViewById(R.id.btnAcc);

                        btnTutup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        btnAcc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Sends the row's id text. The dialog closes at once, and Acc
                                // reports the outcome in its own dialog.
                                new Acc(textId.getText().toString()).execute();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });

                layoutKomplain.addView(listView);
            }

            // The whole open section is hidden when nothing was loaded, and this includes the case
            // of a failed load.
            if(listKomplain.size() == 0){
                mainLayoutKomplain.setVisibility(View.GONE);
            } else {
                mainLayoutKomplain.setVisibility(View.VISIBLE);
            }

            // History entries use the same row layout, with every field filled in at once. They
            // get no click or long-click handlers, so from here they cannot be handled, approved
            // or deleted.
            for(int i = 0; i < listHistoriKomplain.size(); i++)
            {
                View listView = getLayoutInflater().inflate(R.layout.list_komplain_pelanggan, layoutRiwayatKomplain, false);

                final TextView textId = listView.findViewById(R.id.textId);
                TextView textTanggal = (TextView) listView.findViewById(R.id.textTanggal);
                TextView textMasalah = (TextView) listView.findViewById(R.id.textMasalah);
                final TextView textUser = (TextView) listView.findViewById(R.id.textUser);
                final TextView textTglPerbaikan = (TextView) listView.findViewById(R.id.textTglPerbaikan);
                final TextView textSolusi = (TextView) listView.findViewById(R.id.textSolusi);
                ImageView btnAcc = (ImageView) listView.findViewById(R.id.btnAcc);

                textId.setText(listHistoriKomplain.get(i).id+"");
                textTanggal.setText(listHistoriKomplain.get(i).tanggal);
                textMasalah.setText(listHistoriKomplain.get(i).masalah);
                textUser.setText(listHistoriKomplain.get(i).user_nama);
                textTglPerbaikan.setText(listHistoriKomplain.get(i).tgl_perbaikan);
                textSolusi.setText(listHistoriKomplain.get(i).solusi);

                // The approve icon is hidden, since every entry in this list has a status other
                // than 0.
                btnAcc.setVisibility(View.GONE);

                layoutRiwayatKomplain.addView(listView);
            }

            if(listHistoriKomplain.size() == 0){
                mainLayoutRiwayatKomplain.setVisibility(View.GONE);
            } else {
                mainLayoutRiwayatKomplain.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empty lists that last only until the first GetData.onPreExecute replaces them. They are then
     * written on the background thread and read in onPostExecute.
     */
    List<Komplain> listKomplain = new ArrayList<Komplain>();
    List<Komplain> listHistoriKomplain = new ArrayList<Komplain>();

    /**
     * Deletes one entry by id through komplain_hapus.php, then shows a success or failure dialog.
     * Only the OK button on the success dialog reloads the list through GetData.
     */
    class Hapus extends AsyncTask<String, String, String> {

        boolean result = false;
        String message = "";

        Dialog dialogLoading;

        String id;

        /**
         * id is the row's textId text, so the row for id 42 sends "42".
         */
        Hapus(String _id) {
            id = _id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogLoading = new Dialog(KomplainPelangganActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            result = false;
            Network jaringan = new Network(KomplainPelangganActivity.this);
            if(jaringan.isNetworkAvailable()){
                List<String[]> params = new ArrayList<>();

                params.add(new String[] {"key", KonfigSistem.TOKEN});
                params.add(new String[] {"perusahaan", new Sesi().getPerusahaan(KomplainPelangganActivity.this)});
                params.add(new String[] {"id", id});

                try {
                    HttpsConnection https = new HttpsConnection();
                    JSONObject json = https.request(KonfigSistem.SERVER_API + "komplain_hapus.php", params);
                    if (json == null) {
                        return null;
                    }
                    try {
                        // result is assigned before message, so a reply whose result is true but
                        // that has no message still gets the success dialog. message is set only
                        // from a readable reply.
                        result = json.getBoolean("result");
                        message = json.getString("message");
                    } catch (JSONException e) {
                        return null;
                    }
                } catch (Exception e) {
                    // Unlike GetData, the exception text is not kept. After no network, a null
                    // reply or an exception, the failure dialog therefore shows an empty message.
                    return null;
                }
            }
            return null;
        }

        /**
         * The outcome appears in a non-cancelable dialog. The list is refreshed only when OK is
         * pressed after a success, and never after a failure.
         */
        @Override
        protected void onPostExecute(String s){
            dialogLoading.dismiss();
            if(result){
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil dihapus");
                View btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismissed before the reload, so GetData's progress dialog is the only
                        // dialog showing.
                        dialog.dismiss();
                        // reload
                        new GetData().execute();
                    }
                });
                dialog.show();
            } else {
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText(message);
                View btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Posts a new entry for this pelanggan, with the typed masalah, to komplain_tambah.php.
     * mDialog is the input dialog and is closed only by the success dialog's OK button. After a
     * failure it stays open behind the failure dialog with its text kept for another try.
     */
    class Tambah extends AsyncTask<String, String, String> {

        boolean result = false;
        String message = "";

        Dialog dialogLoading;

        String masalah;

        Dialog mDialog;

        Tambah(String _masalah, Dialog _dialog) {
            masalah = _masalah;
            mDialog = _dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogLoading = new Dialog(KomplainPelangganActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            result = false;
            Network jaringan = new Network(KomplainPelangganActivity.this);
            if(jaringan.isNetworkAvailable()){
                List<String[]> params = new ArrayList<>();

                params.add(new String[] {"key", KonfigSistem.TOKEN});
                params.add(new String[] {"perusahaan", new Sesi().getPerusahaan(KomplainPelangganActivity.this)});
                params.add(new String[] {"pelanggan", pelanggan});
                // pelanggan is the activity's field, read on the background thread at the moment
                // the request is built.
                params.add(new String[] {"masalah", masalah});

                try {
                    HttpsConnection https = new HttpsConnection();
                    JSONObject json = https.request(KonfigSistem.SERVER_API + "komplain_tambah.php", params);
                    if (json == null) {
                        return null;
                    }
                    try {
                        result = json.getBoolean("result");
                        message = json.getString("message");
                    } catch (JSONException e) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s){
            dialogLoading.dismiss();
            if(result){
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil disimpan");
                View btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The input dialog is closed here, only after the user acknowledges
                        // success, and then the list is reloaded. Without this call the input
                        // dialog would remain over the refreshed list.
                        mDialog.dismiss();
                        // reload
                        new GetData().execute();
                    }
                });
                dialog.show();
            } else {
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                // The server's message when the reply had result false; empty when the request
                // never produced a readable reply.
                textPesan.setText(message);
                View btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Records handling for one entry by posting its id, the user id from Sesi and the solusi text
     * to komplain_ditangani.php. Like Tambah, it keeps the solusi dialog open until OK on the
     * success dialog, so a failed save keeps the typed text.
     */
    class Ditangani extends AsyncTask<String, String, String> {

        boolean result = false;
        String message = "";

        Dialog dialogLoading;

        String id;
        String solusi;

        Dialog mDialog;

        Ditangani(String _id, String _solusi, Dialog _dialog) {
            id = _id;
            solusi = _solusi;
            mDialog = _dialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogLoading = new Dialog(KomplainPelangganActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            result = false;
            Network jaringan = new Network(KomplainPelangganActivity.this);
            if(jaringan.isNetworkAvailable()){
                List<String[]> params = new ArrayList<>();

                params.add(new String[] {"key", KonfigSistem.TOKEN});
                params.add(new String[] {"perusahaan", new Sesi().getPerusahaan(KomplainPelangganActivity.this)});
                params.add(new String[] {"id", id});
                // user is read from Sesi when the request is built, not passed in through the
                // constructor.
                params.add(new String[] {"user", new Sesi().getId(KomplainPelangganActivity.this)});
                params.add(new String[] {"solusi", solusi});

                try {
                    HttpsConnection https = new HttpsConnection();
                    JSONObject json = https.request(KonfigSistem.SERVER_API + "komplain_ditangani.php", params);
                    if (json == null) {
                        return null;
                    }
                    try {
                        result = json.getBoolean("result");
                        message = json.getString("message");
                    } catch (JSONException e) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s){
            dialogLoading.dismiss();
            if(result){
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil disimpan");
                View btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Closes the solusi dialog and then reloads. If the server now returns a
                        // tgl_perbaikan for the entry, its row shows the solution block and a
                        // click no longer opens this dialog.
                        mDialog.dismiss();
                        // reload
                        new GetData().execute();
                    }
                });
                dialog.show();
            } else {
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText(message);
                View btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Sends one entry id to komplain_acc.php and reports the outcome. The caller has already
     * closed its confirm dialog, so no dialog reference is kept. After OK on success, the reload
     * places the entry in the history section if the server returns it with a non-zero status.
     */
    class Acc extends AsyncTask<String, String, String> {

        boolean result = false;
        String message = "";

        Dialog dialogLoading;

        String id;

        Acc(String _id) {
            id = _id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogLoading = new Dialog(KomplainPelangganActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            result = false;
            Network jaringan = new Network(KomplainPelangganActivity.this);
            if(jaringan.isNetworkAvailable()){
                List<String[]> params = new ArrayList<>();

                params.add(new String[] {"key", KonfigSistem.TOKEN});
                params.add(new String[] {"perusahaan", new Sesi().getPerusahaan(KomplainPelangganActivity.this)});
                params.add(new String[] {"id", id});

                try {
                    HttpsConnection https = new HttpsConnection();
                    // Reply handling is the same as in Hapus: a true result alone is enough for
                    // the success dialog.
                    JSONObject json = https.request(KonfigSistem.SERVER_API + "komplain_acc.php", params);
                    if (json == null) {
                        return null;
                    }
                    try {
                        result = json.getBoolean("result");
                        message = json.getString("message");
                    } catch (JSONException e) {
                        return null;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s){
            dialogLoading.dismiss();
            if(result){
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil disimpan");
                View btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reload after success. After a failure the screen keeps the rows it
                        // already had.
                        dialog.dismiss();
                        // reload
                        new GetData().execute();
                    }
                });
                dialog.show();
            } else {
                final Dialog dialog = new Dialog(KomplainPelangganActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");
                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                // Blank when there was no network or the request threw an exception, since message
                // is never set on those paths.
                textPesan.setText(message);
                View btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setOnClickListener(new View.OnClickListener() {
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
