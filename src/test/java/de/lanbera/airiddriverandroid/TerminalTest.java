/*
 * Runs terminal discovery, card connection and reader notifications against a simulated reader.
 * The reader is paired before each test and shut down after it, once all terminals are released.
 * Discovery is tested through list and through the three findTerminal strategies: Bounded uses the
 * pairing, Scan_Lollipop waits for LE scan results fed in by advertise, and Discovery waits for
 * ACTION_FOUND broadcasts. The later tests reach a ready terminal through connected, then drive
 * the card and the reader's values through the simulated reader.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import de.lanbera.airid.device.ReaderDevice;
import de.lanbera.airid.device.SmartCard;
import de.lanbera.airiddriverandroid.scanner.BluetoothScanner.ScanStrategy;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    private static final String NAME = "AirID 7123456789";
    private final Context context = RuntimeEnvironment.getApplication();
    private ReaderDevice reader;
    private TerminalFactory factory;
    private AirIdCardTerminals terminals;

    @Before
    public void pair() {
        reader = ReaderDevice.pair("D4:8C:71:23:45:67", NAME);
        factory = TerminalFactory.getInstanceAirId(context);
        terminals = (AirIdCardTerminals) factory.terminals();
    }

    @After
    public void release() {
        terminals.releaseAll();
        reader.shutdown();
    }

    /** The host's part: the LE scan sees the reader with the given RSSI. */
    private void advertise(int rssi) {
        // Hands the result to each scan callback registered with the shadow LE scanner, with no
        // scan record.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(reader.getDevice(), null, rssi, 0));
        }
    }

    /**
     * A Bounded lookup, followed by a wait of up to 30 seconds for the terminal to become ready.
     */
    private AirIdTerminal connected() throws Exception {
        AirIdTerminal terminal = terminals.findTerminal(NAME, ScanStrategy.Bounded).get(5, TimeUnit.SECONDS);
        assertTrue(terminal.waitForReady(30000));
        return terminal;
    }

    @Test
    public void listReturnsTheReadersSeenDuringTheScan() throws Exception {
        // list blocks while it scans, so the advertisement is sent from another thread after one
        // second, while that scan is still running.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            advertise(-55);
        }).start();
        List<CardTerminal> list = terminals.list(CardTerminals.State.ALL);
        assertEquals(1, list.size());
        assertEquals(NAME, list.get(0).getName());
        // The private signalStrength field is read by reflection: an RSSI of -55 gives 3.
        assertEquals((short) 3, (short) (Short) org.robolectric.util.ReflectionHelpers.getField(list.get(0), "signalStrength"));
    }

    @Test
    public void findTerminalWithEachStrategy() throws Exception {
        assertEquals(NAME, terminals.findTerminal(NAME, ScanStrategy.Bounded).get(1, TimeUnit.SECONDS).getName());
        // With Bounded, an unknown name returns a future that is already cancelled.
        assertTrue(terminals.findTerminal("AirID 0000000000", ScanStrategy.Bounded).isCancelled());

        Future<AirIdTerminal> byScan = terminals.findTerminal(NAME, ScanStrategy.Scan_Lollipop);
        // The scan future stays open until an advertisement arrives; an RSSI of -85 gives signal
        // strength 0.
        advertise(-85);
        assertEquals(NAME, byScan.get(1, TimeUnit.SECONDS).getName());
        assertEquals((short) 0, (short) (Short) org.robolectric.util.ReflectionHelpers.getField(byScan.get(), "signalStrength"));

        Future<AirIdTerminal> missing = terminals.findTerminal("AirID 0000000000", ScanStrategy.Scan_Lollipop);
        // The advertised reader does not have the requested name, so nothing matches. Advancing
        // the main looper by three seconds lets the scan run out and cancel the future.
        advertise(-60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(missing.isCancelled());

        Future<AirIdTerminal> byDiscovery = terminals.findTerminal(NAME, ScanStrategy.Discovery);
        // Discovery reacts to ACTION_FOUND broadcasts that carry the RSSI as a short extra; -45
        // gives 4. idle delivers the broadcast on the main looper.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, reader.getDevice()).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -45));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NAME, byDiscovery.get(1, TimeUnit.SECONDS).getName());
        assertEquals((short) 4, (short) (Short) org.robolectric.util.ReflectionHelpers.getField(byDiscovery.get(), "signalStrength"));
    }

    @Test
    public void terminalConnectsTheCardAndTransmits() throws Exception {
        AirIdTerminal terminal = connected();
        // Without a card, presence is false, connect throws CardNotPresentException, and a 200 ms
        // wait returns false.
        assertFalse(terminal.isCardPresent());
        assertThrows(CardNotPresentException.class, () -> terminal.connect("T=1"));
        assertFalse(terminal.waitForCardPresent(200));
        SmartCard smartCard = new SmartCard("123456", "12345678", "8027612345");
        reader.insert(smartCard);
        assertTrue(terminal.waitForCardPresent(10000));
        // An unknown protocol such as T=2 throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> terminal.connect("T=2"));

        Card card = terminal.connect("T=1");
        // A second connect with T=1 returns the same Card; asking for T=0 while that card is held
        // throws CardException.
        assertSame(card, terminal.connect("T=1"));
        assertThrows(CardException.class, () -> terminal.connect("T=0"));
        assertArrayEquals(smartCard.getAtr(), card.getATR().getBytes());
        // The simulated card's historical bytes spell "AIRID CARD".
        assertEquals("AIRID CARD", new String(card.getATR().getHistoricalBytes()));

        // SELECT by AID with P2 0x0C, which asks for no response data; 0x9000 means success.
        CommandAPDU select = new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, SmartCard.SIGNATURE_AID);
        assertEquals(0x9000, card.getBasicChannel().transmit(select).getSW());
        ByteBuffer response = ByteBuffer.allocate(2);
        // The ByteBuffer form writes the response into the given buffer and returns its length.
        // VERIFY without data answers 63 C3, the ISO 7816 status for three tries left.
        assertEquals(2, card.getBasicChannel().transmit(ByteBuffer.wrap(new CommandAPDU(0x00, 0x20, 0x00, 0x01).getBytes()), response));
        assertArrayEquals(new byte[] {0x63, (byte) 0xC3}, response.array());
        ByteBuffer tooSmall = ByteBuffer.allocate(1);
        // One byte cannot hold the two status bytes, so transmit throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> card.getBasicChannel().transmit(ByteBuffer.wrap(select.getBytes()), tooSmall));

        // a reset reads the ATR again and the card stays in use; without reset it is shut down
        card.disconnect(true);
        assertEquals(0x9000, card.getBasicChannel().transmit(select).getSW());
        card.disconnect(false);
        // After a disconnect without reset, the card gives no channel.
        assertThrows(IllegalStateException.class, card::getBasicChannel);
        // the card shut down counts as out until the reader reports it again
        assertTrue(terminal.waitForCardAbsent(200));
        assertThrows(CardNotPresentException.class, () -> terminal.connect("T=1"));
        terminal.release();
        // After release, the terminal refuses to wait for readiness.
        assertThrows(CardException.class, () -> terminal.waitForReady(100));
    }

    @Test
    public void listenerReceivesTheReaderValuesAndSettings() throws Exception {
        // a phone name of 128 bytes or more: its length byte is read unsigned
        String phone = "Phone " + "x".repeat(124);
        // The model name comes back as the name of the first bonded device, so the long name
        // checks that the length is read unsigned.
        ShadowBuild.setModel(phone);
        AirIdTerminal terminal = connected();
        reader.insert(new SmartCard("123456", "12345678", "8027612345"));
        assertTrue(terminal.waitForCardPresent(10000));
        Thread.sleep(300);
        Recorder recorder = new Recorder();
        terminal.setListener(recorder);
        // The values are checked right after setListener, so the listener must receive the values
        // the terminal already knows: battery 80, CardOS M4.4, the serial from the device info, no
        // USB cable and one bonded device.
        assertEquals(80, recorder.battery);
        assertEquals(CardOsType.CardOS_M4_4, recorder.cardOs);
        assertEquals("7123456789", recorder.descriptor.getSerial());
        assertEquals(0, recorder.usbCable);
        assertEquals(1, recorder.bondedCount);
        assertEquals(phone, recorder.bonded.get(0));
        assertEquals(SettingsManager.EncryptionSetting.AES256, terminal.getSettings().getEncryption());

        reader.setBattery(40);
        reader.setUsbCable(1);
        // Setting 7 with value 0 selects AES128, the counterpart of value 1 for AES256.
        reader.changeSetting(7, 0);
        // Polls for up to five seconds until the change arrives; battery and USB status are
        // checked only after the loop has seen it.
        long end = System.currentTimeMillis() + 5000;
        while (terminal.getSettings().getEncryption() != SettingsManager.EncryptionSetting.AES128 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(SettingsManager.EncryptionSetting.AES128, terminal.getSettings().getEncryption());
        assertEquals(40, recorder.battery);
        assertEquals(1, recorder.usbCable);
    }

    /**
     * Keeps the last value from each callback and ignores the rest. The fields are volatile so
     * that writes made on callback threads are visible to the test thread.
     */
    private static class Recorder implements CardTerminalListener {
        volatile short battery, usbCable;
        volatile int bondedCount;
        volatile SparseArray<String> bonded;
        volatile CardOsType cardOs;
        volatile DeviceInfo descriptor;

        @Override public void onKeyExchangeStarted() { }
        @Override public void onBondedDevicesChanged(SparseArray<String> names, int count) { bonded = names; bondedCount = count; }
        @Override public void onEncryptionChanged(SettingsManager.EncryptionSetting encryption) { }
        @Override public void onCardStatusChanged(CardStatus cardStatus) { }
        @Override public void onCardInfoChanged(CardOsType cardInfo) { cardOs = cardInfo; }
        @Override public void onDescriptorChanged(DeviceInfo info) { descriptor = info; }
        @Override public void onError(String message) { }
        @Override public void onBatteryLevelChanged(short level) { battery = level; }
        @Override public void onKeyExchangeFinished(boolean success) { }
        @Override public void onUsbCableStatusChanged(short status) { usbCable = status; }
        @Override public void onSignalStrengthChanged(short signalStrength) { }
    }
}
