package de.lanbera.airiddriverandroid.protocol;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Accumulates one instruction as bytes: the command code first, then any appended payload in call
 * order.
 */
public class CommandBuilder {
	private static final String tag = CommandBuilder.class.getSimpleName();
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/** command for this instruction */
	public final CommandType command;

	public CommandBuilder(CommandType command, byte... payload) {
		this.command = command;

		append(command.getCode());
		append(payload);
	}

	/**
	 * append data to this command instruction
	 * @param values - bytes to be appended
	 * @return self
	 */
	public CommandBuilder append(byte... values) {
		try {
			// Writing to a ByteArrayOutputStream does not fail in practice, so the catch only
			// logs.
			this.buffer.write(values);
		} catch (IOException ex) {
			Log.e(tag, "IOException", ex);
		}

		return this;
	}

	/**
	 * append multiple byte[] to this command instruction
	 * @param arrays - arrays to be appended
	 * @return self
	 */
	public CommandBuilder appendAll(byte[]... arrays) {
		for (byte[] array : arrays) {
			append(array);
		}

		return this;
	}

	/**
	 * Package-private; each call returns a fresh copy of the bytes built so far.
	 */
	byte[] toByteArray() {
		return this.buffer.toByteArray();
	}
}
