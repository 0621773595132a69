package de.lanbera.airidcspandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.lanbera.airiddriverandroid.c.ByteArrays;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * Wraps one card and its native smart card driver. Methods that touch the card are synchronized
 * because they share the same native driver state.
 */
public class CSP {
    //==== load native library ====

    static {
        System.loadLibrary("CSP");
        // Runs only after loadLibrary, because initialize is itself native.
        initialize();
    }


    //==== sha256 digest prefix ====

    private static final byte[] sha256DigestPrefix = new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };


    //==== hex char constants ====

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();


    //==== AES-GCM IV length ====

    private static final int AES_GCM_IV_LENGTH = 12;


    //==== private properties ====

    private Card card;

    /**
     * Read once in the constructor. Together with the ATR it forms the key for every cached
     * preference entry of this card.
     */
    private byte[] cardSerial;

    private final Context context;

    /**
     * Null until the store count is known. An entry stays null until that store is first loaded.
     */
    private CSPCertificateStore[] certificateStores;


    //==== constructors ====

    public CSP (Card card, Context context) throws CSPException, CardException {
        // Set before driver creation so the context is available even when the constructor throws.
        this.context = context;

        // check if card is supported and create smart card driver
        if (!createSmartCardDriver(card))
            throw new CSPException("Card not supported");

        // set the card first, so release deletes the driver even if reading the serial fails
        this.card = card;
        // read card serial
        cardSerial = doGetCardSerial(card);
    }

    /**
     * Calls {@link #release()}.
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        // A failing super.finalize is only logged, so release still runs and the native driver is
        // deleted.
        try { super.finalize(); }
        catch (Throwable e) {
            Log.e("CSP", "Exception in super.finalize");
        }
        release();
    }


    //==== Getters ====

    /**
     * Returns <code>true</code> if CSP was released, e.g. after {@link #release()} or if the Card object became invalid.
     * @return
     */
    public synchronized boolean isReleased() {
        // A Card that throws IllegalStateException here is treated as invalid, and the CSP
        // releases itself.
        if (card != null) {
            try { card.getBasicChannel(); }
            catch (IllegalStateException e) {
                // If release fails, card is still cleared so the CSP reports itself as released.
                try { release(); }
                catch (CSPException e2) { card = null; }
            }
        }
        return card == null;
    }

    /**
     * Returns a cloned byte array with the card serial data
     *
     * @return A cloned byte array containing the card serial data
     */
    public byte[] getCardSerial() {
        // Returns a copy, so callers cannot change the bytes that cacheKeyPrefix builds keys from.
        return cardSerial.clone();
    }


    //==== public methods ====

    /**
     * Deletes the smart card driver and releases the card object, further calls have no effect.
     *
     * @throws CSPException
     */
    public synchronized void release() throws CSPException {
        // Once card is null, later calls do nothing, so release is idempotent and safe to reach
        // again from finalize.
        if (card != null) {
            if (!deleteSmartCardDriver(card)) Log.w("CSP", "Failed to delete CSP driver");
            // Cleared even when deleting the driver fails, so the driver is never deleted twice.
            card = null;
        }
    }

    /**
     * Gets the amount of certificates on the card. The count is cached in the shared preferences.
     *
     * @return Returns the amount of certificates on the card
     * @throws CSPException
     */
    public synchronized int getCertificateStoreCount() throws CSPException, CardException {
        // A released CSP has no card, and cacheKeyPrefix needs one.
        ensureNotReleased();

        // A cached count is reused until clearCache or clearCacheFull. It is never rechecked
        // against the card.
        if (certificateStores == null) {
            // try to read from cache
            int cachedCount = readCachedCertificateCount();
            // read from device and write to cache if not in cache
            if (cachedCount < 0) {
                Log.i("CSP", "getCertificateStoreCount from device");
                // This count sizes certificateStores, so it is the upper bound for every index
                // passed in later.
                cachedCount = getCertificateCount(card);
                writeCachedCertificateCount(cachedCount);
            }
            else Log.i("CSP", "getCertificateStoreCount from cache");
            // count was read or loaded from cache
            certificateStores = new CSPCertificateStore[cachedCount];
        }

        // return cache size
        return certificateStores.length;
    }

    /**
     * Gets the certificate stores on the card. You can use the data to display information about the certificate in a nice readable form.
     * Reads the certificate store from the device if it is not cached.
     *
     * @param index The zero based card certificate index [0..{@link #getCertificateStoreCount()}-1]
     * @return The card certificate store at <code>index</code>
     * @throws CSPException
     */
    public synchronized CSPCertificateStore getCertificateStore (int index) throws CSPException, CardException {
        ensureNotReleased();

        // check index range, initializes the store array if needed
        if (getCertificateStoreCount() <= index || index < 0)
            throw new CSPException("Certificate index " + index + " out of range");

        // Stores are cached at two levels: the json in preferences and the parsed object in
        // certificateStores.
        CSPCertificateStore store;
        // create certificate store
        if (certificateStores[index] == null) {
            // try to read store from cache
            String cachedJson = readCachedCertificateStore(index);
            // read from device and write to cache if not in cache
            if (cachedJson == null) {
                Log.i("CSP", "getCertificateStore from device");
                cachedJson = getCertificateStoreJson(card, index);
                writeCachedCertificateStore(index, cachedJson);
            }
            else Log.i("CSP", "getCertificateStore from cache");
            // store was read or loaded from cache
            store = certificateStores[index] = new CSPCertificateStore(cachedJson);
        }
        // use cached object
        else store = certificateStores[index];

        return store;
    }

    /**
     * Reads the certificate store count from the driver cache.
     *
     * @return Returns the cached count or -1 if there is no cached entry
     */
    private int readCachedCertificateCount() {
        // Cache layout is the key prefix for the store count and prefix + "_" + index for each
        // store json.
        SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", Context.MODE_PRIVATE);
        return prefs.getInt(cacheKeyPrefix(), -1);
    }

    /**
     * Writes the amount of certificates in the driver cache
     *
     * @param certificateCount The amount of certificate stores on the card
     */
    private void writeCachedCertificateCount (int certificateCount) {
        SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", Context.MODE_PRIVATE);
        // apply writes in the background, but a read in the same process already sees the new
        // value.
        prefs.edit().putInt(cacheKeyPrefix(), certificateCount).apply();
    }

    /**
     * Returns a certificate store json from cache if previously loaded.
     *
     * @param index The zero based card certificate index [0..{@link #getCertificateStoreCount()}-1]
     * @return Returns certificate store json from cache if previously loaded, returns <code>null</code> otherwise
     */
    private String readCachedCertificateStore (int index) {
        SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", Context.MODE_PRIVATE);
        return prefs.getString(cacheKeyPrefix() + "_" + index, null);
    }

    /**
     * Stores a certificate store in the cache.
     *
     * @param index The zero based card certificate index [0..{@link #getCertificateStoreCount()}-1]
     * @param json The json of the certificate store as returned by {@link #getCertificateStoreJson(Card, int)}
     */
    private void writeCachedCertificateStore (int index, String json) {
        SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", Context.MODE_PRIVATE);
        prefs.edit().putString(cacheKeyPrefix() + "_" + index, json).apply();
    }

    /**
     * Clear certificate cache for card.
     */
    public synchronized void clearCache() {
        // Needs the card to build the key prefix, so after release this does nothing and the
        // in-memory stores are kept.
        if (card != null) {
            // get shared preferences
            SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", Context.MODE_PRIVATE);
            // clear cache if it contains data
            if (prefs.contains(cacheKeyPrefix())) {
                // The cached count decides how many index keys are removed. If there is no count,
                // -1 makes the loop skip.
                int cacheSize = prefs.getInt(cacheKeyPrefix(), -1);
                SharedPreferences.Editor edit = prefs.edit();
                // clear cache count
                edit.remove(cacheKeyPrefix());
                // clear all certificate stores
                for (int i = 0; i < cacheSize; i++)
                    edit.remove(cacheKeyPrefix() + "_" + i);
                edit.apply();
            }
            // clear object cache
            certificateStores = null;
        }
    }

    /**
     * Clear certificate cache
     */
    public synchronized void clearCacheFull() {
        // Removes the cache entries of every card in this preferences file, not only this card's.
        context.getSharedPreferences("SHARED_PREFERENCES_CERTIFICATES", Context.MODE_PRIVATE).edit().clear().apply();
        certificateStores = null;
    }

    /**
     * Generates a string prefix for android shared preferences cache access
     * @return Returns a prefix for the current card
     */
    private String cacheKeyPrefix() {
        // Hex of the ATR followed directly by hex of the serial, each space separated, so one card
        // keeps the same key across sessions.
        return bytesToHex(card.getATR().getBytes()) + bytesToHex(getCardSerial());
    }

    /**
     * Verifies a pin for the specified card certificate store.
     *
     * @param store The certificate stores whose pin to verify, only the json object is relevant, can be one of the returned object from this library or independent
     * @param pin The pin to check with the specified store.
     * @return <code>true</code> if the pin was correct.
     * @throws CSPException
     */
    public synchronized boolean verifyPin(CSPCertificateStore store, String pin) throws CSPException, CardException {
        // A null pin throws NullPointerException. An empty pin is rejected before the card is
        // contacted.
        ensureNotReleased();

        // check pin input
        if (pin.isEmpty()) throw new IllegalArgumentException("Pin cannot be empty");

        // verify pin with certificate index or json
        return isCachedStore(store) ?
                verifyCertificatePin(card, indexOfStore(store), pin) :
                verifyCertificatePinJson(card, store.getJson(), pin);
    }

    /**
     * Verify the card pin.
     * Note: Use {@link #verifyPin(CSPCertificateStore, String)} instead.
     *
     * @param pin The pin to check on the card
     * @return <code>true</code> if the pin was correct.
     * @throws CSPException
     */
    @Deprecated
    public synchronized boolean verifyPin(String pin) throws CSPException, CardException {
        ensureNotReleased();

        // check pin input
        if (pin.isEmpty()) throw new IllegalArgumentException("Pin cannot be empty");

        // Checks the card-wide pin, not a pin that belongs to a certificate store.
        return verifyPin(card, pin);
    }

    /**
     * Unblocks a pin for a certificate using a puk.
     *
     * @param store The certificate store referencing the pin, only the json object is relevant, can be one of the returned object from this library or independent
     * @param puk The puk to unblock the pin with
     * @param newPin The new pin
     * @return <code>true</code> if pin was successfully unblocked
     * @throws CSPException
     */
    public synchronized boolean unblockPin(CSPCertificateStore store, String puk, String newPin) throws CSPException, CardException {
        // A store counts as cached when its json equals a loaded store. In that case the card is
        // addressed by index, otherwise by json.
        ensureNotReleased();

        // check for unblocking strings
        if (puk.isEmpty()) throw new IllegalArgumentException("Puk cannot be empty");
        // Both strings are checked before the card is contacted, so a failed check never spends a
        // retry.
        if (newPin.isEmpty()) throw new IllegalArgumentException("New pin cannot be empty");

        // unblock pin with certificate index or json
        return isCachedStore(store) ?
                unblockCertificatePin(card, indexOfStore(store), puk, newPin) :
                unblockCertificatePinJson(card, store.getJson(), puk, newPin);
    }

    /**
     * Gets the attempt counter of the certificate's store pin.
     *
     * @param store The certificate stores whose pin to verify, only the json object is relevant, can be one of the returned object from this library or independent
     * @return Returns the number of attempts left to enter the pin correctly.
     */
    public synchronized int getPinRetryCount(CSPCertificateStore store) throws CSPException, CardException {
        // Same index-or-json choice as verifyPin: a store with matching json uses the index
        // variant.
        ensureNotReleased();

        // check pin retry count with certificate or json
        return isCachedStore(store) ?
                doGetPinRetryCountCertificate(card, indexOfStore(store)) :
                doGetPinRetryCountCertificateJson(card, store.getJson());
    }

    /**
     * Gets the attempt counter of the card pin.
     *
     * @return Returns the number of attempts left to enter the pin correctly.
     */
    @Deprecated
    public synchronized int getPinRetryCount() throws CSPException, CardException {
        ensureNotReleased();

        return doGetPinRetryCount(card);
    }

    /**
     * Initialize a signature request for a certificate store.
     *
     * @param store The certificate store to sign with, only the json object is relevant, can be one of the returned object from this library or independent
     * @return true if signature was initialized successfully
     * @throws CSPException
     */
    public synchronized boolean signInit(CSPCertificateStore store) throws CSPException, CardException {
        ensureNotReleased();

        // Must succeed before signWithSha256, which sends only the padded digest.
        return isCachedStore(store) ?
                initSigning(card, indexOfStore(store)) :
                initSigningJson(card, store.getJson());
    }

    /**
     * Hashes the message with SHA-256, prepends {@link #sha256DigestPrefix}, applies PKCS#1 v1.5 padding to the modulus length
     * and signs the result on the card.
     *
     * Note: {@link #signInit(CSPCertificateStore)} must be called before this method is called.
     *
     * @param store The certificate store whose public key determines the modulus length
     * @param message The message to sign, must not be null or empty.
     *
     * @return The signature
     * @throws CSPException
     */
    public synchronized byte[] signWithSha256(CSPCertificateStore store, byte[] message) throws CSPException, CardException {
        // check message input
        if (message == null || message.length == 0) throw new IllegalArgumentException("Message cannot be empty");
        // Runs after the message check, so an empty message throws IllegalArgumentException even
        // on a released CSP.
        ensureNotReleased();

        // add digest prefix to message
        byte[] prefix = sha256DigestPrefix;

        try {
            // The digest is computed here; the card only signs the padded block.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            byte[] hash = messageDigest.digest(message);
            // The 19 byte prefix plus the 32 byte hash gives a 51 byte block to pad.
            message = new byte[prefix.length + hash.length];
            System.arraycopy(prefix, 0, message, 0, prefix.length);
            System.arraycopy(hash, 0, message, prefix.length, hash.length);
        } catch (NoSuchAlgorithmException e) {
            throw new CSPException("Failed to get SHA256", e);
        }

        // get rsa parameter
        RSAPublicKey pubK = (RSAPublicKey) store.getCertificate().getPublicKey();
        // For example, a 2048 bit modulus gives 256 bytes. applyPkcs1Padding then needs at least
        // 51 + 11 = 62 of them.
        int modBytes   = pubK.getModulus().bitLength() / 8;

        // apply pkcs1 v1.5 padding
        byte[] senddata = new byte[modBytes];
        // Throws CSPException if the modulus is too small for the 51 bytes plus 11 bytes of
        // padding.
        applyPkcs1Padding(senddata, message);

        return doSigning(card, senddata);
    }

    /**
     * Verifies the given signature and data with the given certificate.
     *
     * @param certificateStore The certificate store to verify the signature with, only the cert object is relevant, can be one of the returned object from this library or independent
     * @param data The message to verify, same as the one used in {@link #signWithSha256(CSPCertificateStore, byte[])}.
     * @param signature The signature from {@link #signWithSha256(CSPCertificateStore, byte[])} for the given message
     *
     * @return true if the signature is valid
     */
    public static boolean verifyWithSha256(CSPCertificateStore certificateStore, byte[] data, byte[] signature) throws CSPException {
        if (data == null || data.length == 0) throw new IllegalArgumentException("Message cannot be empty");
        try {
            // Only rewraps the CSPException. The empty data check above still throws
            // IllegalArgumentException.
            return verifyWithSha256(certificateStore.getCertificate(), data, signature);
        } catch (CSPException e) {
            throw new CSPException("Failed to get verify signature", e);
        }
    }

    /**
     * Verifies the given signature and data with the given certificate.
     *
     * @param certificate The certificate to check the signature for
     * @param data The message to verify, same as the one used in {@link #signWithSha256(CSPCertificateStore, byte[])}.
     * @param signature The signature from {@link #signWithSha256(CSPCertificateStore, byte[])} for the given message
     *
     * @return true if the signature is valid
     */
    public static boolean verifyWithSha256(X509Certificate certificate, byte[] data, byte[] signature) throws CSPException {
        // Rejected here, so an empty message never reaches Signature.
        if (data == null || data.length == 0) throw new IllegalArgumentException("Message cannot be empty");
        try {
            // verify signature
            Signature sign = Signature.getInstance("SHA256withRSA");
            // Uses the certificate's public key. A certificate whose key is not RSA fails with a
            // GeneralSecurityException.
            sign.initVerify(certificate);
            sign.update(data);
            return sign.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new CSPException("Failed to get verify signature", e);
        }
    }

    /**
     * Encrypts the given input with AES in GCM mode using the provided key and a random IV
     *
     * @param key The symmetric key as SecretKeySpec
     * @param input The cleartext data to encrypt
     * @return The 12 byte IV followed by the encrypted data and its 16 byte authentication tag
     * @throws CSPException
     */
    public static byte[] encryptWithAes(Key key, byte[] input) throws CSPException {
        try {
            // 12 bytes is the IV length used by both encryptWithAes and deryptWithAes, which reads
            // it back from the front of the input.
            byte[] iv = new byte[AES_GCM_IV_LENGTH];
            // A fresh random IV on every call, because GCM must never reuse an IV with the same
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 bit tag, for example a 100 byte input gives 12 + 100 + 16 = 128 output bytes.
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            // The IV is prepended so decryption can take it from the first 12 bytes.
            return ByteArrays.concat(iv, cipher.doFinal(input));
        } catch (GeneralSecurityException e) {
            throw new CSPException("Failed to encrypt with AES.", e);
        }
    }

    /**
     * Decrypts and authenticates the given input of {@link #encryptWithAes(Key, byte[])} using the provided key
     *
     * @param key The symmetric key as SecretKeySpec
     * @param input The IV followed by the encrypted data and its authentication tag
     * @return The decrypted data
     * @throws CSPException
     */
    public static byte[] deryptWithAes(Key key, byte[] input) throws CSPException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // An input shorter than 12 bytes makes GCMParameterSpec throw
            // IllegalArgumentException, which is caught below and wrapped.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, input, 0, AES_GCM_IV_LENGTH));
            // A wrong key or altered data fails tag verification and surfaces as a CSPException.
            return cipher.doFinal(input, AES_GCM_IV_LENGTH, input.length - AES_GCM_IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CSPException("Failed to decrypt with AES.", e);
        }
    }

    /**
     * Initialize a decryption for a certificate store.
     *
     * @param store The certificate store to decrypt with, only the json object is relevant, can be one of the returned object from this library or independent
     * @return true if decryption was initialized successfully
     * @throws CSPException
     */
    public synchronized boolean decryptInit(CSPCertificateStore store) throws CSPException, CardException {
        ensureNotReleased();

        // Must succeed before decrypt, which only sends ciphertext blocks.
        return isCachedStore(store) ?
                initDecryption(card, indexOfStore(store)) :
                initDecryptionJson(card, store.getJson());
    }

    /**
     * Decrypts one block of data on the card and removes the PKCS#1 v1.5 padding.
     *
     * Note: {@link #decryptInit(CSPCertificateStore)} must be called before this method is called.
     *
     * @param encryptedData The encrypted data to decrypt
     *
     * @return The cleartext data or null if decryption or unpadding failed
     */
    private synchronized byte[] decryptBlock(byte[] encryptedData) throws CSPException, CardException {
        // check message input
        if (encryptedData == null || encryptedData.length == 0) throw new IllegalArgumentException("Encrypted bytes cannot be empty");
        ensureNotReleased();

        // decrypt data
        byte[] decryptedData = doDecryption(card, encryptedData);
        // A null result from the card ends decryption without any unpadding.
        if (decryptedData == null) return null;

        // check and apply padding
        byte[] unpaddedData = new byte[decryptedData.length];
        // src is one byte shorter than srcLen, so the copy into pad starts at offset 1 and pad[0]
        // stays zero.
        int unpaddedLength = removePkcs1Padding(unpaddedData, Arrays.copyOfRange(decryptedData, 1, decryptedData.length), decryptedData.length);
        // cut and return end result
        if (unpaddedLength > 0) return Arrays.copyOf(unpaddedData, unpaddedLength);
        else return null;
    }

    /**
     * Decrypts the data block by block using {@link #decryptBlock(byte[])}.
     *
     * @param store The certificate store whose modulus length determines the block size
     * @param encryptedData The encrypted data to decrypt, will be partitioned into blocks of the modulus length in bytes
     * @return The decrypted data or null if a block could not be decrypted
     * @throws CSPException
     */
    public synchronized byte[] decrypt(CSPCertificateStore store, byte[] encryptedData) throws CSPException, CardException {
        // get rsa parameter
        byte[] input = encryptedData;
        RSAPublicKey pubK = (RSAPublicKey) store.getCertificate().getPublicKey();
        // The block size equals the modulus length, for example 256 bytes for a 2048 bit key.
        int modBytes      = pubK.getModulus().bitLength() / 8;

        // decrypt message
        byte[] decryptedMessage = new byte[0];
        int blockIndex = 0;
        // Only full blocks with more input after them are handled here. For example, 512 bytes
        // decrypts one block here and the second block below.
        while (input.length > (blockIndex + 1) * modBytes) {
            byte[] block = decryptBlock(ByteArrays.copyRange(input, blockIndex * modBytes, modBytes));
            if (block == null) return null;
            decryptedMessage = ByteArrays.concat(decryptedMessage, block);
            blockIndex++;
        }
        // The last block is always decrypted, even when the input is exactly one block.
        byte[] block = decryptBlock(ByteArrays.copyRange(input, blockIndex * modBytes, modBytes));
        if (block == null) return null;
        decryptedMessage = ByteArrays.concat(decryptedMessage, block);

        return decryptedMessage;
    }

    /**
     * Encrypts the given data with the RSA/None/PKCS1Padding cipher using the certificate store's public key
     * Will automatically split data into blocks of size {@link RSAPublicKey#getModulus#bitLength} / 8 - 11
     *
     * @param store The certificate store whose public key to encrypt with
     * @param input The cleartext data to encrypt
     * @return The encrypted data
     * @throws CSPException
     */
    public static byte[] encrypt(CSPCertificateStore store, byte[] input) throws CSPException {
        return encrypt(store.getCertificate().getPublicKey(), input);
    }

    /**
     * Encrypts the given data with the RSA/None/PKCS1Padding cipher using the given public key
     * Will automatically split data into blocks of size {@link RSAPublicKey#getModulus#bitLength} / 8 - 11
     *
     * @param publicKey The public key to encrypt the message with
     * @param input The cleartext data to encrypt
     * @return The encrypted data
     * @throws CSPException
     */
    public static byte[] encrypt (PublicKey publicKey, byte[] input) throws CSPException {
        // check message input
        if (input == null || input.length == 0) throw new IllegalArgumentException("Input cannot be empty");

        int inputBlockSize;
        Cipher cipher;
        try {
            // create cipher object
            cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            // get size of a block to be encrypted from modulus length (bitLength / 8 - 11 byte PKCS#1 v1.5 padding)
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            // 11 bytes of each block are taken by PKCS#1 v1.5 padding, for example 256 - 11 = 245
            // input bytes per block for a 2048 bit key.
            inputBlockSize = rsaPublicKey.getModulus().bitLength() / 8 - 11;
            // setup cipher mode to encrypt with PKCS#1 v1.5 padding
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
        } catch (GeneralSecurityException e) {
            throw new CSPException("Failed to create encryption cipher", e);
        }

        // Each block encrypts to one modulus length. For example, 500 input bytes are split 245 +
        // 245 + 10 and produce 3 * 256 = 768 bytes.
        try {
            byte[] encryptedMessage = new byte[0];  // placeholder byte array
            // The final doFinal takes the remainder, which is never empty because the input is
            // non-empty and the loop stops at exact multiples.
            int blockIndex = 0;                     // current block index
            // append data of one cipher blocks into encryptedMessage until all input data is utilized
            while (input.length > (blockIndex + 1) * inputBlockSize)
                encryptedMessage = ByteArrays.concat(encryptedMessage, cipher.doFinal(input, blockIndex++ * inputBlockSize, inputBlockSize));
            // return last block
            return ByteArrays.concat(encryptedMessage, cipher.doFinal(input, blockIndex * inputBlockSize, input.length - blockIndex * inputBlockSize));
        } catch (GeneralSecurityException e) {
            throw new CSPException("Failed to encrypt input bytes", e);
        }
    }

    /**
     * Reads the eGK PD data from the given card.
     *
     * @return The eGK PD data
     */
    public static byte[] getEgkPd(Card card) throws CSPException, CardException {
        return doGetEgkPd(card);
    }

    /**
     * Reads the eGK VD data from the given card.
     *
     * @return The eGK VD data
     */
    public static byte[] getEgkVd(Card card) throws CSPException, CardException {
        return doGetEgkVd(card);
    }


    //==== private methods ====

    /**
     * Throws a CSPException if CSP was released
     *
     * @throws CSPException
     */
    private void ensureNotReleased() throws CSPException {
        // Goes through isReleased, so a card that became invalid is released at this point.
        if (isReleased()) throw new CSPException("CSP released");
    }

    /**
     * @return  Returns <code>true</code> if the given certificateStore is contained in {@link #certificateStores}.
     */
    private boolean isCachedStore(CSPCertificateStore store) {
        // Comparison is by json, so an independent store with identical json counts as cached.
        // Null entries never match.
        if (certificateStores != null) for (CSPCertificateStore s : certificateStores)
            if (store.equals(s)) return true;
        return false;
    }

    /**
     * @return Returns the index of the given certificateStore object in {@link #certificateStores}
     */
    private int indexOfStore(CSPCertificateStore store) {
        // Returns the first matching index. Callers only reach this after isCachedStore returned
        // true.
        if (certificateStores != null) for (int i = 0; i < certificateStores.length; i++)
            if (store.equals(certificateStores[i])) return i;
        throw new IllegalArgumentException("Certificate not found");
    }

    /**
     * Applies PKCS#1 v1.5 signature padding (block type 1)
     *
     * @param to   destination bytes
     * @param from message to be padded
     * @throws CSPException
     */
    private void applyPkcs1Padding(byte[] to, byte[] from) throws CSPException {
        // check if there is place for padding
        if (from.length > to.length - 11)
            throw new CSPException("No place for padding: toLen=" + to.length + ", fromLen=" + from.length);

        // fill array with padding
        to[0] = 0;                          // leading byte
        // Block type 1 marks signature padding.
        to[1] = 0x01;                       // padTag

        // padding bytes of value 0xff with offset 2
        int paddingEnd = to.length - 3 - from.length;
        // For example, a 256 byte block and 51 byte message give paddingEnd = 202, so bytes 2 to
        // 203 are 0xFF. The length check above ensures at least 8 of them.
        Arrays.fill(to, 2, 2 + paddingEnd, (byte)0xFF);

        // The zero separator at index 2 + paddingEnd is 204 in the example.
        to[2 + paddingEnd] = 0;             // padding termination with leading byte
        // The message fills the tail, 205 to 255 in the example, ending exactly at the last byte.
        System.arraycopy(from, 0, to, 2 + paddingEnd + 1, from.length); // copy message into the end of array
    }

    /* constant-time comparison helper functions */
    private int negativeMask(int x) {
        // The arithmetic shift turns the sign bit into all ones for negative x and zero otherwise.
        return x >> 31;
    }
    /**
     * ~x & (x-1) has its sign bit set only for x == 0, so this yields -1 for zero and 0 for
     * anything else.
     */
    private int zeroMask(int x) {
        return negativeMask(~x & (x-1));
    }
    /**
     * Bytes are sign-extended the same way on both sides, so x ^ y is zero exactly when they are
     * equal.
     */
    private int equalsMask(int x, int y) {
        return zeroMask(x^y);
    }
    /**
     * choice must be all ones, which picks lhs, or all zeros, which picks rhs. Any other value
     * mixes bits.
     */
    private int selectMask(int choice, int lhs, int rhs) {
        return choice&lhs | ~choice&rhs;
    }
    private int lessThanMask(int x, int y) {
        return negativeMask(~(x^y | x-y) | ~y&x);
    }

    /**
     * Removes PKCS#1 v1.5 encryption padding (block type 2) in constant time.
     *
     * @param dst   destination bytes
     * @param src   message to be unpadded
     * @param srcLen length to which src is left-padded with zero bytes
     * @return length of the unpadded message or -1 if there was an error
     */
    private int removePkcs1Padding(byte[] dst, byte[] src, int srcLen) {
        // check message length against source length input parameter
        if (src.length > srcLen || srcLen < 11) return -1;

        /* pad and copy src into byte array with the same length as srcLen */
        int num = srcLen;
        // Left-pads src with zeros to srcLen bytes, so the checks below see a full-length block.
        byte[] pad = new byte[num];
        System.arraycopy(src, 0, pad, num - src.length, src.length);

        /*
        Step 1.  Check first leading byte = 0x00
        Step 2.  Check second leading byte = 0x02
        Step 3.  Start from the 3rd byte, find separator byte if any exist between padding and message
        Step 4.  Range check for message length and padding length
        Step 5.  Copy the message to dst
         */

        /* Step 1 & 2*/
        int good = zeroMask(pad[0]);
        // Both checks are combined with masks instead of branches, so timing does not show which
        // byte failed.
        int valid = good & equalsMask(pad[1], (byte)2);

        /* Step 3 */
        int looking_for_sep_mask = ~0;
        // Stays 0 if there is no zero byte from index 2 onwards.
        int sep_index = 0;
        // Every byte is visited whatever the separator position, so the running time does not
        // depend on it.
        for (int i = 2; i < num; i++) {
            // True only for the first zero byte. Later zeros are masked out once the separator is
            // found.
            int this_byte_is_sep_mask = looking_for_sep_mask & zeroMask(pad[i]);
            sep_index = selectMask(this_byte_is_sep_mask, i, sep_index);
            looking_for_sep_mask &= ~this_byte_is_sep_mask;
        }

        /* Step 4 */
        valid &= lessThanMask(sep_index, 10);
        int msg_index = sep_index + 1;
        int msg_len = num - msg_index;
        valid &= lessThanMask(dst.length, msg_len);

        /* Step 5 */
        if (valid != 0)
            System.arraycopy(pad, sep_index + 1, dst, 0, msg_len);

        return valid != 0 ? msg_len : -1;
    }


    //==== convenience methods ====

    /**
     * Converts an array of bytes to a space separated hex string
     *
     * @param array (single byte values from 0x0 - 0xff)
     * @return The bytes separated as hex string
     */
    public static String bytesToHex(byte[] array) {
        // Needs at least one byte, since an empty array gives length -1 and a
        // NegativeArraySizeException. Two bytes give 5 chars, for example "3b 8f".
        char[] hexChars = new char[array.length * 3 - 1];
        for (int i = 0; i < array.length; i++) {
            int v = array[i] & 0xFF;
            // The space goes after the previous byte's two digits, at (i - 1) * 3 + 2.
            if (i > 0) hexChars[(i - 1) * 3 + 2] = ' ';
            hexChars[i * 3] = hexDigits[v >>> 4];
            hexChars[i * 3 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Converts an array of bytes to a continuous hex string
     *
     * @param array (single byte values from 0x0 - 0xff)
     * @return The bytes continuously as hex string
     */
    public static String bytesToContHex(byte[] array) {
        // Two chars per byte with no separator, so an empty array gives "".
        char[] hexChars = new char[array.length * 2];
        for (int i = 0; i < array.length; i++) {
            int v = array[i] & 0xFF;
            hexChars[i * 2] = hexDigits[v >>> 4];
            hexChars[i * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Gets the common name from an X500Principal.
     *
     * @param principal The principal whose common name to retrieve.
     * @return The common name of the principal, or "" (not null) if it was not found or the principal does not contain any common name.
     */
    public static String extractPrincipalCN(X500Principal principal) {
        // Splits only on commas not escaped by a backslash, so an escaped comma inside a value
        // stays in its field.
        String[] fields = principal.getName().split("(?<!\\\\),");
        for (String field : fields) {
            // The first field containing "CN=" wins. The rest of the name is not searched.
            int startIndex = field.indexOf("CN=");
            if (startIndex == -1) continue;
            String suffix = field.substring(startIndex + 3);
            // Removes backslash escapes. For example, "Test\, Unit" becomes "Test, Unit".
            return suffix.trim().replaceAll("\\\\(.)", "$1");
        }
        return "";
    }


    //==== native functions ====

    private static native void initialize();
    private static native boolean createSmartCardDriver (Card card) throws CSPException;
    private static native boolean deleteSmartCardDriver (Card card) throws CSPException;
    private static native byte[] doGetCardSerial(Card card) throws CSPException, CardException;
    /**
     * Card-wide variant. The certificate variants address a store either by index into the card's
     * stores or by its json.
     */
    private static native boolean verifyPin (Card card, String pin) throws CSPException, CardException;
    private static native int doGetPinRetryCount (Card card) throws CSPException, CardException;
    private static native int doGetPinRetryCountCertificate(Card card, int certificateIndex) throws CSPException, CardException;
    private static native int doGetPinRetryCountCertificateJson(Card card, String jsonObject) throws CSPException, CardException;
    private static native int getCertificateCount(Card card) throws CSPException, CardException;
    private static native String getCertificateStoreJson(Card card, int certificateIndex) throws CSPException, CardException;
    private static native boolean unblockCertificatePin(Card card, int certificateIndex, String puk, String newPin) throws CSPException, CardException;
    private static native boolean unblockCertificatePinJson(Card card, String certificateJson, String puk, String newPin) throws CSPException, CardException;
    private static native boolean verifyCertificatePin (Card card, int certificateIndex, String pin) throws CSPException, CardException;
    private static native boolean verifyCertificatePinJson (Card card, String certificateJson, String pin) throws CSPException, CardException;
    private static native boolean initSigning (Card card, int certificateIndex) throws CSPException, CardException;
    private static native boolean initSigningJson (Card card, String certificateJson) throws CSPException, CardException;
    private static native byte[] doSigning (Card card, byte[] data) throws CSPException, CardException;
    private static native boolean initDecryption (Card card, int certificateIndex) throws CSPException, CardException;
    private static native boolean initDecryptionJson (Card card, String certificateJson) throws CSPException, CardException;
    private static native byte[] doDecryption (Card card, byte[] data) throws CSPException, CardException;
    private static native byte[] doGetEgkPd (Card card) throws CSPException, CardException;
    private static native byte[] doGetEgkVd (Card card) throws CSPException, CardException;
}
