/*
 * Keeps one GATT connection for one engine object and turns the platform's GATT callbacks into
 * handler messages for the activity. The activity binds, gets the service through
 * LocalBinder.getService, sets its handler, then calls connect. From then on the callback drives
 * the sequence: a connection starts service discovery, a successful discovery is reported next,
 * and reads, writes, changes and descriptor writes follow as the device answers. The objectId set
 * by connect tags every message, so a second connect retags all later messages with the new id.
 */
package com.talrifen.deviceAPI;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that holds the GATT connection of the Bluetooth LE object. Its callback posts
 * to the activity's handler: 1 connected, 2 disconnected, 3 services discovered, 4 read, 5
 * written, 8 characteristic changed, each with the object id ("OBJECTID") and, for 4, 5 and 8,
 * the value ("VALUE"). The callbacks that predate API 33 are the ones every version calls.
 */
@SuppressWarnings("deprecation")
public class BluetoothLEAdapterService extends Service {
    /**
     * Handed to every client that binds, so they all reach this same service instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Null until setActivityHandler runs; send drops any message posted before then.
     */
    private Handler activityHandler = null;
    private BluetoothGatt bluetoothGatt = null;
    private String objectId = null;
    /**
     * Cleared on disconnect, so after a reconnect the device must accept a new subscription before
     * this reads true again.
     */
    private boolean enabledTXNotification = false;

    public class LocalBinder extends Binder {
        public BluetoothLEAdapterService getService() {
            return BluetoothLEAdapterService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setActivityHandler(Handler handler) {
        this.activityHandler = handler;
    }

    /** Connects the object with this id to the device at the address. */
    public boolean connect(String objectId, String address) {
        // With no Bluetooth manager or adapter, false is returned and objectId is left unchanged.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager == null || manager.getAdapter() == null) {
            return false;
        }
        this.objectId = objectId;
        // autoConnect false asks for a direct connection now. The outcome arrives later in
        // onConnectionStateChange, so true here only means the attempt started.
        bluetoothGatt = manager.getAdapter().getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /** True once the device has accepted the notification subscription (its descriptor write). */
    public boolean isEnabledTXNotification() {
        return enabledTXNotification;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            // An empty list rather than null before any connect, so callers can iterate without a
            // null check.
            return new ArrayList<>();
        }
        return bluetoothGatt.getServices();
    }

    private void send(int what, byte[] value) {
        if (activityHandler == null) {
            return;
        }
        Message message = activityHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        // Every message carries the id, including codes 1 to 3, which have no value; a null value
        // leaves VALUE out of the bundle.
        bundle.putString("OBJECTID", objectId);
        if (value != null) {
            bundle.putByteArray("VALUE", value);
        }
        message.setData(bundle);
        activityHandler.sendMessage(message);
    }

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any other state, such as connecting or disconnecting, is ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                send(1, null);
                // Discovery starts here, so message 3 can only follow a connection; until it
                // completes there are no services to list.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                enabledTXNotification = false;
                send(2, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery posts nothing, so the activity gets no 3 for that connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bluetoothGatt = gatt;
                send(3, null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Failed reads and writes are not reported; the activity only ever sees successful
                // ones.
                send(4, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                send(5, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Change notifications carry no status, so each one is passed on.
            send(8, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every descriptor write result overwrites the flag, so a failed write clears it even
            // after an earlier success.
            enabledTXNotification = status == BluetoothGatt.GATT_SUCCESS;
        }
    };
}
