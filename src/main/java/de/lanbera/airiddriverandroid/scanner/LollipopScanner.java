/*
 * Runs an API 21 LE scan in low-latency mode, filtered to the GATT tunnel's service UUID with no
 * report delay. Each result's device, RSSI, raw scan record bytes and timestamp are forwarded to
 * the listener, and scan failures go to onError with the platform's error code. The scanning flag
 * allows one active scan and one onFinished per start.
 */
package de.lanbera.airiddriverandroid.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import de.lanbera.airiddriverandroid.protocol.GattTunnel;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopScanner extends BluetoothScanner {
	private boolean scanning = false;
	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			super.onScanResult(callbackType, result);

			// getScanRecord can be null, in which case the listener receives null scan bytes.
			LollipopScanner.this.callback.onDevice(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, result.getTimestampNanos());
		}

		@Override
		public void onBatchScanResults(final List<ScanResult> results) {
			super.onBatchScanResults(results);

			// Batched results are unpacked one by one; with the report delay set to 0 in
			// createSettings, results are expected through onScanResult instead.
			for (final ScanResult result : results) {
				LollipopScanner.this.callback.onDevice(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, result.getTimestampNanos());
			}
		}

		@Override
		public void onScanFailed(final int errorCode) {
			super.onScanFailed(errorCode);

			// Failure leaves the scanning flag set, so a later finish still calls stopScan and
			// reports onFinished; in a chain, this error restarts the previous scanner.
			LollipopScanner.this.callback.onError(errorCode);
		}
	};

	LollipopScanner(Context context, ScanListener callback) {
		super(context, callback);
	}

	@Override
	synchronized boolean startScanning() {
		if (!this.scanning) {
			final List<ScanFilter> filters = new ArrayList<ScanFilter>();
			filters.add(this.createFilter());

			// Unlike LeScanner, nothing is checked here: scanning is marked true at once, and a
			// failure arrives later through onScanFailed.
			this.adapter.getBluetoothLeScanner().startScan(filters, this.createSettings(), this.scanCallback);
			this.scanning = true;
			return true;
		}

		return false;
	}

	private ScanSettings createSettings() {
		return new ScanSettings.Builder()
		.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
		.setReportDelay(0)
		.build();
	}

	private ScanFilter createFilter() {
		return new ScanFilter.Builder()
			.setServiceUuid(new ParcelUuid(GattTunnel.SERVICE_UUID))
			.build();
	}

	@Override
	synchronized void finish(boolean byUser) {
		if (this.scanning) {
			// Pending batched results are flushed to the callback before the scan stops. The flag
			// is cleared before onFinished, so a listener that restarts this scanner from that
			// callback is not refused.
			this.adapter.getBluetoothLeScanner().flushPendingScanResults(this.scanCallback);
			this.adapter.getBluetoothLeScanner().stopScan(this.scanCallback);

			this.scanning = false;

			this.callback.onFinished(byUser);
		}
	}
}
