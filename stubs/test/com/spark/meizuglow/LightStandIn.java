/*
 * Stand-in for the Bluetooth LE light that the app drives, a device that can't be had here. It
 * plays the peripheral under Robolectric's Bluetooth shadows: it advertises, accepts the
 * connection, offers the write and notify characteristics, keeps its mode and brightness, takes
 * the app's commands, answers the state request 0x55 with a notification, reports an RSSI and can
 * be switched off.
 */
package com.spark.meizuglow;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class LightStandIn {
    static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Advertising data with the flags only. */
    static final byte[] FLAGS = {0x02, 0x01, 0x06};
    /** Advertising data with the flags and the complete local name (AD type 0x09) of the light. */
    static final byte[] NAMED = {0x02, 0x01, 0x06,
        0x0C, 0x09, 0x4D, 0x45, 0x49, 0x5A, 0x55, 0x20, 0x4C, 0x61, 0x73, 0x65, 0x72};
    /** The light's name, as NAMED carries it. */
    static final String NAME = new String(NAMED, 5, NAMED[3] - 1, StandardCharsets.US_ASCII);

    final String address;
    final BluetoothDevice device;
    /** Mode code as the light reports it: 0x01 music, 0x06 light, 0x07 pulsate. */
    int mode = 0x06;
    /** Brightness byte as the light reports it. */
    byte brightness = (byte) 0xAF;
    int rssi = -58;
    /** Every command written to the light, in order. */
    final List<byte[]> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;

    LightStandIn(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Makes the light show up, under this device name and advertising data, in scans started from now on. */
    void advertise(String deviceName, byte[] advertising) {
        shadowOf(device).setName(deviceName);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertising), rssi, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** Drops the connection, as a light does that is switched off or out of range. */
    void switchOff() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(gatt).setRssi(rssi);
        // connectGatt has not returned yet: the link comes up once it has.
        new Handler(Looper.getMainLooper()).post(() -> {
            shadowOf(gatt).setGattCallback(new Peripheral(shadowOf(gatt).getGattCallback()));
            shadowOf(gatt).notifyConnection(address);
        });
    }

    /** Carries out a command that the app wrote; the state request is answered by notification. */
    private void onCommand(byte[] command, BluetoothGattCallback app) {
        written.add(command.clone());
        switch (command[0]) {
            case 0x4E:
                mode = 0x01;
                break;
            case 0x52:
                mode = 0x06;
                break;
            case 0x53:
                mode = 0x07;
                break;
            case 0x54:
                brightness = command[1];
                break;
            case 0x55:
                // Like a real light, it answers in a later connection event, not inside the write.
                byte[] state = {(byte) mode, brightness};
                CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS).execute(() -> {
                    notifyCharacteristic.setValue(state);
                    app.onCharacteristicChanged(gatt, notifyCharacteristic);
                });
                break;
        }
    }

    /** The app's GATT callback, with each write handed to the light once the app has heard of it. */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peripheral(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            onCommand(characteristic.getValue(), app);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
