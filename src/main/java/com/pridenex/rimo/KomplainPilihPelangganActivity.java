/*
 * Shows the company's customers in a searchable list so one can be picked for a complaint. A
 * GetData task fetches the list from the server on start and on each swipe. It builds the list on
 * a background thread and swaps it into listData on the UI thread, then setList filters it by the
 * search text into listDataAktif and rebuilds the adapter. Each edit of the search box reruns
 * setList over the last fetched list without another request. Tapping a row passes that customer's
 * fields to KomplainPelangganActivity and closes this screen.
 */
package com.pridenex.rimo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridenex.rimo.entity.Pelanggan;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.PelangganRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KomplainPilihPelangganActivity extends AppCompatActivity implements PelangganRecyclerAdapter.ItemClickListener{
	Activity activity = this;
	
	LinearLayout layoutKosong;
	RecyclerView recyclerView;
	PelangganRecyclerAdapter adapter;
	/**
	 * Full list from the last fetch. It starts empty so setList can run before any data arrives,
	 * and is replaced whole rather than edited in place.
	 */
	List<Pelanggan> listData = new ArrayList<>();
	SwipeRefreshLayout swipe;
	EditText textCari;
	TextView textJmlCari;
	/**
	 * Filtered subset held by the adapter; adapter positions index into this list, not into
	 * listData.
	 */
	List<Pelanggan> listDataAktif;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_komplain_pilih_pelanggan);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		layoutKosong = (LinearLayout) findViewById(R.id.layoutKosong);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
			DividerItemDecoration.VERTICAL));
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setVisibility(View.GONE);
		
		swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Each pull starts a fresh task; its onPreExecute turns the spinner on and its
				// onPostExecute turns it off.
				new GetData().execute();
			}
		});
		swipe.measure(View.MEASURED_SIZE_MASK, View.MEASURED_HEIGHT_STATE_SHIFT);
		
		textCari = (EditText) findViewById(R.id.textCari);
		textJmlCari = (TextView) findViewById(R.id.textJmlCari);
		textCari.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Filtering runs on every edit against the data already in memory, with no server
				// call.
				setList();
			}
		});
		
		new GetData().execute();
		
		//send error
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
			// Installed only when the current default handler is not already a SendError, so
			// opening this screen again keeps the existing one.
			Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onItemClick(View view, int position) {
		// The position comes from the current adapter, which holds listDataAktif, so this is the
		// row picked from the filtered list.
		Pelanggan pelanggan = adapter.getItem(position);
		
		Intent intent = new Intent(activity, KomplainPelangganActivity.class);
		// id is an int turned into a string by concatenation; the other three are passed as they
		// are.
		intent.putExtra("id", pelanggan.id+"");
		intent.putExtra("no_plg", pelanggan.no_plg);
		intent.putExtra("nama", pelanggan.nama);
		intent.putExtra("alamat", pelanggan.alamat);
		startActivity(intent);
		// Finishing here means Back from the complaint screen skips this picker.
		finish();
	}
	
	/**
	 * Rebuilds the visible list from listData using the search text. A row matches on a
	 * case-insensitive substring test across seven fields, and an empty query matches every row
	 * because any string contains "". Example: the query "JL" lowercases to "jl" and keeps a
	 * customer whose alamat is "Jl. Mawar", even if no other field matches.
	 */
	private void setList() {
		boolean no_plg, nama, alamat, hp, tgl_pasang, namapaket, sn;
		String kData = textCari.getText().toString().toLowerCase();
		if (kData.length() == 0){
			textJmlCari.setVisibility(View.GONE);
		}else{
			textJmlCari.setVisibility(View.VISIBLE);
		}
		
		listDataAktif = new ArrayList<>();
		for (int i = 0; i < listData.size(); i++)
		{
			no_plg = listData.get(i).no_plg.toLowerCase().contains(kData);
			nama = listData.get(i).nama.toLowerCase().contains(kData);
			alamat = listData.get(i).alamat.toLowerCase().contains(kData);
			hp = listData.get(i).hp.toLowerCase().contains(kData);
			tgl_pasang = listData.get(i).tgl_pasang.toLowerCase().contains(kData);
			namapaket = listData.get(i).namapaket.toLowerCase().contains(kData);
			sn = listData.get(i).sn.toLowerCase().contains(kData);
			if (no_plg || nama || alamat || hp || tgl_pasang || namapaket || sn){
				listDataAktif.add(listData.get(i));
			}
		}
		
		// The count is always set, but it is only visible while a query is typed.
		textJmlCari.setText(listDataAktif.size()+" data ditemukan");
		
		// A new adapter is built on each call, so the click listener has to be set again each
		// time.
		adapter = new PelangganRecyclerAdapter(activity, listDataAktif);
		adapter.setClickListener(KomplainPilihPelangganActivity.this);
		recyclerView.setAdapter(adapter);
		
		// The empty-state view follows the full list, not the filtered one. A query with no
		// matches shows an empty list and "0 data ditemukan" rather than layoutKosong.
		if (listData.isEmpty()){
			layoutKosong.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}else{
			layoutKosong.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Async Task to load the customer list from the server
	 */
	class GetData extends AsyncTask<String, String, String> {
		String message = "";
		boolean result;
		List<Pelanggan> listBaru; // filled here, put in place on the UI thread
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			swipe.setRefreshing(true);
		}
		
		@Override
		protected String doInBackground(String... args) {
			// Starts empty on each run, so a missing network or a null response leaves an empty
			// list that onPostExecute still installs.
			listBaru = new ArrayList<>();
			result = false;
			
			if (new Network(activity).isNetworkAvailable()) {
				List<String[]> params = new ArrayList<>();
				params.add(new String[]{"key", KonfigSistem.TOKEN});
				params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(KomplainPilihPelangganActivity.this)});
				HttpsConnection httpsConnection = new HttpsConnection();
				JSONObject json = null;
				try {
					json = httpsConnection.request(KonfigSistem.SERVER_API+"pelanggan.php", params);
					// Returning here leaves result false and message empty.
					if (json == null) return null;
					try {
						result = json.getBoolean("result");
						message = json.getString("message");
						
						if (result) {
							JSONArray jsonArray = json.getJSONArray("data");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject c = jsonArray.getJSONObject(i);
								
								Pelanggan pelanggan = new Pelanggan();
								// getInt and getString throw JSONException for a missing key,
								// which ends the loop; customers parsed before that point stay in
								// listBaru.
								pelanggan.id = c.getInt("id");
								pelanggan.no_plg = c.getString("no_plg");
								pelanggan.nama = c.getString("nama");
								pelanggan.alamat = c.getString("alamat");
								pelanggan.hp = c.getString("hp");
								pelanggan.tgl_pasang = c.getString("tgl_pasang");
								pelanggan.paket = c.getInt("paket");
								pelanggan.namapaket = c.getString("namapaket");
								pelanggan.sn = c.getString("sn");
								
								listBaru.add(pelanggan);
							}
						}
						
					} catch (JSONException e) {
						result = false;
						message = e.toString();
					}
					
				} catch (Exception e) {
					message = e.toString();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			swipe.setRefreshing(false);
			// The swap happens on the UI thread, so setList never reads a list that is still being
			// filled. listData is replaced even when the fetch failed, which empties the screen
			// and shows layoutKosong.
			listData = listBaru;
			if (!result) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			setList();
		}
		
	}
	
}
