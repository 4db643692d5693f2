/*
 * Lists the complaints of the current company from komplain.php and lets the technician open one.
 * Each onStart and each pull to refresh runs GetData, which rebuilds listData off the main thread
 * from the JSON "data" array. onPostExecute then calls setList, which builds a fresh adapter and
 * shows either the list or the empty layout. A tap sends the complaint id to
 * MaintenDetailActivity. The History menu item opens HistoryKomplainActivity. onCreate also
 * installs SendError as the default uncaught exception handler unless one is already set.
 */
package com.pridenex.rimo.mainten;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridenex.rimo.HistoryKomplainActivity;
import com.pridenex.rimo.R;
import com.pridenex.rimo.Sesi;
import com.pridenex.rimo.entity.Komplain;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.KomplainRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The maintenance technician's start screen: the complaints from komplain.php. A tap opens the
 * complaint in MaintenDetailActivity; the History item opens HistoryKomplainActivity.
 */
public class MaintenActivity extends AppCompatActivity implements KomplainRecyclerAdapter.ItemClickListener {
    /**
     * Shown instead of recyclerView whenever the last load produced no complaints; setList keeps
     * exactly one of the two visible.
     */
    LinearLayout layoutKosong;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipe;
    KomplainRecyclerAdapter adapter;
    /**
     * Replaced by a new list on every GetData run rather than cleared, so an adapter keeps the
     * list it was built with until setList makes a new one.
     */
    List<Komplain> listData = new ArrayList<>();

    /**
     * Only wires views and listeners; the first load comes from onStart, which always follows
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainten);

        // The detail screen writes its photos into DIR_ROOT, so the folder must exist first.
        new File(KonfigSistem.DIR_ROOT).mkdirs();

        layoutKosong = (LinearLayout) findViewById(R.id.layoutKosong);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);
        // Stays hidden until setList finds at least one complaint.
        recyclerView.setVisibility(View.GONE);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a separate GetData; the list is rebuilt from scratch, not
                // merged with what is shown.
                new GetData().execute();
            }
        });
        swipe.measure(16777215, 16);

        //alat pendetek crash
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            // The instanceof check stops a recreated activity from installing a second SendError
            // over the first.
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads each time the screen is shown, so a fix recorded in the detail screen shows on
        // return.
        new GetData().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mainten, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the History item; any other id is left to the default handling.
        if (item.getItemId() == R.id.menuHistory) {
            startActivity(new Intent(this, HistoryKomplainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position comes from the row's getAdapterPosition and indexes the listData that
        // setList gave this adapter.
        Komplain komplain = adapter.getItem(position);
        Intent intent = new Intent(this, MaintenDetailActivity.class);
        // The complaint id, not the customer; MaintenDetailActivity reads it with getIntExtra.
        intent.putExtra("id", komplain.id);
        startActivity(intent);
    }

    /**
     * Makes a new adapter from the current listData on every load instead of notifying the old
     * one, so this activity is registered again as click listener each time. An empty list covers
     * no network, a null reply, result false and a parse error on the first element alike.
     */
    private void setList() {
        adapter = new KomplainRecyclerAdapter(this, listData);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        if (listData.isEmpty()) {
            layoutKosong.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            layoutKosong.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The AsyncTask's parameters and return value go unused; results travel through the result
     * field and listData.
     */
    class GetData extends AsyncTask<String, String, String> {
        boolean result;
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays on from before the request until onPostExecute, whether or not the
            // load worked.
            swipe.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Replaced before the request, so a failed load shows the empty layout.
            listData = new ArrayList<>();
            result = false;
            // Without a network no request is sent, listData stays empty and the empty layout
            // appears.
            if (new Network(MaintenActivity.this).isNetworkAvailable()) {
                List<String[]> params = new ArrayList<>();
                // Both values go out as name/value pairs: the fixed key and the company stored in
                // the session by Sesi.
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(MaintenActivity.this)});

                try {
                    // A null reply skips parsing and leaves listData empty.
                    JSONObject json = new HttpsConnection().request(KonfigSistem.SERVER_API + "komplain.php", params);
                    if (json != null) {
                        try {
                            // A missing "result" or "message" throws JSONException and skips the
                            // array; result false also skips it.
                            result = json.getBoolean("result");
                            message = json.getString("message");
                            if (result) {
                                JSONArray data = json.getJSONArray("data");
                                // Each element is copied field by field; a missing or mistyped
                                // field throws, ending the loop, so complaints parsed before it
                                // stay in the list. For example, with three elements and a bad
                                // second one, only the first is shown.
                                for (int a = 0; a < data.length(); a++) {
                                    JSONObject c = data.getJSONObject(a);
                                    Komplain komplain = new Komplain();
                                    komplain.id = c.getInt("id");
                                    komplain.tanggal = c.getString("tanggal");
                                    komplain.pelanggan = c.getInt("pelanggan");
                                    komplain.pelanggan_no_plg = c.getString("pelanggan_no_plg");
                                    komplain.pelanggan_nama = c.getString("pelanggan_nama");
                                    komplain.pelanggan_alamat = c.getString("pelanggan_alamat");
                                    komplain.masalah = c.getString("masalah");
                                    komplain.user = c.getInt("user");
                                    komplain.user_nama = c.getString("user_nama");
                                    // Kept as strings exactly as sent; KomplainRecyclerAdapter
                                    // treats an empty tgl_perbaikan as not yet handled, so the
                                    // server must send "" rather than null.
                                    komplain.tgl_perbaikan = c.getString("tgl_perbaikan");
                                    komplain.solusi = c.getString("solusi");
                                    komplain.status = c.getInt("status");
                                    listData.add(komplain);
                                }
                            }
                        } catch (JSONException e) { }
                    }
                } catch (Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the main thread, which is why the views are only touched here
            // and in setList.
            swipe.setRefreshing(false);
            setList();
        }
    }
}
