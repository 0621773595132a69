/*
 * Plain holder pairing a decoded ResponseStatus with the response's data bytes.
 */
package de.lanbera.airiddriverandroid.protocol;

public class Response {
	public ResponseStatus status;
	public byte[] data;
}
