/*
 * Callbacks a protocol layer raises for notifications, errors, key exchange progress, key changes,
 * connection, shutdown and signal strength.
 */
package de.lanbera.airiddriverandroid.protocol;

public interface ProtocolListener {
	void onNotification(NotificationType notification, byte first, byte second);
	void onError(String message);
	void onKeyExchangeFinished(boolean success);
	void onKeyChanged(byte[] key);
	void onConnected();
	void onShutdown();
	void onRssi(int rssi);
	void onKeyExchangeStarted();
}
