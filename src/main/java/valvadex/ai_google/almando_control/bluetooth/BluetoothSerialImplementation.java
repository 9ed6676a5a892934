package valvadex.ai_google.almando_control.bluetooth;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Implementations of this generic class must 1) receive publish method calls and effectively deliver
 * messages on the wire and 2) get notifications from the lower layer and propagate them to a specific event
 * listener.
 */

public class BluetoothSerialImplementation {

    /**
     * <H2>Notification from low level to upper layer</H2>
     * Low level notifies the upper layer that the Bluetooth device is ready
     * or did not connect or is disconnected. The outcome is delivered to this provided listener.
     */
    public interface BluetoothSerialDeviceStateListener {
        /**
         * Blue2SerialSerialImplementation reports a failed connection when the link drops while
         * still connecting, and a disconnection when it drops after connecting.
         */
        void onBluetoothSerialDeviceConnected();
        void onBluetoothSerialDeviceConnectionFailed();
        void onBluetoothSerialDeviceDisconnected();
    }

    /**
     * <H2>Notification from low level to upper layer</H2>
     * Low level notifies the upper layer that a new response has been received over the Bluetooth
     * communication.
     * The response will be delivered triggering the provided listener.
     */
    public interface BluetoothSerialCommunicationListener {
        /**
         * Blue2SerialSerialImplementation calls this once per line of a complete response.
         */
        void onResponseReceived(String response);
    }

    private BluetoothSerialDeviceStateListener deviceStateListener;
    private BluetoothSerialCommunicationListener communicationListener;

    public void setDeviceStateListener(BluetoothSerialDeviceStateListener deviceStateListener) {
        // Sets the listener for lower layer notifications about device state changes
        this.deviceStateListener = deviceStateListener;
    }

    public void setCommunicationListener(BluetoothSerialCommunicationListener communicationListener) {
        this.communicationListener = communicationListener;
    }

    // Dummy interface implementations to avoid null pointer exceptions

    private class DummyBluetoothSerialListener implements BluetoothSerialDeviceStateListener {

        @Override
        public void onBluetoothSerialDeviceConnected() {

        }

        @Override
        public void onBluetoothSerialDeviceDisconnected() {

        }

        @Override
        public void onBluetoothSerialDeviceConnectionFailed() {

        }
    }

    private class DummyBluetoothSerialCommunicationListener implements BluetoothSerialCommunicationListener {
        @Override
        public void onResponseReceived(String response) {

        }
    }

    /**
     * One no-op instance per object, returned whenever the matching listener is null.
     */
    private DummyBluetoothSerialListener dummyListener = new DummyBluetoothSerialListener();
    private DummyBluetoothSerialCommunicationListener dummyCommunicationListener = new DummyBluetoothSerialCommunicationListener();

    /**
     * Falls back to a no-op listener when none is set, so subclasses can notify without null
     * checks. Passing null to the setter restores this fallback.
     */
    @NonNull
    BluetoothSerialDeviceStateListener getDeviceStateListener() { return deviceStateListener != null ? deviceStateListener : dummyListener; }
    /**
     * Same fallback as above: with no communication listener, responses are silently dropped.
     */
    @NonNull
    BluetoothSerialCommunicationListener getCommunicationListener() { return communicationListener != null ? communicationListener : dummyCommunicationListener; }


    /**
     * <H2>Device publishing via low level: connection</H2>
     * Handles initialization, asynchronous connect and disconnect.
     * Sets up the object but does not connect to any device, nor write messages.
     * The context is necessary by lower level in order to setup things.
     */
    public void init(Context context) {

    }

    /**
     * <H2>Device publishing via low level: connection</H2>
     * Starts the connection with a Bluetooth device.
     * The connection takes place asynchronously. The result is delivered via the provided listener.
     * @param address the Bluetooth address of the device which it is going to be connected to
     */
    public void connect(String address) {
    }


    /**
     * <H2>Device publishing via low level: data channel</H2>
     * Writes a message. Asynchronously. The connection and initialization with the device must already
     * be established and completed respectively.
     * @param message The message text.
     */
    public void write(String message) {
    }

    /**
     * Bluetooth MAC address
     * @return bluetooth mac address of the device
     */
    public String getBluetoothAddress() { return ""; }

    /**
     * Does nothing here; Blue2SerialSerialImplementation stops the serial link.
     */
    public void close() {}
}
