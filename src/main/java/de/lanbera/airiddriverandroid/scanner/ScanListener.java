package de.lanbera.airiddriverandroid.scanner;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
	/**
	 * @param rssi will be null if rssi is unknown
	 * @param scanResponse - may be null
	 */
	void onDevice(BluetoothDevice device, Integer rssi, byte[] scanResponse, long timestamp);
	/** @param byUser true if scanning was stopped on request */
	void onFinished(boolean byUser);
	/**
	 * Code 3 comes from the scanners' own start or stop failures; the Lollipop scanner passes on
	 * the platform's error code.
	 */
	void onError(int code);
}
