/*
 * Replacement for the blue2serial library, which no registry serves: only the members this app
 * calls, doing the work with Android's Bluetooth API. connect opens an RFCOMM socket with the Serial
 * Port Profile UUID on a worker thread, a read loop hands the received text on, write sends text,
 * stop closes the link. Every listener callback is delivered on the main thread.
 */
package com.macroyau.blue2serial;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothSerial {
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothSerialListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private volatile BluetoothSocket socket;
    private Thread reader;

    public BluetoothSerial(Context context, BluetoothSerialListener listener) {
        this.listener = listener;
    }

    /** Finds the adapter and reports when there is none or it is switched off. */
    public void setup() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            post(new Runnable() { public void run() { listener.onBluetoothNotSupported(); } });
        } else if (!adapter.isEnabled()) {
            post(new Runnable() { public void run() { listener.onBluetoothDisabled(); } });
        }
    }

    /** Nothing runs before connect: each connect opens its own socket. */
    public void start() {
    }

    public synchronized void connect(final String address) {
        if (adapter == null || !adapter.isEnabled()) return;
        closeSocket();
        post(new Runnable() { public void run() { listener.onConnectingBluetoothDevice(); } });
        reader = new Thread(new Runnable() {
            public void run() {
                try {
                    final BluetoothDevice device = adapter.getRemoteDevice(address);
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                    s.connect();
                    synchronized (BluetoothSerial.this) {
                        if (reader != Thread.currentThread()) {
                            s.close();
                            return;
                        }
                        socket = s;
                    }
                    final String name = device.getName();
                    post(new Runnable() { public void run() { listener.onBluetoothDeviceConnected(name, address); } });
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        final String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
                        post(new Runnable() { public void run() { listener.onBluetoothSerialRead(text); } });
                    }
                } catch (IOException | RuntimeException e) {
                    // a failed connect, or the link dropped
                }
                synchronized (BluetoothSerial.this) {
                    // A link closed by stop or replaced by a new connect is not reported from here.
                    if (reader != Thread.currentThread()) return;
                    reader = null;
                    socket = null;
                }
                post(new Runnable() { public void run() { listener.onBluetoothDeviceDisconnected(); } });
            }
        }, "BluetoothSerial-" + address);
        reader.start();
    }

    public void write(final String message) {
        BluetoothSocket s = socket;
        if (s == null) return;
        try {
            s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            post(new Runnable() { public void run() { listener.onBluetoothSerialWrite(message); } });
        } catch (IOException e) {
            stop();
        }
    }

    /** Closes the link; the listener hears of it as a disconnection. */
    public synchronized void stop() {
        if (closeSocket()) {
            post(new Runnable() { public void run() { listener.onBluetoothDeviceDisconnected(); } });
        }
    }

    private boolean closeSocket() {
        BluetoothSocket s = socket;
        socket = null;
        if (reader != null) reader.interrupt();
        reader = null;
        if (s == null) return false;
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
        return true;
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
