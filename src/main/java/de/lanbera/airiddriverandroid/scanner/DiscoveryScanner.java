/*
 * Finds devices through classic Bluetooth discovery. startScanning registers a receiver for
 * found-device broadcasts and starts discovery, and finish removes the receiver and cancels
 * discovery. The receiver forwards only LE devices whose names start with "AirID", adding RSSI
 * when the intent carries it. Whether the receiver is registered serves as the running flag that
 * stops finish from reporting twice.
 */
package de.lanbera.airiddriverandroid.scanner;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class DiscoveryScanner extends BluetoothScanner {
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (DiscoveryScanner.isAirIdDevice(device)) {
					final Integer rssi;

					if (intent.hasExtra(BluetoothDevice.EXTRA_RSSI)) {
						// The -80 default is not reached, because the extra was just checked to
						// exist.
						rssi = Integer.valueOf(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -80));
					} else {
						// rssi is unknown
						rssi = null;
					}

					DiscoveryScanner.this.callback.onDevice(device, rssi, null, 0);
				}
			}
		}
	};

	DiscoveryScanner(final Context context, final ScanListener callback) {
		super(context, callback);
	}

	private static boolean isAirIdDevice(final BluetoothDevice device) {
		// Unlike the bonded scanner, names starting with "AID" are not accepted here; a null name
		// is rejected before startsWith is called.
		return device.getType() == BluetoothDevice.DEVICE_TYPE_LE && device.getName() != null && device.getName().startsWith("AirID");
	}

	private IntentFilter createFilter() {
		return new IntentFilter(BluetoothDevice.ACTION_FOUND);
	}

	@Override
	synchronized boolean startScanning() {
		// The receiver goes in before discovery starts so early found events are caught; if
		// starting fails it is removed again, error 3 is reported, and returning false means start
		// posts no timeout.
		this.context.registerReceiver(this.receiver, this.createFilter());

		if (!this.adapter.startDiscovery()) {
			this.context.unregisterReceiver(this.receiver);
			this.callback.onError(3);

			return false;
		}

		return true;
	}

	@Override
	synchronized void finish(boolean byUser) {
		// Discovery may have ended by itself; the receiver is removed and onFinished is called all
		// the same, but only once.
		try {
			this.context.unregisterReceiver(this.receiver);
		} catch (IllegalArgumentException _ex) {
			// the receiver is not registered: this scanner has finished already
			return;
		}

		// Cancel is attempted only while discovering; if it fails, onError(3) is sent instead of
		// onFinished, and since the receiver is already gone, a later finish returns early.
		if (this.adapter.isDiscovering() && !this.adapter.cancelDiscovery()) {
			this.callback.onError(3);

			return;
		}

		this.callback.onFinished(byUser);
	}
}
