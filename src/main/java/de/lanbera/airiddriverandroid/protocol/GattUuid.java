/*
 * Maps each GATT role to a full 128-bit UUID derived from its code.
 */
package de.lanbera.airiddriverandroid.protocol;

import java.util.UUID;

enum GattUuid {
	Prepare(1),
	Input(2),
	Process2(3),
	Output2(4),
	Repeat(5),
	Receive(6),
	Transmit(7),
	Notification(8),
	Indication(9);

	private final short code;

	GattUuid(int code) {
		this.code = (short) code;
	}

	public UUID getUuid() {
		// The code fills the first eight hex digits of a fixed base, so Input (2) yields
		// 00000002-0000-1000-8000-00805F9B34FB.
		return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", this.code));
	}
}
