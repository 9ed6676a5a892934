/*
 * Device stand-in: a plain simulated decoder box at the far end of the Bluetooth serial socket
 * (Robolectric's shared RFCOMM socket). It answers every command the app sends, one reply line per
 * command (or a "[" ... "]" block for 0x4000 / 0x4001), from a small key/value state that a profile
 * file sets (stubs/profiles), stores what is set, keeps the firmware chunks it is sent and checks
 * their CRC, and can push a report by itself or drop the link. It keeps every command received.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;

public class Box {
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Set<BluetoothDevice> bonded = new HashSet<>();

    public final String name;
    public final String address;
    private final Properties profile;
    private final Map<Integer, String> values = new TreeMap<>();
    private final Map<Integer, Map<Integer, String>> sourceValues = new TreeMap<>();
    private final Map<String, byte[]> firmware = new LinkedHashMap<>();
    private final Map<Integer, Integer> pendingSlots = new TreeMap<>();
    private final List<String> received = new ArrayList<>();
    private final ConcurrentLinkedQueue<String> outbox = new ConcurrentLinkedQueue<>();
    private BluetoothDevice device;
    private volatile Line line;
    private volatile boolean answering = true;

    public Box(String profilePath) throws IOException {
        profile = new Properties();
        try (InputStream in = new FileInputStream(profilePath)) {
            profile.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        name = profile.getProperty("name", "Decoder");
        address = profile.getProperty("address", "00:11:22:33:44:55");
        for (String p : profile.stringPropertyNames()) {
            if (p.startsWith("0x")) {
                values.put(keyOf(p), profile.getProperty(p).trim());
            } else if (p.startsWith("src.")) {
                String[] list = profile.getProperty(p).split(",");
                Map<Integer, String> byIndex = new TreeMap<>();
                for (int i = 0; i < list.length; i++) byIndex.put(i + 1, list[i].trim());
                sourceValues.put(keyOf(p.substring(4)), byIndex);
            }
        }
    }

    /** The phone's part: Bluetooth on and the box paired under its name. */
    public Box pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(new HashSet<>(bonded));
        return this;
    }

    /** The box is switched on near the phone: its link comes up (an ACL broadcast). */
    public Box activate() {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return this;
    }

    /** The box listens on the serial socket that the app connects to. */
    public Box listen() throws IOException {
        Line next = new Line(device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE));
        line = next;
        next.start();
        return this;
    }

    public static void forgetPairings() {
        bonded.clear();
    }

    public void shutdown() {
        Line l = line;
        line = null;
        if (l != null) l.interrupt();
    }

    /** The box hangs: it no longer answers anything. */
    public void hang() {
        answering = false;
    }

    /** The box drops the link; it can be connected again afterwards. */
    public void drop() {
        outbox.add("\u0000DROP");
    }

    /** The box reports the current values of the given keys by itself, as one block. */
    public void report(String... keys) {
        outbox.add(block(keys) + "\n");
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    public synchronized String value(String key) {
        return values.get(keyOf(key));
    }

    public synchronized String sourceValue(String key, int index) {
        Map<Integer, String> byIndex = sourceValues.get(keyOf(key));
        return byIndex == null ? null : byIndex.get(index);
    }

    public synchronized void set(String key, String value) {
        values.put(keyOf(key), value);
    }

    /** What was stored of a module's firmware ("fw" for the decoder, "mp" for multiplay). */
    public synchronized byte[] firmware(String module) {
        byte[] data = firmware.get(module);
        return data == null ? new byte[0] : data.clone();
    }

    /** Keys are read the way the app reads them: every "0x" dropped, the rest hexadecimal. */
    static int keyOf(String key) {
        try {
            return key.contains("0x") ? Integer.parseInt(key.replace("0x", ""), 16) : Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    synchronized String answer(String command) {
        received.add(command);
        if (command.equals(profile.getProperty("hang.on"))) answering = false;
        String[] t = command.trim().split("\\s+");
        switch (t[0]) {
            case "getserialnr":
                return profile.getProperty("serial", "?");
            case "get":
                return get(t[1]);
            case "set":
                return set(t);
            case "fwstore":
            case "mpfwstore":
                return store(t[0].substring(0, 2), t);
            case "fwverify":
            case "mpfwverify":
                return verify(t[0].substring(0, 2), t[1]);
            case "reset":
                outbox.add("\u0000DROP");
                return "OK";
            case "mpreset":
                return "OK";
            default:
                return t[0].startsWith("wisa") ? wisa(t) : "ERROR";
        }
    }

    private String get(String key) {
        if (key.equals("0x4000") || key.equals("0x4001")) {
            String keys = profile.getProperty("block." + key, "").trim();
            return keys.isEmpty() ? "" : block(keys.split("\\s+"));
        }
        String value = values.get(keyOf(key));
        return value == null ? "-" : key + " " + value;
    }

    /** The keys' lines between "[" and "]". */
    private String block(String... keys) {
        StringBuilder block = new StringBuilder("[");
        for (String key : keys) block.append('\n').append(blockLine(key));
        return block.append("\n]").toString();
    }

    /** "key value", or "key v1\tv2\t..." with one value per source index. */
    private synchronized String blockLine(String key) {
        Map<Integer, String> byIndex = sourceValues.get(keyOf(key));
        if (byIndex == null) return key + " " + values.getOrDefault(keyOf(key), "0");
        int count = Integer.parseInt(profile.getProperty("sources", "6"));
        StringBuilder line = new StringBuilder(key).append(' ');
        for (int i = 1; i <= count; i++) {
            if (i > 1) line.append('\t');
            line.append(byIndex.getOrDefault(i, "0"));
        }
        return line.toString();
    }

    private String set(String[] t) {
        if (t.length < 3) return "ERROR";
        int key = keyOf(t[1]);
        if (t.length > 3 && t[3].matches("\\d+")) {
            sourceValues.computeIfAbsent(key, k -> new TreeMap<>()).put(Integer.parseInt(t[3]), t[2]);
        } else {
            values.put(key, t[2]);
        }
        return "OK";
    }

    private String store(String module, String[] t) {
        int offset = Integer.parseInt(t[1].substring(2), 16);
        String hex = t.length > 3 ? t[3].replaceAll("[^0-9a-fA-F]", "") : "";
        int capacity = Integer.parseInt(profile.getProperty("flash.size", "1048576"));
        if (offset + hex.length() / 2 > capacity) return "ERROR";
        byte[] data = firmware.getOrDefault(module, new byte[0]);
        if (data.length < offset + hex.length() / 2) data = Arrays.copyOf(data, offset + hex.length() / 2);
        for (int i = 0; i < hex.length() / 2; i++) {
            data[offset + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        firmware.put(module, data);
        return "OK";
    }

    /** The box's check register: CRC-32 without the final inversion. */
    private String verify(String module, String crcArgument) {
        CRC32 crc = new CRC32();
        crc.update(firmware.getOrDefault(module, new byte[0]));
        long register = ~crc.getValue() & 0xFFFFFFFFL;
        return Long.parseLong(crcArgument.substring(2), 16) == register ? "OK" : "ERROR";
    }

    private String wisa(String[] t) {
        boolean wisa = (Integer.parseInt(values.getOrDefault(keyOf("0xE0E0"), "0")) & 0x80) != 0;
        if (!wisa) return "ERROR";
        int count = Integer.parseInt(profile.getProperty("wisa.count", "0"));
        int found = Integer.parseInt(profile.getProperty("wisa.found", "0"));
        switch (t[0]) {
            case "wisaspeakercount":
                return "OK " + count;
            case "wisagetslot":
                return "OK " + t[1] + " " + profile.getProperty("wisa.slot." + t[1], "0");
            case "wisaspeakergetnames":
                return t[1] + " " + profile.getProperty("wisa.name." + t[1], "Speaker " + t[1]) + " OK";
            case "wisadiscover":
                pendingSlots.clear();
                return "OK " + found;
            case "wisatone":
                return Integer.parseInt(t[1]) < found ? "OK" : "ERROR";
            case "wisaassignslot":
                if (Integer.parseInt(t[1]) >= found) return "ERROR";
                pendingSlots.put(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
                return "OK";
            case "wisasaveconfig":
                profile.setProperty("wisa.count", String.valueOf(found));
                for (int i = 0; i < found; i++) {
                    profile.setProperty("wisa.slot." + i, String.valueOf(pendingSlots.getOrDefault(i, 0)));
                }
                return "OK";
            case "wisaremove":
                if (Integer.parseInt(t[1]) >= count) return "ERROR";
                profile.setProperty("wisa.slot." + t[1], "0");
                return "OK";
            default:
                return "ERROR";
        }
    }

    /** Changes a profile setting of the box (e.g. wisa.found, flash.size, block.0x4000, or hang.on: the command from which it answers nothing). */
    public synchronized void setProfile(String property, String value) {
        profile.setProperty(property, value);
    }

    /** One link: the box's end of one socket, served by one long-lived thread. */
    private class Line extends Thread {
        private final BluetoothSocket socket;

        Line(BluetoothSocket socket) {
            super("Box-" + address);
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            InputStream fromApp = shadowOf(socket).getOutputStreamSink();
            OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
            StringBuilder pending = new StringBuilder();
            boolean wasConnected = false;
            try {
                while (line == this) {
                    for (String out; (out = outbox.poll()) != null; ) {
                        if (out.equals("\u0000DROP")) {
                            renew(toApp);
                            return;
                        }
                        toApp.write(out.getBytes(StandardCharsets.UTF_8));
                        toApp.flush();
                    }
                    if (fromApp.available() > 0) {
                        byte[] buffer = new byte[fromApp.available()];
                        int n = fromApp.read(buffer);
                        pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                        for (int end; (end = pending.indexOf("\n")) >= 0; ) {
                            String command = pending.substring(0, end);
                            pending.delete(0, end + 1);
                            String reply = answer(command);
                            if (answering) toApp.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                            toApp.flush();
                        }
                    } else if (wasConnected && !socket.isConnected()) {
                        renew(null);
                        return;
                    } else {
                        wasConnected |= socket.isConnected();
                        Thread.sleep(2);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the test is over, or the app's end is gone
            }
        }

        /** Ends this link (closing the box's end if it drops it) and listens on a fresh socket. */
        private void renew(OutputStream toApp) throws IOException {
            if (toApp != null) toApp.close();
            ShadowBluetoothDevice.reset();
            if (line == this) listen();
        }
    }
}
