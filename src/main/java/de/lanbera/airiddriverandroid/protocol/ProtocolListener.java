package de.lanbera.airiddriverandroid.protocol;

/**
 * Callbacks for events decoded from the device connection.
 */
public interface ProtocolListener {
	void onNotification(NotificationType notification, byte first, byte second);
	void onName(String name);
	void onFlag(boolean enabled);
	void onData(byte[] data);
	void onReset();
	void onShutdown();
	void onError(int reason);
	void onDisconnect();
}
