/*
 * Shows users' last reported locations on a map and refreshes them every ten seconds. Once the map
 * is ready, onMapReady runs the first GetData and starts a Handler loop: the runnable starts
 * another GetData and reposts itself 10000 ms later, until onDestroy removes it. GetData fetches
 * the user list off the main thread. Back on the UI thread it matches each user by id against
 * listMarker: an unknown id gets a new marker, and a known one has its snippet updated and its
 * marker animated to the new position. listMarker is the state kept between polls; listData is
 * replaced by each result.
 */
package com.pridenex.rimo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pridenex.rimo.entity.User;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * Built with the looper of the thread that creates the activity, the main thread, so the
     * runnable and each GetData it starts run there.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            new GetData().execute();
            // Reposting from inside run keeps the poll going, and removeCallbacks in onDestroy is
            // what ends it. Each tick starts a new GetData whether or not the previous one has
            // finished.
            handler.postDelayed(this, 10000);
        }
    };

    List<User> listData = new ArrayList<>();
    /**
     * Kept across polls so that each user id maps to the marker already drawn, and a user is moved
     * rather than drawn twice.
     */
    List<MyMarker> listMarker = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        ActionBar actionBar= getSupportActionBar();
        if (actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // From here on, this thread's StrictMode policy does not flag disk or network work on the
        // main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until onMapReady, which is why polling starts there and not here.
        mapFragment.getMapAsync(this);

        //put exception handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            // SendError becomes the process-wide handler only when the current one is not already
            // a SendError.
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Starts at a fixed point at zoom 8. Later marker updates do not move the camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-8.36641, 114.1465759), 8));

        new GetData().execute();
        handler.postDelayed(runnable, 10000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks. A GetData that is already running still finishes and runs
        // onPostExecute.
        handler.removeCallbacks(runnable);
    }

    class GetData extends AsyncTask<String,String,String>{

        boolean result = false;
        String message = "";
        List<User> listBaru; // filled here, put in place on the UI thread

        @Override
        protected String doInBackground(String... params) {
            // A fresh list on each run, so with no network, a null response, a false result or an
            // early parse error it stays empty, and onPostExecute then changes no marker.
            listBaru = new ArrayList<>();
            if (new Network(MapsActivity.this).isNetworkAvailable()){
                List<String[]> param = new ArrayList<>();
                param.add(new String[]{"key", KonfigSistem.TOKEN});
                param.add(new String[]{"perusahaan", new Sesi().getPerusahaan(MapsActivity.this)});
                try {
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"user.php", param);
                    if (jsonObject==null)
                        return null;
                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                        // If a later entry fails to parse, the users already added stay in
                        // listBaru and still get markers.
                        if (result){
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int i=0; i<data.length(); i++){
                                JSONObject object = data.getJSONObject(i);
                                User user = new User();
                                user.id = object.getInt("id");
                                user.nama = object.getString("nama");
                                user.username = object.getString("username");
                                user.level = object.getInt("level");
                                user.grup = object.getInt("grup");
                                user.grup_nama = object.getString("grup_nama");
                                user.latitude = object.getDouble("latitude");
                                user.longitude = object.getDouble("longitude");
                                user.waktu = object.getString("waktu");
                                listBaru.add(user);
                            }
                        }
                    } catch (JSONException e) {
                        // malformed response is ignored
                    }
                } catch (Exception e) {
                    // request failure is ignored
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread, where mMap may be touched; mMap is already set because the
            // first GetData is started from onMapReady.
            listData = listBaru;
            for (int i=0; i< listData.size(); i++){
                int exists = -1;
                // Compares each user with every marker, n×m checks in total. With duplicate ids
                // the last match wins.
                for (int a=0; a<listMarker.size(); a++){
                    if (listData.get(i).id==listMarker.get(a).id)
                        exists = a;
                }
                // A user missing from a later response keeps its last marker and position, because
                // nothing here removes markers.
                if (exists==-1){
                    LatLng latLng = new LatLng(listData.get(i).latitude, listData.get(i).longitude);
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(listData.get(i).nama)
                            .snippet(listData.get(i).waktu)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
                    MyMarker m = new MyMarker();
                    m.id = listData.get(i).id;
                    m.marker = marker;
                    listMarker.add(m);
                }else {
                    listMarker.get(exists).marker.setSnippet(listData.get(i).waktu);
                    LatLng newPosition = new LatLng(listData.get(i).latitude, listData.get(i).longitude);
                    // The marker slides along a spherical path instead of jumping, and keeps the
                    // title it was given when it was first added.
                    MarkerAnimation.animateMarkerToICS(listMarker.get(exists).marker, newPosition, new LatLngInterpolator.Spherical());
                }
            }
        }
    }

    /**
     * Pairs a server user id with the map marker drawn for it.
     */
    class MyMarker{
        int id;
        Marker marker;
    }
}
