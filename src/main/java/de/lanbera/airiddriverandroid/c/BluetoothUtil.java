/*
 * Static helpers for Bluetooth access. They get the adapter in a way that depends on the platform
 * API level, and open a GATT connection through a GattConnector built on the given context. They
 * also call a method named refresh on a BluetoothGatt through reflection.
 */
package de.lanbera.airiddriverandroid.c;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class BluetoothUtil {

    public static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public static BluetoothAdapter getAdapter(Context context) {
        // The BluetoothManager system service only exists from API 18, so API 17 and older use the
        // static default adapter instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return BluetoothAdapter.getDefaultAdapter();
        } else {
            return getBluetoothManager(context).getAdapter();
        }
    }

    public static BluetoothGatt connectGatt(Context context, BluetoothDevice device, BluetoothGattCallback callback) {
        return new GattConnector(context).connectGatt(device, false, callback);
    }

    public static boolean refreshGatt(BluetoothGatt gatt) {
        // refresh is looked up and invoked through reflection
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean success = (Boolean) refresh.invoke(gatt);
                return success;
            }
        } catch (Exception e) {
            // Any failure, such as the method not being found or the call throwing, is logged and
            // reported as false.
            Log.e("Util", "An exception occured while refreshing device");
        }
        return false;
    }
}
