// Stand-in for the smart card in the reader, for runs under Robolectric.
package de.lanbera.airid.device;

import de.lanbera.airiddriverandroid.c.ByteArrays;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for a smart card in the reader's slot. It answers ISO 7816-4/-8 APDUs: SELECT (an
 * application by AID, a file by its id), READ BINARY (also by short file id), VERIFY with a retry
 * counter, RESET RETRY COUNTER with the PUK, MSE SET, PSO COMPUTE DIGITAL SIGNATURE and PSO
 * DECIPHER (raw RSA with the selected key). It holds a serial (EF.GDO), certificates with their RSA
 * key pairs, made when the card is made, listed in EF.CD as (file id, key reference, PIN
 * reference), and the eGK files EF.PD and EF.VD in the HCA application.
 */
public class SmartCard implements ReaderDevice.Card {
    public static final byte[] SIGNATURE_AID = {(byte) 0xD2, 0x76, 0x00, 0x00, 0x66, 0x01};
    public static final byte[] HCA_AID = {(byte) 0xD2, 0x76, 0x00, 0x00, 0x01, 0x02};
    public static final int EF_GDO = 0x2F02, EF_CD = 0xC000;
    public static final int PIN_REF = 0x01;
    private static final int SW_OK = 0x9000;

    /** A certificate the card is made with; signing null makes it without the key usage extension. */
    public static class Certificate {
        final String commonName;
        final Boolean signing;
        final Date notBefore, notAfter;
        X509Certificate certificate;
        KeyPair keys;

        public Certificate(String commonName, Boolean signing, Date notBefore, Date notAfter) {
            this.commonName = commonName;
            this.signing = signing;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
        }

        public X509Certificate getCertificate() {
            return certificate;
        }
    }

    private final byte[] atr;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, RSAPrivateKey> keys = new HashMap<>();
    private final List<Certificate> certificates = new ArrayList<>();
    private final boolean hasSignatureApplication;
    private String pin;
    private final String puk;
    private int retries = 3;
    private boolean verified;
    private byte[] application;
    private int selectedFile = -1;
    private int securityKey = -1;

    /** A card of the signature application, with the given PIN, PUK and certificates. */
    public SmartCard(String pin, String puk, String serial, Certificate... certificates) throws Exception {
        this(new byte[] {0x3B, 0x0A, 'A', 'I', 'R', 'I', 'D', ' ', 'C', 'A', 'R', 'D'}, true, pin, puk, serial, certificates);
    }

    /** A card that has no application the CSP knows, for example a plain memory card. */
    public static SmartCard unsupported() throws Exception {
        return new SmartCard(new byte[] {0x3B, 0x02, 0x14, 0x50}, false, "0000", "00000000", "0000000000");
    }

    private SmartCard(byte[] atr, boolean signatureApplication, String pin, String puk, String serial, Certificate... made) throws Exception {
        this.atr = atr;
        this.hasSignatureApplication = signatureApplication;
        this.pin = pin;
        this.puk = puk;
        files.put(EF_GDO, ByteArrays.concat(new byte[] {0x5A, (byte) serial.length()}, serial.getBytes()));
        ByteArrayOutputStream directory = new ByteArrayOutputStream();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        int keyRef = 0x02;
        for (Certificate certificate : made) {
            certificate.keys = generator.generateKeyPair();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + certificate.commonName + ",O=Test"),
                    BigInteger.valueOf(keyRef), certificate.notBefore, certificate.notAfter,
                    new X500Name("CN=" + certificate.commonName + ",O=Test"), certificate.keys.getPublic());
            if (certificate.signing != null) builder.addExtension(Extension.keyUsage, true, new KeyUsage(certificate.signing
                    ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
            certificate.certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(certificate.keys.getPrivate())));
            int fid = EF_CD + keyRef;
            files.put(fid, certificate.certificate.getEncoded());
            keys.put(keyRef, (RSAPrivateKey) certificate.keys.getPrivate());
            directory.write(new byte[] {(byte) (fid >> 8), (byte) fid, (byte) keyRef, PIN_REF});
            certificates.add(certificate);
            keyRef++;
        }
        files.put(EF_CD, directory.toByteArray());
        // eGK: EF.PD starts with its length, EF.VD with the offsets of VD and GVD
        byte[] pd = "<PD>Test User, Teststrasse 1, 12345 Teststadt</PD>".getBytes();
        files.put(0xD001, ByteArrays.concat(new byte[] {(byte) (pd.length >> 8), (byte) pd.length}, pd));
        byte[] vd = "<VD>Versicherung Test</VD>".getBytes();
        byte[] gvd = "<GVD>geschuetzt</GVD>".getBytes();
        int vdEnd = 8 + vd.length - 1;
        files.put(0xD002, ByteArrays.concat(new byte[] {0, 8, (byte) (vdEnd >> 8), (byte) vdEnd,
                (byte) ((vdEnd + 1) >> 8), (byte) (vdEnd + 1), (byte) ((vdEnd + gvd.length) >> 8), (byte) (vdEnd + gvd.length)}, ByteArrays.concat(vd, gvd)));
    }

    public List<Certificate> getCertificates() {
        return certificates;
    }

    @Override
    public synchronized byte[] getAtr() {
        verified = false;
        application = null;
        securityKey = -1;
        return atr.clone();
    }

    @Override
    public short getOsType() {
        return hasSignatureApplication ? (short) 10 : (short) 0;
    }

    @Override
    public synchronized byte[] transmit(byte[] apdu) {
        // The class byte in apdu[0] is never read, so any CLA is accepted here; under ISO 7816-4,
        // a card answers 6E00 to a class it does not support.
        int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
        int le = apdu.length == 5 ? (apdu[4] & 0xff) : apdu.length > 5 + data.length ? apdu[5 + data.length] & 0xff : -1;
        if (le == 0) le = 256;
        switch (ins) {
            case 0xA4:
                return select(p1, data);
            case 0xB0:
                return readBinary(p1, p2, le);
            case 0x20:
                return verify(data);
            case 0x2C:
                return resetRetryCounter(data);
            case 0x22:
                return manageSecurityEnvironment(data);
            case 0x2A:
                return performSecurityOperation(p1, p2, data);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (p1 == 0x04) {
            if (hasSignatureApplication && (Arrays.equals(data, SIGNATURE_AID) || Arrays.equals(data, HCA_AID))) {
                application = data;
                selectedFile = -1;
                return sw(SW_OK);
            }
            return sw(0x6A82);
        }
        int fid = (data[0] & 0xff) << 8 | (data[1] & 0xff);
        if (!files.containsKey(fid)) return sw(0x6A82);
        selectedFile = fid;
        return sw(SW_OK);
    }

    private byte[] readBinary(int p1, int p2, int le) {
        int offset = (p1 & 0x7f) << 8 | p2;
        if ((p1 & 0x80) != 0) {
            // short file id of the HCA application: 1 EF.PD, 2 EF.VD
            if (!Arrays.equals(application, HCA_AID)) return sw(0x6982);
            selectedFile = 0xD000 + (p1 & 0x1f);
            offset = p2;
        }
        byte[] file = files.get(selectedFile);
        if (file == null) return sw(0x6986);
        if (offset > file.length) return sw(0x6B00);
        byte[] chunk = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + le));
        return ByteArrays.concat(chunk, sw(chunk.length < le ? 0x6282 : SW_OK));
    }

    private byte[] verify(byte[] data) {
        if (retries == 0) return sw(0x6983);
        if (data.length == 0) return sw(0x63C0 | retries);
        if (new String(data).equals(pin)) {
            retries = 3;
            verified = true;
            return sw(SW_OK);
        }
        retries--;
        verified = false;
        return sw(retries == 0 ? 0x6983 : 0x63C0 | retries);
    }

    private byte[] resetRetryCounter(byte[] data) {
        if (data.length <= puk.length() || !new String(data, 0, puk.length()).equals(puk)) return sw(0x6982);
        pin = new String(data, puk.length(), data.length - puk.length());
        retries = 3;
        return sw(SW_OK);
    }

    private byte[] manageSecurityEnvironment(byte[] data) {
        // control reference template: 84 01 key reference
        if (data.length < 3 || data[0] != (byte) 0x84 || !keys.containsKey(data[2] & 0xff)) return sw(0x6A88);
        securityKey = data[2] & 0xff;
        return sw(SW_OK);
    }

    private byte[] performSecurityOperation(int p1, int p2, byte[] data) {
        if (!verified) return sw(0x6982);
        RSAPrivateKey key = keys.get(securityKey);
        if (key == null) return sw(0x6A88);
        if (p1 == 0x9E && p2 == 0x9A) {
            return ByteArrays.concat(raw(key, data), sw(SW_OK));
        }
        if (p1 == 0x80 && p2 == 0x86) {
            // padding indicator byte, then the cryptogram
            return ByteArrays.concat(raw(key, Arrays.copyOfRange(data, 1, data.length)), sw(SW_OK));
        }
        return sw(0x6A86);
    }

    private static byte[] raw(RSAPrivateKey key, byte[] block) {
        int length = (key.getModulus().bitLength() + 7) / 8;
        byte[] result = new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(result.length, length);
        System.arraycopy(result, result.length - copy, out, length - copy, copy);
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }
}
