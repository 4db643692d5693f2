/*
 * Lists records fetched from the server with a search box that filters them locally, and lets a
 * tap open the customer screen for a row. GetData loads the full set into listData each time the
 * page starts or is pulled to refresh. setList copies the matching rows into listDataAktif and
 * builds the adapter from that filtered list, so every keystroke refilters without another
 * request. The floating button opens a screen for choosing a customer.
 */
package com.pridenex.rimo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pridenex.rimo.entity.Komplain;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.KomplainRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener; setList registers this page with each new adapter it
 * builds.
 */
public class KomplainFragment extends Fragment implements KomplainRecyclerAdapter.ItemClickListener {
    EditText textCari;
    RecyclerView recyclerView;
    KomplainRecyclerAdapter adapter;
    /**
     * listData holds everything from the last fetch, and listDataAktif holds only the rows
     * matching the search text. Both start empty so setList can run before any fetch finishes.
     */
    List<Komplain> listData=new ArrayList<>(),listDataAktif=new ArrayList<>();
    LinearLayout layoutKosong;
    SwipeRefreshLayout swipe;
    FloatingActionButton btnTambah;

    public KomplainFragment() {
        // Required empty public constructor
    }
    public static KomplainFragment newInstance(String param1, String param2) {
        KomplainFragment fragment = new KomplainFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_komplain, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutKosong=(LinearLayout)view.findViewById(R.id.layoutKosong);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setVisibility(View.GONE);
        swipe=(SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        // A pull reloads from the server; the search text is kept and applied again when the data
        // arrives.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new KomplainFragment.GetData().execute();
            }
        });
        swipe.measure(16777215, 16);
        btnTambah=(FloatingActionButton)view.findViewById(R.id.btnTambah);
        // Opens KomplainPilihPelangganActivity; this page reloads on return because onStart
        // fetches again.
        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(), KomplainPilihPelangganActivity.class);
                startActivity(intent);
            }
        });
        textCari=(EditText)view.findViewById(R.id.textCari);
        textCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Refilters the rows already fetched on each edit. No network call is made here.
                setList();
            }
        });
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)){
            Thread.setDefaultUncaughtExceptionHandler(new SendError(getActivity()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches on every start, so coming back from another screen shows fresh data.
        new KomplainFragment.GetData().execute();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position refers to the filtered list, so the row is taken from the adapter rather
        // than from listData.
        Komplain komplain=adapter.getItem(position);
        Intent intent=new Intent(getActivity(), KomplainPelangganActivity.class);
        // The customer id is an int on the record and is sent as a string extra, along with the
        // customer number, name and address.
        intent.putExtra("id",""+komplain.pelanggan);
        intent.putExtra("no_plg",komplain.pelanggan_no_plg);
        intent.putExtra("nama",komplain.pelanggan_nama);
        intent.putExtra("alamat",komplain.pelanggan_alamat);
        startActivity(intent);
    }

    class GetData extends AsyncTask<String, String, String> {
        String message="";
        boolean result=false;
        List<Komplain> listBaru; // filled here, put in place on the UI thread
        public GetData(){
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner; onPostExecute stops it unless the page has already left its
            // activity.
            swipe.setRefreshing(true);
        }
        protected String doInBackground(final String... args) {
            // A new list each time, so any failure leaves an empty list rather than stale rows.
            listBaru =new ArrayList<>();
            Network network = new Network(getActivity());
            // When offline no request is made; result stays false and the empty listBaru replaces
            // the old data.
            if (network.isNetworkAvailable()) {

                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                // Only the key and company are sent, so the whole set comes back and all filtering
                // happens on the device.
                params.add(new String[]{"perusahaan",new Sesi().getPerusahaan(getActivity())});

                try {
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"komplain.php",params);
                    if (jsonObject != null) {
                        try {
                            result = jsonObject.getBoolean("result");
                            message = jsonObject.getString("message");
                            if(result){
                                JSONArray D = jsonObject.getJSONArray("data");
                                // A missing or wrongly typed key throws JSONException, and the
                                // catch below ends parsing. Rows added before it stay in listBaru,
                                // but result is set to false, so the error is toasted.
                                for(int a = 0; a<D.length();a++){
                                    JSONObject c = D.getJSONObject(a);
                                    Komplain komplain=new Komplain();
                                    komplain.id=c.getInt("id");
                                    komplain.tanggal=c.getString("tanggal");
                                    komplain.pelanggan=c.getInt("pelanggan");
                                    komplain.pelanggan_no_plg=c.getString("pelanggan_no_plg");
                                    komplain.pelanggan_nama=c.getString("pelanggan_nama");
                                    komplain.pelanggan_alamat=c.getString("pelanggan_alamat");
                                    komplain.masalah=c.getString("masalah");
                                    komplain.user=c.getInt("user");
                                    komplain.user_nama=c.getString("user_nama");
                                    komplain.tgl_perbaikan=c.getString("tgl_perbaikan");
                                    komplain.solusi=c.getString("solusi");
                                    komplain.status=c.getInt("status");
                                    listBaru.add(komplain);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = false;
                            message = e.toString();
                        }
                    }
                } catch (Exception e) {
                    // Errors from the request itself keep result false and put the exception text
                    // in message for the toast.
                    e.printStackTrace();
                    message = e.toString();
                }
            }
            return null;
        }
        protected void onPostExecute(String file_url) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            swipe.setRefreshing(false);
            // Swapped in on the UI thread so setList and the text watcher never see a list that is
            // still being filled.
            listData = listBaru;
            // Only a failed load produces a toast, showing either the server's message or the
            // exception text.
            if (!result) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            setList();
        }
    }

    private void setList(){
        //filter
        String keterangan=textCari.getText().toString().toLowerCase();
        // The query is lowercased once and each field is lowercased before matching, so the search
        // ignores case. An empty query is contained in every string, so it keeps all rows.
        listDataAktif =new ArrayList<>();
        for (int a = 0; a< listData.size(); a++){
            // A row stays if any of five fields contains the query. For example, "ab" matches a
            // nama of "xAbc" because both sides are lowercased.
            boolean tanggal=listData.get(a).tanggal.toLowerCase().contains(keterangan);
            boolean no_plg=listData.get(a).pelanggan_no_plg.toLowerCase().contains(keterangan);
            boolean nama=listData.get(a).pelanggan_nama.toLowerCase().contains(keterangan);
            boolean alamat=listData.get(a).pelanggan_alamat.toLowerCase().contains(keterangan);
            boolean masalah=listData.get(a).masalah.toLowerCase().contains(keterangan);
            if(tanggal || no_plg || nama || alamat || masalah){
                listDataAktif.add(listData.get(a));
            }
        }
        // set the data in to the RecyclerView
        adapter = new KomplainRecyclerAdapter(getActivity(),listDataAktif);
        // A new adapter is built on every keystroke and every load, so the click listener must be
        // set again each time.
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        // The empty panel depends on the full fetched list, not the filtered one. A query that
        // matches nothing shows an empty list rather than layoutKosong.
        if(listData.isEmpty()){
            layoutKosong.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            layoutKosong.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }
}
