/*
 * Carries a command/response protocol over one Bluetooth LE GATT service, and blocks the calling
 * thread until each exchange finishes. After connecting, it discovers the tunnel service and
 * enables notifications on Notification and Output2 one after the other, and only then marks
 * itself connected. transmit and sendIndication write a characteristic and then spin on volatile
 * state fields, which the GATT write, read and notify callbacks move forward until READY or
 * FAILED. Commands of up to 20 plain bytes go in one Transmit write; longer ones announce their
 * length on Prepare and are streamed in 20-byte Input chunks, one per write-completion callback.
 * Replies arrive as indexed Output2 notifications that assembleResponse stitches together, and AES
 * encryption applies once a key has been exchanged.
 */
package de.lanbera.airiddriverandroid.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import de.lanbera.airiddriverandroid.CardStatus;
import de.lanbera.airiddriverandroid.c.BluetoothUtil;

/**
 * Extends BluetoothGattCallback so the same object both issues GATT operations and receives their
 * completions.
 */
public class GattTunnel extends BluetoothGattCallback {
    private static final String TAG = GattTunnel.class.getSimpleName();

    public static final UUID SERVICE_UUID = UUID.fromString("723E2EE5-F0AA-4F13-A557-6B3F0E916803");

    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); //Client Characteristic Configuration for notifications

    /**
     * Shared by every instance: addresses whose GATT cache has already been refreshed, so
     * resetGattCache acts at most once per address; nothing shown removes entries.
     */
    private static Set<String> resetAddresses = new HashSet<String>();

    /**
     * Filled in onServicesDiscovered; the callbacks route events by comparing object identity
     * against these entries, so they only match after discovery.
     */
    private final Map<GattUuid, BluetoothGattCharacteristic> characteristics = new HashMap<GattUuid, BluetoothGattCharacteristic>();

    private final Context context;
    private final BluetoothDevice device;
    private final ProtocolListener listener;
    /**
     * Held for a whole indication or transmit exchange, so only one request is in flight and the
     * shared state fields below belong to it.
     */
    private final Object transmitLock;
    /**
     * Runs the follow-up work of the connection, discovery, descriptor and RSSI callbacks one task
     * at a time, in submission order.
     */
    private final ExecutorService executor;

    private BluetoothGatt gatt;

    private BluetoothGattDescriptor notificationDescriptor;
    private BluetoothGattDescriptor output2Descriptor;

    /**
     * Guarded by this object's monitor; once connectGatt returned a GATT object, later connect
     * calls only report the status instead of connecting again.
     */
    private boolean connecting = false;
    /**
     * Becomes true only after both notification descriptors are written, and false on disconnect;
     * writes and every wait loop give up while it is false.
     */
    private volatile boolean connected;
    private volatile boolean released;
    /**
     * Updated from CardStatus notifications; transmit aborts an SCard command as soon as it turns
     * false.
     */
    private volatile boolean cardPresent;

    //region encryption
    private final Object cipherLock;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    private boolean encryptionReady;
    /**
     * Set when the device reports a missing or unusable key; the next transmit then runs
     * exchangeKeys before sending.
     */
    private boolean keyRequired;
    //endregion

    //region indication
    private volatile IndicationState indicationState;
    private String indicationError;
    //endregion

    //region transmit
    private volatile TransmitState transmitState;
    /**
     * Whole frame being streamed to Input; writeOffset counts how many of its bytes have already
     * been queued.
     */
    private byte[] pendingData;
    private int writeOffset;
    private String transmitError;
    //endregion

    //region response
    private final Object packetLock;
    /**
     * These fields are filled from Output2 notifications and the Process2 read, and are read by
     * assembleResponse while transmit polls; every access goes through packetLock.
     */
    private int totalSize;
    private int packetSize;
    private int packetCount;
    private int lastPacketSize;
    /**
     * Keyed by the index carried in the first byte of each Output2 value.
     */
    private SparseArray<byte[]> packets;
    //endregion

    public GattTunnel(Context context, BluetoothDevice device, ProtocolListener listener) {
        this.context = context;
        this.device = device;
        this.listener = listener;
        transmitLock = new Object();
        executor = Executors.newSingleThreadExecutor();
        cipherLock = new Object();
        indicationState = IndicationState.READY;
        transmitState = TransmitState.READY;
        packetLock = new Object();
        packets = new SparseArray<>();
    }

    /**
     * Synchronized on the same monitor as disconnect and writeCharacteristic, so gatt cannot
     * change halfway through one of these calls.
     */
    public synchronized boolean connect() {
        if(!connecting && !released) {
            gatt = BluetoothUtil.connectGatt(context, device, this);
            connecting = gatt != null;
        }
        // True while a GATT connection attempt exists and the tunnel has not been released.
        return connecting && !released;
    }

    /**
     * Clears connected first so that any spinning sendIndication or transmit returns; gatt is
     * nulled so later writes report release, while close is done by the STATE_DISCONNECTED handler
     * using the GATT object it receives.
     */
    public synchronized void disconnect() {
        if(gatt != null) {
            connected = false;
            gatt.disconnect();
            gatt = null;
        }
    }

    /**
     * After this, connect never opens a new connection.
     */
    public synchronized void release() {
        disconnect();
        released = true;
    }

    /**
     * Reports whether disconnect has dropped the reference, not whether close has run.
     */
    public boolean isGattClosed() {
        return gatt == null;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the executor before releasing, so a disconnect callback that arrives later queues
        // no more work.
        try {
            executor.shutdownNow();
            release();
            if(gatt != null) {
                gatt.close();
            }
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                // An exception from Object.finalize is only logged, so finalization never throws.
                Log.e(TAG, "exception in super.finalize ", e);
            }
        }
    }

    /**
     * Builds separate AES/ECB/PKCS5Padding ciphers for each direction from one key; exchangeKeys
     * passes 32 bytes. If anything throws, the exception is logged and the flags keep their
     * earlier values.
     */
    public void initEncryption(byte[] key) {
        synchronized (cipherLock) {
            try {
                SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                encryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
                decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
                encryptionReady = true;
                keyRequired = false;
            } catch (Throwable ex) {
                Log.e(TAG, "Exception while get AES cipher", ex);
            }
        }
    }

    /**
     * After this, transmit sends plain bytes and does not decrypt replies.
     */
    public void clearEncryption() {
        synchronized (cipherLock) {
            encryptCipher = null;
            decryptCipher = null;
            encryptionReady = false;
            keyRequired = false;
        }
    }

    public boolean isEncryptionReady() {
        synchronized (cipherLock) {
            return encryptionReady;
        }
    }

    /**
     * Lets a caller force a key exchange before the next transmit.
     */
    public void setKeyRequired(boolean flag) {
        synchronized (cipherLock) {
            keyRequired = flag;
        }
    }

    public boolean sendIndication(MobDeviceCommand indication) {
        return sendIndication(indication, (short)0);
    }

    public boolean sendIndication (MobDeviceCommand indication, short param1) {
        return sendIndication(indication, param1, (short)0);
    }

    /**
     * Writes a 3-byte value: the code and the low byte of each parameter, so a param of 0x0102 is
     * sent as 0x02. It returns true only after onCharacteristicWrite reports success, and false on
     * a failed write, a disconnect or a 10-second timeout.
     */
    public boolean sendIndication (MobDeviceCommand indication, short param1, short param2) {
        Log.v(TAG, "Indication=" + indication + ": param1=" + param1 + ", param2=" + param2);
        synchronized (transmitLock) {
            byte[] data = new byte[] {
                indication.getCode(), (byte) param1, (byte) param2
            };

            // set before the write, whose callback may reset it before the write call returns
            indicationState = IndicationState.WRITE_INDICATION;

            if (!writeCharacteristic(GattUuid.Indication, data)) {
                Log.e(TAG, "Write Indication characteristic value failed");
                return false;
            }

            long startTimestamp = System.currentTimeMillis();
            // Busy-waits with Thread.yield while holding transmitLock, so no transmit can start
            // until the write completes; the lock is reentrant, which lets transmit call this
            // while it is in progress.
            while (true) {
                Thread.yield();

                if(!connected) {
                    Log.i(TAG, "Disconnected while waiting for indication");
                    return false;
                }

                if (indicationState == IndicationState.READY) {
                    return true;
                }
                if (indicationState == IndicationState.FAILED) {
                    Log.e(TAG, indicationError);
                    return false;
                }

                long timestamp = System.currentTimeMillis();
                // The 10 000 ms limit is counted from the moment the write was queued.
                if (timestamp - startTimestamp >= 10000L) {
                    Log.e(TAG, "Indication timeout");
                    return false;
                }
            }
        }
    }

    public Response transmit(CommandFactory factory, byte... data) {
        return transmit(factory.buildCommand(data));
    }

    /**
     * Returns null on any local failure, timeout, disconnect or card removal, and otherwise
     * returns the device's Response with its status. KeyNotSet and decrypt-failure replies break
     * out of the wait so the outer loop makes a second attempt after renegotiating; if the second
     * attempt breaks out too, the method falls through and returns null.
     */
    public Response transmit(CommandBuilder commandBuilder) {
        //a second attempt is made when the key has to be negotiated again
        for (int attempt = 0; attempt < 2; attempt++) {
            synchronized (cipherLock) {
                // keyRequired is cleared before exchangeKeys, whose inner transmit would otherwise
                // start another exchange. encryptionReady is cleared too, so the ExchangeKey
                // command itself goes unencrypted; cipherLock is reentrant on this thread.
                if(keyRequired) {
                    encryptionReady = false;
                    keyRequired = false;
                    listener.onKeyExchangeStarted();
                    boolean result = exchangeKeys();
                    listener.onKeyExchangeFinished(result);
                    if(!result) {
                        // After a failed exchange the command is still attempted, but release has
                        // cleared connected, so the write fails and null is returned.
                        release();
                    }
                }
            }

            synchronized (transmitLock) {
                // Leftover packets from an earlier response are cleared before sending, so they
                // are never counted toward this one.
                synchronized (packetLock) {
                    totalSize = 0;
                    packetSize = 0;
                    packetCount = 0;
                    lastPacketSize = 0;
                    packets.clear();
                }

                byte[] data = commandBuilder.toByteArray();
                // The frame type is chosen from the plain length: a 20-byte command stays
                // single-frame even though PKCS5 pads it to 32 bytes, and the marker makes 33.
                boolean singleFrame = data.length <= 20;

                synchronized (cipherLock) {
                    if (encryptionReady) {
                        try {
                            // The ciphertext is always a multiple of 16 bytes; a 5-byte command
                            // becomes 16 bytes, plus 1 marker byte.
                            byte[] encrypted = encryptCipher.doFinal(data);
                            data = new byte[encrypted.length + 1];
                            data[0] = CommandType.EncryptionMarker.getCode();
                            System.arraycopy(encrypted, 0, data, 1, encrypted.length);
                        } catch (Throwable ex) {
                            Log.e(TAG, "Exception while encrypting", ex);
                            return null;
                        }
                    }
                }

                // In the single-frame path the reply header arrives in packet 0. In the
                // multi-frame path it is read from Process2 after the last Input chunk.
                if (singleFrame) {
                    if (!sendTransmit(data)) {
                        return null;
                    }
                } else {
                    if (!sendPrepare(data)) {
                        return null;
                    }
                }

                long startTimestamp = System.currentTimeMillis();
                // Remembers the state from the previous pass, so the loop can tell when
                // WAIT_FOR_RESPONSE is first entered.
                TransmitState lastState = transmitState;
                waitLoop:
                while (true) {
                    Thread.yield();

                    if(!connected) {
                        Log.i(TAG, "Disconnected while waiting for transmit");
                        return null;
                    }

                    if(!cardPresent && commandBuilder.command == CommandType.SCard) {
                        Log.i(TAG, "Card removed while waiting for scard transmit");
                        return null;
                    }

                    // assembleResponse also parses the single-frame header and sets READY once
                    // every packet is in, so it must run before the state checks below.
                    Response response = assembleResponse(singleFrame);

                    if (transmitState == TransmitState.READY) {
                        synchronized (cipherLock) {
                            if(response != null) {
                                switch (response.status) {
                                    case Success:
                                        // Only non-empty successful payloads are decrypted; other
                                        // statuses keep their data as received.
                                        if(encryptionReady && response.data.length > 0) {
                                            try {
                                                response.data = decryptCipher.doFinal(response.data);
                                            } catch (Throwable ex) {
                                                Log.e(TAG, "Exception while decrypting", ex);
                                                return null;
                                            }
                                        }
                                        break;
                                    case KeyNotSet:
                                        // This attempt ends here; the outer loop renegotiates and
                                        // sends the command again.
                                        keyRequired = true;
                                        break waitLoop;
                                    case DecryptFailure:
                                    case IncorrectEncryptionFormat:
                                        // The current key is dropped and reported as null, and a
                                        // new exchange is required before the retry.
                                        clearEncryption();
                                        listener.onKeyChanged(null);
                                        keyRequired = true;
                                        if(commandBuilder.command != CommandType.ExchangeKey) { //retrying after a reset caused by the exchange command would recurse endlessly
                                            break waitLoop;
                                        }
                                        break;
                                    case MethodFailure:
                                        // Only for a failed ExchangeKey whose first data byte is 3
                                        // is a PostDisconnection indication sent; the failing
                                        // response is still returned below.
                                        if(commandBuilder.command == CommandType.ExchangeKey && response.data.length >= 1 && response.data[0] == 3) {
                                            Log.i(TAG, "Triggering post disconnect");
                                            sendIndication(MobDeviceCommand.PostDisconnection);
                                        }
                                        break;
                                }
                            }
                        }
                        if(response != null && response.status != ResponseStatus.Success) {
                            Log.e(TAG, "Transmit " + commandBuilder.command + " failed with status " + response.status);
                        }
                        return response;
                    }

                    if (transmitState == TransmitState.FAILED) {
                        Log.e(TAG, transmitError);
                        return null;
                    }

                    // There are two limits. The clock restarts when WAIT_FOR_RESPONSE is entered,
                    // and the reply must then complete within 2000 ms. While still writing, 20 000
                    // ms since sending apply; for example, 3 s of Input chunks are followed by up
                    // to 2 s of waiting.
                    long timestamp = System.currentTimeMillis();
                    if (transmitState == TransmitState.WAIT_FOR_RESPONSE) {
                        if (lastState != TransmitState.WAIT_FOR_RESPONSE) {
                            startTimestamp = System.currentTimeMillis();
                        }

                        if (timestamp - startTimestamp >= 2000L) {
                            Log.e(TAG, "Transmit response timeout");
                            return null;
                        }
                    } else if (timestamp - startTimestamp >= 20000L) {
                        Log.e(TAG, "Transmit timeout");
                        return null;
                    }

                    lastState = transmitState;
                }
            }
        }
        // Reached only when both attempts ended in a key renegotiation break.
        return null;
    }

    /**
     * The Prepare value is just the frame length as 16 bits, low byte first: 300 bytes gives 0x2C
     * 0x01. A length above 65535 keeps only its low 16 bits. The bytes themselves are streamed
     * from the write callbacks.
     */
    private boolean sendPrepare(byte[] data) {
        pendingData = data;
        byte[] initialData = new byte[2];
        initialData[0] = (byte)(pendingData.length & 0xFF);
        initialData[1] = (byte)((pendingData.length >> 8) & 0xFF);

        // set before the write, whose callback may write the first input packet before the write call returns
        writeOffset = 0;
        transmitState = TransmitState.WRITE_PREPARE;
        if (!writeCharacteristic(GattUuid.Prepare, initialData)) {
            Log.e(TAG, "Write Prepare characteristic value failed");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Frames the data as a 2-byte little-endian length followed by the bytes; a 3-byte command
     * becomes 5 bytes, 03 00 and then the data.
     */
    private boolean sendTransmit(byte[] singleBlockData) {
        pendingData = new byte[singleBlockData.length + 2];
        pendingData[0] = (byte) (singleBlockData.length & 0xFF);
        pendingData[1] = (byte) ((singleBlockData.length >> 8) & 0xFF);
        if (singleBlockData.length > 0) {
            System.arraycopy(singleBlockData, 0, pendingData, 2, singleBlockData.length);
        }
        // set before the write, whose callback may set WAIT_FOR_RESPONSE before the write call returns
        transmitState = TransmitState.WRITE_TRANSMIT;
        if (!writeCharacteristic(GattUuid.Transmit, pendingData)) {
            Log.e(TAG, "Write Transmit characteristic value failed");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns null until a whole reply is stored. Single-frame packet 0 starts with a 4-byte
     * header and a status byte; in multi-frame replies the header comes from Process2 and packet 0
     * starts with the status.
     */
    private Response assembleResponse(boolean singleBlockData) {
        if (transmitState != TransmitState.WAIT_FOR_RESPONSE) {
            return null;
        }

        synchronized (packetLock) {
            // A totalSize of 0 means no header has been parsed yet. In multi-frame mode
            // readProcess2Header sets it, so there is nothing to do here.
            if (totalSize <= 0) {
                if (!singleBlockData) {
                    return null;
                }

                byte[] buffer = packets.get(0);
                if (buffer != null) {
                    // Packet 0 must hold the 4 header bytes plus the status byte.
                    if(buffer.length < 5) {
                        setTransmitError("Invalid packet info size " + buffer.length);
                        return null;
                    }

                    // totalSize is little-endian and counts the header and status bytes too, hence
                    // the minimum of 5.
                    totalSize = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
                    int indicator = buffer[2] & 0xFF;
                    packetSize = buffer[3] & 0xFF;
                    if(totalSize < 5 || indicator != 1 || packetSize <= 0) {
                        setTransmitError("Invalid packet info (size=" + totalSize + ", ind=" + indicator + ", pack=" + packetSize + ")");
                        return null;
                    }

                    // With totalSize 45 and packetSize 20 there are 3 packets, the last of 5
                    // bytes; with totalSize 40 there are 2, the last full. This pass still returns
                    // null, and the next poll assembles the reply.
                    packetCount = totalSize / packetSize;
                    lastPacketSize = totalSize % packetSize;
                    if (lastPacketSize == 0) {
                        lastPacketSize = packetSize;
                    } else {
                        packetCount++;
                    }
                }
            } else if (packetCount <= 0 || packetCount != packets.size()) {
                return null;
            } else {
                // Number of bytes before the payload in packet 0: 5 (header plus status) for a
                // single frame, 1 (status) otherwise. The status is the last of them.
                int invalidPacketSize = singleBlockData ? 5 : 1;
                Response response = new Response();
                // For a single-frame reply with totalSize 45, this gives 40 payload bytes.
                response.data = new byte[totalSize - invalidPacketSize];

                for (int i = 0; i < packetCount; i++) {
                    byte[] buffer = packets.get(i);
                    if (buffer == null) {
                        setTransmitError("Packet with index " + i + " not found");
                        return null;
                    }
                    // Every packet but the last must be exactly packetSize bytes, and the last
                    // exactly lastPacketSize.
                    if (i < packetCount - 1 && buffer.length != packetSize || i == packetCount - 1 && buffer.length != lastPacketSize) {
                        setTransmitError("Packet " + i + " has incorrect data size: " + buffer.length);
                        return null;
                    }

                    if (i == 0) {
                        response.status = ResponseStatus.fromCode(buffer[invalidPacketSize - 1]);

                        if (buffer.length > invalidPacketSize) {
                            System.arraycopy(buffer, invalidPacketSize, response.data, 0, buffer.length - invalidPacketSize);
                        }
                        continue;
                    }
                    // Packet i starts at packetSize*i in the full stream, less the prefix; with
                    // packetSize 20, i=2 and a prefix of 5, it is copied to offset 35.
                    System.arraycopy(buffer, 0, response.data, packetSize * i - invalidPacketSize, buffer.length);
                }

                // READY is what lets the transmit loop return this response.
                setTransmitReady();
                return response;
            }
        }

        return null;
    }

    private void setIndicationError(String error) {
        indicationState = IndicationState.FAILED;
        indicationError = error;
    }

    private void resetIndicationState() {
        indicationState = IndicationState.READY;
    }

    private void setTransmitError(String error) {
        transmitState = TransmitState.FAILED;
        transmitError = error;
    }

    private void setTransmitReady() {
        transmitState = TransmitState.READY;
    }

    /**
     * Draws a random 32-byte secret, clamps it, and derives a public value from a base point whose
     * first byte is 0x09 and whose other bytes are zero. It sends both base point and public
     * value, then derives the shared key from the device's reply.
     */
    private boolean exchangeKeys() {
        Random random = new SecureRandom();

        byte[] deviceSecretKey = new byte[32];
        byte[] deviceBasePoint = new byte[32];

        random.nextBytes(deviceSecretKey);
        deviceBasePoint[0] = 0x09;

        CryptoUtil.clampKey(deviceSecretKey);
        byte[] devicePublicKey = new byte[32];
        CryptoUtil.deriveKey(devicePublicKey, deviceSecretKey, deviceBasePoint);

        CommandBuilder builder = new CommandBuilder(CommandType.ExchangeKey).appendAll(deviceBasePoint, devicePublicKey);

        Log.i(TAG, "Exchanging keys...");

        // Runs through transmit recursively, unencrypted, because encryptionReady was cleared
        // before this call.
        Response responseKey = transmit(builder);
        if (responseKey == null) {
            Log.e(TAG, "Exchange key failed");
            return false;
        }
        if (responseKey.status != ResponseStatus.Success) {
            Log.e(TAG, "Exchange key failed with status " + responseKey.status);
            return false;
        }
        if (responseKey.data.length < 32) {
            Log.e(TAG, "Exchange key returns key with invalid size: " + responseKey.data.length);
            return false;
        }

        Log.i(TAG, "Exchange key success");

        byte[] otherPublicKey = responseKey.data;
        byte[] secretKey = new byte[32];
        CryptoUtil.deriveKey(secretKey, deviceSecretKey, otherPublicKey);

        // The local ciphers are switched on only after the SaveEncryptionKey write succeeds; if it
        // fails, no key is installed and encryptionReady stays false.
        if (!sendIndication(MobDeviceCommand.SaveEncryptionKey)) {
            Log.e(TAG, "Send save key encryption failed");
            return false;
        }

        initEncryption(secretKey);
        listener.onKeyChanged(secretKey);

        return true;
    }

    /**
     * Returns true only when the write was queued; its result arrives later in
     * onCharacteristicWrite. It fails before discovery, after disconnect or release, or if the
     * stack refuses the write.
     */
    private synchronized boolean writeCharacteristic(GattUuid characteristic, byte[] data) {
        if(!connected) {
            Log.i(TAG, "Disconnected on write characteristic value");
            return false;
        }
        if(gatt == null) {
            Log.i(TAG, "Released on write characteristic value");
            return false;
        }
        if (!characteristics.containsKey(characteristic)) {
            Log.e(TAG, "Characteristic is null");
            return false;
        }
        if (!characteristics.get(characteristic).setValue(data)) {
            Log.e(TAG, "Characteristic value could not be stored locally");
            return false;
        }
        if (!gatt.writeCharacteristic(characteristics.get(characteristic))) {
            Log.e(TAG, "Write characteristic failed");
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the read was queued; the value arrives in onCharacteristicRead.
     */
    private synchronized boolean readCharacteristic(GattUuid characteristic) {
        if(!connected) {
            Log.i(TAG, "Disconnected on read characteristic value");
            return false;
        }
        if(gatt == null) {
            Log.i(TAG, "Released on read characteristic value");
            return false;
        }
        if (!characteristics.containsKey(characteristic)) {
            Log.e(TAG, "Characteristic is null");
            return false;
        }

        if (!gatt.readCharacteristic(characteristics.get(characteristic))) {
            Log.e(TAG, "Read characteristic failed");
            return false;
        }

        return true;
    }

    /**
     * In each Output2 value, byte 0 is the packet index and the rest is payload: 02 aa bb stores
     * aa bb at index 2. Single-byte values are rejected.
     */
    private void readOutput2() {
        byte[] data = characteristics.get(GattUuid.Output2).getValue();
        if(data == null || data.length <= 0) {
            Log.e(TAG, "Empty Output2 data");
            return;
        }

        if(data.length >= 2) {
            int index = data[0] & 0xFF;
            synchronized (packetLock) {
                packets.put(index, Arrays.copyOfRange(data, 1, data.length));
            }
        } else {
            Log.e(TAG, "Invalid Output2 data length: " + data.length);
        }
    }

    /**
     * Missing parameters default to 0. cardPresent is updated before the listener is called, so a
     * waiting SCard transmit sees the removal.
     */
    private void handleNotification() {
        byte[] data = characteristics.get(GattUuid.Notification).getValue();
        if(data == null || data.length <= 0) {
            Log.w(TAG, "Empty Notification data");
            return;
        }

        NotificationType notification = NotificationType.fromCode(data[0]);
        byte param1 = data.length >= 2 ? data[1] : 0;
        byte param2 = data.length >= 3 ? data[2] : 0;

        if(notification == NotificationType.CardStatus) {
            cardPresent = CardStatus.fromCode(param1).isKnownIn();
        }

        listener.onNotification(notification, param1, param2);
    }

    /**
     * Same layout as the single-frame header but without a status byte, so any totalSize of at
     * least 1 is accepted. Only a valid header moves the state to WAIT_FOR_RESPONSE, which lets
     * assembleResponse start stitching.
     */
    private void readProcess2Header() {
        synchronized (packetLock) {
            byte[] buffer = characteristics.get(GattUuid.Process2).getValue();
            if(buffer == null) {
                setTransmitError("Read null value from the Process2 characteristic");
            } else if(buffer.length == 4) {
                totalSize = (buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8);
                int indicator = buffer[2] & 0xFF;
                packetSize = buffer[3] & 0xFF;
                if(totalSize <= 0 || indicator != 1 || packetSize <= 0) {
                    setTransmitError("Invalid packet info (size=" + totalSize + ", ind=" + indicator + ", pack=" + packetSize + ")");
                } else {
                    packetCount = totalSize / packetSize;
                    lastPacketSize = totalSize % packetSize;
                    if (lastPacketSize == 0) {
                        lastPacketSize = packetSize;
                    } else {
                        packetCount++;
                    }
                    transmitState = TransmitState.WAIT_FOR_RESPONSE;
                }
            } else {
                setTransmitError("Read invalid response header size (" + buffer.length + ") from the Process2 characteristic");
            }
        }
    }

    /**
     * Called from onCharacteristicWrite after Prepare and after each Input write; every call
     * queues the next slice of up to 20 bytes. A 45-byte frame is written as 20, 20 and 5 bytes,
     * and the next call then requests the Process2 read.
     */
    private void writeNextInputPacket() {
        if(transmitState != TransmitState.WRITE_PREPARE && transmitState != TransmitState.WRITE_INPUT) {
            setTransmitError("Invalid state " + transmitState + " on write next input packet entry");
            return;
        }

        int packetCount = pendingData.length / 20;
        if(pendingData.length % 20 != 0) {
            packetCount++;
        }

        if(writeOffset < pendingData.length) {
            int packetSize = 20;
            if(pendingData.length - writeOffset < packetSize) {
                packetSize = pendingData.length - writeOffset;
            }

            byte[] packet = Arrays.copyOfRange(pendingData, writeOffset, writeOffset + packetSize);

            if (writeCharacteristic(GattUuid.Input, packet)) {
                // The offset moves on only when the write was queued, so a failed chunk is not
                // skipped.
                writeOffset += packetSize;
                transmitState = TransmitState.WRITE_INPUT;
            } else {
                setTransmitError("Write Input characteristic value failed");
            }
            return;
        }

        if (!readCharacteristic(GattUuid.Process2)) {
            setTransmitError("Read Process2 characteristic value failed");
        } else {
            transmitState = TransmitState.READ_PROCESS2;
        }
    }

    //region bluetooth callbacks
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
        // A non-success status is only logged; the action is still chosen by newState.
        super.onConnectionStateChange(gatt, status, newState);

        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onConnectionStateChange: status " + status);
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.i(TAG, "Connected to GATT server");
                        boolean available = gatt.discoverServices();
                        Log.i(TAG, "Attempting to start service discovery: " + available);
                        if (!available) {
                            Log.e(TAG, "Start service discovery failed");
                            return;
                        }

                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.i(TAG, "Disconnected from GATT server");
                        connected = false;

                        // The GATT object from the callback is closed, since the field may already
                        // be null after disconnect.
                        listener.onShutdown();
                        gatt.close();
                        break;
                }
            }
        });
    }

    /**
     * Static and synchronized, so the lock is the class, shared by all instances. The first time
     * the service is missing for an address, it refreshes the cache and disconnects, and returns
     * true so no error is reported; later misses for that address return false.
     */
    private static synchronized boolean resetGattCache(BluetoothGatt gatt) {
        boolean result = false;
        if(!resetAddresses.contains(gatt.getDevice().getAddress())) {
            Log.w(TAG, "Reset GATT cache");
            resetAddresses.add(gatt.getDevice().getAddress());
            BluetoothUtil.refreshGatt(gatt);
            gatt.disconnect();
            result = true;
        }
        return result;
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService pairedService = gatt.getService(SERVICE_UUID);
                    if (pairedService == null) {
                        if(!resetGattCache(gatt)) {
                            Log.e(TAG, "Tunnel service not found");
                            listener.onError("Tunnel service not found");
                        }
                        return;
                    }

                    // Characteristics whose UUID is not a GattUuid value are ignored.
                    for (BluetoothGattCharacteristic characteristic : pairedService.getCharacteristics()) {
                        for (GattUuid gattUuid : GattUuid.values()) {
                            if (gattUuid.getUuid().equals(characteristic.getUuid())) {
                                characteristics.put(gattUuid, characteristic);
                                break;
                            }
                        }
                    }

                    // If any expected characteristic is missing, setup stops without a listener
                    // error and connected stays false.
                    for (GattUuid gattUuid : GattUuid.values()) {
                        if (!characteristics.containsKey(gattUuid)) {
                            Log.e(TAG, "Characteristic " + gattUuid + " could not be found.");
                            return;
                        }
                    }

                    if(!gatt.setCharacteristicNotification(characteristics.get(GattUuid.Notification), true)) {
                        Log.e(TAG, "Failed notification enable for the Notification characteristic");
                        return;
                    }

                    if(!gatt.setCharacteristicNotification(characteristics.get(GattUuid.Output2), true)) {
                        Log.e(TAG, "Failed notification enable for the Output2 characteristic");
                        return;
                    }

                    notificationDescriptor = characteristics.get(GattUuid.Notification).getDescriptor(CLIENT_CONFIG_UUID);
                    if (notificationDescriptor == null) {
                        Log.e(TAG, "Descriptor for notification is null");
                        return;
                    }

                    output2Descriptor = characteristics.get(GattUuid.Output2).getDescriptor(CLIENT_CONFIG_UUID);
                    if (output2Descriptor == null) {
                        Log.e(TAG, "Descriptor for output2 is null");
                        return;
                    }

                    if(!enableNotification(gatt, notificationDescriptor)) {
                        Log.e(TAG, "Failed notification enable for the Notification characteristic");
                        return;
                    }

                    Log.d(TAG, "onServicesDiscovered successful");
                }
            });
        }
    }

    /**
     * setCharacteristicNotification only enables delivery on this side; writing
     * ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks the peripheral to send
     * them.
     */
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if(characteristic == characteristics.get(GattUuid.Output2)) {
            readOutput2();
        } else if(characteristic == characteristics.get(GattUuid.Notification)) {
            handleNotification();
        } else {
            Log.e(TAG, "unknown characteristic has changed");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (characteristic == characteristics.get(GattUuid.Indication)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                resetIndicationState();
            } else {
                setIndicationError("Write Indication characteristic returns error " + status);
            }
        } else if (characteristic == characteristics.get(GattUuid.Transmit)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                transmitState = TransmitState.WAIT_FOR_RESPONSE;
            } else {
                setTransmitError("Write Transmit characteristic returns error " + status);
                // Only status 14 also raises a listener error.
                if(status == 14) {
                    listener.onError("An Error occurred. Please repair your device.");
                }
            }
        } else if (characteristic == characteristics.get(GattUuid.Prepare)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNextInputPacket();
            } else {
                setTransmitError("Write Prepare characteristic returns error " + status);
            }
        } else if (characteristic == characteristics.get(GattUuid.Input)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeNextInputPacket();
            } else {
                setTransmitError("Write Input characteristic returns error " + status);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (characteristic == characteristics.get(GattUuid.Process2)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readProcess2Header();
            } else {
                setTransmitError("Read Process2 characteristic returns error " + status);
            }
        }
    }

    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "failed to write gatt descriptor");
            gatt.disconnect();
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (descriptor == notificationDescriptor) {
                    if(!enableNotification(gatt, output2Descriptor)) {
                        Log.e(TAG, "Failed output2 enable for the Notification characteristic");
                        return;
                    }
                } else if(descriptor == output2Descriptor) {
                    connected = true;
                    listener.onConnected();
                } else {
                    Log.e(TAG, "unknown characteristic");
                }
            }
        });
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);

        if(status == BluetoothGatt.GATT_SUCCESS) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    listener.onRssi(rssi);
                }
            });
        } else {
            Log.e(TAG, "Read remote RSSI failed with status " + status);
        }
    }
    //endregion

    enum TransmitState {
        /**
         * Single-frame sends move from WRITE_TRANSMIT to WAIT_FOR_RESPONSE to READY. Multi-frame
         * sends move from WRITE_PREPARE through WRITE_INPUT and READ_PROCESS2 to WAIT_FOR_RESPONSE
         * and then READY. Any step may end in FAILED, which lasts until the next send sets a new
         * state.
         */
        READY,
        WRITE_TRANSMIT,
        WRITE_PREPARE,
        WRITE_INPUT,
        READ_PROCESS2,
        WAIT_FOR_RESPONSE,
        FAILED
    }

    enum IndicationState {
        /**
         * sendIndication sets WRITE_INDICATION, and the write callback moves it to READY or
         * FAILED.
         */
        READY,
        WRITE_INDICATION,
        FAILED
    }
}
