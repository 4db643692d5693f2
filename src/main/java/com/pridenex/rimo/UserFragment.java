/*
 * Shows the user accounts for the session's perusahaan value in a list and lets the user add, edit
 * and delete them through the server API. Three AsyncTask inner classes do the network work.
 * GetData loads the list on start, on a pull to refresh and after each confirmed save or delete.
 * Simpan sends a user returned by UserFormActivity, and Hapus deletes one after a confirmation
 * dialog. Each task fills result and message on the background thread and touches views only in
 * onPostExecute. listData and adapter are replaced whole on every load, and the row click handlers
 * read users back through the current adapter by position.
 */
package com.pridenex.rimo;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pridenex.rimo.entity.User;
import com.pridenex.rimo.fungsi.HttpsConnection;
import com.pridenex.rimo.fungsi.Network;
import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.KonfigSistem;
import com.pridenex.rimo.myadapter.UserRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the adapter's click and long-click listener, so every row tap comes back
 * here with a position.
 */
public class UserFragment extends Fragment implements UserRecyclerAdapter.ItemClickListener, UserRecyclerAdapter.ItemLongClickListener {

    /**
     * Shown instead of the list whenever the last load ended with no users.
     */
    LinearLayout layoutKosong;

    RecyclerView recyclerView;
    SwipeRefreshLayout swipe;
    FloatingActionButton btnTambah;

    UserRecyclerAdapter adapter;
    /**
     * Holds the list from the last finished GetData; it is swapped for a new list on each load,
     * not edited in place.
     */
    List<User> listData;

    public UserFragment() {
        // Required empty public constructor
    }

    /**
     * Both arguments are ignored; the fragment gets no arguments bundle.
     */
    public static UserFragment newInstance(String param1, String param2) {
        UserFragment fragment = new UserFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutKosong = view.findViewById(R.id.layoutKosong);

        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(verticalLayoutManager);
        // Stays hidden until the first GetData decides between the list and the empty layout.
        recyclerView.setVisibility(View.GONE);

        swipe = view.findViewById(R.id.swipe_refresh_layout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a fresh load; that task's onPreExecute keeps the spinner
                // showing until its onPostExecute.
                new GetData().execute();
            }
        });
        swipe.measure(View.MEASURED_SIZE_MASK, View.MEASURED_HEIGHT_STATE_SHIFT);

        btnTambah = view.findViewById(R.id.btnTambah);
        btnTambah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;
                i = new Intent(getActivity(), UserFormActivity.class);
                // Empty strings in every field open the form for a new user; the id comes back in
                // the result, and Simpan chooses user_tambah.php when it is empty.
                i.putExtra("id", "");
                i.putExtra("nama", "");
                i.putExtra("username", "");
                i.putExtra("password", "");
                i.putExtra("level", "");
                i.putExtra("grup", "");
                i.putExtra("grup_nama", "");
                // Request code 1 is the only one onActivityResult acts on, for both adding and
                // editing.
                startActivityForResult(i, 1);
            }
        });

        //alat pendetek crash
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            // Installs SendError as the process-wide handler; the instanceof check stops each new
            // view from replacing it with another instance.
            Thread.setDefaultUncaughtExceptionHandler(new SendError(getActivity()));
        }
    }

    /**
     * Opens the form for editing; numbers are turned into text with "" + so every extra is a
     * String, as onActivityResult reads them back with getStringExtra.
     */
    @Override
    public void onItemClick(View view, int position) {
        final User user = adapter.getItem(position);

        Intent i;
        i = new Intent(getActivity(), UserFormActivity.class);
        i.putExtra("id", "" + user.id);
        i.putExtra("nama", user.nama);
        i.putExtra("username", user.username);
        i.putExtra("password", user.password);
        i.putExtra("level", "" + user.level);
        i.putExtra("grup", "" + user.grup);
        i.putExtra("grup_nama", user.grup_nama);
        startActivityForResult(i, 1);
    }

    /**
     * A long press asks for confirmation before deleting; true reports the long press as handled.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        final User user = adapter.getItem(position);

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_warning_delete);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setTitle("");
        // Not cancelable, so only the Batal or Ya button closes the dialog.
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
                // The list is reloaded only after the user taps OK on Hapus's success dialog, not
                // right after this call.
                new Hapus("" + user.id).execute();
                dialog.dismiss();
            }
        });
        dialog.show();
        return true;
    }

    /**
     * Reloads each time the fragment starts, which includes coming back from UserFormActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        new GetData().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a form closed with RESULT_OK starts a save; any other result leaves the server
        // untouched.
        if (requestCode == 1 && resultCode == android.app.Activity.RESULT_OK) {
            // Passes the form's six strings to Simpan unchanged.
            new Simpan(data.getStringExtra("id"), data.getStringExtra("nama"), data.getStringExtra("username"), data.getStringExtra("password"), data.getStringExtra("level"), data.getStringExtra("grup")).execute();
        }
    }

    /**
     * Fetches the user list; result, message and listBaru are written in doInBackground and read
     * in onPostExecute.
     */
    class GetData extends AsyncTask<String, String, String> {
        String message = "";
        boolean result;
        List<User> listBaru; // filled here, put in place on the UI thread

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            swipe.setRefreshing(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            // A new empty list on every run, so an offline or failed load ends with the empty
            // layout shown.
            listBaru = new ArrayList<User>();
            result = false;
            // When offline no request is made; result stays false and the toast shows message,
            // which is still empty.
            if (new Network(getActivity()).isNetworkAvailable()) {
                List params = new ArrayList();
                // Each parameter is a two-element {name, value} array.
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                JSONObject json;
                try {
                    json = new HttpsConnection().request(KonfigSistem.SERVER_API + "user_a.php", params);
                    // A null reply leaves result false and listBaru empty.
                    if (json == null) {

                    } else {
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");

                            // Rows are read only when the server reports success; on false,
                            // message carries the server's own text.
                            if (result) {
                                JSONArray data = json.getJSONArray("data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    User user = new User();
                                    user.id = obj.getInt("id");
                                    user.nama = obj.getString("nama");
                                    user.username = obj.getString("username");
                                    // level and grup must parse as ints. If the third row fails,
                                    // the catch sets result false but listBaru keeps the first two
                                    // rows, so the toast shows and two rows are listed.
                                    user.level = obj.getInt("level");
                                    user.level_nama = obj.getString("level_nama");
                                    user.grup = obj.getInt("grup");
                                    user.grup_nama = obj.getString("grup_nama");
                                    listBaru.add(user);
                                }
                            }
                        } catch (JSONException e) {
                            result = false;
                            message = e.toString();
                        }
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
            swipe.setRefreshing(false);
            listData = listBaru;
            if (!result) Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            // A new adapter on every load, so the click and long-click listeners are attached
            // again each time.
            adapter = new UserRecyclerAdapter(getActivity(), listData);
            adapter.setClickListener(UserFragment.this);
            adapter.setLongClickListener(UserFragment.this);
            recyclerView.setAdapter(adapter);
            // Chooses between the empty layout and the list from the size of the new list.
            if (listData.isEmpty()) {
                layoutKosong.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }else{
                layoutKosong.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves one user; an empty id means add and any other id means edit.
     */
    class Simpan extends AsyncTask<String, String, String> {
        String id;
        String nama;
        String username;
        String password;
        String level;
        String grup;
        String message = "";
        boolean result;
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        Dialog dialogLoading;

        Simpan(String _id, String _nama, String _username, String _password, String _level, String _grup) {
            id = _id;
            nama = _nama;
            username = _username;
            password = _password;
            level = _level;
            grup = _grup;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogLoading = new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            // Not cancelable, so the screen stays blocked until the save finishes.
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List params = new ArrayList();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                // Add and edit send the same parameters, and id is sent even when it is empty.
                params.add(new String[]{"id", id});
                params.add(new String[]{"nama", nama});
                params.add(new String[]{"username", username});
                params.add(new String[]{"password", password});
                params.add(new String[]{"level", level});
                params.add(new String[]{"grup", grup});
                JSONObject json;
                try {
                    // A new user from btnTambah has id "" and goes to user_tambah.php; a row with
                    // id 7 comes back as "7" and goes to user_ubah.php.
                    if (id.equals("")){
                        json = new HttpsConnection().request(KonfigSistem.SERVER_API + "user_tambah.php", params);
                    }else{
                        json = new HttpsConnection().request(KonfigSistem.SERVER_API + "user_ubah.php", params);
                    }
                    // A null reply leaves result false and message empty, so the failure dialog
                    // shows blank text.
                    if (json == null) {

                    } else {
                        try {
                            result = json.getBoolean("result");
                            message = json.getString("message");
                        } catch (JSONException e) {
                            message = e.toString();
                        }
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
            if (result) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");
                TextView textPesan = dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil disimpan");
                // The list is refreshed only once OK is tapped, after the dialog closes.
                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        new GetData().execute();
                    }
                });
                dialog.show();
            } else {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");
                TextView textPesan = dialog.findViewById(R.id.textPesan);
                // Shows the server's message or the exception text gathered in doInBackground.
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
     * Deletes one user by id; it follows the same flow as Simpan with a single request.
     */
    class Hapus extends AsyncTask<String, String, String> {
        String id;
        String message = "";
        boolean result;
        Dialog dialogLoading;

        Hapus(String _id) {
            id = _id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogLoading = new Dialog(getActivity());
            dialogLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogLoading.setContentView(R.layout.dialog_progress);
            dialogLoading.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            dialogLoading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialogLoading.setTitle("");
            dialogLoading.setCancelable(false);
            dialogLoading.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            result = false;
            if (new Network(getActivity()).isNetworkAvailable()) {
                List params = new ArrayList();
                params.add(new String[]{"key", KonfigSistem.TOKEN});
                params.add(new String[]{"perusahaan", new Sesi().getPerusahaan(getActivity())});
                // Only the key, perusahaan and id are sent; the server identifies the user by id.
                params.add(new String[]{"id", id});
                JSONObject json;
                try {
                    json = new HttpsConnection().request(KonfigSistem.SERVER_API + "user_hapus.php", params);
                    if (json == null) {

                    } else {
                        try {
                            // As in Simpan, result is set before message is read, so a missing
                            // message key still keeps a true result.
                            result = json.getBoolean("result");
                            message = json.getString("message");
                        } catch (JSONException e) {
                            message = e.toString();
                        }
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
            if (result) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_sukses);
                dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = dialog.findViewById(R.id.textJudul);
                textJudul.setText("Sukses");
                TextView textPesan = dialog.findViewById(R.id.textPesan);
                textPesan.setText("Data berhasil dihapus");
                dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Reloads the list so the deleted row disappears.
                        new GetData().execute();
                    }
                });
                dialog.show();
            } else {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gagal);
                dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setTitle("");
                dialog.setCancelable(false);
                TextView textJudul = dialog.findViewById(R.id.textJudul);
                textJudul.setText("Gagal");
                TextView textPesan = dialog.findViewById(R.id.textPesan);
                // Shows the server's message or the exception text.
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
}
