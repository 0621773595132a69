// Stand-in for the AirID reader device (a Bluetooth LE peripheral), for runs under Robolectric.
package de.lanbera.airid.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import de.lanbera.airiddriverandroid.c.ByteArrays;
import de.lanbera.airiddriverandroid.protocol.CryptoUtil;
import de.lanbera.airiddriverandroid.protocol.GattTunnel;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the AirID reader device: a Bluetooth LE peripheral that speaks the GATT tunnel
 * protocol GattTunnel talks, joined to the app through Robolectric's Bluetooth shadows. It is
 * paired as a bonded LE device, offers the tunnel service on each new GATT connection and wraps the
 * app's BluetoothGattCallback, so it sees every write and read and answers each on its own thread a
 * little later (one connection interval), as a real link does. It frames responses, keeps an AES256 key per phone after an
 * X25519 key exchange, and has a card slot whose card answers the SCard commands.
 */
public class ReaderDevice {

    /** What sits in the card slot. */
    public interface Card {
        byte[] getAtr();

        short getOsType();

        byte[] transmit(byte[] apdu);
    }

    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PREPARE = 1, INPUT = 2, PROCESS2 = 3, OUTPUT2 = 4, TRANSMIT = 7, NOTIFICATION = 8, INDICATION = 9;
    private static final int PACKET_SIZE = 19;
    private static final byte SUCCESS = 0, UNKNOWN_METHOD = 2, METHOD_FAILURE = 3, DECRYPT_FAILURE = 4, KEY_NOT_SET = 6,
            ENCRYPTED_METHOD_NOT_SPECIFIED = 8;

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothDevice device;
    private final byte[] serial;
    private final Map<String, byte[]> keys = new HashMap<>();
    private final Map<Byte, Byte> settings = new LinkedHashMap<>();
    private byte[] pendingKey;
    private boolean inRange = true;
    private byte battery = 80;
    private byte usbCable = 0;
    private String phoneName;
    private Card card;
    private Link link;

    /**
     * Pairs a new reader with the phone: the adapter is switched on and the reader becomes a bonded
     * LE device. The serial is the 10 digits of the name, as the reader's label shows them.
     */
    public static ReaderDevice pair(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return new ReaderDevice(device, name.substring(name.length() - 10));
    }

    private ReaderDevice(BluetoothDevice device, String serialDigits) {
        this.device = device;
        this.serial = new byte[5];
        for (int i = 0; i < 5; i++) {
            serial[i] = (byte) Integer.parseInt(serialDigits.substring(2 * i, 2 * i + 2), 16);
        }
        settings.put((byte) 1, (byte) 1);
        settings.put((byte) 7, (byte) 1); // encryption: AES256
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public synchronized String getPhoneName() {
        return phoneName;
    }

    /** The reader forgets the key of every phone, as after a factory reset. */
    public synchronized void forgetKeys() {
        keys.clear();
    }

    public synchronized void insert(Card card) {
        this.card = card;
        notifyApp(1, 6, 0);
    }

    public synchronized void remove() {
        this.card = null;
        notifyApp(1, 1, 0);
    }

    public synchronized void setBattery(int level) {
        battery = (byte) level;
        notifyApp(7, level, 0);
    }

    public synchronized void setUsbCable(int status) {
        usbCable = (byte) status;
        notifyApp(6, status, 0);
    }

    /** A setting changed on the reader itself, for example through its buttons. */
    public synchronized void changeSetting(int type, int value) {
        settings.put((byte) type, (byte) value);
        notifyApp(5, type, value);
    }

    /** The reader goes out of range: the link drops and new connections are not answered. */
    public synchronized void goAway() {
        inRange = false;
        dropLink();
    }

    private synchronized void dropLink() {
        if (link != null) {
            final Link gone = link;
            link = null;
            later(() -> shadowOf(gone.gatt).notifyDisconnection(device.getAddress()));
        }
    }

    /** Stops the reader's thread; the end of a run. */
    public void shutdown() {
        thread.shutdownNow();
    }

    private synchronized void onNewGattConnection(BluetoothGatt gatt) {
        if (!inRange) return;
        Link newLink = new Link(gatt);
        link = newLink;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(newLink.service);
        shadow.allowCharacteristicNotification(newLink.characteristics.get(NOTIFICATION));
        shadow.allowCharacteristicNotification(newLink.characteristics.get(OUTPUT2));
        newLink.app = shadow.getGattCallback();
        shadow.setGattCallback(newLink);
        later(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void later(Runnable runnable) {
        if (!thread.isShutdown()) thread.schedule(runnable, 10, TimeUnit.MILLISECONDS);
    }

    private synchronized void notifyApp(int type, int param1, int param2) {
        if (link != null) link.send(link.characteristics.get(NOTIFICATION), new byte[] {(byte) type, (byte) param1, (byte) param2});
    }

    private boolean aes256() {
        return settings.get((byte) 7) == 1;
    }

    private String phone() {
        return String.valueOf(BluetoothAdapter.getDefaultAdapter().getAddress());
    }

    /** Answers one request of the tunnel: the status byte, then the data. */
    private synchronized byte[] handle(byte[] request) {
        byte[] key = keys.get(phone());
        boolean encrypted = request.length > 0 && request[0] == (byte) 0xFF;
        byte[] plain = request;
        if (encrypted) {
            if (key == null) return new byte[] {KEY_NOT_SET};
            try {
                plain = aes(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(request, 1, request.length));
            } catch (Exception e) {
                return new byte[] {DECRYPT_FAILURE};
            }
        } else if (aes256() && (request.length == 0 || request[0] != 3)) {
            return new byte[] {ENCRYPTED_METHOD_NOT_SPECIFIED};
        }
        byte[] answer = command(plain);
        if (encrypted && answer[0] == SUCCESS && answer.length > 1) {
            try {
                byte[] data = aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOfRange(answer, 1, answer.length));
                answer = ByteArrays.concat(new byte[] {SUCCESS}, data);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return answer;
    }

    private byte[] command(byte[] plain) {
        byte[] args = Arrays.copyOfRange(plain, 1, plain.length);
        switch (plain[0]) {
            case 1: // GetDeviceDescriptor
                return ok(descriptor());
            case 2: // SCard
                return scard(args[0], Arrays.copyOfRange(args, 1, args.length));
            case 3: // ExchangeKey: base point and the phone's public key
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                CryptoUtil.clampKey(secret);
                byte[] publicKey = new byte[32];
                CryptoUtil.deriveKey(publicKey, secret, Arrays.copyOfRange(args, 0, 32));
                pendingKey = new byte[32];
                CryptoUtil.deriveKey(pendingKey, secret, Arrays.copyOfRange(args, 32, 64));
                return ok(publicKey);
            case 4: // SetMobDeviceName
                phoneName = new String(args);
                return ok();
            case 5: // GetBatteryLevel
                return ok(battery);
            case 6: // GetCardInfo
                if (card == null) return new byte[] {METHOD_FAILURE};
                return ok((byte) 0, (byte) card.getOsType(), (byte) (card.getOsType() >> 8));
            case 8: // GetSettings
                ByteArrayOutputStream pairs = new ByteArrayOutputStream();
                for (Map.Entry<Byte, Byte> setting : settings.entrySet()) {
                    pairs.write(setting.getKey());
                    pairs.write(setting.getValue());
                }
                return ok(pairs.toByteArray());
            case 10: // SetLocalTime: minutes since Sunday 00:00, kept by the reader's own clock
                return ok();
            case 11: // GetWorkingTimeRanges: Monday to Friday 08:00 to 18:00, the weekend unset
                byte[] table = new byte[28];
                for (int day = 0; day < 7; day++) {
                    int from = day < 5 ? 480 : 0xFFFF, to = day < 5 ? 1080 : 0xFFFF;
                    table[day * 4] = (byte) (from >> 8);
                    table[day * 4 + 1] = (byte) from;
                    table[day * 4 + 2] = (byte) (to >> 8);
                    table[day * 4 + 3] = (byte) to;
                }
                return ok(table);
            case 14: // GetBondedDevices: one slot, this phone
                byte[] name = String.valueOf(phoneName).getBytes();
                return ok(ByteArrays.concat(new byte[] {1, 0, (byte) name.length}, name));
            default:
                return new byte[] {UNKNOWN_METHOD};
        }
    }

    private byte[] scard(byte readerCommand, byte[] payload) {
        switch (readerCommand) {
            case 1: // Reset
                return card == null ? new byte[] {METHOD_FAILURE} : ok(card.getAtr());
            case 4: // Shutdown
                return ok();
            case 5: // APDU
                return card == null ? new byte[] {METHOD_FAILURE} : ok(card.transmit(payload));
            default:
                return new byte[] {UNKNOWN_METHOD};
        }
    }

    private byte[] descriptor() {
        byte[] mac = new byte[6];
        String[] parts = device.getAddress().split(":");
        for (int i = 0; i < 6; i++) mac[5 - i] = (byte) Integer.parseInt(parts[i], 16);
        byte[] entries = ByteArrays.concat(entry("Serial", serial), ByteArrays.concat(entry("MAC", mac),
                ByteArrays.concat(entry("Hardware", "1.0".getBytes()), entry("Firmware", "2.4.1".getBytes()))));
        return ByteArrays.concat(new byte[] {(byte) entries.length}, entries);
    }

    private static byte[] entry(String description, byte[] value) {
        byte[] d = description.getBytes();
        byte[] head = {(byte) (2 + d.length + value.length), (byte) d.length};
        return ByteArrays.concat(ByteArrays.concat(head, d), ByteArrays.concat(new byte[] {(byte) value.length}, value));
    }

    private synchronized void indication(byte[] value) {
        switch (value[0]) {
            case 1: // RepeatCardStatus
                notifyApp(1, card == null ? 1 : 6, 0);
                break;
            case 3: // RepeatEncryptionStatus
                notifyApp(3, aes256() ? 1 : 0, 0);
                break;
            case 5: // SetSetting
                changeSetting(value[1], value[2]);
                break;
            case 6: // RepeatUsbCableStatus
                notifyApp(6, usbCable, 0);
                break;
            case 7: // SaveEncryptionKey
                if (pendingKey != null) keys.put(phone(), pendingKey);
                pendingKey = null;
                break;
            case 8: // PostDisconnection
                dropLink();
                break;
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] ok(byte... data) {
        return ByteArrays.concat(new byte[] {SUCCESS}, data);
    }

    /**
     * One GATT connection: the tunnel service and the wrapper around the app's callback. Every
     * callback reaches the app on the reader's thread.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattService service = new BluetoothGattService(GattTunnel.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final Map<Integer, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        BluetoothGattCallback app;
        ByteArrayOutputStream input;
        int inputLength;
        byte[][] pendingPackets;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            for (int code = 1; code <= 9; code++) {
                int properties = 0;
                if (code == PREPARE || code == INPUT || code == TRANSMIT || code == INDICATION) properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
                if (code == PROCESS2) properties = BluetoothGattCharacteristic.PROPERTY_READ;
                if (code == NOTIFICATION || code == OUTPUT2) properties = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", code)), properties,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(characteristic);
                characteristics.put(code, characteristic);
            }
        }

        private int codeOf(BluetoothGattCharacteristic characteristic) {
            return (int) (characteristic.getUuid().getMostSignificantBits() >>> 32);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(() -> app.onConnectionStateChange(gatt, status, newState));
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (ReaderDevice.this) {
                    if (link == this) link = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue().clone();
            final int code = codeOf(characteristic);
            later(() -> {
                byte[] answer = null;
                switch (code) {
                    case TRANSMIT: // one frame: length, then the request
                        int length = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                        answer = handle(Arrays.copyOfRange(value, 2, 2 + length));
                        break;
                    case PREPARE:
                        inputLength = (value[0] & 0xff) | (value[1] & 0xff) << 8;
                        input = new ByteArrayOutputStream();
                        break;
                    case INPUT:
                        input.write(value, 0, value.length);
                        if (input.size() >= inputLength) {
                            byte[] stream = handle(input.toByteArray());
                            characteristics.get(PROCESS2).setValue(new byte[] {(byte) stream.length, (byte) (stream.length >> 8), 1, PACKET_SIZE});
                            pendingPackets = packets(stream);
                        }
                        break;
                    case INDICATION:
                        app.onCharacteristicWrite(gatt, characteristic, status);
                        indication(value);
                        return;
                }
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (answer != null) {
                    // A single frame's answer starts with its own header: total size, 1, packet size.
                    int total = answer.length + 4;
                    sendPackets(packets(ByteArrays.concat(new byte[] {(byte) total, (byte) (total >> 8), 1, PACKET_SIZE}, answer)));
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            later(() -> {
                app.onCharacteristicRead(gatt, characteristic, value, status);
                if (codeOf(characteristic) == PROCESS2 && pendingPackets != null) {
                    sendPackets(pendingPackets);
                    pendingPackets = null;
                }
            });
        }

        private byte[][] packets(byte[] stream) {
            int count = (stream.length + PACKET_SIZE - 1) / PACKET_SIZE;
            byte[][] packets = new byte[count][];
            for (int i = 0; i < count; i++) {
                byte[] chunk = Arrays.copyOfRange(stream, i * PACKET_SIZE, Math.min(stream.length, (i + 1) * PACKET_SIZE));
                packets[i] = ByteArrays.concat(new byte[] {(byte) i}, chunk);
            }
            return packets;
        }

        private void sendPackets(byte[][] packets) {
            for (byte[] packet : packets) send(characteristics.get(OUTPUT2), packet);
        }

        void send(BluetoothGattCharacteristic characteristic, byte[] value) {
            later(() -> {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            });
        }
    }
}
