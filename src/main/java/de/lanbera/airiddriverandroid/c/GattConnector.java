/*
 * Opens a GATT client connection to a Bluetooth device with the Context given at construction, and
 * every call requests the LE transport whatever the device supports.
 */
package de.lanbera.airiddriverandroid.c;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

/**
 * Opens the GATT link to a reader over the LE transport.
 */
public class GattConnector {
    private final Context context;

    public GattConnector(Context context) {
        this.context = context;
    }

    public BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        return device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
