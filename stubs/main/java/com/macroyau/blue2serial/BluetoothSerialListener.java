/*
 * Replacement for the blue2serial library, which no registry serves: only the members this app
 * calls. BluetoothSerial delivers these callbacks on the main thread.
 */
package com.macroyau.blue2serial;

public interface BluetoothSerialListener {
    void onBluetoothNotSupported();
    void onBluetoothDisabled();
    void onBluetoothDeviceDisconnected();
    void onConnectingBluetoothDevice();
    void onBluetoothDeviceConnected(String name, String address);
    void onBluetoothSerialRead(String message);
    void onBluetoothSerialWrite(String message);
}
