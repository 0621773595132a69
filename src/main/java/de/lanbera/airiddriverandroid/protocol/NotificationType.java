/*
 * Decodes a one-byte notification code into a type; Undefined carries no code and is returned for
 * any byte no constant claims.
 */
package de.lanbera.airiddriverandroid.protocol;

public enum NotificationType {
	Undefined(null),
	CardStatus(1),
	MobFinder(2),
	EncryptionSwitched(3),
	BatteryAlert(4),
	SettingChanged(5),
	UsbCableStatus(6),
	BatteryLevelChanged(7);

	private final Byte code;

	NotificationType(Integer code) {
		this.code = code == null ? null : code.byteValue();
	}

	/**
	 * The null check must come before the comparison, which unboxes the stored Byte; a code of 9
	 * falls through to Undefined.
	 */
	public static NotificationType fromCode(byte code) {
		for (NotificationType type : NotificationType.values()) {
			if (type.code != null && type.code == code) {
				return type;
			}
		}

		return Undefined;
	}
}
