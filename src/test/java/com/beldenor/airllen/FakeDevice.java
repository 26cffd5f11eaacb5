package com.beldenor.airllen;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays the air-suspension controller through Robolectric's Bluetooth shadows: shows itself to
 * scans, accepts the connection, offers service ffe0 with characteristic ffe1 (notify and write,
 * 0x2902 descriptor), records every packet the app writes, and sends frames as notifications.
 */
final class FakeDevice {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final String mac;
    final BluetoothDevice device;
    private final List<String> packets = new ArrayList<>();
    private BluetoothGatt gatt;
    private Channel channel;

    FakeDevice(String name, String mac) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
    }

    /** The characteristic: what the app sets on it before a write is recorded as one packet. */
    private final class Channel extends BluetoothGattCharacteristic {
        boolean incoming;

        Channel() {
            super(CHAR, PROPERTY_NOTIFY | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            if (!incoming) {
                packets.add(hex(value));
            }
            return super.setValue(value);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets ms pass on the wall clock too, which the app's resend timers read. */
    static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idleFor(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Answers every running scan with this device. */
    void advertise() {
        ScanResult result = new ScanResult(device, null, -60, 0L);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** Whether the app has asked for a connection that is not yet accepted. */
    boolean asked() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return !gatts.isEmpty() && !shadowOf(gatts.get(gatts.size() - 1)).isClosed()
                && !shadowOf(gatts.get(gatts.size() - 1)).isConnected();
    }

    /** Accepts the app's latest connection attempt and lets it discover and subscribe. */
    void accept() {
        idle();
        assertFalse("the app has not connected", shadowOf(device).getBluetoothGatts().isEmpty());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        channel = new Channel();
        channel.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(channel);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(channel);
        shadow.notifyConnection(mac);
        idle();
    }

    /** Sends one notification. */
    void send(byte... frame) {
        channel.incoming = true;
        channel.setValue(frame);
        channel.incoming = false;
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, channel, frame);
        idle();
    }

    void send(String text) {
        send(text.getBytes());
    }

    /** A frame: head, the body bytes and the XOR of the body. */
    void sendFrame(int head, int... body) {
        byte[] frame = new byte[body.length + 2];
        frame[0] = (byte) head;
        int xor = 0;
        for (int i = 0; i < body.length; i++) {
            frame[i + 1] = (byte) body[i];
            xor ^= body[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) xor;
        send(frame);
    }

    /** The link drops on the device's side. */
    void drop() {
        shadowOf(gatt).notifyDisconnection(mac);
        idle();
    }

    /** Every packet written since the last call, oldest first. */
    List<String> written() {
        List<String> out = new ArrayList<>(packets);
        packets.clear();
        return out;
    }
}
