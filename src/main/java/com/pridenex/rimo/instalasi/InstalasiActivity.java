package com.pridenex.rimo.instalasi;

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

import com.pridenex.rimo.HistoryPemasanganActivity;
import com.pridenex.rimo.R;
import com.pridenex.rimo.Sesi;
import com.pridenex.rimo.entity.Pelangganbaru;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.PelangganbaruRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The installer's start screen: the new-customer requests from pelangganbaru.php. A tap opens the
 * request in InstalasiDetailActivity; the History item opens HistoryPemasanganActivity.
 */
public class InstalasiActivity extends AppCompatActivity implements PelangganbaruRecyclerAdapter.ItemClickListener {
    LinearLayout layoutKosong;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipe;
    PelangganbaruRecyclerAdapter adapter;
    List<Pelangganbaru> listData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instalasi);

        // The detail screen writes its photos into DIR_ROOT, so the folder must exist first.
        new File(KonfigSistem.DIR_ROOT).mkdirs();

        layoutKosong = (LinearLayout) findViewById(R.id.layoutKosong);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setVisibility(View.GONE);
        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetData().execute();
            }
        });
        swipe.measure(16777215, 16);

        //alat pendetek crash
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads each time the screen is shown, so an installation recorded in the detail screen
        // shows on return.
        new GetData().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_instalasi, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuHistory) {
            startActivity(new Intent(this, HistoryPemasanganActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        Pelangganbaru item = adapter.getItem(position);
        Intent intent = new Intent(this, InstalasiDetailActivity.class);
        // InstalasiDetailActivity reads it with getIntExtra, so it must be an int.
        intent.putExtra("id", item.id);
        startActivity(intent);
    }

    private void setList() {
        adapter = new PelangganbaruRecyclerAdapter(this, listData);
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

    class GetData extends AsyncTask<String, String, String> {
        boolean result;
        String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipe.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Replaced before the request, so a failed load shows the empty layout.
            listData = new ArrayList<>();
            result = false;
            if (new Network(InstalasiActivity.this).isNetworkAvailable()) {
                List<String[]> params = new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(InstalasiActivity.this)});

                try {
                    JSONObject json = new HttpsConnection().request(KonfigSistem.SERVER_API + "pelangganbaru.php", params);
                    if (json != null) {
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");
                            if (result) {
                                JSONArray data = json.getJSONArray("data");
                                for (int x = 0; x < data.length(); x++) {
                                    JSONObject object = data.getJSONObject(x);
                                    Pelangganbaru p = new Pelangganbaru();
                                    p.id = object.getInt("id");
                                    p.tanggal = object.getString("tanggal");
                                    p.nama = object.getString("nama");
                                    p.alamat = object.getString("alamat");
                                    p.hp = object.getString("hp");
                                    p.paket = object.getInt("paket");
                                    p.namapaket = object.getString("namapaket");
                                    p.no_plg = object.getString("no_plg");
                                    p.tgl_pasang = object.getString("tgl_pasang");
                                    p.sn = object.getString("sn");
                                    p.user = object.getString("user");
                                    p.namauser = object.getString("namauser");
                                    p.grup = object.getString("grup");
                                    p.namagrup = object.getString("grup_nama");
                                    p.ip = object.getString("ip");
                                    p.catatan = object.getString("catatan");

                                    listData.add(p);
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
            swipe.setRefreshing(false);
            setList();
        }
    }
}
