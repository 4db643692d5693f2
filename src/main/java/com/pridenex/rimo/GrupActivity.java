/*
 * Lists the current company's groups from the server and lets the user pick one to return to the
 * calling screen, or add, rename and delete groups. Three AsyncTask inner classes do the network
 * work. GetData fills listData and builds a fresh adapter. Simpan (add or rename) and Hapus
 * (delete) send a request behind a blocking progress dialog, and re-run GetData only after the
 * user acknowledges a success message. A load starts on every onStart and on each swipe gesture,
 * and every request carries the system token and the company value from Sesi.
 */
package com.pridenex.rimo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pridenex.rimo.entity.Grup;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.GrupRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click and long-click listener, so each adapter built in
 * GetData.onPostExecute reports taps back here.
 */
public class GrupActivity extends AppCompatActivity implements GrupRecyclerAdapter.ItemClickListener, GrupRecyclerAdapter.ItemLongClickListener{

    LinearLayout layoutKosong;
    RecyclerView recyclerView;
    /**
     * Replaced by a new list on each GetData run; onPostExecute builds the adapter from whatever
     * list is current when the task finishes.
     */
    List<Grup> listData;
    /**
     * Rebuilt on every load, so onItemClick and onItemLongClick always index into the rows of the
     * most recent successful adapter.
     */
    GrupRecyclerAdapter adapter;
    SwipeRefreshLayout swipe;
    FloatingActionButton btnTambah;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grup);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        layoutKosong = findViewById(R.id.layoutKosong);
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // Hidden until the first GetData result decides whether the list or the empty layout is
        // shown.
        recyclerView.setVisibility(View.GONE);

        swipe = findViewById(R.id.swipe_refresh_layout);
        // Pulling down starts a fresh GetData, which shows the spinner itself in onPreExecute and
        // hides it in onPostExecute.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetData().execute();
            }
        });
        swipe.measure(0xffffff, 16);

        btnTambah = findViewById(R.id.btnTambah);
        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add dialog; it uses the same layout as the rename dialog built in
                // onItemLongClick, but starts with an empty name field.
                final Dialog dialog = new Dialog(GrupActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_grup);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                // Not cancelable, so only the Batal or Simpan buttons close it and a back press or
                // outside tap does nothing.
                dialog.setCancelable(false);

                final EditText textNama = dialog.findViewById(R.id.textNama);

                View btnBatal = dialog.findViewById(R.id.btnBatal);
                btnBatal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                View btnSimpan = dialog.findViewById(R.id.btnSimpan);
                btnSimpan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only an exactly empty string is rejected; a name made only of spaces is
                        // sent as typed.
                        if (textNama.getText().toString().equals("")) {
                            Toast.makeText(GrupActivity.this, "Masukkan nama", Toast.LENGTH_SHORT).show();
                            textNama.requestFocus();
                        } else {
                            // The empty id makes Simpan call the add endpoint. The input dialog
                            // closes at once because Simpan shows its own progress dialog and
                            // result message.
                            new Simpan("", textNama.getText().toString()).execute();
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        });

        // Installs SendError as the process-wide handler for uncaught exceptions; the instanceof
        // check keeps an already installed SendError from being replaced when this activity is
        // created again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without calling setResult, so the caller receives RESULT_CANCELED
        // and no group.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading here rather than in onCreate refreshes the list every time the screen becomes
        // visible again, for example after returning from another activity.
        new GetData().execute();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the adapter's current list; the id is passed back as a string, so
        // an id of 7 becomes the extra "7".
        Grup grup = adapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("id", ""+grup.id);
        intent.putExtra("nama", grup.nama);
        // Hands the chosen id and name to the activity that started this one, then closes.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onItemLongClick(View view, final int position) {
        // The long press opens a choice dialog: Ubah opens a prefilled rename dialog, Hapus
        // deletes the group, and Batal just closes.
        final Grup grup = adapter.getItem(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(GrupActivity.this);
        builder.setMessage(grup.nama);
        builder.setTitle("");
        builder.setPositiveButton("Ubah", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Rename dialog; grup is captured final so the Simpan handler below can still read
                // its id after this listener returns.
                final Dialog mDialog = new Dialog(GrupActivity.this);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.dialog_grup);
                mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                mDialog.setTitle("");
                mDialog.setCancelable(false);

                final EditText textNama = mDialog.findViewById(R.id.textNama);
                // Prefilled with the current name, so saving it unchanged still sends a rename
                // request.
                textNama.setText(grup.nama);

                View btnBatal = mDialog.findViewById(R.id.btnBatal);
                btnBatal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

                View btnSimpan = mDialog.findViewById(R.id.btnSimpan);
                btnSimpan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (textNama.getText().toString().equals("")) {
                            Toast.makeText(GrupActivity.this, "Masukkan nama", Toast.LENGTH_SHORT).show();
                            textNama.requestFocus();
                        } else {
                            // A non-empty id makes Simpan call the update endpoint instead of the
                            // add endpoint.
                            new Simpan(""+grup.id, textNama.getText().toString()).execute();
                            mDialog.dismiss();
                        }
                    }
                });

                mDialog.show();
            }
        });
        builder.setNegativeButton("Hapus", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The delete request goes out straight from this choice. The list is reloaded only
                // after the user confirms Hapus's success message.
                new Hapus(""+grup.id).execute();
            }
        });
        builder.setNeutralButton("Batal", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();

        return true;
    }

    /**
     * Loads all groups for the company in the background and shows them, or the empty layout when
     * nothing was loaded.
     */
    class GetData extends AsyncTask<String, String, String> {
        boolean result;
        String message = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the spinner is visible for the whole
            // request.
            swipe.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... s) {
            // A new list on every run means that without a network connection, a null reply or a
            // failed request, the empty layout is shown instead of old rows.
            listData = new ArrayList<>();
            result = false;

            // Without a network connection no request is made, and the user sees only the empty
            // layout.
            if (new Network(GrupActivity.this).isNetworkAvailable()) {
                List<String[]> list = new ArrayList<>();
                list.add(new String[]{"key", KonfigSistem.TOKEN});
                list.add(new String[]{"perusahaan", new Sesi().getPerusahaan(GrupActivity.this)});
                try {
                    // The company value from Sesi is sent along with the token, so the server
                    // returns only that company's groups.
                    JSONObject jObject = new HttpsConnection().request(KonfigSistem.SERVER_API + "grup.php", list);
                    if (jObject == null) {

                    } else {
                        try {
                            result = jObject.getBoolean("result");
                            message = jObject.getString("message");
                            // Rows are read only when the server reports success; every entry must
                            // carry an integer id and a string nama.
                            if (result) {
                                JSONArray ja = jObject.getJSONArray("data");
                                for (int a = 0; a < ja.length(); a++) {
                                    JSONObject jo = ja.getJSONObject(a);

                                    Grup grup = new Grup();
                                    grup.id = jo.getInt("id");
                                    grup.nama = jo.getString("nama");

                                    listData.add(grup);
                                }
                            }
                        } catch (JSONException e) {
                            // A missing or mistyped field stops parsing at that entry; the groups
                            // already added stay in listData and are still shown.
                            return null;
                        }
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            swipe.setRefreshing(false);

            // The listeners are attached to each new adapter, so clicks keep working after every
            // reload.
            adapter = new GrupRecyclerAdapter(GrupActivity.this, listData);
            adapter.setClickListener(GrupActivity.this);
            adapter.setLongClickListener(GrupActivity.this);
            recyclerView.setAdapter(adapter);

            // Exactly one of the two views is visible after a load: the empty layout for zero
            // groups, otherwise the list.
            if (listData.isEmpty()) {
                layoutKosong.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                layoutKosong.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Deletes one group by its id on the server and reports the outcome in a dialog.
     */
    class Hapus extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message = "";
        String id;

        Hapus(String _id) {
            id = _id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A full-screen, non-cancelable progress dialog blocks further input until
            // onPostExecute dismisses it.
            dialogLoading = new Dialog(GrupActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... s) {
            // result starts false, so every path that never reads a server reply ends in the error
            // branch of onPostExecute.
            result = false;

            if (new Network(GrupActivity.this).isNetworkAvailable()) {
                List<String[]> list = new ArrayList<>();
                list.add(new String[]{"key", KonfigSistem.TOKEN});
                list.add(new String[]{"perusahaan", new Sesi().getPerusahaan(GrupActivity.this)});
                // The id is the string form of the group's integer id, built in onItemLongClick.
                list.add(new String[]{"id", id});
                try {
                    JSONObject jObject = new HttpsConnection().request(KonfigSistem.SERVER_API + "grup_hapus.php", list);
                    if (jObject == null) {

                    } else {
                        try {
                            result = jObject.getBoolean("result");
                            message = jObject.getString("message");
                        } catch (JSONException e) {
                            // The parse error text becomes the message shown in the error dialog.
                            message = e.toString();
                            return null;
                        }
                    }
                } catch (Exception e) {
                    message = e.toString();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before either result dialog is built, so the two never overlap.
            dialogLoading.dismiss();

            // this.result is the boolean field set in doInBackground; the String parameter of the
            // same name is always null here.
            if (this.result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GrupActivity.this);
                builder.setMessage("Data berhasil dihapus");
                builder.setTitle("");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Reloads only after OK, so the list reflects the deletion once the user
                        // has seen the confirmation.
                        new GetData().execute();
                    }
                });
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();
            } else {
                // Shows the server's message, or the exception text stored in doInBackground, so
                // the user sees why the delete failed.
                AlertDialog.Builder builder = new AlertDialog.Builder(GrupActivity.this);
                builder.setMessage(message);
                builder.setTitle("");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();
            }
        }

    }

    /**
     * Adds a group when id is empty, or renames the group with that id, then reports the outcome
     * in a dialog.
     */
    class Simpan extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message = "";
        String id;
        String nama;

        /**
         * _id is "" for a new group or the existing group's id as a string; _nama has already been
         * checked to be non-empty by the caller.
         */
        Simpan(String _id, String _nama) {
            id = _id;
            nama = _nama;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialogLoading = new Dialog(GrupActivity.this);
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... s) {
            result = false;

            if (new Network(GrupActivity.this).isNetworkAvailable()) {
                List<String[]> list = new ArrayList<>();
                list.add(new String[]{"key", KonfigSistem.TOKEN});
                list.add(new String[]{"perusahaan", new Sesi().getPerusahaan(GrupActivity.this)});
                // The id field is sent on both endpoints, as an empty value when adding.
                list.add(new String[]{"id", id});
                list.add(new String[]{"nama", nama});
                try {
                    JSONObject jObject;
                    // an empty id means a new group, otherwise the existing one is updated
                    if (id.equals("")) {
                        jObject = new HttpsConnection().request(KonfigSistem.SERVER_API + "grup_tambah.php", list);
                    } else {
                        jObject = new HttpsConnection().request(KonfigSistem.SERVER_API + "grup_ubah.php", list);
                    }
                    if (jObject == null) {

                    } else {
                        try {
                            result = jObject.getBoolean("result");
                            message = jObject.getString("message");
                        } catch (JSONException e) {
                            // The exception text replaces the message so the error dialog has
                            // something to show.
                            message = e.toString();
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // A failure in the request itself also ends up in the error dialog, since
                    // result is still false.
                    message = e.toString();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            dialogLoading.dismiss();

            // Same dialog flow as Hapus: on success, OK reloads the list through GetData; on
            // failure, the stored message is shown and nothing is reloaded.
            if (this.result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GrupActivity.this);
                builder.setMessage("Data berhasil disimpan");
                builder.setTitle("");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        new GetData().execute();
                    }
                });
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(GrupActivity.this);
                builder.setMessage(message);
                builder.setTitle("");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.setCancelable(false);
                alert.show();
            }
        }

    }
}
