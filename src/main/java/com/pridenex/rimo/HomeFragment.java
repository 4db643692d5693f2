/*
 * Dashboard page that loads the current month's counts from one server call and shows them, then
 * compares two of them with counts saved in shared preferences to show badges on the hosting
 * MainActivity. The customer and income panels are shown only for certain session levels. Each
 * time the page starts, GetData fetches home.php in the background and onPostExecute writes the
 * numbers into the text views and updates the badges. Any failure leaves every count at zero.
 */
package com.pridenex.rimo;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.fungsi.Uang;
import com.pridenex.rimo.fungsi.Waktu;
import com.pridenex.rimo.konfigurasi.KonfigSistem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    TextView textPelanggan, textBulan, textLunas,textBelumLunas, textPendapatanBulan, textPendapatan;
    LinearLayout layoutPelanggan, layoutPendapatan;
    TextView textPelangganbaruBulan, textPelangganbaru;
    public HomeFragment() {
        // Required empty public constructor
    }
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();

        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textPelanggan=(TextView)view.findViewById(R.id.textPelanggan);
        textBulan=(TextView)view.findViewById(R.id.textBulan);
        textLunas=(TextView)view.findViewById(R.id.textLunas);
        textBelumLunas=(TextView)view.findViewById(R.id.textBelumLunas);
        layoutPelanggan=(LinearLayout)view.findViewById(R.id.layoutPelanggan);
        layoutPendapatan=(LinearLayout)view.findViewById(R.id.layoutPendapatan);
        textPendapatanBulan=(TextView)view.findViewById(R.id.textPendapatanBulan);
        textPendapatan=(TextView)view.findViewById(R.id.textPendapatan);
        textPelangganbaruBulan=(TextView)view.findViewById(R.id.textPelangganbaruBulan);
        textPelangganbaru=(TextView)view.findViewById(R.id.textPelangganbaru);

        // contains is a substring test, so any level string holding the digit 1 or 2 shows both
        // panels; otherwise both are removed from the layout.
        if(new Sesi().getLevel(getActivity()).contains("1") || new Sesi().getLevel(getActivity()).contains("2")){
            layoutPelanggan.setVisibility(View.VISIBLE);
            layoutPendapatan.setVisibility(View.VISIBLE);
        }else{
            layoutPelanggan.setVisibility(View.GONE);
            layoutPendapatan.setVisibility(View.GONE);
        }
        // The three headings use the current month name and year from Waktu. They are set once
        // when the view is created.
        textBulan.setText("PEMBAYARAN "+new Waktu().getNamaBulan().toUpperCase()+" "+new Waktu().getTahunOnly());
        textPendapatanBulan.setText("PENDAPATAN "+new Waktu().getNamaBulan().toUpperCase()+" "+new Waktu().getTahunOnly());
        textPelangganbaruBulan.setText("PELANGGAN BARU "+new Waktu().getNamaBulan().toUpperCase()+" "+new Waktu().getTahunOnly());
        // Installs SendError as the default uncaught-exception handler only if it is not already
        // the one in place.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)){
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this.getActivity()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this page always refetches the counts.
        new GetData().execute();
    }
    /**
     * All counts start at zero and are only overwritten when the server returns result true, so an
     * offline device, a failed request or a bad response shows zeros.
     */
    class GetData extends AsyncTask<String, String, String> {
        String message = "";
        boolean result = false;
        int pelanggan=0,lunas=0,belum_lunas=0;
        int pendapatan=0;
        int pelangganbaru=0;
        int pemasanganbaru=0;

        public GetData(){
        }
        protected String doInBackground(final String... args) {
            Network network = new Network(getActivity());
            if (network.isNetworkAvailable()) {
                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan",new Sesi().getPerusahaan(getActivity())});
                // Always asks for the current month as "year-month"; this page has no month
                // picker.
                params.add(new String[]{"bulan",new Waktu().getTahunOnly()+"-"+new Waktu().getBulanOnly()});
                try {
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API_V2+"home.php",params);
                    if (jsonObject != null) {
                        try {
                            result = jsonObject.getBoolean("result");
                            message = jsonObject.getString("message");

                            if(result){
                                pemasanganbaru=jsonObject.getInt("pemasanganbaru");
                                pelanggan=jsonObject.getInt("pelanggan");
                                pelangganbaru=jsonObject.getInt("pelangganbaru");
                                lunas=jsonObject.getInt("lunas");
                                // Derived rather than read from the server. For example, pelanggan
                                // 120 and lunas 95 give belum_lunas 25.
                                belum_lunas=pelanggan-lunas;
                                pendapatan=jsonObject.getInt("pendapatan");

                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (Exception e) {
                }
            }
            return null;
        }
        protected void onPostExecute(String file_url) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            // The empty-string concatenation turns each int into text for setText.
            textPelanggan.setText(""+pelanggan);
            textLunas.setText(""+lunas);
            textBelumLunas.setText(""+belum_lunas);
            textPendapatan.setText(new Uang().convertToRibuan(pendapatan));
            textPelangganbaru.setText(""+pelangganbaru);

            //notifikasi pelanggan baru
            if(getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, 0).getString(KonfigSistem.PELANGGAN_BARU,"").equalsIgnoreCase("")){
                // On the first run the key is empty, so the current total is saved as the baseline
                // and no badge is shown. This branch is the only place here that writes the key,
                // so later runs keep comparing against that first saved total.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, 0).edit();
                editor.putString(KonfigSistem.PELANGGAN_BARU,""+pelanggan);
                editor.commit();
            }else{
                // If the stored value is not a number, parsing fails, selisih stays 0 and the
                // whole current total becomes the difference.
                String pelanggan_baru = getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, 0).getString(KonfigSistem.PELANGGAN_BARU, "0");
                int selisih=0;
                try{
                    selisih=Integer.parseInt(pelanggan_baru);
                }catch (Exception e){}
                // For example, a stored "100" and a current pelanggan of 104 give selisih 4, which
                // is shown on the badge.
                selisih=pelanggan-selisih;
                // Only a positive difference shows the badge; nothing here hides it again. The
                // cast requires the host activity to be MainActivity, or it throws
                // ClassCastException.
                if(selisih>0){
                    ((MainActivity)getActivity()).textNotifPelanggan.setVisibility(View.VISIBLE);
                    ((MainActivity)getActivity()).textNotifPelanggan.setText(""+selisih);
                }
            }
            //notifikasi pemasangan baru
            if(getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, 0).getString(KonfigSistem.PELANGGANBARU_BARU,"").equalsIgnoreCase("")){
                // Same baseline rule as above, applied to pemasanganbaru under its own preference
                // key.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, 0).edit();
                editor.putString(KonfigSistem.PELANGGANBARU_BARU,""+pemasanganbaru);
                editor.commit();
            }else{
                String pelanggan_baru = getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, 0).getString(KonfigSistem.PELANGGANBARU_BARU, "0");
                int selisih=0;
                try{
                    selisih=Integer.parseInt(pelanggan_baru);
                }catch (Exception e){}
                // For example, a stored "10" and a current pemasanganbaru of 13 show 3 on the
                // second badge.
                selisih=pemasanganbaru-selisih;
                if(selisih>0){
                    ((MainActivity)getActivity()).textNotifPelangganbaru.setVisibility(View.VISIBLE);
                    ((MainActivity)getActivity()).textNotifPelangganbaru.setText(""+selisih);
                }
            }
        }
    }
}
