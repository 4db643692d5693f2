/*
 * Lists paket records (id, nama, harga) loaded from the server, and lets users whose level text
 * contains 1, 2 or 3 add, edit and delete them. GetData loads the list into a new
 * PaketRecyclerAdapter each time, and the click handlers read items back by position from that
 * adapter. The add button and a row tap open the same form, and Simpan picks the add or edit
 * endpoint by whether the id is empty. A long press asks for confirmation and then runs Hapus.
 * Both write tasks block the screen with a loading dialog, and after a success they reload through
 * GetData only once the user taps OK.
 */
package com.pridenex.rimo;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pridenex.rimo.entity.Paket;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.PaketRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaketFragment extends Fragment implements PaketRecyclerAdapter.ItemClickListener, PaketRecyclerAdapter.ItemLongClickListener{

    public PaketFragment() {
        // Required empty public constructor
    }

    /**
     * Neither argument is read or stored; the result is the same as calling the empty constructor.
     */
    public static PaketFragment newInstance(String param1, String param2) {
        PaketFragment fragment = new PaketFragment();
        return fragment;
    }

    /**
     * Placeholder shown in place of the list when a load yields no rows.
     */
    LinearLayout layoutKosong;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipe;
    FloatingActionButton btnTambah;

    /**
     * Replaced, not updated, by each GetData result. Row positions index into it through adapter.
     */
    List<Paket> listData;
    PaketRecyclerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paket, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutKosong = view.findViewById(R.id.layoutKosong);
        recyclerView = view.findViewById(R.id.recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(llm);
        // Hidden until the first GetData result chooses between the list and layoutKosong.
        recyclerView.setVisibility(View.GONE);

        swipe = view.findViewById(R.id.swipe_refresh_layout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts another GetData; its onPreExecute turns the spinner on and its
                // onPostExecute turns it off.
                new GetData().execute();
            }
        });
        swipe.measure(16777215, 16);

        btnTambah = view.findViewById(R.id.btnTambah);
        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level text is read three times and matched by substring, and | runs every
                // call. A level of 2 or 13 opens the form, while 4 or an empty text gets the
                // denial toast.
                if (new Sesi().getLevel(getActivity()).contains("1") | new Sesi().getLevel(getActivity()).contains("2") | new Sesi().getLevel(getActivity()).contains("3")){
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_paket);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("");
                    // Not cancelable, so back or a tap outside leaves it open; only Batal or a
                    // valid Simpan closes it.
                    dialog.setCancelable(false);

                    final EditText textNama = dialog.findViewById(R.id.textNama);
                    final EditText textHarga = dialog.findViewById(R.id.textHarga);

                    dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks the name before the price, and only for empty text. A field
                            // of spaces passes, and harga is sent as typed with no numeric check
                            // here.
                            if (textNama.getText().toString().equals("")){
                                Toast.makeText(getActivity(), "Masukkan nama paket", Toast.LENGTH_SHORT).show();
                                textNama.requestFocus();
                            }else if (textHarga.getText().toString().equals("")){
                                Toast.makeText(getActivity(), "Masukkan harga paket", Toast.LENGTH_SHORT).show();
                                textHarga.requestFocus();
                            }else {
                                // An empty id makes Simpan call the add endpoint. The form closes
                                // at once, and Simpan reports the outcome in its own dialog.
                                new Simpan("", textNama.getText().toString(), textHarga.getText().toString()).execute();
                                dialog.dismiss();
                            }
                        }
                    });

                    dialog.show();
                }else {
                    Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
                }
            }
        });

        new GetData().execute();

        //put exception handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(getActivity()));
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Same substring level check as the add button. A denied user gets a toast and no form.
        if (new Sesi().getLevel(getActivity()).contains("1")|new Sesi().getLevel(getActivity()).contains("2")|new Sesi().getLevel(getActivity()).contains("3")){
            // The position indexes the adapter built by the latest GetData, so the item matches
            // the row that was tapped.
            final Paket paket = adapter.getItem(position);

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_paket);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setTitle("");
            dialog.setCancelable(false);

            final EditText textNama = dialog.findViewById(R.id.textNama);
            final EditText textHarga = dialog.findViewById(R.id.textHarga);

            textNama.setText(paket.nama);
            // harga is an int, turned into text by concatenation; 15000 becomes "15000".
            textHarga.setText(""+paket.harga);

            dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textNama.getText().toString().equals("")){
                        Toast.makeText(getActivity(), "Masukkan nama paket", Toast.LENGTH_SHORT).show();
                        textNama.requestFocus();
                    }else if (textHarga.getText().toString().equals("")){
                        Toast.makeText(getActivity(), "Masukkan harga paket", Toast.LENGTH_SHORT).show();
                        textHarga.requestFocus();
                    }else {
                        // The record's id as text is never empty, so Simpan calls the edit
                        // endpoint with it.
                        new Simpan(""+paket.id, textNama.getText().toString(), textHarga.getText().toString()).execute();
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
        }else {
            Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Same level check again, here guarding the delete confirmation.
        if (new Sesi().getLevel(getActivity()).contains("1")|new Sesi().getLevel(getActivity()).contains("2")|new Sesi().getLevel(getActivity()).contains("3")){
            final Paket paket = adapter.getItem(position);

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_warning_delete);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setTitle("");
            dialog.setCancelable(false);

            TextView textPesan = dialog.findViewById(R.id.textPesan);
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
                    // The delete starts only after confirmation, and the id is sent as text.
                    new Hapus(""+paket.id).execute();
                    dialog.dismiss();
                }
            });

            dialog.show();
        }else {
            Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
        }
        // Returns true on every path, whether or not access was allowed.
        return true;
    }

    /**
     * Deletes one paket on the server by id and reports the outcome in a dialog. It is built with
     * the id as text and started with execute from the UI thread.
     */
    class Hapus extends AsyncTask<String,String,String>{

        String id;
        boolean result = false;
        String message = "";
        Dialog dialogLoading;

        Hapus(String id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable progress dialog stays up until onPostExecute dismisses it,
            // blocking other taps while the request runs.
            dialogLoading = new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // With no network nothing is sent, result stays false and message stays empty, so the
            // failure dialog shows blank text.
            if (new Network(getActivity()).isNetworkAvailable()){
                List<String[]> param = new ArrayList<>();
                param.add(new String[]{"key", KonfigSistem.TOKEN});
                param.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                param.add(new String[]{"id", id});
                try {
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"paket_hapus.php", param);
                    // A null response likewise ends with result false and an empty message.
                    if (jsonObject==null)
                        return null;
                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {
                        // If result was read as true before message failed, result stays true and
                        // the success dialog still shows. Otherwise the exception text becomes the
                        // failure message.
                        message = e.toString();
                    }

                } catch (Exception e) {
                    // Any other failure during the request also puts the exception text into
                    // message.
                    message = e.toString();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();

            // Only a success leads to a reload; after a failure the list is left as it was.
            if (result){
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = dialog.findViewById(R.id.textJudul);
                TextView textPesan = dialog.findViewById(R.id.textPesan);

                textJudul.setText("Sukses");
                textPesan.setText("Data berhasil dihapus");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The list reloads when the user taps OK, not as soon as the delete
                        // finishes.
                        new GetData().execute();
                    }
                });

                dialog.show();
            }else {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = dialog.findViewById(R.id.textJudul);
                TextView textPesan = dialog.findViewById(R.id.textPesan);

                textJudul.setText("Gagal");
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
     * Saves one paket. An empty id creates a new record and any other id edits that record; nama
     * and harga are sent exactly as entered.
     */
    class Simpan extends AsyncTask<String,String,String>{

        String id, nama, harga;
        boolean result = false;
        String message = "";
        Dialog dialogLoading;

        Simpan(String id, String nama, String harga) {
            this.id = id;
            this.nama = nama;
            this.harga = harga;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogLoading = new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            if (new Network(getActivity()).isNetworkAvailable()){
                List<String[]> param = new ArrayList<>();
                param.add(new String[]{"key", KonfigSistem.TOKEN});
                param.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                // id is sent even when it is empty, which is the add case.
                param.add(new String[]{"id", id});
                param.add(new String[]{"nama", nama});
                param.add(new String[]{"harga", harga});
                try {
                    JSONObject jsonObject;
                    // The endpoint follows the id: the add button passes "" and a row tap passes
                    // the record's id.
                    if (id.equals(""))
                        jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"paket_tambah.php", param);
                    else
                        jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"paket_ubah.php", param);
                    if (jsonObject==null)
                        return null;
                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {
                        // As in Hapus, a true result read before the parse error still counts as
                        // success. Otherwise the exception text is shown in the failure dialog.
                        message = e.toString();
                    }

                } catch (Exception e) {
                    message = e.toString();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();

            // Same outcome handling as Hapus: a success reloads after OK, and a failure shows
            // message.
            if (result){
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = dialog.findViewById(R.id.textJudul);
                TextView textPesan = dialog.findViewById(R.id.textPesan);

                textJudul.setText("Sukses");
                textPesan.setText("Data berhasil disimpan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        new GetData().execute();
                    }
                });

                dialog.show();
            }else {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = dialog.findViewById(R.id.textJudul);
                TextView textPesan = dialog.findViewById(R.id.textPesan);

                textJudul.setText("Gagal");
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
     * Loads every paket for the session's perusahaan value and rebuilds the list. It runs on the
     * first view, on each pull to refresh, and after a confirmed save or delete.
     */
    class GetData extends AsyncTask<String,String,String>{

        boolean result = false;
        String message = "";
        List<Paket> listBaru; // filled here, put in place on the UI thread

        @Override
        protected void onPreExecute() {
            // Set on the UI thread, so the spinner also shows when the load is started by code
            // rather than by a pull.
            super.onPreExecute();
            //swipe refresh true
            swipe.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... params) {
            // A fresh list on each run. Whatever it holds when the run ends, empty, partly filled
            // or complete, is what the screen then shows.
            listBaru = new ArrayList<>();
            if (new Network(getActivity()).isNetworkAvailable()){
                List<String[]> param = new ArrayList<>();
                param.add(new String[]{"key", KonfigSistem.TOKEN});
                param.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                try {
                    JSONObject jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API+"paket.php", param);
                    if (jsonObject==null)
                        return null;
                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                        // Rows are read only when result is true. Otherwise the list stays empty
                        // and message is toasted.
                        if (result){
                            JSONArray data = jsonObject.getJSONArray("data");
                            for (int i=0; i<data.length(); i++){
                                JSONObject object = data.getJSONObject(i);
                                Paket paket = new Paket();
                                paket.id = object.getInt("id");
                                paket.nama = object.getString("nama");
                                paket.harga = object.getInt("harga");
                                listBaru.add(paket);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error marks the load as failed, but rows added before it stay.
                        // If the third row lacks harga, the first two still appear, together with
                        // the error toast.
                        result = false;
                        message = e.toString();
                    }
                } catch (Exception e) {
                    // A request exception leaves result false, so its text is toasted.
                    message = e.toString();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            //swipe refresh false
            swipe.setRefreshing(false);
            // Replaces the previous rows entirely, including with an empty list after a failed
            // load.
            listData = listBaru;
            // Shown on every failure. With no network or a null response, message is empty and the
            // toast has no text.
            if (!result) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            //data di adapter
            adapter = new PaketRecyclerAdapter(getActivity(), listData);
            // Each load builds a new adapter over listData and attaches both listeners again, so
            // the handlers read the rows that are on screen.
            adapter.setClickListener(PaketFragment.this);
            adapter.setLongClickListener(PaketFragment.this);
            recyclerView.setAdapter(adapter);
            // Empty covers both a genuinely empty result and any failed load.
            if (listData.isEmpty()){
                layoutKosong.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }else {
                layoutKosong.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
