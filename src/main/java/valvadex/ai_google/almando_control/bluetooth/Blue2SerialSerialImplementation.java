package valvadex.ai_google.almando_control.bluetooth;

import android.content.Context;

import valvadex.ai_google.almando_control.services.AppLog;
import valvadex.ai_google.almando_control.services.ResponseAccumulator;

import com.macroyau.blue2serial.BluetoothSerial;
import com.macroyau.blue2serial.BluetoothSerialListener;

public class Blue2SerialSerialImplementation extends BluetoothSerialImplementation implements BluetoothSerialListener {
    private static final String TAG = "Blue2SerialSerialImplementation";
    private BluetoothSerial bluetoothSerial;

    private ResponseAccumulator accumulator;

    public Blue2SerialSerialImplementation() {
        // create the accumulator and reset it
        accumulator = new ResponseAccumulator();
        accumulator.reset();
    }


    private boolean initialized() {
        // unless 'init' has been called, the initialization is not complete
        return bluetoothSerial != null;
    }

    @Override
    public void init(Context context) {
        // getting the bluetooth serial object
        bluetoothSerial = new BluetoothSerial(context, this);
    }

    /**
     * init must have run first, since bluetoothSerial is null until then.
     */
    @Override
    public void connect(String address) {
        // setting up the connection with successive calls
        bluetoothSerial.setup();
        bluetoothSerial.start();
        bluetoothSerial.connect(address);
        // Clearing here drops any partial response left from a previous link, so it is not joined
        // to the first reply of this one.
        accumulator.reset();
    }

    @Override
    public void write(String command) {
        // adding a newline
        AppLog.d(TAG, "write", "Writing command: " + command);
        bluetoothSerial.write(command + "\n");
    }

    //
    // Overridden methods from BluetoothSerialListener
    //

    @Override
    public void onBluetoothNotSupported() {
        AppLog.e(TAG, "onBluetoothNotSupported", "Called");
    }

    @Override
    public void onBluetoothDisabled() {
        // Bluetooth hw disabled
        AppLog.w(TAG, "onBluetoothDisabled", "Called");
    }

    public enum InternalState {
        BLANK,
        CONNECTING,
        CONNECTED,
        FAILED,
        DISCONNECTED
    }

    private InternalState state = InternalState.BLANK;

    /**
     * Only a disconnect seen while CONNECTED or CONNECTING reaches the upper layer, and the state
     * moves on. A repeated disconnect callback is therefore reported once, and a drop during
     * connecting is reported as a failed connection.
     */
    @Override
    public void onBluetoothDeviceDisconnected() {
        // Inform the upper layer that the device is now disconnected
        if (state==InternalState.CONNECTED) {
            state=InternalState.DISCONNECTED;
            getDeviceStateListener().onBluetoothSerialDeviceDisconnected();
        } else if (state==InternalState.CONNECTING) {
            state=InternalState.FAILED;
            getDeviceStateListener().onBluetoothSerialDeviceConnectionFailed();
        }
    }

    @Override
    public void onConnectingBluetoothDevice() {
        AppLog.d(TAG, "onConnectingBluetoothDevice", "Called");
        state=InternalState.CONNECTING;
    }

    private String bluetoothAddress = "";

    @Override
    public void onBluetoothDeviceConnected(String name, String address) {
        state = InternalState.CONNECTED;
        // Kept after disconnection, so getBluetoothAddress returns the last connected address, or
        // its initial empty value before any connection.
        bluetoothAddress = address;
        // Inform the upper layer that the device is ready
        getDeviceStateListener().onBluetoothSerialDeviceConnected();
    }

    @Override
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    @Override
    public void onBluetoothSerialRead(String message) {
        // the message here is the status. It must be accumulated and parsed
        // one message at the time
        AppLog.d(TAG, "onBluetoothSerialRead", message);
        // add the message to the accumulator
        // if the accumulated response is fully written, trigger the upper layer with the response
        if (accumulator.add(message)) {
            // Runs only once add reports a complete response; every accumulated line then goes up
            // in order, one callback per line.
            for (int i=0;i<accumulator.count();i++) {
                getCommunicationListener().onResponseReceived(
                        accumulator.getLine(i)
                );
            }
        }

    }

    @Override
    public void onBluetoothSerialWrite(String message) {
        // something has been written. Nothing should happen at this point.
    }

    @Override
    public void close() {
        bluetoothSerial.stop();
    }
}
