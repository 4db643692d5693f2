/*
 * Lists the bonded Bluetooth devices and, on request, devices found by discovery, and hands the
 * tapped device's MAC address back to the caller. onCreate fills the paired list and registers one
 * receiver for the found and finished broadcasts. The scan button starts discovery, and the
 * receiver adds unbonded devices and a placeholder when none turn up. A tap cancels discovery and
 * finishes with RESULT_OK. onDestroy cancels discovery and unregisters the receiver.
 */
package com.pridenex.rimo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pridenex.rimo.fungsi.SendError;
import com.zj.btsdk.BluetoothService;

import java.util.Set;

public class PengaturanPrinterDeviceListActivity extends AppCompatActivity {

    /**
     * Key that PengaturanPrinterActivity.onActivityResult reads the address from.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Rows are "name\naddress" strings; the click listener depends on the address coming last.
     */
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    BluetoothService mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; it enables the title-bar spinner that doDiscovery and
        // the receiver toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_pengaturan_printer_device_list);
        ActionBar bar = getSupportActionBar();
        if (bar!=null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Leaving by back or up without a tap therefore returns RESULT_CANCELED with no address.
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // Hiding the button means discovery can be started only once from the screen.
                v.setVisibility(View.GONE);
            }
        });

        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Both filters register the same receiver, and the single unregisterReceiver in onDestroy
        // removes both registrations.
        this.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // This service has no handler and is used only to list and discover devices; the
        // connection is made by the service in PengaturanPrinterActivity.
        mService = new BluetoothService(this, null);
        Set<BluetoothDevice> pairedDevices = mService.getPairedDev();

        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                mPairedDevicesArrayAdapter.add(device.getName() + "\n"
                        + device.getAddress());
            }
        } else {
            String noDevices = "Tidak ada perangkat yang dipasangkan";
            // The placeholder is a row like any other; the click listener rejects it because it is
            // not an address.
            mPairedDevicesArrayAdapter.add(noDevices);
        }
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof SendError)) {
            Thread.setDefaultUncaughtExceptionHandler(new SendError(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any discovery started here so it does not keep running after the screen is gone.
        if (mService != null)
            mService.cancelDiscovery();
        mService = null;
        this.unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setProgressBarIndeterminateVisibility(true);
        setTitle("Sedang mencari perangkat");
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // Cancelling first makes a second call restart the scan instead of overlapping it.
        if (mService.isDiscovering()) {
            mService.cancelDiscovery();
        }
        mService.startDiscovery();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            mService.cancelDiscovery();
            String info = ((TextView) v).getText().toString();
            // the MAC address is the last 17 characters of the item text
            String address = info.substring(info.length() - 17);
            // A placeholder row holds a message, not a device, so it chooses nothing.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) return;
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            Log.d("Printer",address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because the paired list already shows them.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n"
                            + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle("Pilih perangkat");
                // The placeholder is added only when nothing was found, so real results are never
                // mixed with it.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = "Perangkat tidak ditemukan";
                    mNewDevicesArrayAdapter.add(noDevices);
                }
            }
        }
    };

}
