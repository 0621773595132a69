/*
 * Lets reader and device command enums each start a CommandBuilder from a payload.
 */
package de.lanbera.airiddriverandroid.protocol;

public interface CommandFactory {
	CommandBuilder buildCommand(byte... payload);
}
