/*
 * Decodes a device information record into firmware, hardware, build, serial, bootloader and MAC
 * strings. parse walks length-prefixed blocks of description/value entries and formats Serial and
 * MAC values as hex. It stores known descriptions in fields and logs unknown ones. A length that
 * runs past the buffer, or a block whose entries do not end exactly at its boundary, makes the
 * whole parse return null.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

import java.util.Arrays;

public class DeviceInfo {
    private static final String TAG = DeviceInfo.class.getSimpleName();
    private String firmware;
    private String hardware;
    private String build;
    private String serial;
    private CardIdType serialInfo;
    private String bootloader;
    private String mac;

    public String getSerial() { return serial; }

    /**
     * Parses length-prefixed blocks; each block holds entries of
     * [entry length][description length][description][value length][value].
     */
    public static DeviceInfo parse(byte[] data) {
        DeviceInfo details = new DeviceInfo();
        int pos = 0;
        int length = data.length;
        // An empty array skips the loop and returns a DeviceInfo with every field still null.
        while (pos < length) {
            if (pos + 1 > length) return null;
            // Masking with 0xFF reads the byte as unsigned, so each length runs from 0 to 255.
            int blockLength = data[pos++] & 0xFF;
            if (pos + blockLength > length) return null;

            int blockEnd = pos + blockLength;
            while (pos < blockEnd) {
                if (pos + 1 > length) return null;
                // entryLen is only used in the bounds check; the position moves by the description
                // and value lengths instead.
                int entryLen = data[pos++] & 0xFF;
                if (entryLen + pos > length) return null;
                int descriptionLen = data[pos++] & 0xFF;
                if (pos + descriptionLen > length) return null;

                String description = new String(Arrays.copyOfRange(data, pos, pos + descriptionLen));
                pos += descriptionLen;

                int valueLen = data[pos++] & 0xFF;
                if (pos + valueLen > length) return null;
                String value;

                // A Serial of exactly 5 bytes becomes 10 lowercase hex digits, e.g. 01 AB 00 10 FF
                // gives "01ab0010ff"; a Serial of any other length is decoded as text.
                if (!description.equals("Serial") || valueLen != 5) {
                    value = new String(Arrays.copyOfRange(data, pos, pos + valueLen));
                } else {
                    value = "";
                    for (int i = 0; i < valueLen; i++) {
                        byte v = data[pos + i];
                        value += String.format("%02x", v);
                    }
                }

                // MAC bytes are written in reverse order as uppercase hex joined by colons, e.g.
                // stored bytes 01 02 03 give "03:02:01".
                if (description.equals("MAC")) {
                    value = "";
                    for (int i = valueLen - 1; i >= 0; i--) {
                        byte v = data[pos + i];
                        if (!value.isEmpty()) value += ":";
                        value += String.format("%02X", v);
                    }
                }
                pos += valueLen;

                 // A description that appears more than once overwrites the earlier value.
                 switch(description) {
                    case "Serial":
                        details.serial = value;
                        details.serialInfo = CardIdType.identify(details.serial);
                        break;
                    case "MAC":
                        details.mac = value;
                        break;
                    case "Hardware":
                        details.hardware = value;
                        break;
                    case "Firmware":
                        details.firmware = value;
                        break;
                    case "Build":
                        details.build = value;
                        break;
                    case "Bootloader":
                        details.bootloader = value;
                        break;
                    default:
                        Log.w(TAG, "Unknown device descriptor '" + description + "' with value '" + value + "'");
                        break;
                }
            }
            // Entries must fill their block exactly, so an entry that runs past blockEnd makes the
            // parse fail here.
            if (pos != blockEnd) return null;
        }
        return details;
    }
}
