/*
 * Lets the user switch Bluetooth on, choose a printer, connect to it, print a test line and
 * disconnect, and shows each state by recolouring four buttons. The adapter, the BluetoothService,
 * the chosen device and its name live in static fields on Session, so they outlive this screen and
 * are reused when it opens again. onCreate and initComponents resolve the adapter. onStart then
 * either asks to enable Bluetooth or builds or reuses the service and restores the buttons from
 * Session.con_dev. The device list returns an address to onActivityResult, which connects.
 * mHandler turns the service's status messages into UI updates.
 */
package com.pridenex.rimo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pridenex.rimo.fungsi.SendError;
import com.pridenex.rimo.konfigurasi.Session;
import com.pridenex.rimo.mitra.MitraActivity;
import com.zj.btsdk.BluetoothService;

public class PengaturanPrinterActivity extends AppCompatActivity {

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    ImageView imageViewBluetooth, imageViewPrinter;
    TextView textStatusBluetooth, textPrinter;
    Button btnActifkanBluetooth, btnCariPrinterBluetooth, btnTesPrinter, btnPutuskanPrinter;
    /**
     * Replaced in onCreate by the "induk" extra; "MAIN" in any letter case sends back and up to
     * MainActivity, and any other value sends them to MitraActivity.
     */
    String induk = "MAIN";

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Stays null while Bluetooth was off in onStart; testPrinter, disconnectPrinter and mHandler
     * test for that null.
     */
    BluetoothService mService = null;
    BluetoothDevice con_dev = null;
    /**
     * Set only in onActivityResult before connecting, so the connected message can show the name.
     */
    String namaprinter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pengaturan_printer);
        ActionBar bar = getSupportActionBar();
        if (bar!=null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        Intent intent = getIntent();
        induk = intent.getStringExtra("induk");
        // Permits every operation on the main thread, such as disk or network access, with no
        // StrictMode check; the policy stays on that thread after this screen closes.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        initComponents();
        // The instanceof check installs SendError as the process-wide handler once, so reopening
        // screens does not replace it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (induk.equalsIgnoreCase("MAIN")) {
                Intent i = new Intent(PengaturanPrinterActivity.this, MainActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the parent screen forward
                // instead of stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            } else {
                Intent i = new Intent(PengaturanPrinterActivity.this, MitraActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initComponents (){
        imageViewBluetooth = (ImageView) findViewById(R.id.imageViewBluetooth);
        imageViewPrinter = (ImageView) findViewById(R.id.imageViewPrinter);
        textStatusBluetooth = (TextView) findViewById(R.id.textStatusBluetooth);
        textPrinter = (TextView) findViewById(R.id.textPrinter);
        textPrinter.setText("Tidak ada printer terhubung");
        btnActifkanBluetooth = (Button) findViewById(R.id.btnActifkanBluetooth);
        btnCariPrinterBluetooth = (Button) findViewById(R.id.btnCariPrinterBluetooth);
        btnTesPrinter = (Button) findViewById(R.id.btnTesPrinter);
        btnPutuskanPrinter = (Button) findViewById(R.id.btnPutuskanPrinter);

        btnActifkanBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingBluetooth();
            }
        });

        btnCariPrinterBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPrinter();
            }
        });

        btnTesPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testPrinter();
            }
        });

        btnPutuskanPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectPrinter();
            }
        });

        // The adapter is looked up once and cached in Session; a device with no Bluetooth shows a
        // toast and closes the screen.
        if(Session.mBluetoothAdapter == null   ) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null){
                Toast.makeText(this, "Android anda tidak mendukung fitur bluetooth", Toast.LENGTH_SHORT).show();
                finish();
            }
            else{
                Session.mBluetoothAdapter = mBluetoothAdapter;
            }
        } else {
            mBluetoothAdapter = Session.mBluetoothAdapter;
        }
    }

    /**
     * BluetoothService posts its status here, because onStart builds it with this handler; the
     * no-argument Handler binds to the main looper, so the views can be changed directly.
     */
    private final Handler mHandler = new Handler() {
        @SuppressLint("HandlerLeak")

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // connection state changed
                    switch (msg.arg1) {
                        case 3: // connected
                            Toast.makeText(getApplicationContext(), "Koneksi sukses", Toast.LENGTH_SHORT).show();
                            // Buttons are set to the connected state again here, because
                            // onActivityResult already set them that way before the outcome was
                            // known.
                            enable(btnActifkanBluetooth, false);
                            enable(btnCariPrinterBluetooth, false);
                            enable(btnTesPrinter, true);
                            enable(btnPutuskanPrinter, true);
                            textPrinter.setText(namaprinter);
                            break;
                        case 2: // connecting
                            Log.d("Printer","Connecting.....");
                            break;
                        case 1:
                        case 0:
                            Log.d("Printer","None.....");
                            break;
                    }
                    break;
                // Lost and failed connections reset the screen the same way. Clearing
                // Session.con_dev makes the next onStart show the search state instead of the
                // connected one.
                case 5: // connection lost
                    Toast.makeText(getApplicationContext(), "Koneksi terputus", Toast.LENGTH_SHORT).show();
                    enable(btnCariPrinterBluetooth, true);
                    enable(btnTesPrinter, false);
                    enable(btnPutuskanPrinter, false);
                    textPrinter.setText("Tidak ada printer terhubung");
                    Session.con_dev = null;
                    if (mService==null) {
                        enable(btnActifkanBluetooth, true);
                        Session.mService = null;
                    }
                    break;
                case 6: // unable to connect
                    Toast.makeText(getApplicationContext(), "Unable to connect device", Toast.LENGTH_SHORT).show();
                    enable(btnCariPrinterBluetooth, true);
                    enable(btnTesPrinter, false);
                    enable(btnPutuskanPrinter, false);
                    textPrinter.setText("Tidak ada printer terhubung");
                    Session.con_dev = null;
                    if (mService==null) {
                        enable(btnActifkanBluetooth, true);
                        Session.mService = null;
                    }
                    break;
            }
        }
    };

    /**
     * Runs on every return to the screen, so the button state is rebuilt each time from the
     * adapter and Session rather than kept from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mBluetoothAdapter.isEnabled()) {
            enable(btnActifkanBluetooth, true);
            enable(btnCariPrinterBluetooth, false);
            enable(btnTesPrinter, false);
            enable(btnPutuskanPrinter, false);
            imageViewBluetooth.setImageResource(R.drawable.ic_bluetooth_nonaktif);
            // The system dialog's answer arrives in onActivityResult under REQUEST_ENABLE_BT; no
            // service is created on this path.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            // A single service is shared through Session. A reused one keeps sending to the
            // handler it was built with, which may belong to an earlier instance of this screen;
            // this code never gives it another handler.
            if (Session.mService == null) {
                if (mService == null) {
                    mService = new BluetoothService(this, mHandler);
                    Session.mService = mService;
                }
            } else {
                mService = Session.mService;
            }

            // A device stored in Session means a printer was chosen earlier and not disconnected or
            // lost since. Only the buttons and label are restored and no reconnect is attempted.
            if (Session.con_dev==null){
                enable(btnActifkanBluetooth, false);
                enable(btnCariPrinterBluetooth, true);
                enable(btnTesPrinter, false);
                enable(btnPutuskanPrinter, false);
                imageViewBluetooth.setImageResource(R.drawable.ic_bluetooth_aktif);
            } else {
                enable(btnActifkanBluetooth, false);
                enable(btnCariPrinterBluetooth, false);
                enable(btnTesPrinter, true);
                enable(btnPutuskanPrinter, true);
                textPrinter.setText(Session.namaprinter);
                imageViewBluetooth.setImageResource(R.drawable.ic_bluetooth_aktif);
            }

        }
    }

    @Override
    public synchronized void onResume() {
        // onResume follows onStart, so a service just created there is started at once.
        super.onResume();

        if (mService != null) {
            // restart the service when it is idle
            if (mService.getState() == 0) {
                mService.start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (induk.equalsIgnoreCase("MAIN")) {
            Intent i = new Intent(PengaturanPrinterActivity.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        } else {
            Intent i = new Intent(PengaturanPrinterActivity.this, MitraActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
    }

    /**
     * Opens the system Bluetooth settings with a plain startActivity; coming back runs onStart,
     * which re-reads the adapter state.
     */
    private void openSettingBluetooth() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    private void searchPrinter() {
        // The chosen address comes back in onActivityResult under REQUEST_CONNECT_DEVICE.
        Intent serverIntent = new Intent(PengaturanPrinterActivity.this, PengaturanPrinterDeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    private void disconnectPrinter() {
        // No service when Bluetooth was off at start; the greyed button then does nothing.
        if (mService == null) return;
        mService.stop();
        // Clearing the stored device makes a later onStart show the search state.
        Session.con_dev = null;
        enable(btnActifkanBluetooth, false);
        enable(btnCariPrinterBluetooth, true);
        enable(btnTesPrinter, false);
        enable(btnPutuskanPrinter, false);
        imageViewBluetooth.setImageResource(R.drawable.ic_bluetooth_aktif);
    }

    private void testPrinter() {
        if (mService == null) return; // Bluetooth was off at start, as in disconnectPrinter
        // Sends a short text line followed by two blank lines, passing "GBK" as the charset name
        // to the service.
        mService.sendMessage("Test\n\n", "GBK");
    }

    /**
     * Changes only the colours and never calls setEnabled, so a greyed button still receives
     * clicks; the handlers have to cope with that themselves.
     */
    private void enable(Button btn, boolean aksi) {
        if (aksi) {
            btn.setBackgroundResource(R.drawable.bg_btn_round_primary);
            btn.setTextColor(Color.WHITE);
        } else {
            btn.setBackgroundColor(0xffeeeeee);
            btn.setTextColor(Color.LTGRAY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // The device list puts the address under EXTRA_DEVICE_ADDRESS. The device and
                    // its name are saved in Session so that a reopened screen shows the connected
                    // state.
                    String address = data.getExtras().getString(PengaturanPrinterDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    con_dev = mService.getDevByMac(address);
                    namaprinter = con_dev.getName();
                    mService.connect(con_dev);
                    Session.con_dev = con_dev;
                    Session.namaprinter = namaprinter;
                    // The buttons switch to the connected state before the service reports back; a
                    // later "unable to connect" message sets them back.
                    enable(btnActifkanBluetooth, false);
                    enable(btnCariPrinterBluetooth, false);
                    enable(btnPutuskanPrinter, true);
                    enable(btnTesPrinter, true);
                    imageViewBluetooth.setImageResource(R.drawable.ic_bluetooth_aktif);
                }
                break;
            case REQUEST_ENABLE_BT: // When the request to enable Bluetooth returns
                // If the user refuses, the buttons stay as onStart left them. The service is still
                // not built here; only onStart builds it.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth diaktifkan",
                            Toast.LENGTH_LONG).show();
                    enable(btnActifkanBluetooth, false);
                    enable(btnCariPrinterBluetooth, true);
                    enable(btnPutuskanPrinter, false);
                    enable(btnTesPrinter, false);
                    imageViewBluetooth.setImageResource(R.drawable.ic_bluetooth_aktif);
                }
                break;
        }
    }

}
