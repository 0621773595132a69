/*
 * Deprecated pre-Lollipop LE scan filtered to the GATT tunnel's service UUID, passing each
 * advertisement to the listener with its RSSI, its raw scan record and a System.nanoTime stamp.
 * The scanning flag makes repeated start and finish calls harmless.
 */
package de.lanbera.airiddriverandroid.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import de.lanbera.airiddriverandroid.protocol.GattTunnel;

import java.util.UUID;

@Deprecated
@TargetApi(Build.VERSION_CODES.KITKAT)
final class LeScanner extends BluetoothScanner implements BluetoothAdapter.LeScanCallback {
	private boolean scanning = false;

	LeScanner(Context context, ScanListener callback) {
		super(context, callback);
	}

	@Override
	synchronized boolean startScanning() {
		// A second start while scanning returns false, so no extra timeout is posted; a failed
		// startLeScan reports error 3 and leaves scanning false.
		if (!this.scanning) {
			final UUID[] services = new UUID[] {
				GattTunnel.SERVICE_UUID
			};
			if (!this.adapter.startLeScan(services, this)) {
				this.callback.onError(3);
			} else {
				this.scanning = true;
			}

			return this.scanning;
		}

		return false;
	}

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
		// The timestamp is taken when the callback arrives, unlike the Lollipop scanner, which
		// uses the result's own getTimestampNanos.
		this.callback.onDevice(device, rssi, scanRecord, System.nanoTime());
	}

	@Override
	synchronized void finish(boolean byUser) {
		// onFinished fires only for a running scan, so whichever of the timeout or a user stop
		// comes second does nothing.
		if (this.scanning) {
			this.adapter.stopLeScan(this);
			this.callback.onFinished(byUser);
			this.scanning = false;
		}
	}
}
