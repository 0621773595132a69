/*
 * Reports already-bonded LE devices whose names start with "AirID" or "AID", then finishes at once
 * without any radio scan; these devices carry no RSSI, scan data or timestamp.
 */
package de.lanbera.airiddriverandroid.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

final class BondedDeviceScanner extends BluetoothScanner {
	BondedDeviceScanner(final Context context, final ScanListener callback) {
		super(context, callback);
	}

	@Override
	synchronized boolean startScanning() {
		for (BluetoothDevice device : this.adapter.getBondedDevices()) {
			if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE &&
				device.getName() != null &&
				(device.getName().startsWith("AirID") || device.getName().startsWith("AID"))) {
				this.callback.onDevice(device, null, null, 0);
			}
		}

		// onFinished(false) reaches the listener before start returns, so in a chain the previous
		// scanner starts immediately.
		this.finish(false);

		// Returns false so start schedules no timeout.
		return false;
	}

	@Override
	synchronized void finish(boolean byUser) {
		this.callback.onFinished(byUser);
	}
}
