/*
 * Lists new-customer registrations from the server, with search, add, edit, install, reject and
 * delete. GetData fetches the rows in the background into listData. setList filters them by the
 * search text into listDataAktif and rebuilds the RecyclerView adapter over that subset. GetPaket
 * fills listPaket and listGrup, which feed the form spinners; the chosen display names are turned
 * back into ids before a save. Each write task shows a progress dialog, posts parameters to one
 * server endpoint, then shows a success or failure dialog, and a successful write reloads the list
 * through GetData.
 */
package com.pridenex.rimo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pridenex.rimo.entity.Grup;
import com.pridenex.rimo.entity.Paket;
import com.pridenex.rimo.entity.Pelangganbaru;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.PelangganbaruRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both adapter listener interfaces, so a tap on a row calls onItemClick and a long
 * press calls onItemLongClick. setList registers this fragment as both listeners on every adapter
 * it creates.
 */
public class PelangganbaruFragment extends Fragment implements PelangganbaruRecyclerAdapter.ItemLongClickListener, PelangganbaruRecyclerAdapter.ItemClickListener {
    SwipeRefreshLayout swipe;
    EditText textCari;
    RecyclerView recyclerView;
    LinearLayout layoutKosong;
    TextView textJmlCari;
    FloatingActionButton btnTambah;
    PelangganbaruRecyclerAdapter adapter;
    /**
     * Every row from the most recent GetData. GetData.onPostExecute swaps in a whole new list
     * rather than adding to this one, and setList reads it as the source for filtering.
     */
    List<Pelangganbaru> listData = new ArrayList<>();
    /**
     * The rows that match the current search. setList builds it again on every call and hands it
     * to a new adapter, so onItemClick and onItemLongClick resolve positions through that adapter.
     */
    List<Pelangganbaru> listDataAktif;

    /**
     * Paket and grup choices for the form spinners. GetPaket puts new empty lists in place at the
     * start of its background work and then fills them. A form opened before it finishes, or after
     * it fails, gets spinners with fewer or no entries.
     */
    List<Paket> listPaket=new ArrayList<>();
    List<Grup> listGrup=new ArrayList<>();

    public PelangganbaruFragment() { }

    public static PelangganbaruFragment newInstance(String param1, String param2) {
        PelangganbaruFragment fragment = new PelangganbaruFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, as a fragment must. All view lookups happen
        // in onViewCreated.
        return inflater.inflate(R.layout.fragment_pelangganbaru, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the search box, list, pull-to-refresh and add button, then starts GetPaket. The
        // row list itself is loaded by GetData from onStart, which runs after this.
        super.onViewCreated(view, savedInstanceState);

        layoutKosong=view.findViewById(R.id.layoutKosong);

        //recyclerview
        recyclerView=(RecyclerView)view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        // Stays hidden until setList finds that listData has rows.
        recyclerView.setVisibility(View.GONE);

        //swipe refresh layout
        swipe=(SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh re-runs GetData, whose onPreExecute and onPostExecute turn the refresh
        // indicator on and off.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                new GetData().execute();
            }
        });
        swipe.measure(16777215,16);

        btnTambah=(FloatingActionButton)view.findViewById(R.id.btnTambah);
        // Opens the same form used for editing, but empty. Simpan is given an empty id, which
        // makes it call the add endpoint instead of the update endpoint.
        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_pelangganbaru);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                // The form cannot be closed with back or an outside tap. It closes on Batal, or
                // when OK is pressed on the success dialog, which dismisses it through Simpan's
                // mDialog.
                dialog.setCancelable(false);

                final EditText textNama=(EditText)dialog.findViewById(R.id.textNama);
                final EditText textAlamat=(EditText)dialog.findViewById(R.id.textAlamat);
                final EditText textHp=(EditText)dialog.findViewById(R.id.textHp);
                final EditText textCatatan=(EditText)dialog.findViewById(R.id.textCatatan);

                final Spinner spinnerGrup=(Spinner)dialog.findViewById(R.id.spinnerGrup);
                final Spinner spinnerPaket=(Spinner)dialog.findViewById(R.id.spinnerPaket);
                // An empty name matches no entry, so neither spinner gets an explicit selection
                // and each keeps the spinner's default first entry, if any.
                setPaket("",spinnerPaket);
                setGrup("",spinnerGrup);

                dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String nama=textNama.getText().toString();
                        String alamat=textAlamat.getText().toString();
                        String hp=textHp.getText().toString();
                        String catatan=textCatatan.getText().toString();
                        // The spinners are filled from listPaket and listGrup when the dialog is
                        // built. An empty one (GetPaket failed or unfinished) selects nothing,
                        // which reads as "" and is refused below.
                        String paket=spinnerPaket.getSelectedItem()==null?"":spinnerPaket.getSelectedItem().toString();
                        String grup=spinnerGrup.getSelectedItem()==null?"":spinnerGrup.getSelectedItem().toString();

                        // Turns the selected display name into its id as text. For example, with
                        // listPaket holding id 3 "Basic" and id 7 "Pro", a selection of "Pro"
                        // makes paket "7". If several entries share a name, the later one's id
                        // wins.
                        for (int x=0;x<listPaket.size();x++){
                            if (listPaket.get(x).nama.equals(paket)){
                                paket=""+listPaket.get(x).id;
                            }
                        }

                        for (int x=0;x<listGrup.size();x++){
                            if (listGrup.get(x).nama.equals(grup)){
                                grup=""+listGrup.get(x).id;
                            }
                        }

                        // Fields are checked in order, and only the first empty one is reported
                        // and focused. The paket and grup checks fire only when nothing is selected
                        // or the selected display name is itself an empty string. The dialog stays
                        // open until Simpan succeeds.
                        if (nama.equals("")) {
                            Toast.makeText(getActivity(),"Masukkan nama",Toast.LENGTH_SHORT).show();
                            textNama.requestFocus();
                        }
                        else if (alamat.equals("")) {
                            Toast.makeText(getActivity(),"Masukkan alamat",Toast.LENGTH_SHORT).show();
                            textAlamat.requestFocus();
                        }
                        else if (hp.equals("")) {
                            Toast.makeText(getActivity(),"Masukkan no HP",Toast.LENGTH_SHORT).show();
                            textHp.requestFocus();
                        }
                        else if (paket.equals("")) Toast.makeText(getActivity(),"Pilih paket",Toast.LENGTH_SHORT).show();
                        else if (grup.equals("")) Toast.makeText(getActivity(),"Pilih grup",Toast.LENGTH_SHORT).show();

                        else{
                            // The empty id marks a new record for Simpan.
                            new Simpan(dialog,"",nama,alamat,hp,paket,grup,catatan).execute();
                        }
                    }
                });

                dialog.show();
            }
        });

        textCari=(EditText)view.findViewById(R.id.textCari);
        textJmlCari=(TextView)view.findViewById(R.id.textJmlCari);
        // Each edit to the search text calls setList, which filters listData again and replaces
        // the adapter.
        textCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                setList();
            }
        });

        // Runs once each time the view is created. GetData, by contrast, runs on every onStart.
        new GetPaket().execute();

        // Installs SendError as the handler for uncaught exceptions on threads that have no
        // handler of their own. The instanceof check keeps a SendError that is already installed
        // instead of replacing it each time the view is created.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)){
            Thread.setDefaultUncaughtExceptionHandler(new SendError(getActivity()));
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        // Reloads every time the fragment becomes visible, so the list reflects changes made
        // elsewhere when the user returns.
        new GetData().execute();
    }

    /**
     * Branches on the row's install date. A row with an empty tgl_pasang opens the edit form,
     * filled from the row. Any other row opens a dialog offering Acc (install form), Tolak
     * (reject) or Batal.
     */
    public void onItemClick(View view, final int position) {
        final Pelangganbaru pelanggan=adapter.getItem(position);

        if (pelanggan.tgl_pasang.equalsIgnoreCase("")){
            final Dialog dialog=new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pelangganbaru);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setTitle("");
            dialog.setCancelable(false);

            final EditText textNama=(EditText)dialog.findViewById(R.id.textNama);
            final EditText textAlamat=(EditText)dialog.findViewById(R.id.textAlamat);
            final EditText textHp=(EditText)dialog.findViewById(R.id.textHp);
            final EditText textCatatan=(EditText)dialog.findViewById(R.id.textCatatan);

            final Spinner spinnerGrup=(Spinner)dialog.findViewById(R.id.spinnerGrup);
            final Spinner spinnerPaket=(Spinner)dialog.findViewById(R.id.spinnerPaket);

            textNama.setText(pelanggan.nama);
            textAlamat.setText(pelanggan.alamat);
            textHp.setText(pelanggan.hp);
            textCatatan.setText(pelanggan.catatan);
            // Selects the spinner entry whose name equals the row's namapaket and namagrup. A name
            // that is no longer in the lists leaves the default first entry selected, so saving
            // without checking the spinners may change the paket or grup.
            setPaket(pelanggan.namapaket,spinnerPaket);
            setGrup(pelanggan.namagrup,spinnerGrup);

            dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nama=textNama.getText().toString();
                    String alamat=textAlamat.getText().toString();
                    String hp=textHp.getText().toString();
                    String catatan=textCatatan.getText().toString();
                    // An empty spinner yields "", which the checks below refuse with "Pilih paket"
                    // or "Pilih grup".
                    String paket=spinnerPaket.getSelectedItem()==null?"":spinnerPaket.getSelectedItem().toString();
                    String grup=spinnerGrup.getSelectedItem()==null?"":spinnerGrup.getSelectedItem().toString();

                    // Maps names to ids the same way as the add form. If no entry matches, the
                    // display name itself is sent.
                    for (int x=0;x<listPaket.size();x++){
                        if (listPaket.get(x).nama.equals(paket)){
                            paket=""+listPaket.get(x).id;
                        }
                    }

                    for (int x=0;x<listGrup.size();x++){
                        if (listGrup.get(x).nama.equals(grup)){
                            grup=""+listGrup.get(x).id;
                        }
                    }

                    // Only the first empty field is reported. The form stays open until a save
                    // succeeds.
                    if (nama.equals("")) {
                        Toast.makeText(getActivity(),"Masukkan nama",Toast.LENGTH_SHORT).show();
                        textNama.requestFocus();
                    }
                    else if (alamat.equals("")) {
                        Toast.makeText(getActivity(),"Masukkan alamat",Toast.LENGTH_SHORT).show();
                        textAlamat.requestFocus();
                    }
                    else if (hp.equals("")) {
                        Toast.makeText(getActivity(),"Masukkan no HP",Toast.LENGTH_SHORT).show();
                        textHp.requestFocus();
                    }
                    else if (paket.equals("")) Toast.makeText(getActivity(),"Pilih paket",Toast.LENGTH_SHORT).show();
                    else if (grup.equals("")) Toast.makeText(getActivity(),"Pilih grup",Toast.LENGTH_SHORT).show();

                    else{
                        // The row's numeric id becomes text, for example 42 becomes "42". A
                        // non-empty id makes Simpan call the update endpoint.
                        new Simpan(dialog,pelanggan.id+"",nama,alamat,hp,paket,grup,catatan).execute();
                    }
                }
            });

            dialog.show();
        }else{
            // A plain AlertDialog showing the row's name and SN, with three buttons. Acc and Tolak
            // each open a further form rather than calling the server straight away.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(pelanggan.nama);
            builder.setMessage("\nSN : "+pelanggan.sn);

            builder.setPositiveButton("Acc", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // Opens the install form. Its Simpan button submits through SimpanPelanggan.
                    acc(pelanggan);
                }
            });
            builder.setNegativeButton("Tolak", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // Opens the reason form. Its Simpan button submits through TolakPelanggan.
                    tolak(pelanggan);
                }
            });
            builder.setNeutralButton("Batal", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            builder.create().show();
        }
    }

    /**
     * Shows the install form with the name, install date and SN taken from the row. The customer
     * number and IP start empty and must be typed. The install date is read back from a TextView.
     * For rows that reach here through onItemClick it is non-empty, so its check below passes
     * unless the layout lets the text change.
     */
    private void acc(final Pelangganbaru pelanggan){
        final Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pelangganbaru_selesai);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setTitle("");
        dialog.setCancelable(false);

        TextView textNama=(TextView)dialog.findViewById(R.id.textNama);
        final EditText textNoPlg=(EditText)dialog.findViewById(R.id.textNoPlg);
        final EditText textSn=(EditText)dialog.findViewById(R.id.textSn);
        final EditText textIp=(EditText)dialog.findViewById(R.id.textIp);
        final TextView textTglPasang=(TextView)dialog.findViewById(R.id.textTglPasang);

        textNama.setText(pelanggan.nama);
        textTglPasang.setText(pelanggan.tgl_pasang);
        // The SN is prefilled but editable. The edited value is what gets sent.
        textSn.setText(pelanggan.sn);

        dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String noPlg=textNoPlg.getText().toString();
                String ip=textIp.getText().toString();
                String sn=textSn.getText().toString();
                String tglPasang=textTglPasang.getText().toString();

                // Fields are checked in the order customer number, SN, IP, install date. Only the
                // first empty one is reported, and the form stays open.
                if (noPlg.equals("")) {
                    Toast.makeText(getActivity(),"Masukkan no. pelanggan",Toast.LENGTH_SHORT).show();
                    textNoPlg.requestFocus();
                }
                else if (sn.equals("")) {
                    Toast.makeText(getActivity(),"Masukkan SN",Toast.LENGTH_SHORT).show();
                    textSn.requestFocus();
                }
                else if (ip.equals("")) {
                    Toast.makeText(getActivity(),"Masukkan IP Address",Toast.LENGTH_SHORT).show();
                    textIp.requestFocus();
                }
                else if (tglPasang.equals("")) Toast.makeText(getActivity(),"Masukkan tanggal pasang",Toast.LENGTH_SHORT).show();

                else{
                    // Passes the original row along with the typed values. SimpanPelanggan takes
                    // id, nama, alamat, hp and paket from the row, not from any form.
                    new SimpanPelanggan(dialog,pelanggan,noPlg,sn,ip,tglPasang).execute();
                }
            }
        });

        dialog.show();
    }

    /**
     * Asks for a rejection reason. An empty reason is refused with a toast, and a non-empty one is
     * sent by TolakPelanggan together with the row.
     */
    private void tolak(final Pelangganbaru pelanggan){
        final Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_pelangganbaru_tolak);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setTitle("");
        dialog.setCancelable(false);

        final TextView textAlasan=(TextView)dialog.findViewById(R.id.textAlasan);

        dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnSimpan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alasan=textAlasan.getText().toString();

                if (alasan.equals("")) {
                    Toast.makeText(getActivity(),"Masukkan alasan penolakan",Toast.LENGTH_SHORT).show();
                    textAlasan.requestFocus();
                }

                else{
                    new TolakPelanggan(dialog,pelanggan,alasan).execute();
                }
            }
        });

        dialog.show();
    }

    /**
     * Deleting needs a session level whose text contains the character 1, 2 or 3. For example,
     * level "12" passes and level "4" is refused. Both branches return true, so the long press is
     * consumed and does not also count as a tap.
     */
    public boolean onItemLongClick(View view, int position) {
        if (!new Sesi().getLevel(getActivity()).contains("1")&&
                !new Sesi().getLevel(getActivity()).contains("2")&&
                !new Sesi().getLevel(getActivity()).contains("3")) {
            Toast.makeText(getActivity(),"Akses ditolak",Toast.LENGTH_SHORT).show();
            return true;
        }

        // Resolved only after the level check passes, so a refused long press never looks up the
        // row.
        final Pelangganbaru pelanggan=adapter.getItem(position);

        final Dialog dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_warning_delete);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setTitle("");
        dialog.setCancelable(false);

        TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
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
                // Hapus shows its own progress dialog in onPreExecute, which happens before the
                // confirmation is dismissed on the next line.
                new Hapus(pelanggan.id+"").execute();
                dialog.dismiss();
            }
        });

        dialog.show();
        return true;
    }

    /**
     * Case-insensitive substring search over name, address, phone, paket name, grup name and IP.
     * An empty search text is contained in every string, so every row matches. For example, "ABC"
     * becomes "abc" and matches a row whose nama is "Abcd" or whose ip contains "abc".
     */
    private void setList(){
        String cari=textCari.getText().toString().toLowerCase();

        // The match count is shown only while something is typed.
        if (cari.length()==0) textJmlCari.setVisibility(View.GONE);
        else textJmlCari.setVisibility(View.VISIBLE);

        listDataAktif = new ArrayList<>();
        for (int x=0;x<listData.size();x++){
            boolean nama=false,alamat=false,hp=false,paket=false,grup=false,ip=false;
            // GetData fills every one of these fields with getString, which throws rather than
            // return null. Rows that load are therefore safe to lowercase.
            nama=listData.get(x).nama.toLowerCase().contains(cari);
            alamat=listData.get(x).alamat.toLowerCase().contains(cari);
            hp=listData.get(x).hp.toLowerCase().contains(cari);
            paket=listData.get(x).namapaket.toLowerCase().contains(cari);
            grup=listData.get(x).namagrup.toLowerCase().contains(cari);
            ip=listData.get(x).ip.toLowerCase().contains(cari);

            if (nama||alamat||hp||paket||grup||ip) listDataAktif.add(listData.get(x));
        }
        // The count is set even while hidden, so it is already correct when the text first becomes
        // visible.
        textJmlCari.setText(listDataAktif.size()+" data ditemukan");

        //setadapter
        adapter = new PelangganbaruRecyclerAdapter(getActivity(), listDataAktif);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        recyclerView.setAdapter(adapter);

        //hide list/notresult
        if (listData.isEmpty()){
            layoutKosong.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }else{
            layoutKosong.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the spinner entries in listPaket order, so spinner position x holds listPaket entry
     * x. It also notes which entry, if any, has the given name. With an empty listPaket the
     * spinner has no entries and getSelectedItem returns null, which the save handlers treat as
     * "".
     */
    private void setPaket(String namapaket, Spinner spinnerPaket){
        String[] dataSpinnerPaket=new String[listPaket.size()];
        String selectedPaket="";
        for (int x=0;x<listPaket.size();x++){
            dataSpinnerPaket[x]=listPaket.get(x).nama;
            if (namapaket.equals(listPaket.get(x).nama)) selectedPaket=listPaket.get(x).nama;
        }

        ArrayAdapter<String> adapterPaket=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, dataSpinnerPaket);
        spinnerPaket.setAdapter(adapterPaket);
        // An empty selectedPaket means no entry matched, so the selection is left at its default.
        // getPosition returns the first index with that name, so duplicate names select the
        // earliest.
        if (!selectedPaket.equals("")){
            int position=adapterPaket.getPosition(selectedPaket);
            spinnerPaket.setSelection(position);
        }
    }

    /**
     * Same as setPaket, for grup names from listGrup.
     */
    private void setGrup(String namagrup, Spinner spinnerGrup){
        String[] dataSpinnerGrup=new String[listGrup.size()];
        String selectedGrup="";
        for (int x=0;x<listGrup.size();x++){
            dataSpinnerGrup[x]=listGrup.get(x).nama;
            if (namagrup.equals(listGrup.get(x).nama)) selectedGrup=listGrup.get(x).nama;
        }

        ArrayAdapter<String> adapterGrup=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, dataSpinnerGrup);
        spinnerGrup.setAdapter(adapterGrup);
        if (!selectedGrup.equals("")){
            int position=adapterGrup.getPosition(selectedGrup);
            spinnerGrup.setSelection(position);
        }
    }

    //GetPaket()
    class GetPaket extends AsyncTask<String, String, String> {
        boolean result;
        String message="";

        @Override
        protected String doInBackground(String...strings){
            // Fresh lists mean a failed or offline load leaves both empty rather than holding
            // entries from an earlier load.
            listPaket = new ArrayList<>();
            listGrup = new ArrayList<>();
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params=new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});

                try {
                    // Only rows from a response whose result is true are added. A bad field in row
                    // x stops the loop, keeping rows 0 to x-1.
                    JSONObject json = new HttpsConnection().request(KonfigSistem.SERVER_API+"paket.php", params);
                    if (json != null){
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");
                            if(result){
                                JSONArray data = json.getJSONArray("data");
                                for (int x=0;x<data.length();x++){
                                    JSONObject object=data.getJSONObject(x);
                                    Paket p=new Paket();
                                    p.id=object.getInt("id");
                                    p.nama=object.getString("nama");

                                    listPaket.add(p);
                                }
                            }
                        } catch (JSONException e) { }
                    }

                    // Overwrites result and message from the paket request with the grup response.
                    JSONObject jsonGrup = new HttpsConnection().request(KonfigSistem.SERVER_API+"grup.php", params);
                    if (jsonGrup != null){
                        try {
                            result = jsonGrup.getBoolean("result");
                            message = jsonGrup.getString("message");
                            if(result){
                                JSONArray data = jsonGrup.getJSONArray("data");
                                for (int x=0;x<data.length();x++){
                                    JSONObject object=data.getJSONObject(x);
                                    Grup p=new Grup();
                                    p.id=object.getInt("id");
                                    p.nama=object.getString("nama");

                                    listGrup.add(p);
                                }
                            }
                        } catch (JSONException e) { }
                    }
                }
                catch (Exception e) { }
            }
            return null;
        }
    }

    //Simpan()
    class Simpan extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message="";
        Dialog mDialog;
        String id,nama,alamat,hp,paket,grup,catatan;

        /**
         * The paket and grup arguments are already ids, mapped from spinner names by the caller.
         */
        Simpan(Dialog dialog,String _id,String _nama,String _alamat,String _hp,String _paket,String _grup,String _catatan){
            this.mDialog=dialog;
            this.id=_id;
            this.nama=_nama;
            this.alamat=_alamat;
            this.hp=_hp;
            this.paket=_paket;
            this.grup=_grup;
            this.catatan=_catatan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks the screen and cannot be cancelled. onPostExecute dismisses it, or skips that
            // when the fragment has left its activity.
            dialogLoading=new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String...strings){
            // Stays false when offline, when the server returns nothing, or when the response
            // lacks result or message. Each of these cases shows the failure dialog.
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params=new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                params.add(new String[]{"id", id});
                params.add(new String[]{"nama", nama});
                params.add(new String[]{"alamat", alamat});
                params.add(new String[]{"hp", hp});
                params.add(new String[]{"paket", paket});
                params.add(new String[]{"grup", grup});
                params.add(new String[]{"catatan", catatan});

                try {
                    JSONObject json;
                    // The choice of endpoint rests only on whether id is empty. The parameter list
                    // sent is the same for both.
                    if(id.equals("")){
                        json = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelangganbaru_tambah.php", params);
                    }else{
                        json = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelangganbaru_ubah.php", params);
                    }
                    if (json != null){
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");
                        } catch (JSONException e) { }
                    }
                }
                catch (Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();
            // On success, OK closes both this dialog and the form, then reloads. On failure, only
            // the message dialog closes, leaving the form open with its input for another try.
            if (result) {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil disimpan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        mDialog.dismiss();

                        //get data
                        new GetData().execute();
                    }
                });

                dialog.show();
            } else {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
                // The server's message. It stays "" when offline or when there is no response, in
                // which case the dialog shows an empty body.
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

    //SimpanPelanggan()
    class SimpanPelanggan extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message="";
        Dialog mDialog;
        Pelangganbaru pelangganbaru;
        String noplg,sn,ip,tglpasang;

        SimpanPelanggan(Dialog dialog,Pelangganbaru _pelangganbaru,String _noplg,String _sn,String _ip,String _tglpasang){
            this.mDialog=dialog;
            this.pelangganbaru=_pelangganbaru;
            this.noplg=_noplg;
            this.sn=_sn;
            this.ip=_ip;
            this.tglpasang=_tglpasang;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogLoading=new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String...strings){
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params=new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                params.add(new String[]{"user", new Sesi().getId(getActivity())});
                // The row's id, not the customer number typed into the form, identifies the record
                // on the server.
                params.add(new String[]{"id", pelangganbaru.id+""});
                params.add(new String[]{"nama", pelangganbaru.nama});
                params.add(new String[]{"alamat", pelangganbaru.alamat});
                params.add(new String[]{"hp", pelangganbaru.hp});
                params.add(new String[]{"tgl_pasang", tglpasang});
                // The numeric paket id from the row, not its display name.
                params.add(new String[]{"paket", pelangganbaru.paket+""});
                params.add(new String[]{"sn", sn});
                params.add(new String[]{"no_plg", noplg});
                params.add(new String[]{"ip", ip});

                try {
                    // Only result and message are read from the response, and the list is
                    // refreshed by the GetData started from the success dialog.
                    JSONObject json = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelangganbaru_instal.php", params);
                    if (json != null){
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");
                        } catch (JSONException e) { }
                    }
                }
                catch (Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();
            if (result) {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil disimpan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // mDialog is the install form opened by acc. The Acc/Tolak chooser was
                        // already dismissed when its button was pressed.
                        mDialog.dismiss();

                        //get data
                        new GetData().execute();
                    }
                });

                dialog.show();
            } else {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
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

    //TolakPelanggan()
    class TolakPelanggan extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message="";
        Dialog mDialog;
        Pelangganbaru pelangganbaru;
        String alasan;

        TolakPelanggan(Dialog dialog,Pelangganbaru _pelangganbaru,String _alasan){
            this.mDialog=dialog;
            this.pelangganbaru=_pelangganbaru;
            this.alasan=_alasan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogLoading=new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String...strings){
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params=new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                params.add(new String[]{"user", new Sesi().getId(getActivity())});
                // The server receives only the row id, the reason and the session values, not the
                // row's other fields.
                params.add(new String[]{"id", pelangganbaru.id+""});
                params.add(new String[]{"alasan", alasan});

                try {
                    JSONObject json = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelangganbaru_tolak.php", params);
                    if (json != null){
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");
                        } catch (JSONException e) { }
                    }
                }
                catch (Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();
            if (result) {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil disimpan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Closes the reason form that tolak opened.
                        mDialog.dismiss();

                        //get data
                        new GetData().execute();
                    }
                });

                dialog.show();
            } else {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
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

    //Acc()
    class Acc extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message="",id;

        Acc(String _id){
            this.id=_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogLoading=new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String...strings){
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params=new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                // The id arrives as text from the constructor, unlike SimpanPelanggan, which reads
                // it from a row.
                params.add(new String[]{"id", id});

                try {
                    JSONObject json = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelangganbaru_acc.php", params);
                    if (json != null){
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");
                        } catch (JSONException e) { }
                    }
                }
                catch (Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();
            if (result) {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil diacc");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        //get data
                        new GetData().execute();
                    }
                });

                dialog.show();
            } else {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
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

    //Hapus()
    class Hapus extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message="",id;

        Hapus(String _id){
            this.id=_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogLoading=new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String...strings){
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params=new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                // Only the key, the company and the id are sent; the server decides what the id
                // refers to.
                params.add(new String[]{"id", id});

                try {
                    JSONObject json = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelangganbaru_hapus.php", params);
                    if (json != null){
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");
                        } catch (JSONException e) { }
                    }
                }
                catch (Exception e) { }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();
            if (result) {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil dihapus");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        //get data
                        new GetData().execute();
                    }
                });

                dialog.show();
            } else {
                final Dialog dialog=new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul=(TextView)dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");

                TextView textPesan=(TextView)dialog.findViewById(R.id.textPesan);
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

    //GetData()
    class GetData extends AsyncTask<String, String, String> {
        boolean result;
        String message="";
        List<Pelangganbaru> listBaru; // filled here, put in place on the UI thread

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Runs on the UI thread before the request, so the indicator also shows when a reload
            // was started by code rather than by a pull.
            swipe.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String...strings){
            // A new list each time. A failed or offline load therefore leaves it empty, and setList
            // then shows the empty layout rather than the previous rows.
            listBaru = new ArrayList<>();
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params=new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});

                try {
                    // The server returns every registration for the session's company in one
                    // response; there is no paging.
                    JSONObject json = new HttpsConnection().request(KonfigSistem.SERVER_API+"pelangganbaru.php", params);
                    if (json != null){
                        try {
                            // If "message" is missing, getString throws after result is already
                            // true; the catch then marks the load failed.
                            result = json.getBoolean("result");
                            message = json.getString("message");
                            if(result){
                                JSONArray data = json.getJSONArray("data");
                                for (int x=0;x<data.length();x++){
                                    JSONObject object=data.getJSONObject(x);
                                    Pelangganbaru p=new Pelangganbaru();
                                    // Any missing key in a row throws a JSONException, which ends
                                    // the loop. The catch then marks the whole load as failed,
                                    // although listBaru keeps the rows parsed before it.
                                    p.id=object.getInt("id");
                                    p.tanggal=object.getString("tanggal");
                                    p.nama=object.getString("nama");
                                    p.alamat=object.getString("alamat");
                                    p.hp=object.getString("hp");
                                    // The paket id is read as an int, while grup stays a string.
                                    // The grup display name comes from the key grup_nama.
                                    p.paket=object.getInt("paket");
                                    p.namapaket=object.getString("namapaket");
                                    p.no_plg=object.getString("no_plg");
                                    // An empty tgl_pasang is what later sends a tap to the edit
                                    // form instead of the Acc/Tolak dialog.
                                    p.tgl_pasang=object.getString("tgl_pasang");
                                    p.sn=object.getString("sn");
                                    p.user=object.getString("user");
                                    p.namauser=object.getString("namauser");
                                    p.grup=object.getString("grup");
                                    p.namagrup=object.getString("grup_nama");
                                    p.ip=object.getString("ip");
                                    p.catatan=object.getString("catatan");

                                    listBaru.add(p);
                                }
                            }
                        } catch (JSONException e) { result = false; message = e.toString(); }
                    }
                }
                catch (Exception e) { message = e.toString(); }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            swipe.setRefreshing(false);
            // The swap happens on the UI thread, where setList and the adapters read listData. A
            // failed load still replaces the rows, with whatever listBaru holds.
            listData = listBaru;
            // When offline, message is still "", so the toast appears with no text.
            if (!result) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            // KonfigSistem.PREF_NAME, opened in private mode, is the file that holds the stored
            // count.
            SharedPreferences sharedPref=getActivity().getSharedPreferences(KonfigSistem.PREF_NAME,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=sharedPref.edit();
            // Stores the number of rows just loaded (not after a failed load), and hides the
            // badge on the host. The cast requires the fragment to be hosted by MainActivity.
            if (result) editor.putString(KonfigSistem.PELANGGANBARU_BARU,listData.size()+"");
            // commit writes synchronously and also runs when nothing was put, in which case it
            // saves no change.
            editor.commit();
            ((MainActivity) getActivity()).textNotifPelangganbaru.setVisibility(View.GONE);

            // Runs last, so the search filter and the empty-data layout reflect the rows just put
            // in place.
            setList();
        }
    }
}
