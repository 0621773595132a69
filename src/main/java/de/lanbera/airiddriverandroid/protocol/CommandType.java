/*
 * Top-level command codes of the device protocol; buildCommand starts a CommandBuilder whose first
 * byte is the constant's code, followed by the payload.
 */
package de.lanbera.airiddriverandroid.protocol;

public enum CommandType implements CommandFactory {
	GetDeviceDescriptor(1),
	SCard(2),
	ExchangeKey(3),
	SetMobDeviceName(4),
	GetBatteryLevel(5),
	GetCardInfo(6),
	SetKey(7),
	GetSettings(8),
	GetCertificate(9),
	SetLocalTime(10),
	GetWorkingTimeRanges(11),
	SetWorkingTimeRanges(12),
	DeviceState(13),
	GetBondedDevices(14),
	RemoveBondedDeviceByIndex(15),
	GetRandomBytes(240),
	EncryptionMarker(255);

	private final byte code;

	/**
	 * Codes above 127 wrap when cast: GetRandomBytes (240) is stored as -16 and EncryptionMarker
	 * (255) as -1, still the bytes 0xF0 and 0xFF.
	 */
	CommandType(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return this.code;
	}

	@Override
	public CommandBuilder buildCommand(byte... payload) {
		return new CommandBuilder(this, payload);
	}
}
