/*
 * Gives each MobDeviceCommand constant a one-byte code, 1 through 8, read back with getCode.
 */
package de.lanbera.airiddriverandroid.protocol;

public enum MobDeviceCommand {
	RepeatCardStatus(1),
	StopMobDeviceSearching(2),
	RepeatEncryptionStatus(3),
	ForceBootMode(4),
	SetSetting(5),
	RepeatUsbCableStatus(6),
	SaveEncryptionKey(7),
	PostDisconnection(8);

	private final byte code;

	MobDeviceCommand(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return this.code;
	}
}
