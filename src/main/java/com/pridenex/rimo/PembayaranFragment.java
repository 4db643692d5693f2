/*
 * Shows one month's customer payment list and lets staff mark rows as paid, one at a time or in
 * bulk, cancel a payment, and print a receipt. onViewCreated wires the month, status, group and
 * search controls, sets the default labels, then starts GetData. GetData fetches the month's rows
 * and the group list and sums paid amounts per group; its onPostExecute calls setList, which
 * filters listData into listDataAktif and rebuilds the adapter. Clicks either toggle each row's
 * centang flag (selection mode, tracked by longclick) or open single-row dialogs. Simpan,
 * SimpanMasal and Hapus post changes and reload through GetData on success, while
 * GetDataPerusahaan caches the company name, contact and receipt template in SharedPreferences for
 * struk to fill in.
 */
package com.pridenex.rimo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridenex.rimo.entity.Grup;
import com.pridenex.rimo.entity.Pembayaran;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.fungsi.Uang;
import com.pridenex.rimo.fungsi.Waktu;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.konfigurasi.Session;
import com.pridenex.rimo.myadapter.PembayaranRecyclerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PembayaranFragment extends Fragment implements PembayaranRecyclerAdapter.ItemClickListener, PembayaranRecyclerAdapter.ItemLongClickListener{

    SwipeRefreshLayout swipe;
    RecyclerView recyclerView;
    LinearLayout layoutKosong;

    PembayaranRecyclerAdapter adapter;
    /**
     * Every row of the month from the last GetData run. The centang flags that drive selection
     * live on these objects, so a reload, which replaces the whole list, also clears any
     * selection.
     */
    List<Pembayaran> listData = new ArrayList<>();
    /**
     * Filtered subset built by setList from listData; it is the list given to the adapter and to
     * MainActivity, so adapter positions index into this list and not into listData.
     */
    List<Pembayaran> listDataAktif;
    TextView textBulan;
    TextView textOpsi;
    TextView textGrup;
    EditText textCari;
    TextView textJmlCari;
    TextView textTotal;
    LinearLayout layoutTotal;

    TextView textJml;

    /**
     * Status choices shown by the textOpsi dialog; setList compares the chosen text against the
     * same three literals.
     */
    List<String> listLunas = new ArrayList<>();
    /**
     * Group choices for the textGrup dialog. GetData rebuilds it with a "SEMUA GRUP" entry first,
     * and setList treats that name as no group filter.
     */
    List<Grup> listGrup = new ArrayList<>();

    LinearLayout layoutCentang;
    ImageView centangBack;
    ImageView centangBayar;

    /**
     * True while at least one row that matches the current search text has centang set; recomputed
     * at the start of every setList and read by both click handlers to decide between toggling and
     * opening dialogs.
     */
    boolean longclick = false;

    /**
     * Cleared by setList just before its own scrollToPosition, so the onScrolled call caused by
     * that jump does not overwrite firstListData; the listener sets it back to true afterwards.
     */
    boolean aktifScroll = true;
    /**
     * Last fully visible adapter position recorded from user scrolling; setList scrolls back to it
     * after each rebuild so refiltering keeps roughly the same place in the list.
     */
    int firstListData = 0;
    LinearLayoutManager linearLayoutManager;

    /**
     * Sum of package prices of paid rows for the month, limited by the user's level in GetData;
     * reset in GetData.onPreExecute and shown in textTotal.
     */
    int grandTotal = 0;
    /**
     * Per-group paid totals keyed by namagrup, rebuilt by each GetData run and listed in the
     * dialog opened from layoutTotal.
     */
    List<GrupTotal> listGrupTotal = new ArrayList<>();

    public PembayaranFragment() {
        // Required empty public constructor
    }

    public static PembayaranFragment newInstance(String param1, String param2) {
        PembayaranFragment fragment = new PembayaranFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pembayaran, container, false);
    }

    /**
     * The order matters: listeners are attached first, then textBulan gets its default month
     * label, and only then is GetData started, because GetData.onPreExecute splits textBulan's
     * text to build the month parameter.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutKosong = (LinearLayout) view.findViewById(R.id.layoutKosong);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.GONE);

        swipe = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        // Pulling down reloads the selected month from the server; GetData turns the spinner on in
        // onPreExecute and off in onPostExecute.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetData().execute();
            }
        });
        swipe.measure(0x00ffffff, 16);

        // This manager replaces the one set earlier on the RecyclerView and is the one the scroll
        // listener queries. setStackFromEnd makes the list fill from the bottom.
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Record the position only for scrolls the user made; setList clears aktifScroll
                // before its programmatic jump so the jump's own callback is skipped once.
                if(aktifScroll) {
                    PembayaranFragment.this.firstListData = PembayaranFragment.this.linearLayoutManager.findLastCompletelyVisibleItemPosition();
                }
                aktifScroll = true;
            }
        });

        textBulan = (TextView) view.findViewById(R.id.textBulan);
        textOpsi = (TextView) view.findViewById(R.id.textOpsi);
        textGrup = (TextView) view.findViewById(R.id.textGrup);
        textCari = (EditText) view.findViewById(R.id.textCari);
        textJmlCari = (TextView) view.findViewById(R.id.textJmlCari);
        textJml = (TextView) view.findViewById(R.id.textJml);

        listLunas = new ArrayList<>();
        listLunas.add("SEMUA");
        listLunas.add("LUNAS");
        listLunas.add("BELUM LUNAS");

        textBulan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is expected as "<month name> <year>", so bulan[0] is the month name
                // and bulan[1] the year; a label without a space would make bulan[1] throw.
                String[] bulan = textBulan.getText().toString().split(" ");
                String bulanTahun = bulan[1] + "-" + new Waktu().getBulanString(bulan[0]);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM");
                Calendar calendar = Calendar.getInstance();

                // If the rebuilt "yyyy-MM" string does not parse, calendar keeps the current time
                // and the picker simply opens on today.
                try {
                    calendar.setTime(simpleDateFormat.parse(bulanTahun));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        getActivity(), R.style.TimePickerTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // DatePickerDialog reports a zero-based month, so 0 becomes
                        // getNamaBulan(1); the day the user picks is ignored because only month
                        // and year are kept.
                        String name = new Waktu().getNamaBulan(monthOfYear + 1);
                        String bulanTahun = name + " " + year;
                        // The label is stored upper-case and MainActivity gets the same value
                        // lower-cased; the reload then reads the new label in
                        // GetData.onPreExecute.
                        textBulan.setText(bulanTahun.toUpperCase());
                        ((MainActivity)getActivity()).setBulanPembayaran(bulanTahun.toLowerCase());
                        new GetData().execute();
                    }
                }, calendar.get(Calendar.YEAR), calendar
                        .get(Calendar.MONTH), calendar
                        .get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        // Status filter dialog. A choice only rewrites textOpsi and reruns setList on the rows
        // already loaded, with no network call.
        textOpsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_pembayaran_opsi);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");

                LinearLayout layoutList = (LinearLayout)dialog.findViewById(R.id.layoutMain);

                layoutList.removeAllViews();

                // One clickable row per entry in listLunas; each row's listener captures its own
                // TextView so the chosen text is copied straight into textOpsi.
                for(int i = 0; i < listLunas.size(); i++){
                    View viewZero = getLayoutInflater().inflate(R.layout.list_opsi, layoutList, false);

                    final TextView textView = (TextView)viewZero.findViewById(R.id.textView);

                    textView.setText(listLunas.get(i));
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            textOpsi.setText(textView.getText().toString());
                            setList();
                            dialog.dismiss();
                        }
                    });

                    layoutList.addView(viewZero);
                }

                dialog.show();
            }
        });

        // Group filter dialog built from listGrup. Until the first GetData finishes, listGrup is
        // empty and the dialog shows no choices.
        textGrup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_pembayaran_opsi);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");

                LinearLayout layoutList = (LinearLayout)dialog.findViewById(R.id.layoutMain);

                layoutList.removeAllViews();

                for(int i = 0; i < listGrup.size(); i++){
                    View viewZero = getLayoutInflater().inflate(R.layout.list_opsi, layoutList, false);

                    final TextView textView = (TextView)viewZero.findViewById(R.id.textView);

                    // The group's display name is what goes into textGrup, and setList compares it
                    // case-insensitively with each row's namagrup.
                    textView.setText(listGrup.get(i).nama);
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            textGrup.setText(textView.getText().toString());
                            setList();
                            dialog.dismiss();
                        }
                    });

                    layoutList.addView(viewZero);
                }

                dialog.show();
            }
        });

        // Every edit of the search box refilters locally through setList; only afterTextChanged is
        // used.
        textCari.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setList();
            }
        });

        layoutCentang = (LinearLayout)view.findViewById(R.id.layoutCentang);
        centangBack = (ImageView) view.findViewById(R.id.centangBack);
        centangBayar = (ImageView) view.findViewById(R.id.centangBayar);

        // Clears the selection on every row of listData, including rows hidden by the current
        // filters, then setList finds no checked rows, turns longclick off and hides the selection
        // bar.
        centangBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(int i = 0; i < listData.size(); i++){
                    listData.get(i).centang = false;
                }

                setList();
            }
        });

        centangBayar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bulk payment is refused when the session level string contains "4" or "5";
                // everyone else gets the bulk dialog.
                if(new Sesi().getLevel(getActivity()).contains("4") || new Sesi().getLevel(getActivity()).contains("5")){
                    Toast.makeText(getActivity(), "Akses ditolak", Toast.LENGTH_SHORT).show();
                }else {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_pembayaran_masal);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setTitle("");
                    dialog.setCancelable(false);

                    final TextView textDaftar = (TextView) dialog.findViewById(R.id.textView);
                    final TextView textTglLunas = (TextView) dialog.findViewById(R.id.textTglLunas);

                    // Date field of the bulk dialog. "0000-00-00" is the marker for no date
                    // chosen; in that case the picker opens on today's date from Waktu.getTanggal.
                    textTglLunas.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String tanggal = textTglLunas.getText().toString();
                            if (tanggal.equals("0000-00-00")) {
                                tanggal = new Waktu().getTanggal();
                            }

                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd");
                            Calendar calendar = Calendar.getInstance();

                            try {
                                calendar.setTime(simpleDateFormat.parse(tanggal));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            DatePickerDialog datePickerDialog = new DatePickerDialog(
                                    getActivity(), R.style.TimePickerTheme, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker datePicker, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // Builds a zero-padded yyyy-MM-dd string: monthOfYear 2
                                    // becomes bulan 3 and adds "-03", dayOfMonth 7 adds "-07",
                                    // while dayOfMonth 12 adds "-12" unchanged.
                                    String tanggal = year + "";
                                    int bulan = monthOfYear + 1;
                                    if (bulan < 10) {
                                        tanggal += "-0" + bulan;
                                    } else {
                                        tanggal += "-" + bulan;
                                    }

                                    if (dayOfMonth < 10) {
                                        tanggal += "-0" + dayOfMonth;
                                    } else {
                                        tanggal += "-" + dayOfMonth;
                                    }
                                    textTglLunas.setText(tanggal);
                                }
                            }, calendar.get(Calendar.YEAR), calendar
                                    .get(Calendar.MONTH), calendar
                                    .get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.show();
                        }
                    });

                    // Summary of every checked row in listData, not only the visible ones, with
                    // six fields per row and a blank line between rows.
                    String isi = "";
                    for(int i = 0; i < listData.size(); i++){
                        if(listData.get(i).centang){
                            isi += listData.get(i).no_plg + "\n";
                            isi += listData.get(i).nama + "\n";
                            isi += listData.get(i).alamat + "\n";
                            isi += listData.get(i).hp + "\n";
                            isi += listData.get(i).namapaket + "\n";
                            isi += listData.get(i).sn + "\n\n";
                        }
                    }

                    textDaftar.setText(isi);
                    // Start from the no-date marker so btnLunas refuses to save until a date has
                    // been picked.
                    textTglLunas.setText("0000-00-00");

                    dialog.findViewById(R.id.btnTutup).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.btnLunas).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Saving is blocked while the field still holds "0000-00-00"; the
                            // toast asks for a payment date.
                            String tanggal = textTglLunas.getText().toString();
                            if (tanggal.equals("0000-00-00")) {
                                Toast.makeText(getActivity(), "Masukkan tanggal pelunasan", Toast.LENGTH_SHORT).show();
                            } else {
                                // Builds two comma-separated lists in the same order, so the n-th
                                // paket belongs to the n-th id: checked rows with id 12, paket 3
                                // and id 15, paket 4 give "12,15" and "3,4". The comma is added
                                // only once id is non-empty, which skips it before the first item.
                                String id = "";
                                String paket = "";
                                for(int i = 0; i < listData.size(); i++){
                                    if(listData.get(i).centang){
                                        if(!id.equals("")){
                                            id += ",";
                                            paket += ",";
                                        }
                                        id += listData.get(i).id;
                                        paket += listData.get(i).paket;
                                    }
                                }
                                // The dialog closes as soon as the request starts; SimpanMasal
                                // shows its own loading dialog and reloads the list on success.
                                new SimpanMasal(id, paket, tanggal).execute();
                                dialog.dismiss();
                            }
                        }
                    });

                    dialog.show();
                }
            }
        });

        // Default month label from Waktu, in the "<month name> <year>" form that every later split
        // on a space depends on; it must be set before the GetData call below.
        textBulan.setText(new Waktu().getNamaBulan().toUpperCase() + " " + new Waktu().getTahunOnly());
        ((MainActivity)getActivity()).setBulanPembayaran(new Waktu().getNamaBulan().toUpperCase() + " " + new Waktu().getTahunOnly());
        // Default status filter, which setList treats as no status restriction.
        textOpsi.setText("SEMUA");

        layoutTotal = (LinearLayout) view.findViewById(R.id.layoutTotal);
        textTotal = (TextView) view.findViewById(R.id.textTotal);

        // Per-group breakdown of the paid totals collected by the last GetData run.
        layoutTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_grup_total);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textDetail = (TextView)dialog.findViewById(R.id.textDetail);

                String isi = "";
                for(int i = 0; i < listGrupTotal.size(); i++){
                    //level yg diizinkan
                    if(new Sesi().getLevel(getActivity()).contains("1") || new Sesi().getLevel(getActivity()).contains("2") || new Sesi().getLevel(getActivity()).contains("3")){
                        // Levels containing "1", "2" or "3" see every group's total; any other
                        // level sees only the group whose name equals Sesi's group name, compared
                        // case-insensitively.
                        isi += "GRUP " + listGrupTotal.get(i).grup + " Rp " + new Uang().convertToRibuan(listGrupTotal.get(i).total) + ",-\n";
                    }else{
                        if(new Sesi().getGrupNama(getActivity()).equalsIgnoreCase(listGrupTotal.get(i).grup)){
                            isi += "GRUP " + listGrupTotal.get(i).grup + " Rp " + new Uang().convertToRibuan(listGrupTotal.get(i).total) + ",-\n";
                        }
                    }
                }

                textDetail.setText(isi);

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // Two independent requests start here: GetData for the month's rows and groups, and
        // GetDataPerusahaan for the receipt settings that struk reads later.
        new GetData().execute();

        new GetDataPerusahaan().execute();

        // Installs SendError as the process-wide uncaught exception handler, checking the current
        // handler's type first so reopening this page does not wrap or replace it again.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(getActivity()));
        }
    }

    /**
     * Rows are looked up in the adapter's list, which is listDataAktif. A level string containing
     * "6" may only act on rows whose grup equals the session group; other rows ignore the click.
     */
    @Override
    public void onItemClick(View view, int position) {
        final Pembayaran pembayaran = adapter.getItem(position);

        if(new Sesi().getLevel(getActivity()).contains("6")){
            if(!pembayaran.grup.equalsIgnoreCase(new Sesi().getGrup(getActivity()))){
                return;
            }
        }

        if(longclick){
            // In selection mode a click toggles centang on the listData row with the same id, and
            // only for unpaid rows (trx_id 0); paid rows cannot be selected for bulk payment.
            for(int i = 0; i < listData.size(); i++){
                if(listData.get(i).id == pembayaran.id) {
                    if(pembayaran.trx_id == 0) {
                        if (listData.get(i).centang) {
                            listData.get(i).centang = false;
                        } else {
                            listData.get(i).centang = true;
                        }
                    }
                }
            }
            // setList recounts the checked rows, so unchecking the last one leaves selection mode
            // automatically.
            setList();
        }else{
            // trx_id 0 marks an unpaid row: it opens the payment dialog, while a paid row opens
            // the detail dialog with a print button.
            if(pembayaran.trx_id == 0) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_pembayaran);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                final TextView textNoPlg = (TextView) dialog.findViewById(R.id.textNoPlg);
                final TextView textNama = (TextView) dialog.findViewById(R.id.textNama);
                final TextView textAlamat = (TextView) dialog.findViewById(R.id.textAlamat);
                final TextView textHp = (TextView) dialog.findViewById(R.id.textHp);
                final TextView textPaket = (TextView) dialog.findViewById(R.id.textPaket);
                final TextView textSn = (TextView) dialog.findViewById(R.id.textSn);
                final TextView textTglLunas = (TextView) dialog.findViewById(R.id.textTglLunas);

                // Same date-picker logic as in the bulk dialog: "0000-00-00" opens on today, and
                // the chosen date is written back zero-padded as yyyy-MM-dd.
                textTglLunas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String tanggal = textTglLunas.getText().toString();
                        if (tanggal.equals("0000-00-00")) {
                            tanggal = new Waktu().getTanggal();
                        }

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd");
                        Calendar calendar = Calendar.getInstance();

                        try {
                            calendar.setTime(simpleDateFormat.parse(tanggal));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        DatePickerDialog datePickerDialog = new DatePickerDialog(
                                getActivity(), R.style.TimePickerTheme, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                String tanggal = year + "";
                                int bulan = monthOfYear + 1;
                                if (bulan < 10) {
                                    tanggal += "-0" + bulan;
                                } else {
                                    tanggal += "-" + bulan;
                                }

                                if (dayOfMonth < 10) {
                                    tanggal += "-0" + dayOfMonth;
                                } else {
                                    tanggal += "-" + dayOfMonth;
                                }
                                textTglLunas.setText(tanggal);
                            }
                        }, calendar.get(Calendar.YEAR), calendar
                                .get(Calendar.MONTH), calendar
                                .get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();
                    }
                });

                // no_plg is concatenated with an empty string before setText so that a String is
                // always passed to the TextView.
                textNoPlg.setText(pembayaran.no_plg + "");
                textNama.setText(pembayaran.nama);
                textAlamat.setText(pembayaran.alamat);
                textHp.setText(pembayaran.hp);
                textPaket.setText(pembayaran.namapaket);
                textSn.setText(pembayaran.sn);

                if (pembayaran.trx_id != 0) {
                    textTglLunas.setText(pembayaran.tgl_lunas);
                } else {
                    textTglLunas.setText("0000-00-00");
                }

                dialog.findViewById(R.id.btnTutup).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.btnLunas).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No request is sent while the date is still the no-date marker; otherwise
                        // Simpan posts this row and the dialog closes at once.
                        String tanggal = textTglLunas.getText().toString();
                        if (tanggal.equals("0000-00-00")) {
                            Toast.makeText(getActivity(), "Masukkan tanggal pelunasan", Toast.LENGTH_SHORT).show();
                        } else {
                            new Simpan(pembayaran, tanggal).execute();
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }else{
                // Detail dialog for a paid row; printing dismisses it first and then builds the
                // receipt from this row's stored bulan and tgl_lunas.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_detail_bayar);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
                textPesan.setText("");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.btnCetak).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        struk(pembayaran);
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Always returns true, so the long press is consumed and no plain click follows. The same
     * level "6" group gate as onItemClick applies.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        final Pembayaran pembayaran = adapter.getItem(position);

        if(new Sesi().getLevel(getActivity()).contains("6")){
            if(!pembayaran.grup.equalsIgnoreCase(new Sesi().getGrup(getActivity()))){
                return true;
            }
        }

        // Long-pressing an unpaid row toggles its selection, and the first checked row is what
        // switches the page into selection mode through setList.
        if(pembayaran.trx_id == 0) {
            for (int i = 0; i < listData.size(); i++) {
                if(listData.get(i).id == pembayaran.id) {
                    if (listData.get(i).centang) {
                        listData.get(i).centang = false;
                    } else {
                        listData.get(i).centang = true;
                    }
                }
            }
            setList();
        }else{
            // While rows are selected, a long press on a paid row is ignored, so the cancel dialog
            // cannot open in the middle of a bulk selection.
            if(longclick){
                return true;
            }
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_warning_delete);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setTitle("");
            dialog.setCancelable(false);

            TextView textPesan = (TextView) dialog.findViewById(R.id.textPesan);
            textPesan.setText("Batalkan pembayaran?");

            dialog.findViewById(R.id.btnBatal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.findViewById(R.id.btnYa).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The payment is cancelled by its transaction id (trx_id), not by the customer
                    // id used when saving.
                    new Hapus(pembayaran.trx_id+"").execute();
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        return true;
    }

    /**
     * Rebuilds the visible list from listData with three filters applied in sequence: search text,
     * status choice, then group choice. It also recomputes selection mode, updates the counters,
     * hands the result to MainActivity and installs a new adapter. It runs on the UI thread after
     * every reload and every filter change.
     */
    private void setList(){
        // The search is lower-cased and matched with contains against nine lower-cased fields, so
        // an empty search matches every row.
        String cari = textCari.getText().toString().toLowerCase();
        String grup = textGrup.getText().toString();
        String pembayaran = textOpsi.getText().toString();

        longclick = false;

        listDataAktif = new ArrayList<>();
        int jmlChecked = 0;
        for(int i = 0; i < listData.size(); i++){
            //bandingkan pencarian
            boolean contain1 = listData.get(i).no_plg.toLowerCase().contains(cari);
            boolean contain2 = listData.get(i).nama.toLowerCase().contains(cari);
            boolean contain3 = listData.get(i).alamat.toLowerCase().contains(cari);
            boolean contain4 = listData.get(i).hp.toLowerCase().contains(cari);
            boolean contain5 = listData.get(i).tgl_pasang.toLowerCase().contains(cari);
            boolean contain6 = listData.get(i).namapaket.toLowerCase().contains(cari);
            boolean contain7 = listData.get(i).sn.toLowerCase().contains(cari);
            boolean contain8 = listData.get(i).tgl_lunas.toLowerCase().contains(cari);
            boolean contain9 = listData.get(i).namauser.toLowerCase().contains(cari);
            // Rows that fail the search are dropped before any other check, including the centang
            // count further down.
            if(contain1 || contain2 || contain3 || contain4 || contain5 || contain6 || contain7 || contain8 || contain9){
                boolean tampil = false;

                //bandingkan combo box
                if(pembayaran.equalsIgnoreCase("SEMUA")
                        || (pembayaran.equalsIgnoreCase("LUNAS") && listData.get(i).trx_id != 0)
                        || (pembayaran.equalsIgnoreCase("BELUM LUNAS") && listData.get(i).trx_id == 0)
                        || listData.get(i).grup.equals(pembayaran)){
                    tampil = true;
                }

                //cek group
                if(tampil){
                    tampil = false;
                    if(grup.equalsIgnoreCase("SEMUA GRUP") || listData.get(i).namagrup.equalsIgnoreCase(grup)){
                        tampil = true;
                    }
                }

                if(tampil){
                    listDataAktif.add(listData.get(i));
                }

                // Checked rows are counted whether or not the status and group filters hide them,
                // but only if they match the search text, so a search can hide a selection and end
                // selection mode.
                if(listData.get(i).centang){
                    longclick = true;
                    jmlChecked++;
                }
            }
        }

        // In selection mode the search box is swapped for a count of checked rows, and the bulk
        // action bar is shown.
        if(longclick){
            layoutCentang.setVisibility(View.VISIBLE);
            textCari.setVisibility(View.GONE);
            textJmlCari.setVisibility(View.VISIBLE);
            textJmlCari.setText(jmlChecked + " data dipilih");

        }else{
            layoutCentang.setVisibility(View.GONE);
            textCari.setVisibility(View.VISIBLE);
            // Outside selection mode the count shows how many rows passed the filters, but it is
            // visible only while there is search text.
            textJmlCari.setText(listDataAktif.size() + " data ditemukan");
            if(cari.length() == 0){
                textJmlCari.setVisibility(View.GONE);
            }else{
                textJmlCari.setVisibility(View.VISIBLE);
            }
        }

        ((MainActivity)getActivity()).setListPembayaran(listDataAktif);

        // A fresh adapter is created on every call, so click listeners must be set again each
        // time.
        adapter = new PembayaranRecyclerAdapter(getActivity(), listDataAktif);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        recyclerView.setAdapter(adapter);

        textJml.setText(listDataAktif.size() + " Data");

        // The empty placeholder depends on listData, not on the filtered list, so filters that
        // exclude every row leave an empty but visible RecyclerView.
        if (listData.isEmpty()) {
            layoutKosong.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            layoutKosong.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // The jump back to firstListData triggers onScrolled; aktifScroll is cleared first so
            // that callback does not record the jump as a user scroll.
            aktifScroll = false;
            recyclerView.scrollToPosition(firstListData);
        }
    }

    /**
     * Loads one month's payment rows and the group list. The results are written straight into the
     * fragment's fields, and onPostExecute hands them to setList.
     */
    class GetData extends AsyncTask<String, String, String> {
        boolean result;
        String message = "";

        String bulan;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            swipe.setRefreshing(true);

            // Totals are cleared on the UI thread before the request, because doInBackground only
            // adds to them.
            grandTotal = 0;
            listGrupTotal = new ArrayList<>();

            // The month parameter is the year, a dash, then Waktu's value for the month name from
            // the label; it is read here because the label may not be touched from doInBackground.
            String[] strBulan = textBulan.getText().toString().split(" ");
            bulan = strBulan[1] + "-" + new Waktu().getBulanString(strBulan[0]);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Both lists are replaced before any network check, so an offline refresh leaves the
            // page with no rows and only the "SEMUA GRUP" choice.
            listData = new ArrayList<>();
            result = false;

            listGrup = new ArrayList<>();
            Grup grup = new Grup();
            grup.id = 0;
            grup.nama = "SEMUA GRUP";
            listGrup.add(grup);

            // Without a network, result stays false and message stays empty, and onPostExecute
            // shows a toast with that empty message.
            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                params.add(new String[]{"user", new Sesi().getId(getActivity())});
                params.add(new String[]{"bulan", bulan});

                try {
                    HttpsConnection data = new HttpsConnection();
                    JSONObject jsonObject = data.request(KonfigSistem.SERVER_API + "transaksi.php", params);
                    if (jsonObject != null) {
                        try {
                            // Any JSONException in this block is swallowed; rows added before the
                            // failing field stay in listData.
                            result = jsonObject.getBoolean("result");
                            message = jsonObject.getString("message");
                            if (result) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonData = jsonArray.getJSONObject(i);

                                    Pembayaran pembayaran = new Pembayaran();
                                    pembayaran.id = jsonData.getInt("id");
                                    pembayaran.no_plg = jsonData.getString("no_plg");
                                    pembayaran.nama = jsonData.getString("nama");
                                    pembayaran.alamat = jsonData.getString("alamat");
                                    pembayaran.hp = jsonData.getString("hp");
                                    pembayaran.tgl_pasang = jsonData.getString("tgl_pasang");
                                    pembayaran.paket = jsonData.getInt("paket");
                                    pembayaran.namapaket = jsonData.getString("namapaket");
                                    pembayaran.sn = jsonData.getString("sn");
                                    pembayaran.grup = jsonData.getString("grup");
                                    pembayaran.namagrup = jsonData.getString("namagrup");

                                    pembayaran.trx_id = jsonData.getInt("trx_id");
                                    pembayaran.bulan = jsonData.getString("bulan");
                                    pembayaran.tgl_lunas = jsonData.getString("tgl_lunas");

                                    pembayaran.user = jsonData.getInt("user");
                                    pembayaran.namauser = jsonData.getString("namauser");
                                    pembayaran.notif = jsonData.getString("notif");

                                    listData.add(pembayaran);

                                    // Unpaid rows are recognised here by an empty tgl_lunas and
                                    // add 0, so a group with two paid rows at 100000 and one
                                    // unpaid row totals 200000, and the unpaid row still creates
                                    // the group entry.
                                    int hargapaket = jsonData.getInt("hargapaket");

                                    if(pembayaran.tgl_lunas.equalsIgnoreCase("")){
                                        hargapaket = 0;
                                    }

                                    // Linear search over the groups seen so far, matched
                                    // case-insensitively on namagrup; without a match a new
                                    // GrupTotal starts with this row's amount.
                                    int ketemu = -1;
                                    for(int j = 0; j < listGrupTotal.size(); j++){
                                        if(listGrupTotal.get(j).grup.equalsIgnoreCase(pembayaran.namagrup)){
                                            ketemu = j;
                                        }
                                    }

                                    if(ketemu < 0){
                                        listGrupTotal.add(new GrupTotal(pembayaran.namagrup, hargapaket));
                                    }else{
                                        listGrupTotal.get(ketemu).total += hargapaket;
                                    }

                                    //level yg diizinkan
                                    if(new Sesi().getLevel(getActivity()).contains("1") || new Sesi().getLevel(getActivity()).contains("2") || new Sesi().getLevel(getActivity()).contains("3")){
                                        grandTotal += hargapaket;
                                    }else{
                                        if(new Sesi().getGrup(getActivity()).equalsIgnoreCase(pembayaran.grup)){
                                            grandTotal += hargapaket;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {

                        }
                    }

                    //grup
                    jsonObject = new HttpsConnection().request(KonfigSistem.SERVER_API + "grup.php", params);
                    // A null group response ends the task here; result and message keep whatever
                    // the rows response set.
                    if (jsonObject == null) return null;
                    try {
                        // result and message are overwritten by this response, so the toast in
                        // onPostExecute reflects the group request whenever it parses.
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                        if (result) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonData = jsonArray.getJSONObject(i);

                                Grup grup1 = new Grup();
                                grup1.id = jsonData.getInt("id");
                                grup1.nama = jsonData.getString("nama");

                                listGrup.add(grup1);
                            }
                        }
                    } catch (JSONException e) {

                    }
                } catch (Exception e) {
                    // Errors thrown by the requests end up as the exception's text in message,
                    // which onPostExecute shows when result is false.
                    message = e.toString();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            swipe.setRefreshing(false);
            if (!result) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            // The total text is refreshed even when the request failed, in which case it shows the
            // zero set in onPreExecute.
            textTotal.setText("Rp " + new Uang().convertToRibuan(grandTotal) + ",-");

            setList();
        }
    }

    /**
     * Fetches the company configuration pairs and stores three of them in SharedPreferences. It
     * has no onPostExecute, so its only effect is the stored values that struk reads when
     * printing.
     */
    class GetDataPerusahaan extends AsyncTask<String, String, String> {
        boolean result;
        String message = "";

        @Override
        protected String doInBackground(String... strings) {
            result = false;

            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params = new ArrayList<>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});

                try {
                    HttpsConnection data = new HttpsConnection();
                    JSONObject jsonObject = data.request(KonfigSistem.SERVER_API + "konfigurasi.php", params);
                    if (jsonObject == null) return null;
                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                        if (result) {
                            // getActivity() is called on the worker thread; the prefs file is the
                            // same one struk reads from.
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE).edit();

                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonData = jsonArray.getJSONObject(i);

                                // Each data item is an id/nilai pair; only the ids PERUSAHAAN,
                                // KONTAK and NOTA are kept, compared case-insensitively, and all
                                // other ids are ignored.
                                if(jsonData.getString("id").equalsIgnoreCase("PERUSAHAAN")){
                                    editor.putString(KonfigSistem.NAMAPERUSAHAAN, jsonData.getString("nilai"));
                                }else if(jsonData.getString("id").equalsIgnoreCase("KONTAK")){
                                    editor.putString(KonfigSistem.KONTAKPERUSAHAAN, jsonData.getString("nilai"));
                                }

                                if(jsonData.getString("id").equalsIgnoreCase("NOTA")){
                                    editor.putString(KonfigSistem.NOTA, jsonData.getString("nilai"));
                                }
                            }

                            // commit writes synchronously, which is acceptable here since it runs
                            // on the background thread.
                            editor.commit();
                        }
                    } catch (JSONException e) {

                    }
                } catch (Exception e) {

                }
            }
            return null;
        }
    }

    /**
     * Running paid total for one group name, built up in GetData.doInBackground and listed in the
     * total dialog.
     */
    class GrupTotal{
        String grup;
        int total;

        GrupTotal(String grup, int total){
            this.grup = grup;
            this.total = total;
        }
    }

    /**
     * Marks one customer as paid for the selected month with the chosen date, shows success or
     * failure, and reloads the list on success.
     */
    class Simpan extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message = "";

        Pembayaran pembayaran;
        String tgl_lunas;
        String bulan;

        Simpan(Pembayaran pembayaran, String tgl_lunas){
            this.pembayaran = pembayaran;
            this.tgl_lunas = tgl_lunas;

            // The month is fixed when the task is constructed, on the UI thread, so changing
            // textBulan afterwards does not change the month being saved.
            String[] strBulan = textBulan.getText().toString().split(" ");
            bulan = strBulan[1] + "-" + new Waktu().getBulanString(strBulan[0]);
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
        protected String doInBackground(String... strings) {
            result = false;

            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                params.add(new String[]{"bulan", bulan});
                // The customer is sent by the row's id together with its package id; the server
                // response decides success.
                params.add(new String[]{"pelanggan", pembayaran.id+""});
                params.add(new String[]{"paket", pembayaran.paket+""});
                params.add(new String[]{"tgl_lunas", tgl_lunas});
                params.add(new String[]{"user", new Sesi().getId(getActivity())});

                try {
                    HttpsConnection data = new HttpsConnection();
                    JSONObject jsonObject = data.request(KonfigSistem.SERVER_API + "transaksi_tambah.php", params);
                    if (jsonObject == null) return null;
                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {

                    }
                } catch (Exception e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();

            // The row object is updated locally so that printing from the success dialog already
            // has the month, date and staff name, before GetData replaces listData.
            if(result){
                pembayaran.bulan = bulan;
                pembayaran.tgl_lunas = tgl_lunas;
                pembayaran.namauser = new Sesi().getNama(getActivity());

                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses_cetak);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = (TextView)dialog.findViewById(R.id.textJudul);
                TextView textPesan = (TextView)dialog.findViewById(R.id.textPesan);
                textJudul.setText("Sukses");
                textPesan.setText("Data berhasil disimpan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.btnCetak).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        struk(pembayaran);
                    }
                });

                dialog.show();

                // The reload starts while the success dialog is still open; the dialog keeps its
                // own reference to the updated row for printing.
                new GetData().execute();
            }else{
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = (TextView)dialog.findViewById(R.id.textJudul);
                TextView textPesan = (TextView)dialog.findViewById(R.id.textPesan);
                textJudul.setText("Gagal");
                textPesan.setText(message);

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Cancels a payment by transaction id and reports the outcome in a dialog.
     */
    class Hapus extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message = "";

        String id;

        Hapus(String id_trx){
            id = id_trx;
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
        protected String doInBackground(String... strings) {
            result = false;

            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                params.add(new String[]{"id", id});

                try {
                    HttpsConnection data = new HttpsConnection();
                    JSONObject jsonObject = data.request(KonfigSistem.SERVER_API + "transaksi_hapus.php", params);
                    if (jsonObject == null) return null;
                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {

                    }
                } catch (Exception e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();

            if(result){
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = (TextView)dialog.findViewById(R.id.textJudul);
                TextView textPesan = (TextView)dialog.findViewById(R.id.textPesan);
                textJudul.setText("Sukses");
                textPesan.setText("Pembayaran berhasil dibatalkan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Unlike Simpan, the list is reloaded only after the user confirms the
                        // success dialog.
                        new GetData().execute();
                    }
                });

                dialog.show();
            }else{
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = (TextView)dialog.findViewById(R.id.textJudul);
                TextView textPesan = (TextView)dialog.findViewById(R.id.textPesan);
                textJudul.setText("Gagal");
                textPesan.setText(message);

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Marks several customers as paid in one request, using the comma-joined id and package lists
     * built in the bulk dialog.
     */
    class SimpanMasal extends AsyncTask<String, String, String> {
        Dialog dialogLoading;
        boolean result;
        String message = "";

        String ids;
        String pakets;
        String tgl_lunas;
        String bulan;

        SimpanMasal(String ids, String pakets, String tgl_lunas){
            this.ids = ids;
            this.pakets = pakets;
            this.tgl_lunas = tgl_lunas;

            String[] strBulan = textBulan.getText().toString().split(" ");
            // Same month capture as in Simpan, taken from the label when the task is constructed.
            bulan = strBulan[1] + "-" + new Waktu().getBulanString(strBulan[0]);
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
        protected String doInBackground(String... strings) {
            result = false;

            if (new Network(getActivity()).isNetworkAvailable()) {
                List<String[]> params = new ArrayList<String[]>();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                params.add(new String[]{"bulan", bulan});
                // Both lists go out as single comma-separated strings, and their order must match
                // pair by pair.
                params.add(new String[]{"pelanggan", ids+""});
                params.add(new String[]{"paket", pakets+""});
                params.add(new String[]{"tgl_lunas", tgl_lunas});
                params.add(new String[]{"user", new Sesi().getId(getActivity())});

                try {
                    HttpsConnection data = new HttpsConnection();
                    JSONObject jsonObject = data.request(KonfigSistem.SERVER_API + "transaksi_tambah_masal.php", params);
                    if (jsonObject == null) return null;
                    try {
                        result = jsonObject.getBoolean("result");
                        message = jsonObject.getString("message");
                    } catch (JSONException e) {

                    }
                } catch (Exception e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (getActivity() == null) return; // the page left its activity while the request ran
            dialogLoading.dismiss();

            if(result){
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = (TextView)dialog.findViewById(R.id.textJudul);
                TextView textPesan = (TextView)dialog.findViewById(R.id.textPesan);
                textJudul.setText("Sukses");
                textPesan.setText("Data berhasil disimpan");

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

                // A successful save reloads the month, which replaces listData and so also clears
                // every centang flag and leaves selection mode.
                new GetData().execute();
            }else{
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);

                TextView textJudul = (TextView)dialog.findViewById(R.id.textJudul);
                TextView textPesan = (TextView)dialog.findViewById(R.id.textPesan);
                textJudul.setText("Gagal");
                textPesan.setText(message);

                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Fills the cached receipt template with this row's data and sends it to the printer service,
     * or asks the user to set up a printer if none is connected.
     */
    private void struk(Pembayaran pembayaran){
        // pembayaran.bulan is expected as year-month; a month part of "03" parses to 3 and becomes
        // getNamaBulan(3) followed by the year.
        String[] strBulan = pembayaran.bulan.split("-");
        String bulanTahun = new Waktu().getNamaBulan(Integer.parseInt(strBulan[1])) + " " + strBulan[0];

        // The template comes from the NOTA value stored by GetDataPerusahaan; before that value
        // has been stored, the template is empty and so is the receipt.
        String struk = getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE).getString(KonfigSistem.NOTA, "");
        struk = struk.replace("[PERUSAHAAN]", getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE).getString(KonfigSistem.NAMAPERUSAHAAN, ""));
        struk = struk.replace("[KONTAK]", getActivity().getSharedPreferences(KonfigSistem.PREF_NAME, Context.MODE_PRIVATE).getString(KonfigSistem.KONTAKPERUSAHAAN, ""));
        // Each bracketed placeholder is replaced at every occurrence; placeholders the template
        // does not contain are left untouched.
        struk = struk.replace("[NO_PLG]", pembayaran.no_plg);
        struk = struk.replace("[NAMA_PLG]", pembayaran.nama);
        struk = struk.replace("[ALAMAT_PLG]", pembayaran.alamat);
        struk = struk.replace("[KONTAK_PLG]", pembayaran.hp);
        // Dates are converted from yyyy-MM-dd to dd-MM-yyyy through Waktu.convertFormat before
        // they are inserted.
        struk = struk.replace("[TGL_PASANG]", new Waktu().convertFormat(pembayaran.tgl_pasang, "yyyy-MM-dd", "dd-MM-yyyy"));
        struk = struk.replace("[PAKET]", pembayaran.namapaket);
        struk = struk.replace("[SN]", pembayaran.sn);
        struk = struk.replace("[BULAN]", bulanTahun.toUpperCase());
        struk = struk.replace("[TGL_LUNAS]", new Waktu().convertFormat(pembayaran.tgl_lunas, "yyyy-MM-dd", "dd-MM-yyyy"));
        struk = struk.replace("[KARYAWAN]", pembayaran.namauser);
        // [ENTER] is the template's line-break marker and is replaced last, after all data fields.
        struk = struk.replace("[ENTER]", "\n");

        // A non-null shared Session.mService means a printer service exists, and the text is sent
        // in the GBK charset; otherwise the user is asked to set up a printer.
        if (Session.mService != null) {
            Session.mService.sendMessage(struk, "GBK");
        } else {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_info);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setTitle("");
            dialog.setCancelable(false);

            TextView textPesan = (TextView)dialog.findViewById(R.id.textPesan);
            textPesan.setText("Silahkan setting printer terlebih dahulu");

            dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // The printer settings screen receives MainActivity's induk value;
                    // REORDER_TO_FRONT brings an existing instance forward instead of stacking a
                    // new one.
                    Intent intent = new Intent(getActivity(), PengaturanPrinterActivity.class);
                    intent.putExtra("induk", ((MainActivity) getActivity()).induk);

                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });

            dialog.show();
        }
    }
}
