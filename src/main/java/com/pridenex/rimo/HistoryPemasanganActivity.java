/*
 * Shows a month's list of records fetched from the server, with a tappable month label that opens
 * a date picker to pick a different month. The label text is the single source of the selected
 * month: both the picker and the background task split it into a month word and a year. Each load
 * runs GetData, which reads the label on the UI thread, fetches and parses rows into listData off
 * it, then calls setList to rebuild the adapter and switch between the list and the empty panel.
 * Pulling the swipe layout or picking a month starts another load.
 */
package com.pridenex.rimo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridenex.rimo.entity.Pelangganbaru;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.fungsi.Waktu;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.PelangganbaruRecyclerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPemasanganActivity extends AppCompatActivity {
    TextView textBulan;
    RecyclerView recyclerView;
    PelangganbaruRecyclerAdapter adapter;
    List<Pelangganbaru> listData;
    /**
     * Set to this screen by the constructor, so inner listeners and the task can use it as a
     * Context without qualifying the outer class.
     */
    Activity activity = null;
    LinearLayout layoutKosong;
    SwipeRefreshLayout swipe;
    public HistoryPemasanganActivity(){
        activity = this;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_pemasangan);
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // only enabled when one exists.
        ActionBar ab=getSupportActionBar();
        if(ab!=null)
            ab.setDisplayHomeAsUpEnabled(true);
        layoutKosong=(LinearLayout)findViewById(R.id.layoutKosong);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);
        // Kept hidden until the first load finishes; setList then shows either the list or
        // layoutKosong.
        recyclerView.setVisibility(View.GONE);
        swipe=(SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
        // Each pull starts a fresh GetData, which reads whatever month the label shows at that
        // moment.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetData().execute();
            }
        });
        swipe.measure(16777215, 16);
        textBulan=(TextView)findViewById(R.id.textBulan);
        textBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is expected as "<month word> <year>". Index 1 is the year and index 0
                // goes through Waktu.getBulanString, giving "year-<result>" for the yyyy-MM parser
                // below. A label with no space makes index 1 throw.
                String _waktu=textBulan.getText().toString();
                String _waktu_split[]=_waktu.split(" ");
                String bulan=_waktu_split[1]+"-"+new Waktu().getBulanString(_waktu_split[0]);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                Calendar calendar=Calendar.getInstance();
                // If parsing fails, the stack trace is printed and calendar keeps the current
                // time, so the picker opens on today instead.
                try {
                    calendar.setTime(sdf.parse(bulan));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed
                // through unchanged. The day is preselected but ignored once a date is set.
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, R.style.TimePickerTheme,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 1 is added before asking Waktu for the
                        // month name. The label is rebuilt in the same "<month> <year>" order that
                        // onPreExecute and the click handler split.
                        String tanggal=new Waktu().getNamaBulan(monthOfYear+1)+" "+year;
                        textBulan.setText(tanggal.toUpperCase());
                        new GetData().execute();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                datePickerDialog.show();
            }
        });
        // Starts on the current month, written in the same word-space-year form the splitting code
        // relies on.
        textBulan.setText(new Waktu().getNamaBulan().toUpperCase()+" "+new Waktu().getTahunOnly());
        new GetData().execute();
        // Installs SendError as the process-wide handler for uncaught exceptions only if one is
        // not already set, so reopening screens does not wrap it again.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)){
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and simply closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a new adapter over listData on every call instead of updating the old one. An empty
     * list shows layoutKosong in place of the RecyclerView.
     */
    private void setList(){
        adapter = new PelangganbaruRecyclerAdapter(this.activity,listData);
        recyclerView.setAdapter(adapter);

        if(listData.isEmpty()){
            layoutKosong.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            layoutKosong.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    class GetData extends AsyncTask<String, String, String> {
        String bulan;
        String message = "";
        boolean result = false;

        public GetData(){
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reads the label here because views may only be touched on the UI thread; bulan is
            // then used by doInBackground.
            swipe.setRefreshing(true);
            String _waktu=textBulan.getText().toString();
            String _waktu_split[]=_waktu.split(" ");
            bulan=_waktu_split[1]+"-"+new Waktu().getBulanString(_waktu_split[0]);
        }

        protected String doInBackground(final String... args) {
            // Replaced at the start of every load, so a failed or offline request ends with an
            // empty list and the empty panel.
            listData = new ArrayList<>();

            Network network = new Network(HistoryPemasanganActivity.this.activity);

            // When the network is not available no request is made and the empty list is shown.
            if (network.isNetworkAvailable()) {

                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan",new Sesi().getPerusahaan(HistoryPemasanganActivity.this)});
                params.add(new String[]{"bulan",bulan});
                try {
                    // Sends the key, the company from Sesi and the month as "year-month". Any
                    // exception from the request is swallowed, leaving the list empty.
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelangganbaru_history.php",params);
                    if (jsonObject != null) {
                        try {
                            result = jsonObject.getBoolean("result");
                            message = jsonObject.getString("message");

                            if(result){
                                JSONArray D = jsonObject.getJSONArray("data");
                                // Every field is read with getInt or getString, which throw if a
                                // key is missing. The catch below then stops the loop, so rows
                                // parsed before the bad one stay in the list and later rows are
                                // dropped.
                                for(int a = 0; a<D.length();a++){
                                    JSONObject c = D.getJSONObject(a);

                                    Pelangganbaru pelangganbaru=new Pelangganbaru();
                                    pelangganbaru.id=c.getInt("id");
                                    pelangganbaru.tanggal=c.getString("tanggal");
                                    pelangganbaru.nama=c.getString("nama");
                                    pelangganbaru.alamat=c.getString("alamat");
                                    pelangganbaru.hp=c.getString("hp");
                                    pelangganbaru.paket=c.getInt("paket");
                                    pelangganbaru.namapaket=c.getString("namapaket");
                                    pelangganbaru.no_plg=c.getString("no_plg");
                                    pelangganbaru.tgl_pasang=c.getString("tgl_pasang");
                                    pelangganbaru.sn=c.getString("sn");
                                    pelangganbaru.user=c.getString("user");
                                    pelangganbaru.namauser=c.getString("namauser");
                                    pelangganbaru.status=c.getString("status");
                                    pelangganbaru.catatan=c.getString("catatan");
                                    listData.add(pelangganbaru);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (Exception e) {
                }
            }

            return null;
        }

        /**
         * Always stops the refresh spinner and redraws, whatever the result; message is not shown
         * to the user.
         */
        protected void onPostExecute(String file_url) {
            swipe.setRefreshing(false);
            setList();
        }
    }
}
