// Stand-in for the CSP native library libCSP: a Robolectric shadow of CSP's native methods.
package de.lanbera.airid.device;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.lanbera.airidcspandroid.CSP;
import de.lanbera.airidcspandroid.CSPException;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the CSP native library (libCSP), as a Robolectric shadow of CSP's 22 native
 * methods. Each one talks to the card through card.getBasicChannel().transmit(...), so every call
 * crosses ReaderCardChannel, the GATT tunnel and the reader to the card. The card layout it knows:
 * the signature application with EF.GDO (serial), EF.CD (per certificate: file id, key reference,
 * PIN reference) and the certificate files; the HCA application with EF.PD and EF.VD. A certificate
 * store's JSON is {"data":[DER bytes],"index":i,"keyRef":k,"pinRef":p}.
 */
@Implements(CSP.class)
public class ShadowCSP {
    private static final byte[] SIGNATURE_AID = SmartCard.SIGNATURE_AID, HCA_AID = SmartCard.HCA_AID;

    @Implementation
    protected static void initialize() {
    }

    @Implementation
    protected static boolean createSmartCardDriver(Card card) throws CSPException {
        try {
            return send(card, new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, SIGNATURE_AID)).getSW() == 0x9000;
        } catch (CardException e) {
            throw new CSPException(e);
        }
    }

    @Implementation
    protected static boolean deleteSmartCardDriver(Card card) {
        return true;
    }

    @Implementation
    protected static byte[] doGetCardSerial(Card card) throws CSPException, CardException {
        byte[] gdo = readFile(card, SmartCard.EF_GDO);
        if (gdo.length < 2 || gdo[0] != 0x5A) throw new CSPException("No card serial");
        return Arrays.copyOfRange(gdo, 2, 2 + gdo[1]);
    }

    @Implementation
    protected static boolean verifyPin(Card card, String pin) throws CSPException, CardException {
        return verify(card, SmartCard.PIN_REF, pin);
    }

    @Implementation
    protected static int doGetPinRetryCount(Card card) throws CSPException, CardException {
        return retries(card, SmartCard.PIN_REF);
    }

    @Implementation
    protected static int doGetPinRetryCountCertificate(Card card, int index) throws CSPException, CardException {
        return retries(card, entry(card, index)[2]);
    }

    @Implementation
    protected static int doGetPinRetryCountCertificateJson(Card card, String json) throws CSPException, CardException {
        return retries(card, field(json, "pinRef"));
    }

    @Implementation
    protected static int getCertificateCount(Card card) throws CSPException, CardException {
        return readFile(card, SmartCard.EF_CD).length / 4;
    }

    @Implementation
    protected static String getCertificateStoreJson(Card card, int index) throws CSPException, CardException {
        int[] entry = entry(card, index);
        JsonObject json = new JsonObject();
        json.add("data", new Gson().toJsonTree(readFile(card, entry[0])));
        json.addProperty("index", index);
        json.addProperty("keyRef", entry[1]);
        json.addProperty("pinRef", entry[2]);
        return json.toString();
    }

    @Implementation
    protected static boolean unblockCertificatePin(Card card, int index, String puk, String newPin) throws CSPException, CardException {
        return unblock(card, entry(card, index)[2], puk, newPin);
    }

    @Implementation
    protected static boolean unblockCertificatePinJson(Card card, String json, String puk, String newPin) throws CSPException, CardException {
        return unblock(card, field(json, "pinRef"), puk, newPin);
    }

    @Implementation
    protected static boolean verifyCertificatePin(Card card, int index, String pin) throws CSPException, CardException {
        return verify(card, entry(card, index)[2], pin);
    }

    @Implementation
    protected static boolean verifyCertificatePinJson(Card card, String json, String pin) throws CSPException, CardException {
        return verify(card, field(json, "pinRef"), pin);
    }

    @Implementation
    protected static boolean initSigning(Card card, int index) throws CSPException, CardException {
        return setKey(card, 0xB6, entry(card, index)[1]);
    }

    @Implementation
    protected static boolean initSigningJson(Card card, String json) throws CSPException, CardException {
        return setKey(card, 0xB6, field(json, "keyRef"));
    }

    @Implementation
    protected static byte[] doSigning(Card card, byte[] data) throws CSPException, CardException {
        return check(send(card, new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, data, 256)));
    }

    @Implementation
    protected static boolean initDecryption(Card card, int index) throws CSPException, CardException {
        return setKey(card, 0xB8, entry(card, index)[1]);
    }

    @Implementation
    protected static boolean initDecryptionJson(Card card, String json) throws CSPException, CardException {
        return setKey(card, 0xB8, field(json, "keyRef"));
    }

    @Implementation
    protected static byte[] doDecryption(Card card, byte[] data) throws CSPException, CardException {
        byte[] withIndicator = new byte[data.length + 1];
        System.arraycopy(data, 0, withIndicator, 1, data.length);
        return check(send(card, new CommandAPDU(0x00, 0x2A, 0x80, 0x86, withIndicator, 256)));
    }

    /** EF.PD of the eGK: two length bytes, then the personal data. */
    @Implementation
    protected static byte[] doGetEgkPd(Card card) throws CSPException, CardException {
        byte[] pd = readHca(card, 1);
        return Arrays.copyOfRange(pd, 2, 2 + ((pd[0] & 0xff) << 8 | (pd[1] & 0xff)));
    }

    /** EF.VD of the eGK: the offsets of start and end of VD, then the data. */
    @Implementation
    protected static byte[] doGetEgkVd(Card card) throws CSPException, CardException {
        byte[] vd = readHca(card, 2);
        int start = (vd[0] & 0xff) << 8 | (vd[1] & 0xff), end = (vd[2] & 0xff) << 8 | (vd[3] & 0xff);
        return Arrays.copyOfRange(vd, start, end + 1);
    }

    private static ResponseAPDU send(Card card, CommandAPDU command) throws CardException {
        return card.getBasicChannel().transmit(command);
    }

    private static byte[] check(ResponseAPDU response) throws CSPException {
        if (response.getSW() != 0x9000) throw new CSPException(String.format("Card answered %04X", response.getSW()));
        return response.getData();
    }

    private static void selectApplication(Card card, byte[] aid) throws CSPException, CardException {
        check(send(card, new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, aid)));
    }

    private static byte[] readFile(Card card, int fid) throws CSPException, CardException {
        selectApplication(card, SIGNATURE_AID);
        check(send(card, new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] {(byte) (fid >> 8), (byte) fid})));
        return readBinary(card, 0);
    }

    private static byte[] readHca(Card card, int shortFileId) throws CSPException, CardException {
        selectApplication(card, HCA_AID);
        return readBinary(card, 0x80 | shortFileId);
    }

    /** Reads the selected file (or one by short file id) in pieces until the card has no more. */
    private static byte[] readBinary(Card card, int shortFileId) throws CSPException, CardException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        while (true) {
            int offset = content.size();
            ResponseAPDU response = offset == 0 && shortFileId != 0
                    ? send(card, new CommandAPDU(0x00, 0xB0, shortFileId, 0, 256))
                    : send(card, new CommandAPDU(0x00, 0xB0, offset >> 8, offset, 256));
            if (response.getSW() != 0x9000 && response.getSW() != 0x6282) check(response);
            content.write(response.getData(), 0, response.getData().length);
            if (response.getSW() == 0x6282 || response.getData().length < 256) return content.toByteArray();
        }
    }

    /** The EF.CD entry of a certificate: file id, key reference, PIN reference. */
    private static int[] entry(Card card, int index) throws CSPException, CardException {
        byte[] directory = readFile(card, SmartCard.EF_CD);
        if (index < 0 || index * 4 + 4 > directory.length) throw new CSPException("No certificate " + index);
        int p = index * 4;
        return new int[] {(directory[p] & 0xff) << 8 | (directory[p + 1] & 0xff), directory[p + 2] & 0xff, directory[p + 3] & 0xff};
    }

    private static int field(String json, String name) throws CSPException {
        JsonObject object = new Gson().fromJson(json, JsonObject.class);
        if (!object.has(name)) throw new CSPException("Certificate store without " + name);
        return object.get(name).getAsInt();
    }

    private static boolean verify(Card card, int pinRef, String pin) throws CSPException, CardException {
        selectApplication(card, SIGNATURE_AID);
        int sw = send(card, new CommandAPDU(0x00, 0x20, 0x00, pinRef, pin.getBytes())).getSW();
        if (sw == 0x9000) return true;
        if ((sw & 0xFFF0) == 0x63C0 || sw == 0x6983) return false;
        throw new CSPException(String.format("Card answered %04X", sw));
    }

    private static int retries(Card card, int pinRef) throws CSPException, CardException {
        selectApplication(card, SIGNATURE_AID);
        int sw = send(card, new CommandAPDU(0x00, 0x20, 0x00, pinRef)).getSW();
        if ((sw & 0xFFF0) == 0x63C0) return sw & 0x0F;
        if (sw == 0x6983) return 0;
        throw new CSPException(String.format("Card answered %04X", sw));
    }

    private static boolean unblock(Card card, int pinRef, String puk, String newPin) throws CSPException, CardException {
        selectApplication(card, SIGNATURE_AID);
        return send(card, new CommandAPDU(0x00, 0x2C, 0x00, pinRef, (puk + newPin).getBytes())).getSW() == 0x9000;
    }

    private static boolean setKey(Card card, int template, int keyRef) throws CSPException, CardException {
        selectApplication(card, SIGNATURE_AID);
        return send(card, new CommandAPDU(0x00, 0x22, 0x41, template, new byte[] {(byte) 0x84, 0x01, (byte) keyRef})).getSW() == 0x9000;
    }
}
