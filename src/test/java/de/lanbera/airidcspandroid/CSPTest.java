/*
 * Runs the card service layer against a simulated reader and card under Robolectric: PIN and PUK
 * handling, certificate reading and caching, signing, decryption, health-card files, release,
 * refusal of unsupported cards, and the static hex, common-name and AES helpers. The setup method
 * gives each test a fresh card, reader and connected CSP. The teardown releases the terminal
 * before it shuts the reader down.
 */
package de.lanbera.airidcspandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import de.lanbera.airid.device.ReaderDevice;
import de.lanbera.airid.device.SmartCard;
import de.lanbera.airiddriverandroid.AirIdCardTerminals;
import de.lanbera.airiddriverandroid.AirIdTerminal;
import de.lanbera.airiddriverandroid.scanner.BluetoothScanner;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CSPTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private TerminalFactory factory;
    private ReaderDevice reader;
    private AirIdTerminal terminal;
    private SmartCard smartCard;
    private Card card;
    private CSP csp;

    @Before
    public void connectCard() throws Exception {
        // One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used so that both
        // certificates are valid from a day before now until a day after.
        long day = 24L * 60 * 60 * 1000;
        Date now = new Date();
        // The tests below use "123456" as the PIN, "12345678" as the PUK and "8027612345" as the
        // serial; they sign with certificate store 0 and encrypt with store 1.
        smartCard = new SmartCard("123456", "12345678", "8027612345",
                new SmartCard.Certificate("Test User", true, new Date(now.getTime() - day), new Date(now.getTime() + day)),
                new SmartCard.Certificate("Test User Encryption", false, new Date(now.getTime() - day), new Date(now.getTime() + day)));
        reader = ReaderDevice.pair("D4:8C:71:23:45:67", "AirID 7123456789");
        reader.insert(smartCard);
        factory = TerminalFactory.getInstanceAirId(context);
        AirIdCardTerminals terminals = (AirIdCardTerminals) factory.terminals();
        // The Bounded strategy finds the paired reader by its name, and the future gets five
        // seconds to complete.
        terminal = terminals.findTerminal("AirID 7123456789", BluetoothScanner.ScanStrategy.Bounded).get(5, TimeUnit.SECONDS);
        assertTrue(terminal.waitForCardPresent(30000));
        card = terminal.connect("T=1");
        // The constructor already talks to the card: with an unsupported card it throws, as
        // unsupportedCardIsRefused shows.
        csp = new CSP(card, context);
    }

    @After
    public void release() {
        terminal.release();
        reader.shutdown();
    }

    @Test
    public void pinVerifyCountsDownBlocksAndUnblocksWithPuk() throws Exception {
        // Trace of the counter: it starts at 3, drops to 2 after one wrong PIN and returns to 3
        // after the right one. Three wrong PINs through the store bring it to 0. After that even
        // the right PIN fails, until the PUK sets the new PIN "654321" and restores the count to
        // 3.
        assertEquals(3, csp.getPinRetryCount());
        assertFalse(csp.verifyPin("111111"));
        assertEquals(2, csp.getPinRetryCount());
        assertTrue(csp.verifyPin("123456"));
        assertEquals(3, csp.getPinRetryCount());
        CSPCertificateStore store = csp.getCertificateStore(0);
        for (int i = 0; i < 3; i++) assertFalse(csp.verifyPin(store, "000000"));
        assertEquals(0, csp.getPinRetryCount(store));
        assertFalse(csp.verifyPin(store, "123456"));
        // A wrong PUK leaves the PIN blocked; only "12345678" unblocks it.
        assertFalse(csp.unblockPin(store, "99999999", "654321"));
        assertTrue(csp.unblockPin(store, "12345678", "654321"));
        assertEquals(3, csp.getPinRetryCount(store));
        assertTrue(csp.verifyPin(store, "654321"));
        // An empty PIN throws IllegalArgumentException instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> csp.verifyPin(""));
    }

    @Test
    public void certificatesAreReadAndCached() throws Exception {
        assertEquals(2, csp.getCertificateStoreCount());
        CSPCertificateStore store = csp.getCertificateStore(1);
        assertEquals(smartCard.getCertificates().get(1).getCertificate(), store.getCertificate());
        SharedPreferences cache = context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", Context.MODE_PRIVATE);
        // Once the count and store 1 have been read, the preferences hold two entries.
        assertEquals(2, cache.getAll().size());
        // A second CSP on the same card yields an equal store. Index 2 is past the two stores and
        // throws CSPException.
        assertEquals(store, new CSP(card, context).getCertificateStore(1));
        assertThrows(CSPException.class, () -> csp.getCertificateStore(2));

        // clearCache empties the preferences, and the next read fills both entries again;
        // clearCacheFull also leaves them empty.
        csp.clearCache();
        assertTrue(cache.getAll().isEmpty());
        assertEquals(store, csp.getCertificateStore(1));
        assertEquals(2, cache.getAll().size());
        csp.clearCacheFull();
        assertTrue(cache.getAll().isEmpty());
    }

    @Test
    public void signatureFromTheCardVerifies() throws Exception {
        CSPCertificateStore store = csp.getCertificateStore(0);
        byte[] message = "challenge".getBytes();
        assertTrue(csp.verifyPin(store, "123456"));
        // Signing needs the verified PIN and then signInit before signWithSha256. Checking the
        // signature is static and uses only the store's certificate.
        assertTrue(csp.signInit(store));
        byte[] signature = csp.signWithSha256(store, message);
        assertTrue(CSP.verifyWithSha256(store, message, signature));
        // The same signature must fail for a different message.
        assertFalse(CSP.verifyWithSha256(store, "other".getBytes(), signature));
    }

    @Test
    public void encryptedBlocksDecryptOnTheCard() throws Exception {
        CSPCertificateStore store = csp.getCertificateStore(1);
        byte[] message = new byte[300];
        for (int i = 0; i < message.length; i++) message[i] = (byte) i;
        // Encryption is static and needs no PIN. The 300 bytes come back as three 128-byte blocks,
        // so the input is encrypted piece by piece, one output block per piece.
        byte[] encrypted = CSP.encrypt(store, message);
        assertEquals(3 * 128, encrypted.length);
        assertTrue(csp.verifyPin(store, "123456"));
        // Decryption runs on the card and needs the PIN and decryptInit first; it joins the blocks
        // back into the original 300 bytes.
        assertTrue(csp.decryptInit(store));
        assertArrayEquals(message, csp.decrypt(store, encrypted));
    }

    @Test
    public void egkFilesAndRelease() throws Exception {
        // The health-card files are read statically from the Card, without a CSP instance.
        assertEquals("<PD>Test User, Teststrasse 1, 12345 Teststadt</PD>", new String(CSP.getEgkPd(card)));
        assertEquals("<VD>Versicherung Test</VD>", new String(CSP.getEgkVd(card)));
        assertArrayEquals("8027612345".getBytes(), csp.getCardSerial());

        csp.release();
        assertTrue(csp.isReleased());
        // After release, a call such as getPinRetryCount throws CSPException with the message "CSP
        // released".
        CSPException released = assertThrows(CSPException.class, () -> csp.getPinRetryCount());
        assertEquals("CSP released", released.getMessage());
    }

    @Test
    public void unsupportedCardIsRefused() throws Exception {
        // Waiting for the card to be absent and then present again makes sure the unsupported card
        // is the one being connected.
        reader.remove();
        assertTrue(terminal.waitForCardAbsent(10000));
        reader.insert(SmartCard.unsupported());
        assertTrue(terminal.waitForCardPresent(10000));
        CSPException refused = assertThrows(CSPException.class, () -> new CSP(terminal.connect("T=1"), context));
        assertEquals("Card not supported", refused.getMessage());
    }

    @Test
    public void hexCommonNameAndAesHelpers() throws Exception {
        byte[] bytes = {0x00, 0x1f, (byte) 0xa0, (byte) 0xff};
        // Hex output is lower case, with spaces in bytesToHex and none in bytesToContHex.
        assertEquals("00 1f a0 ff", CSP.bytesToHex(bytes));
        assertEquals("001fa0ff", CSP.bytesToContHex(bytes));
        assertEquals("Test User", CSP.extractPrincipalCN(new X500Principal("O=Org,CN=Test User,C=DE")));
        // A principal without a CN gives the empty string, not null.
        assertEquals("", CSP.extractPrincipalCN(new X500Principal("O=Org,C=DE")));
        // "key" zero-padded to 16 bytes, which makes a 128-bit AES key.
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOf("key".getBytes(), 16), "AES");
        byte[] encrypted = CSP.encryptWithAes(key, bytes);
        assertFalse(Arrays.equals(bytes, encrypted));
        assertArrayEquals(bytes, CSP.deryptWithAes(key, encrypted));
        // a random IV: the same input never gives the same output, equal blocks no equal blocks
        assertFalse(Arrays.equals(encrypted, CSP.encryptWithAes(key, bytes)));
        byte[] twoBlocks = CSP.encryptWithAes(key, new byte[32]);
        // Past the first 12 bytes, the two 16-byte slices hold the output for the two equal zero
        // blocks, and the test requires them to differ.
        assertFalse(Arrays.equals(Arrays.copyOfRange(twoBlocks, 12, 28), Arrays.copyOfRange(twoBlocks, 28, 44)));
        // The four plain bytes are not valid ciphertext, so decryption throws CSPException.
        assertThrows(CSPException.class, () -> CSP.deryptWithAes(key, bytes));
    }
}
