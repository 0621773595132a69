/*
 * Decodes a response's status byte: 0 is Success, 1 to 8 name failures, and any other byte maps to
 * Undefined, the one constant with no code.
 */
package de.lanbera.airiddriverandroid.protocol;

public enum ResponseStatus {
	Undefined(null),
	Success(0),
	NoMethodSpecified(1),
	UnknownMethod(2),
	MethodFailure(3),
	DecryptFailure(4),
	EncryptFailure(5),
	KeyNotSet(6),
	IncorrectEncryptionFormat(7),
	EncryptedMethodNotSpecified(8);

	private final Byte code;

	ResponseStatus(Integer code) {
		this.code = code == null ? null : code.byteValue();
	}

	/**
	 * The null check guards unboxing Undefined's missing code; bytes such as 9 or -1 return
	 * Undefined.
	 */
	public static ResponseStatus fromCode(byte code) {
		for (ResponseStatus type : ResponseStatus.values()) {
			if (type.code != null && type.code == code) {
				return type;
			}
		}

		return Undefined;
	}

}
