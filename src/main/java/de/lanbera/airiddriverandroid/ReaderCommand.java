/*
 * Reader-level operations carried inside an SCard command, where this constant's byte code follows
 * the SCard code, then the caller's payload.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.protocol.CommandBuilder;
import de.lanbera.airiddriverandroid.protocol.CommandFactory;
import de.lanbera.airiddriverandroid.protocol.CommandType;

public enum ReaderCommand implements CommandFactory {
	Reset(1),
	TPDU_LS(2),
	TPDU_HS(3),
	Shutdown(4),
	APDU(5);

	private final byte code;

	ReaderCommand(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return this.code;
	}

	@Override
	public CommandBuilder buildCommand(byte... payload) {
		// APDU with payload {0x00, 0xA4} builds the bytes 2 (SCard), 5 (APDU), 0x00, 0xA4.
		return CommandType.SCard.buildCommand(this.getCode()).append(payload);
	}
}
