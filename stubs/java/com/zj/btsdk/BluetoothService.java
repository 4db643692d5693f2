/*
 * STAND-IN for com.zj.btsdk.BluetoothService, the Bluetooth SPP (serial port) printer SDK the app
 * was built against. No registry serves that SDK, so this is our own small replacement, written
 * from the app's call sites: only the members the app uses, working on android.bluetooth.
 *
 * Handler messages (sent only when a Handler was given; they arrive on that Handler's looper):
 *   what 1, arg1 = new state: 3 connected, 2 connecting, 1 listen, 0 none
 *   what 5: connection lost (a write to the printer failed)
 *   what 6: unable to connect
 */
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class BluetoothService {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;

    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_CONNECTION_LOST = 5;
    private static final int MESSAGE_UNABLE_CONNECT = 6;

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private volatile int state = STATE_NONE;
    private ConnectThread connectThread;
    private BluetoothSocket socket;

    public BluetoothService(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    /** Drops any connection and waits to be told which printer to connect to. */
    public synchronized void start() {
        closeAll();
        setState(STATE_LISTEN);
    }

    public synchronized void stop() {
        closeAll();
        setState(STATE_NONE);
    }

    /** Connects on a background thread; the outcome arrives as what 1/arg1 3 or what 6. */
    public synchronized void connect(BluetoothDevice device) {
        closeAll();
        setState(STATE_CONNECTING);
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    public BluetoothDevice getDevByMac(String mac) {
        for (BluetoothDevice device : getPairedDev()) {
            if (device.getAddress().equalsIgnoreCase(mac)) return device;
        }
        return adapter.getRemoteDevice(mac);
    }

    public Set<BluetoothDevice> getPairedDev() {
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        return bonded != null ? bonded : Collections.<BluetoothDevice>emptySet();
    }

    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    public boolean startDiscovery() {
        return adapter.startDiscovery();
    }

    public boolean cancelDiscovery() {
        return adapter.cancelDiscovery();
    }

    /** Writes message.getBytes(charset) to the printer; does nothing when not connected. */
    public void sendMessage(String message, String charset) {
        BluetoothSocket s;
        synchronized (this) {
            if (state != STATE_CONNECTED || socket == null) return;
            s = socket;
        }
        byte[] bytes;
        try {
            bytes = message.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            synchronized (this) {
                if (socket != s) return;
                closeAll();
                state = STATE_NONE;
                send(MESSAGE_CONNECTION_LOST, 0);
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        send(MESSAGE_STATE_CHANGE, newState);
    }

    private void send(int what, int arg1) {
        if (handler != null) handler.obtainMessage(what, arg1, -1).sendToTarget();
    }

    private void closeAll() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        close(socket);
        socket = null;
    }

    private static void close(BluetoothSocket s) {
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private volatile BluetoothSocket s;
        private volatile boolean cancelled;

        ConnectThread(BluetoothDevice device) {
            super("BluetoothService-connect");
            this.device = device;
        }

        @Override
        public void run() {
            // a running discovery slows the connection down
            adapter.cancelDiscovery();
            try {
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                if (cancelled) throw new IOException("cancelled");
                s.connect();
            } catch (IOException | SecurityException e) {
                close(s);
                synchronized (BluetoothService.this) {
                    if (connectThread != this) return;
                    connectThread = null;
                    state = STATE_NONE;
                    send(MESSAGE_UNABLE_CONNECT, 0);
                }
                return;
            }
            synchronized (BluetoothService.this) {
                if (connectThread != this) {
                    close(s);
                    return;
                }
                connectThread = null;
                socket = s;
                setState(STATE_CONNECTED);
            }
        }

        void cancel() {
            cancelled = true;
            close(s);
        }
    }
}
