/*
 * Reason codes for Bluetooth LE events; each equals the Message.what that
 * BluetoothLEAdapterService posts for that event.
 */
package com.talrifen.deviceAPI;

/**
 * The reasons the Bluetooth LE device events carry.
 */
public final class BluetoothLEConstants {
    private BluetoothLEConstants() {}

    public static final int REASON_CONNECTED = 1;
    public static final int REASON_DISCONNECTED = 2;
    public static final int REASON_DISCOVER_SERVICE_FOUND = 3;
    public static final int REASON_READ_CHARACTERISTIC_VALUE = 4;
    public static final int REASON_WRITE_CHARACTERISTIC_VALUE = 5;
    /**
     * Code 8 is posted for every characteristic change notification.
     */
    public static final int REASON_SUBSCRIBE_VALUE_ARRAIVAL = 8;
}
