/*
 * Shows the company's customers in a pull-to-refresh RecyclerView with text search, multi-select,
 * and bulk group assignment or deletion through server requests. onStart and pull-to-refresh run
 * GetData, which fetches customers and then groups on a background thread, swaps listData and
 * listGrup on the UI thread and calls setList. setList filters listData into listDataAktif, builds
 * a new adapter and switches between search mode and selection mode. The centang flag on each
 * Pelanggan in listData holds the selection: clicks, long clicks and the back icon flip it, and
 * SetGrup and Hapus send the checked ids as one comma-separated string, then reload through
 * GetData after a success.
 */
package com.pridenex.rimo;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridenex.rimo.entity.Grup;
import com.pridenex.rimo.entity.Pelanggan;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.fungsi.Waktu;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.PelangganRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both click listener and long-click listener for every adapter that setList creates, so
 * taps on rows always come back to onItemClick and onItemLongClick here.
 */
public class PelangganFragment extends Fragment  implements PelangganRecyclerAdapter.ItemClickListener, PelangganRecyclerAdapter.ItemLongClickListener {
    /**
     * Its spinner is switched on in GetData.onPreExecute and off in onPostExecute, so it shows
     * while a load is running.
     */
    SwipeRefreshLayout swipe;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;

    PelangganRecyclerAdapter adapter;
    /**
     * listData holds every loaded customer together with its centang flag, and GetData replaces
     * the whole list. listDataAktif is the filtered subset shown by the adapter; it stays null
     * until setList first runs.
     */
    List<Pelanggan> listData = new ArrayList<>(), listDataAktif;
    Button btnTambah, btnImport;
    EditText textCari;
    TextView textJmlCari;
    LinearLayout layoutKosong, layoutCentang;
    /**
     * Options for the Set Grup dialog. The list is empty until the first GetData finishes, so that
     * dialog offers no rows before then.
     */
    List<Grup> listGrup = new ArrayList<>();
    ImageView centangBack, centangGrup, centangDelete;
    /**
     * Set only by setList, to true when at least one customer that matches the search is checked.
     * While it is true, a tap toggles the row instead of opening the detail screen.
     */
    boolean longclick = false;

    /**
     * firstListData keeps the last completely visible position so the scroll can be restored after
     * setList installs a new adapter. aktifScroll is set false just before that scroll so the
     * scroll does not overwrite the saved position.
     */
    boolean aktifScroll = true;
    int firstListData = 0;

    public PelangganFragment() {
        // Required empty public constructor
    }

    public static PelangganFragment newInstance(String param1, String param2) {
        PelangganFragment fragment = new PelangganFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pelanggan, container, false);
    }

    /**
     * Only wires views and listeners; no data is loaded here, because onStart starts the first
     * GetData.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutKosong = (LinearLayout) view.findViewById(R.id.layoutKosong);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(llm);
        // Stays hidden until setList finds that listData has entries.
        recyclerView.setVisibility(View.GONE);
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Each pull creates a new GetData, because an AsyncTask instance can run only once.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetData().execute();
            }
        });
        swipe.measure(View.MEASURED_SIZE_MASK, 16);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        // Lays items out from the bottom of the view, so a list shorter than the screen sits at
        // its end.
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // onScrolled also fires for the scrollToPosition call in setList. After setList sets
        // aktifScroll false, the next callback skips recording and then re-arms the flag. For
        // example, if the user stops with item 25 as the last fully visible row, firstListData
        // becomes 25 and a later setList scrolls back to 25.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (aktifScroll) {
                    firstListData = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                }
                aktifScroll = true;
            }
        });

        btnTambah = (Button) view.findViewById(R.id.btnTambah);
        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level is checked with contains, so any level string that has the digit 1, 2
                // or 3 anywhere in it passes. Every field sent to the form is blank except
                // tgl_pasang, which gets the current date from Waktu.
                if(new Sesi().getLevel(getActivity()).contains("1") || new Sesi().getLevel(getActivity()).contains("2") || new Sesi().getLevel(getActivity()).contains("3")){
                    Intent intent = new Intent(getActivity(), PelangganFormActivity.class);
                    intent.putExtra("id", "");
                    intent.putExtra("no_plg", "");
                    intent.putExtra("nama", "");
                    intent.putExtra("alamat", "");
                    intent.putExtra("hp", "");
                    intent.putExtra("tgl_pasang", new Waktu().getTanggal());
                    intent.putExtra("paket", "");
                    intent.putExtra("namapaket", "");
                    intent.putExtra("sn", "");
                    intent.putExtra("grup", "");
                    intent.putExtra("grup_nama", "");
                    intent.putExtra("ip", "");
                    startActivity(intent);
                }else
                    Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
            }
        });

        // Shows the import instructions first. Only LANJUTKAN goes on, by calling selectImportFile
        // on the host, which is cast to MainActivity.
        btnImport = (Button) view.findViewById(R.id.btnImport);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(new Sesi().getLevel(getActivity()).contains("1") || new Sesi().getLevel(getActivity()).contains("2") || new Sesi().getLevel(getActivity()).contains("3")){
                    final Dialog dialog;
                    TextView textPesan;

                    dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_info_import);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("");
                    // With cancel disabled, the back key and outside taps do nothing, so only
                    // BATAL or LANJUTKAN can close the dialog.
                    dialog.setCancelable(false);

                    textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                    textPesan.setText("Untuk menggunakan fitur import, ikuti petunjuk berikut: \n1. Tekan ikon XLS di kanan atas halaman pelanggan dan buka filenya\n2. Format data excel yang akan diimport harus sama seperti tampilan pada petunjuk poin 1\n3. Jika data anda masih belum sesuai, silahkan tekan tombol BATAL dan sesuaikan dulu data anda atau jika sudah, silahkan tekan tombol LANJUTKAN");

                    dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ((MainActivity) getActivity()).selectImportFile();
                        }
                    });

                    dialog.show();
                }
                else
                    Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
            }
        });

        textCari = (EditText) view.findViewById(R.id.textCari);
        textJmlCari = (TextView) view.findViewById(R.id.textJmlCari);
        // Each edit reruns setList, which refilters listData and installs a new adapter, so the
        // list follows every keystroke.
        textCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setList();
            }
        });

        // setList shows this bar in selection mode; its three icons clear the selection, set a
        // group, or delete.
        layoutCentang = (LinearLayout) view.findViewById(R.id.layoutCentang);
        centangBack = (ImageView) view.findViewById(R.id.centangBack);
        centangGrup = (ImageView) view.findViewById(R.id.centangGrup);
        centangDelete = (ImageView) view.findViewById(R.id.centangDelete);
        // Clears the flag on every customer in listData, including rows the search is hiding, then
        // setList leaves selection mode because nothing is checked.
        centangBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0; i<listData.size(); i++){
                    listData.get(i).centang = false;
                }
                setList();
            }
        });
        // Builds one row per entry in listGrup. Tapping a row sends every checked customer to that
        // group.
        centangGrup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(new Sesi().getLevel(getActivity()).contains("1") || new Sesi().getLevel(getActivity()).contains("2") || new Sesi().getLevel(getActivity()).contains("3")){
                    final Dialog dialog;
                    LinearLayout layoutMain;

                    dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_pembayaran_opsi);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("Set Grup");

                    layoutMain = (LinearLayout) dialog.findViewById(R.id.layoutMain);
                    layoutMain.removeAllViews();
                    for(int i=0; i<listGrup.size(); i++){
                        final TextView textView;
                        // Uses the list_opsi layout for each row. The local name view shadows the
                        // fragment view parameter inside this loop.
                        View view = getLayoutInflater().inflate(R.layout.list_opsi, layoutMain, false);
                        textView = (TextView) view.findViewById(R.id.textView);
                        textView.setText(listGrup.get(i).nama);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Collects the ids of all checked customers in listData, not only
                                // those the search shows. For example, if customers 4 and 9 are
                                // checked, id is "4,9".
                                String id = "";
                                for(int j=0; j<listData.size(); j++){
                                    if(listData.get(j).centang){
                                        if(!id.equals(""))
                                            id += ",";
                                        id += listData.get(j).id;
                                    }
                                }
                                // Finds the group id by comparing the tapped row's text with each
                                // name, ignoring case. The last match wins if names repeat, and
                                // "0" is sent if nothing matches.
                                String grup = "0";
                                for(int j=0; j<listGrup.size(); j++){
                                    if(listGrup.get(j).nama.equalsIgnoreCase(textView.getText().toString())){
                                        grup = listGrup.get(j).id+"";
                                    }
                                }
                                // The request starts before the dialog closes. SetGrup shows its
                                // own loading dialog in onPreExecute.
                                new SetGrup(id, grup).execute();
                                dialog.dismiss();
                            }
                        });
                        layoutMain.addView(view);
                    }

                    dialog.show();
                }
                else
                    Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
            }
        });

        // Asks for confirmation before the bulk delete. Only the two buttons can close this
        // dialog.
        centangDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(new Sesi().getLevel(getActivity()).contains("1") || new Sesi().getLevel(getActivity()).contains("2") || new Sesi().getLevel(getActivity()).contains("3")){
                    final Dialog dialog;
                    TextView textPesan;

                    dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_warning_delete);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("");
                    dialog.setCancelable(false);

                    textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                    textPesan.setText("Delete data ini?");

                    dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnYa).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds the same comma-joined list of checked ids as the Set Grup
                            // handler, again over all of listData.
                            String id = "";
                            for(int i=0; i<listData.size(); i++){
                                if(listData.get(i).centang){
                                    if(!id.equals(""))
                                        id += ",";
                                    id += listData.get(i).id;
                                }
                            }
                            new Hapus(id).execute();
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                else
                    Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
            }
        });

        // Installs SendError as the process-wide handler for uncaught exceptions. The instanceof
        // check keeps later view creations from replacing a handler that is already a SendError.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(getActivity()));
        }
    }

    /**
     * Reloads each time the fragment starts, so returning from the form or detail activity shows
     * fresh data.
     */
    @Override
    public void onStart() {
        super.onStart();

        new GetData().execute();
    }

    /**
     * position indexes the current adapter, so the item comes from listDataAktif. Its flag is
     * flipped by matching id in listData, which flips the same flag the filtered list shares.
     */
    @Override
    public void onItemClick(View view, int position) {
        Pelanggan item = adapter.getItem(position);
        if(longclick){
            for(int i=0; i<listData.size(); i++){
                if(listData.get(i).id == item.id){
                    if(listData.get(i).centang)
                        listData.get(i).centang = false;
                    else
                        listData.get(i).centang = true;
                }
            }
            setList();
        }
        else {
            // Outside selection mode this opens the detail screen. id and paket are ints, so they
            // are turned into strings with +"" before being passed.
            Intent intent = new Intent(getActivity(), PelangganDetailActivity.class);
            intent.putExtra("id", item.id + "");
            intent.putExtra("no_plg", item.no_plg);
            intent.putExtra("nama", item.nama);
            intent.putExtra("alamat", item.alamat);
            intent.putExtra("hp", item.hp);
            intent.putExtra("tgl_pasang", item.tgl_pasang);
            intent.putExtra("paket", item.paket+"");
            intent.putExtra("namapaket", item.namapaket);
            intent.putExtra("sn", item.sn);
            intent.putExtra("grup", item.grup);
            intent.putExtra("grup_nama", item.grup_nama);
            intent.putExtra("ip", item.ip);
            startActivity(intent);
        }
    }

    /**
     * Long press toggles selection for users whose level passes the check, just as a tap does in
     * selection mode. Unchecking the last checked item makes setList leave selection mode.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        if(new Sesi().getLevel(getActivity()).contains("1") || new Sesi().getLevel(getActivity()).contains("2") || new Sesi().getLevel(getActivity()).contains("3")){
            Pelanggan item = adapter.getItem(position);
            for(int i=0; i<listData.size(); i++){
                if(listData.get(i).id == item.id){
                    if(listData.get(i).centang)
                        listData.get(i).centang = false;
                    else
                        listData.get(i).centang = true;
                }
            }
            setList();
        }
        else
            Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
        // Returning true consumes the long press, including when access is denied.
        return true;
    }

    /**
     * Rebuilds listDataAktif from listData, which stays empty until GetData has loaded it. A
     * customer matches when the lower-cased search text is a substring of any of nine fields, so
     * an empty search matches all. Also sets longclick and counts the checked matches.
     */
    private void setList(){
        String cari = textCari.getText().toString().toLowerCase();
        // Reset before the loop; it turns true again only if a matching customer is checked.
        longclick = false;

        listDataAktif = new ArrayList<>();
        // Counts only checked customers that also match the search. For example, with three
        // checked and one filtered out, the header says "2 data dipilih" while the bulk actions
        // still send all three ids. If every checked customer is filtered out, selection mode is
        // not entered.
        int centang = 0;
        for (int i = 0; i < listData.size(); i++) {
            // Each field is lower-cased like cari, so the match ignores case. A null field would
            // throw here, so the code relies on GetData filling every string field.
            boolean conditionNoPlg = listData.get(i).no_plg.toLowerCase().contains(cari);
            boolean conditionNama = listData.get(i).nama.toLowerCase().contains(cari);
            boolean conditionAlamat = listData.get(i).alamat.toLowerCase().contains(cari);
            boolean conditionHp = listData.get(i).hp.toLowerCase().contains(cari);
            boolean conditionTgl = listData.get(i).tgl_pasang.toLowerCase().contains(cari);
            boolean conditionNamaPaket = listData.get(i).namapaket.toLowerCase().contains(cari);
            boolean conditionSN = listData.get(i).sn.toLowerCase().contains(cari);
            boolean conditionGrup = listData.get(i).grup_nama.toLowerCase().contains(cari);
            boolean conditionIp = listData.get(i).ip.toLowerCase().contains(cari);
            if (
                    conditionNoPlg ||
                            conditionNama ||
                            conditionAlamat ||
                            conditionHp ||
                            conditionTgl ||
                            conditionNamaPaket ||
                            conditionSN ||
                            conditionGrup ||
                            conditionIp
            ) {
                listDataAktif.add(listData.get(i));
                if(listData.get(i).centang){
                    longclick = true;
                    centang++;
                }
            }
        }
        // Selection mode hides the search box, so the search text stays in effect but cannot be
        // edited until the selection is cleared.
        if(longclick){
            layoutCentang.setVisibility(View.VISIBLE);
            textCari.setVisibility(View.GONE);
            textJmlCari.setVisibility(View.VISIBLE);
            textJmlCari.setText(centang+" data dipilih");
        }
        else{
            layoutCentang.setVisibility(View.GONE);
            textCari.setVisibility(View.VISIBLE);

            // The count of found customers is shown only while there is search text.
            textJmlCari.setText(listDataAktif.size() + " data ditemukan");
            if (cari.length() == 0)
                textJmlCari.setVisibility(View.GONE);
            else
                textJmlCari.setVisibility(View.VISIBLE);

        }
        ((MainActivity) getActivity()).setListPelanggan(listDataAktif);

        // A new adapter is built on every call and both listeners are registered again. Setting it
        // resets the scroll, which is why the saved position is restored below.
        adapter = new PelangganRecyclerAdapter(getActivity(), listDataAktif);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        recyclerView.setAdapter(adapter);

        // Empty is judged on listData, not listDataAktif, so a search with no matches shows an
        // empty list rather than layoutKosong.
        if (listData.isEmpty()) {
            layoutKosong.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            layoutKosong.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // Cleared just before the scroll so the scroll listener does not record the position
            // this scroll produces.
            aktifScroll = false;
            recyclerView.scrollToPosition(firstListData);
        }
    }

    /**
     * Sends the comma-separated customer ids and one group id to pelanggan_grup.php. result and
     * message are written in doInBackground and read in onPostExecute, which AsyncTask runs on the
     * UI thread after the background work ends.
     */
    class SetGrup extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message = "";
        String id, grup;

        SetGrup(String id, String grup){
            this.id = id;
            this.grup = grup;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable progress dialog blocks the screen until onPostExecute dismisses it.
            dialogLoading = new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // result stays false unless the server returns true. No network, a null response, an
            // exception or a missing key all lead to the failure dialog, and message keeps its
            // empty default unless the server's message was read.
            result = false;
            if(new Network(getActivity()).isNetworkAvailable()){
                List<String[]> parameter = new ArrayList<>();
                parameter.add(new String[]{"key", KonfigSistem.TOKEN});
                parameter.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                parameter.add(new String[]{"id", id});
                parameter.add(new String[]{"grup", grup});
                try{
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelanggan_grup.php", parameter);
                    // A null response ends the work early with result still false.
                    if(jsonObject == null)
                        return null;
                    try{
                        // If result parses but message is missing, result keeps the parsed value
                        // and message stays empty.
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    }
                    catch (JSONException e) {
                    }
                }
                catch (Exception e){
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();

            final Dialog dialog;
            TextView textJudul, textPesan;

            // On success, OK starts a new GetData so the changed group names appear and the old
            // selection is replaced with fresh objects.
            if(result){
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");

                textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil disimpan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        new GetData().execute();
                    }
                });

                dialog.show();
            }
            else{
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");

                textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText(message);

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Sends the comma-separated ids of the checked customers to pelanggan_hapus_masal.php and
     * reports the outcome in the same way as SetGrup.
     */
    class Hapus extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message = "";
        String id;

        Hapus(String id){
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks the screen with a non-cancelable progress dialog until the response is
            // handled.
            dialogLoading = new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Any path that does not parse a true result, including no network, leaves result
            // false and shows the failure dialog.
            result = false;
            if(new Network(getActivity()).isNetworkAvailable()){
                List<String[]> parameter = new ArrayList<>();
                parameter.add(new String[]{"key", KonfigSistem.TOKEN});
                parameter.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                parameter.add(new String[]{"id", id});
                try{
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelanggan_hapus_masal.php", parameter);
                    // A null response ends the work with result false and message empty.
                    if(jsonObject == null)
                        return null;
                    try{
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    }
                    catch (JSONException e) {
                    }
                }
                catch (Exception e){
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();

            final Dialog dialog;
            TextView textJudul, textPesan;

            // After a successful delete, OK reloads through GetData, so the removed customers
            // disappear and the selection is cleared.
            if(result){
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");

                textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil dihapus");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        new GetData().execute();
                    }
                });

                dialog.show();
            }
            else{
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                textJudul = (TextView) dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");

                textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText(message);

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Loads the customers and then the groups. It uses the swipe spinner instead of a dialog, so
     * the screen stays usable while it runs.
     */
    class GetData extends AsyncTask<String, String, String> {
        boolean result;
        String message = "";
        List<Pelanggan> listBaru; // both filled here, put in place on the UI thread
        List<Grup> grupBaru;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Also covers loads started by onStart, where the user did not pull.
            swipe.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Both lists are new before any request. With no network, or if the first request
            // throws, both end up empty and setList shows layoutKosong.
            listBaru = new ArrayList<>();
            grupBaru = new ArrayList<>();
            result = false;
            // Both requests send the same parameter list with the token and the company from the
            // session.
            if(new Network(getActivity()).isNetworkAvailable()){
                List<String[]> parameter = new ArrayList<>();
                parameter.add(new String[]{"key", KonfigSistem.TOKEN});
                parameter.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                try{
                    // If the response is null, customers are skipped but the group request still
                    // runs.
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelanggan.php", parameter);
                    if(jsonObject != null){
                        try{
                            result = jsonObject.getBoolean("result");
                            message = jsonObject.getString("message");
                            // Customers parsed before a JSONException stay in the list; the rest
                            // of the array is skipped.
                            if(result){
                                JSONArray list = jsonObject.getJSONArray("data");
                                for(int i=0; i<list.length(); i++){
                                    JSONObject data = list.getJSONObject(i);

                                    Pelanggan pelanggan = new Pelanggan();
                                    // id and paket are read as ints; every other field is read as
                                    // a string.
                                    pelanggan.id = data.getInt("id");
                                    pelanggan.no_plg = data.getString("no_plg");
                                    pelanggan.nama = data.getString("nama");
                                    pelanggan.alamat = data.getString("alamat");
                                    pelanggan.hp = data.getString("hp");
                                    pelanggan.tgl_pasang = data.getString("tgl_pasang");
                                    pelanggan.paket = data.getInt("paket");
                                    pelanggan.namapaket = data.getString("namapaket");
                                    pelanggan.sn = data.getString("sn");
                                    pelanggan.grup = data.getString("grup");
                                    pelanggan.grup_nama = data.getString("grup_nama");
                                    pelanggan.ip = data.getString("ip");
                                    listBaru.add(pelanggan);
                                }
                            }

                        }catch (JSONException e) {
                        }
                    }

                    // result and message are overwritten by the group response, so the final
                    // result reflects grup.php. For example, if pelanggan.php returns false and
                    // grup.php returns true, no toast appears and 0 is stored as the customer
                    // count.
                    JSONObject jsonObjectGrup = new HttpsConnection().request(KonfigSistem.SERVER_API+"grup.php", parameter);
                    if(jsonObjectGrup != null){
                        try{
                            result = jsonObjectGrup.getBoolean("result");
                            message = jsonObjectGrup.getString("message");
                            if(result){
                                JSONArray list = jsonObjectGrup.getJSONArray("data");
                                for(int i=0; i<list.length(); i++){
                                    JSONObject data = list.getJSONObject(i);

                                    Grup grup = new Grup();
                                    grup.id = data.getInt("id");
                                    grup.nama = data.getString("nama");
                                    grupBaru.add(grup);
                                }
                            }
                        }catch (JSONException e) {
                        }
                    }
                }
                catch (Exception e){
                    // An exception from either request puts its text in message. result keeps
                    // whatever was set before the exception, so a throw in the first request
                    // leaves it false and the toast shows that text.
                    message = e.toString();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            swipe.setRefreshing(false);
            // Swapping whole lists on the UI thread means setList and the click handlers never see
            // a half-filled list. The new Pelanggan objects all start unchecked, so any earlier
            // selection is dropped.
            listData = listBaru;
            listGrup = grupBaru;
            // The toast shows the last message set, which comes from the group request when that
            // request parsed.
            if (!result) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            // Mode 0 is private mode. The loaded customer count (not after a failed load) is
            // stored as a string under PELANGGAN_BARU, synchronously through commit, and the
            // host's customer badge is hidden.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (result) editor.putString(KonfigSistem.PELANGGAN_BARU, listData.size()+"");
            editor.commit();
            ((MainActivity) getActivity()).textNotifPelanggan.setVisibility(View.GONE);

            // Refilters with the current search text and restores the saved scroll position
            // against the new data.
            setList();
        }
    }
}
