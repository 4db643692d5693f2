/*
 * Shows the current company's complaint records for one month; tapping the month label opens a
 * date picker to choose another month. The label text is the shared state: it holds the
 * upper-cased month name and the year, GetData parses it into a year-dash-month value before each
 * request, and the picker writes the new month there before reloading. GetData builds listBaru in
 * the background, swaps it into listData on the UI thread and calls setList. setList rebuilds the
 * adapter and switches between the list and the empty layout; a failed load also shows a toast
 * with the message.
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridenex.rimo.entity.Komplain;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.fungsi.Waktu;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.KomplainRecyclerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryKomplainActivity extends AppCompatActivity {

    /**
     * Holds this activity so the inner classes and listeners can use it as a Context without the
     * qualified HistoryKomplainActivity.this form.
     */
    Activity activity = this;
    LinearLayout layoutKosong;
    RecyclerView recyclerView;
    List<Komplain> listData;
    KomplainRecyclerAdapter adapter;
    SwipeRefreshLayout swipe;
    TextView textBulan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_komplain);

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
        recyclerView.setVisibility(View.GONE);

        swipe = findViewById(R.id.swipe_refresh_layout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetData().execute();
            }
        });
        swipe.measure(0xffffff, 16);

        textBulan = findViewById(R.id.textBulan);
        textBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // text is "<MONTH NAME> <YEAR>"; turn it into "yyyy-MM"
                String strArrtmp[] = textBulan.getText().toString().split(" ");
                String bulanStr = strArrtmp[1]+"-"+new Waktu().getBulanString(strArrtmp[0]);

                // The pattern matches the year-dash-month string built above, so parsing yields
                // the first day of the labelled month.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
                Calendar calendar = Calendar.getInstance();
                try {
                    // If parsing fails, the calendar keeps the current date and the picker opens
                    // on today.
                    calendar.setTime(formatter.parse(bulanStr));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Only the year and month chosen are used; the day from the picker is dropped.
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, R.style.TimePickerTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, so one is added before asking Waktu
                        // for the name; the label is upper-cased to match the text written by
                        // onCreate.
                        String bulanStr = new Waktu().getNamaBulan(monthOfYear+1) + " " + year;
                        textBulan.setText(bulanStr.toUpperCase());

                        new GetData().execute();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        // The initial label is the current month, and it has to be set before the first GetData
        // because onPreExecute parses it.
        textBulan.setText(new Waktu().getNamaBulan().toUpperCase()+" "+new Waktu().getTahunOnly());

        // Loaded once in onCreate; later reloads come only from the swipe gesture or a new month
        // choice.
        new GetData().execute();

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run on the UI thread after listData has been replaced; each call creates a new adapter
     * from the current list.
     */
    private void setList() {
        adapter = new KomplainRecyclerAdapter(activity, listData);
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
        String bulan;
        List<Komplain> listBaru; // filled here, put in place on the UI thread

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            swipe.setRefreshing(true);

            // The label is read on the UI thread in onPreExecute, and only the resulting month
            // string is passed to the background step.
            String strArrtmp[] = textBulan.getText().toString().split(" ");
            bulan = strArrtmp[1]+"-"+new Waktu().getBulanString(strArrtmp[0]);
        }

        @Override
        protected String doInBackground(String... s) {
            // A new list each time, so a failed load shows the empty layout rather than the
            // previous month's rows.
            listBaru = new ArrayList<>();
            result = false;

            if (new Network(activity).isNetworkAvailable()) {
                List<String[]> list = new ArrayList<>();
                list.add(new String[]{"key", KonfigSistem.TOKEN});
                list.add(new String[]{"perusahaan", new Sesi().getPerusahaan(HistoryKomplainActivity.this)});
                // The month selects which complaint records the server returns.
                list.add(new String[]{"bulan", bulan});

                try {
                    JSONObject jObject = new HttpsConnection().request(KonfigSistem.SERVER_API + "komplain_history.php", list);
                    if (jObject == null) {

                    } else {
                        try {
                            result = jObject.getBoolean("result");
                            message = jObject.getString("message");
                            // Each complaint entry must carry all twelve fields with these types;
                            // a missing one ends parsing through the JSONException branch.
                            if (result) {
                                JSONArray ja = jObject.getJSONArray("data");
                                for (int a = 0; a < ja.length(); a++) {
                                    JSONObject jo = ja.getJSONObject(a);

                                    Komplain item = new Komplain();
                                    item.id = jo.getInt("id");
                                    item.tanggal = jo.getString("tanggal");
                                    item.pelanggan = jo.getInt("pelanggan");
                                    item.pelanggan_no_plg = jo.getString("pelanggan_no_plg");
                                    item.pelanggan_nama = jo.getString("pelanggan_nama");
                                    item.pelanggan_alamat = jo.getString("pelanggan_alamat");
                                    item.masalah = jo.getString("masalah");
                                    item.user = jo.getInt("user");
                                    item.user_nama = jo.getString("user_nama");
                                    item.tgl_perbaikan = jo.getString("tgl_perbaikan");
                                    item.solusi = jo.getString("solusi");
                                    item.status = jo.getInt("status");

                                    listBaru.add(item);
                                }
                            }
                        } catch (JSONException e) {
                            // result is reset because the server may already have reported
                            // success; this way the toast shows the parse error while the entries
                            // parsed so far are still listed.
                            result = false;
                            message = e.toString();
                            return null;
                        }
                    }
                } catch (Exception e) {
                    // Errors from the request itself leave result false, since it was set false at
                    // the start, so the exception text is shown as a toast.
                    message = e.toString();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            swipe.setRefreshing(false);
            // Swapping the list on the UI thread keeps the adapter from seeing a list that is
            // still being filled in the background.
            listData = listBaru;
            if (!this.result) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

            setList();
        }

    }

}
