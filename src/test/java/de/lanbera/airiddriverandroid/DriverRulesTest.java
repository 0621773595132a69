/*
 * Checks the driver's byte-level parsers and code tables without any reader. It covers device-info
 * blocks built by the entry and block helpers, the schedule table, the mapping from serial to
 * type, raw settings, ATR historical bytes, how the binary semaphore behaves under interrupt, and
 * the lookups from code to enum. Malformed or unknown input is expected to give null, false,
 * Unknown or Undefined rather than an exception.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lanbera.airiddriverandroid.c.BinarySemaphore;
import de.lanbera.airiddriverandroid.protocol.NotificationType;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.smartcardio.ATR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {

    /**
     * Builds one device-info entry: a length byte counting the two inner length bytes plus the
     * description and value, then the description length and text, then the value length and
     * bytes. For example, entry("MAC", {0x67, 0x45}) gives 7, 3, 'M', 'A', 'C', 2, 0x67, 0x45.
     * write keeps only the low 8 bits, so each length must stay below 256.
     */
    private static byte[] entry(String description, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2 + description.length() + value.length);
        out.write(description.length());
        out.writeBytes(description.getBytes());
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    /**
     * Wraps the entries in a block whose first byte is the length of all entries together.
     */
    private static byte[] block(byte[]... entries) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] entry : entries) body.writeBytes(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body.size());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void deviceInfoParse() {
        // A serial given as the raw bytes 0x71 0x23 0x45 0x67 0x89 reads as the hex digits
        // "7123456789". The ASCII bytes "4567" read as text.
        DeviceInfo info = DeviceInfo.parse(block(entry("Serial", new byte[] {0x71, 0x23, 0x45, 0x67, (byte) 0x89}), entry("MAC", new byte[] {0x67, 0x45})));
        assertEquals("7123456789", info.getSerial());
        assertEquals("4567", DeviceInfo.parse(block(entry("Serial", "4567".getBytes()))).getSerial());
        byte[] truncated = block(entry("Serial", "4567".getBytes()));
        // Cutting off the last two bytes, or raising the block's length byte by one, makes the
        // declared length disagree with the data, and parse returns null.
        assertNull(DeviceInfo.parse(java.util.Arrays.copyOf(truncated, truncated.length - 2)));
        byte[] tooLong = block(entry("Firmware", "1.0".getBytes()));
        tooLong[0]++;
        assertNull(DeviceInfo.parse(tooLong));
        // A block without a Serial entry still parses, but its serial is null.
        assertEquals(null, DeviceInfo.parse(block(entry("Other", "x".getBytes()))).getSerial());
    }

    @Test
    public void scheduleTableParse() {
        // parseTable is tested on its own, so the constructor gets null.
        ScheduleTable table = new ScheduleTable(null);
        byte[] data = new byte[28];
        data[0] = 0x01; data[1] = (byte) 0xE0; // 480
        data[2] = 0x05; data[3] = (byte) 0xA0; // 1440
        for (int i = 4; i < 28; i++) data[i] = (byte) 0xFF;
        // Exactly 28 bytes are accepted: the first two big-endian values are 480 and 1440, and the
        // rest are 0xFF.
        assertTrue(table.parseTable(data));
        assertFalse(table.parseTable(new byte[27]));
        data[3] = (byte) 0xA1; // 1441
        // Raising the second value to 1441 makes parseTable return false.
        assertFalse(table.parseTable(data));
    }

    @Test
    public void cardIdTypeIdentify() {
        // Serial "0012345678" maps to GoID, "7…" to AirIDMini, "8…" to AirIDMicro and "1234567890"
        // to AirIDClassic; the five-digit "12345" gives Unknown.
        assertEquals(CardIdType.GoID, CardIdType.identify("0012345678"));
        assertEquals(CardIdType.AirIDMini, CardIdType.identify("7123456789"));
        assertEquals(CardIdType.AirIDMicro, CardIdType.identify("8123456789"));
        assertEquals(CardIdType.AirIDClassic, CardIdType.identify("1234567890"));
        assertEquals(CardIdType.Unknown, CardIdType.identify("12345"));
        assertEquals("AirID Mini", CardIdType.AirIDMini.toString());
    }

    @Test
    public void settingsApplyRaw() {
        SettingsManager settings = new SettingsManager(null);
        // Encryption is Unknown until a setting has been applied.
        assertEquals(SettingsManager.EncryptionSetting.Unknown, settings.getEncryption());
        // applyRaw takes a setting id and a value. Id 7 with 1 means AES256 and is accepted again
        // when repeated; value 5 for id 7, ids 0 and 9, and value 126 for id 8 are refused.
        assertTrue(settings.applyRaw((byte) 7, (byte) 1));
        assertEquals(SettingsManager.EncryptionSetting.AES256, settings.getEncryption());
        assertTrue(settings.applyRaw((byte) 7, (byte) 1));
        assertFalse(settings.applyRaw((byte) 7, (byte) 5));
        assertFalse(settings.applyRaw((byte) 0, (byte) 0));
        assertFalse(settings.applyRaw((byte) 9, (byte) 0));
        // Id 8 takes a signed RSSI value: -70 is accepted and maps to Mid.
        assertTrue(settings.applyRaw((byte) 8, (byte) -70));
        assertFalse(settings.applyRaw((byte) 8, (byte) 126));
        assertEquals(SettingsManager.CoverageRssiMinValue.Mid, SettingsManager.CoverageRssiMinValue.fromRssi((byte) -70));
        // The refused calls leave the earlier AES256 in place.
        assertEquals(SettingsManager.EncryptionSetting.AES256, settings.getEncryption());
    }

    @Test
    public void atrHistoricalBytes() throws Exception {
        // TS 0x3B and T0 0x02 mean no interface bytes and two historical bytes.
        assertArrayEquals(new byte[] {0x14, 0x50}, new ATR(new byte[] {0x3B, 0x02, 0x14, 0x50}).getHistoricalBytes());
        // TD1 announces TA2; the historical bytes follow it, then the check byte
        assertArrayEquals(new byte[] {0x31, 0x32}, new ATR(new byte[] {0x3B, (byte) 0x82, 0x11, (byte) 0x80, 0x31, 0x32, 0x00}).getHistoricalBytes());
        // With TS 0x00 the historical bytes come back as an empty array rather than an exception.
        assertArrayEquals(new byte[0], new ATR(new byte[] {0x00, 0x02, 0x14, 0x50}).getHistoricalBytes());
        // T0 0x80 announces a TD1 byte that is not there, and the result is an empty array.
        assertArrayEquals(new byte[0], new ATR(new byte[] {0x3B, (byte) 0x80}).getHistoricalBytes());
        // ATRs compare equal by their bytes.
        assertEquals(new ATR(new byte[] {0x3B, 0x00}), new ATR(new byte[] {0x3B, 0x00}));
        // passed on serialized, the historical bytes stay
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(serialized)) {
            out.writeObject(new ATR(new byte[] {0x3B, 0x02, 0x14, 0x50}));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized.toByteArray()))) {
            assertArrayEquals(new byte[] {0x14, 0x50}, ((ATR) in.readObject()).getHistoricalBytes());
        }
    }

    @Test
    public void binarySemaphoreIsTakenEvenWhenTheWaitIsInterrupted() throws Exception {
        // Constructed with true, the semaphore starts out taken, so the waiter blocks in acquire.
        BinarySemaphore lock = new BinarySemaphore(true);
        AtomicBoolean acquired = new AtomicBoolean(), interrupted = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            lock.acquire();
            acquired.set(true);
            interrupted.set(Thread.currentThread().isInterrupted());
        });
        waiter.start();
        // The sleep lets the waiter reach acquire before it is interrupted.
        Thread.sleep(100);
        waiter.interrupt();
        waiter.join(300);
        // The interrupt does not end the wait. The lock is taken only after release, and the
        // interrupt flag is still set afterwards.
        assertFalse(acquired.get());
        lock.release();
        waiter.join(5000);
        assertTrue(acquired.get());
        assertTrue(interrupted.get());
    }

    @Test
    public void codeTables() {
        // Codes outside each table map to Unknown or Undefined instead of throwing; UnknownIn does
        // not count as known-in.
        assertEquals(CardStatus.KnownIn, CardStatus.fromCode((byte) 6));
        assertEquals(CardStatus.Out, CardStatus.fromCode((byte) 1));
        assertEquals(CardStatus.Unknown, CardStatus.fromCode((byte) 3));
        assertFalse(CardStatus.UnknownIn.isKnownIn());
        assertEquals(CardOsType.CardOS_M4_4, CardOsType.fromCode((short) 10));
        assertEquals("S. CardOS M4.4", CardOsType.CardOS_M4_4.toString());
        assertEquals(CardOsType.Unknown, CardOsType.fromCode((short) -1));
        assertEquals(NotificationType.BatteryLevelChanged, NotificationType.fromCode((byte) 7));
        assertEquals(NotificationType.Undefined, NotificationType.fromCode((byte) 9));
        assertEquals(ResponseStatus.KeyNotSet, ResponseStatus.fromCode((byte) 6));
        assertEquals(ResponseStatus.Undefined, ResponseStatus.fromCode((byte) 9));
    }
}
