package com.pridenex.rimo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pridenex.rimo.fungsi.SendError;

/**
 * Form for adding or editing a user, filled from UserFragment's String extras. It saves nothing
 * itself: Simpan hands the values back with setResult and UserFragment posts them with its Simpan.
 */
public class UserFormActivity extends AppCompatActivity {
    /**
     * Item 0 means no level chosen; item n is level "n" (1 OWNER ... 6 MITRA).
     */
    static final String[] LEVEL = {"Pilih level", "OWNER", "ADMINISTRATOR", "KARYAWAN", "INSTALASI", "MAINTENANCE", "MITRA"};

    String id, nama, username, password, level, grup, grup_nama;

    EditText textNama, textUsername, textPassword;
    Spinner spinnerLevel;
    TextView textGrup;
    Button btnSimpan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_form);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        id = getIntent().getStringExtra("id");
        nama = getIntent().getStringExtra("nama");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        level = getIntent().getStringExtra("level");
        grup = getIntent().getStringExtra("grup");
        grup_nama = getIntent().getStringExtra("grup_nama");

        textNama = (EditText) findViewById(R.id.textNama);
        textUsername = (EditText) findViewById(R.id.textUsername);
        textPassword = (EditText) findViewById(R.id.textPassword);
        spinnerLevel = (Spinner) findViewById(R.id.spinnerLevel);
        textGrup = (TextView) findViewById(R.id.textGrup);

        textNama.setText(nama);
        textUsername.setText(username);
        textPassword.setText(password);
        textGrup.setText(grup_nama);

        spinnerLevel.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, LEVEL));
        // A level outside 1..6 (or "" for a new user) leaves "Pilih level" selected.
        for (int i = 1; i < LEVEL.length; i++) {
            if ((""+i).equals(level)) {
                spinnerLevel.setSelection(i);
            }
        }

        textGrup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserFormActivity.this, GrupActivity.class);
                // Request code 1 is the one onActivityResult matches to take the chosen group.
                startActivityForResult(intent, 1);
            }
        });

        btnSimpan = (Button) findViewById(R.id.btnSimpan);
        btnSimpan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nama = textNama.getText().toString();
                String username = textUsername.getText().toString();
                String password = textPassword.getText().toString();
                int posisi = spinnerLevel.getSelectedItemPosition();
                String level = posisi > 0 ? ""+posisi : "";

                // Checks run in order and stop at the first empty field, moving focus there.
                if (nama.equals("")) {
                    Toast.makeText(UserFormActivity.this, "Masukkan nama", Toast.LENGTH_SHORT).show();
                    textNama.requestFocus();
                } else if (username.equals("")) {
                    Toast.makeText(UserFormActivity.this, "Masukkan username", Toast.LENGTH_SHORT).show();
                    textUsername.requestFocus();
                } else if (password.equals("") && id.equals("")) {
                    // Passwords are not sent to the app, so an edit left empty keeps the stored one.
                    Toast.makeText(UserFormActivity.this, "Masukkan password", Toast.LENGTH_SHORT).show();
                    textPassword.requestFocus();
                } else if (level.equals("")) {
                    Toast.makeText(UserFormActivity.this, "Pilih level", Toast.LENGTH_SHORT).show();
                    spinnerLevel.requestFocus();
                } else {
                    // UserFragment posts these with its Simpan (user_tambah.php for an empty id,
                    // user_ubah.php otherwise).
                    Intent intent = new Intent();
                    intent.putExtra("id", id);
                    intent.putExtra("nama", nama);
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                    intent.putExtra("level", level);
                    intent.putExtra("grup", grup);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        //alat pendetek crash
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the form without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the group picker is taken. A cancelled pick keeps the previous
        // group.
        if (requestCode==1 && resultCode==RESULT_OK) {
            grup = data.getStringExtra("id");
            grup_nama = data.getStringExtra("nama");
            textGrup.setText(grup_nama);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
