/*
 * Represents one AirID Bluetooth reader as a smartcard terminal and caches its state: card
 * presence, battery, USB cable, signal, settings, descriptor, bonded devices and encryption. The
 * GattTunnel drives this state through the ProtocolListener callbacks. Notifications update fields
 * under the object monitor, and work that sends commands and waits for responses goes to a
 * single-thread executor, so those requests run one after another. The connection sequence runs
 * from onConnected, which requests the encryption status, to the EncryptionSwitched notification,
 * which sets up the key and, on the first switch after connecting, runs the initial reads that
 * finally set ready. connect, isCardPresent and the wait methods all depend on ready and on the
 * card status.
 */
package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import de.lanbera.airiddriverandroid.protocol.CommandFactory;
import de.lanbera.airiddriverandroid.protocol.CommandType;
import de.lanbera.airiddriverandroid.protocol.GattTunnel;
import de.lanbera.airiddriverandroid.protocol.MobDeviceCommand;
import de.lanbera.airiddriverandroid.protocol.NotificationType;
import de.lanbera.airiddriverandroid.protocol.ProtocolListener;
import de.lanbera.airiddriverandroid.protocol.Response;
import de.lanbera.airiddriverandroid.protocol.ResponseStatus;
import de.lanbera.airiddriverandroid.c.BluetoothUtil;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AirIdTerminal extends CardTerminal implements ProtocolListener
{
    private final static String tag = AirIdTerminal.class.getSimpleName();
    /**
     * Has a single thread, so queued read sequences never overlap and commands go out in
     * submission order.
     */
    private final ExecutorService executor;
    /**
     * Is filled by readWorkingTimeRanges through parseTable.
     */
    private final ScheduleTable workingTimeRanges;
    private final SettingsManager settings;
    private final Context context;
    private final BluetoothDevice device;
    private final String deviceName;
    private final String address;
    private final GattTunnel connection;
    private Card card;
    private CardTerminalListener listener = null;
    /**
     * Starts as Out. Only a status whose isKnownIn() is true counts as a present card.
     */
    private CardStatus cardStatus = CardStatus.Out;
    /**
     * A value of -1 means not read yet. The same holds for usbCableStatus, signalStrength and
     * bondedCount below.
     */
    private byte batteryLevel = -1;
    private CardOsType cardInfo = CardOsType.Unknown;
    private SettingsManager.EncryptionSetting encryption = SettingsManager.EncryptionSetting.AES128;
    /**
     * Stays null until a descriptor read succeeds. A listener registered earlier receives null.
     */
    private DeviceInfo descriptor = null;
    private short usbCableStatus = -1;
    private short signalStrength = -1;
    private int bondedCount = -1;
    private SparseArray<String> bondedDeviceNames = new SparseArray<>();
    /**
     * ready is set only after the full initial read sequence on the executor has finished. The
     * wait loops poll it without holding the lock, so it is volatile.
     */
    private volatile boolean ready;
    /**
     * Is set by onConnected and cleared by the first EncryptionSwitched handling, so the initial
     * reads run once per connection. It is also cleared when the encryption status request fails
     * and on disconnect.
     */
    private boolean connected;

    protected AirIdTerminal(Context context, BluetoothDevice device)
    {
        this.context = context;
        this.device = device;
        this.deviceName = device.getName();
        this.address = device.getAddress();

        // The tunnel gets this as its listener, so callbacks can arrive as soon as it connects.
        this.connection = new GattTunnel(context, device, this);
        this.executor = Executors.newSingleThreadExecutor();

        this.settings = new SettingsManager(this);
        this.workingTimeRanges = new ScheduleTable(this);
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // shutdown refuses new tasks but lets tasks already queued still run. An exception
            // from release propagates once super.finalize has run.
            this.executor.shutdown();
            this.release();
        }
        finally
        {
            try
            {
                super.finalize();
            }
            catch (Throwable e)
            {
                Log.e(tag, "exception in super.finalize", e);
            }
        }
    }

    public synchronized void release()
    {
        if (this.card != null)
        {
            try
            {
                // Disconnects the card without reset. A failure there is logged and the tunnel is
                // still released.
                card.disconnect(false);
            }
            catch (CardException e)
            {
                Log.e(tag, "Exception while releasing", e);
            }
        }
        getConnection().release();
    }

    @Override
    public String getName()
    {
        // Falls back to "AirID " plus the address when the device reports no name, so the result
        // is never null.
        return this.deviceName != null ? this.deviceName : "AirID " + getAddress();
    }

    public String getAddress()
    {
        return address;
    }

    @Override
    public synchronized Card connect(String protocol) throws CardException
    {
        // Accepts only "T=0", "T=1", "T=CL" or "*". For example, with a card open under "T=1",
        // connect("T=1") returns that same card, while connect("*") throws because "*" differs
        // from "T=1".
        if (!protocol.equals("T=0") && !protocol.equals("T=1") && !protocol.equals("T=CL") && !protocol.equals("*"))
            throw new IllegalArgumentException();
        if (!isCardPresent())
            throw new CardNotPresentException("No card");
        if (this.card != null && !protocol.equals(this.card.getProtocol()))
            throw new CardException("Already connected with a different protocol " + this.card.getProtocol());
        if (this.card != null)
            return card;
        // A false result from the tunnel's connect is treated as the terminal having been
        // released.
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        this.card = new ReaderCard(this, protocol);
        return this.card;
    }

    @Override
    public synchronized boolean isCardPresent() throws CardException
    {
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        // Requires ready as well as the card status, so an inserted card reads as absent until the
        // initial read sequence has finished.
        return this.ready && getCardStatus().isKnownIn();
    }

    @Override
    public boolean waitForCardPresent(long timeoutMs) throws CardException
    {
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        if (timeoutMs < 0)
            throw new IllegalArgumentException("Timeout must not be negative");
        // Since negative timeouts are rejected, only 0 means wait forever. For example, with 500
        // the method returns false about 500 ms after start. Each pass checks for release and GATT
        // closure, so a lost link ends the wait with an exception instead of spinning.
        long start = System.currentTimeMillis();
        do
        {
            Thread.yield();
            if (getConnection().isReleased())
                throw new CardException("Terminal released");
            if (getConnection().isGattClosed())
                throw new CardException("Terminal closed");
            if (this.ready && getCardStatus().isKnownIn())
                return true;
        }
        while (timeoutMs <= 0 || System.currentTimeMillis() - start < timeoutMs);
        return false;
    }

    @Override
    public boolean waitForCardAbsent(long timeoutMs) throws CardException
    {
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        if (timeoutMs < 0)
            throw new IllegalArgumentException("Timeout must not be negative");
        // Polls the same way as waitForCardPresent, but succeeds once ready is set and the status
        // is no longer known-in.
        long start = System.currentTimeMillis();
        do
        {
            Thread.yield();
            if (getConnection().isReleased())
                throw new CardException("Terminal released");
            if (getConnection().isGattClosed())
                throw new CardException("Terminal closed");
            if (this.ready && !getCardStatus().isKnownIn())
                return true;
        }
        while (timeoutMs <= 0 || System.currentTimeMillis() - start < timeoutMs);
        return false;
    }

    public synchronized SettingsManager getSettings()
    {
        return this.settings;
    }

    Response sendCommand(CommandFactory commandType, byte... data)
    {
        // Callers treat a null response as failure and check the status before reading data.
        return getConnection().transmit(commandType, data);
    }

    public synchronized boolean isBonded()
    {
        // Checks the phone adapter's bonded set, not the reader's own bonding list.
        return BluetoothUtil.getAdapter(context).getBondedDevices().contains(this.device);
    }

    public boolean waitForReady(long timeoutMs) throws CardException
    {
        if (!getConnection().connect())
            throw new CardException("Terminal released");
        if (timeoutMs < 0)
            throw new IllegalArgumentException("Timeout must not be negative");
        // Polls like the card wait methods but looks only at ready. If the encryption status
        // request failed, ready never gets set, so the wait ends only by timeout or by the link
        // closing.
        long start = System.currentTimeMillis();
        do
        {
            Thread.yield();
            if (getConnection().isReleased())
                throw new CardException("Terminal released");
            if (getConnection().isGattClosed())
                throw new CardException("Terminal closed");
            if (this.ready)
                return true;
        }
        while (timeoutMs <= 0 || System.currentTimeMillis() - start < timeoutMs);
        return false;
    }

    synchronized void cardDisconnected(Card reader, boolean disconnecting)
    {
        // Acts only when reader is the current card. onShutdown passes card, which may be null,
        // and null == null still runs the teardown.
        if (this.card == reader)
        {
            this.card = null;
            setCardStatus(CardStatus.Out);

            if (disconnecting)
            {
                // Resets the link state to what a fresh connection expects: AES128, not ready and
                // not connected. The initial reads then wait for the next onConnected.
                setEncryption(SettingsManager.EncryptionSetting.AES128);
                this.ready = false;
                this.connected = false;
                getConnection().disconnect();
            }
        }
    }

    GattTunnel getConnection()
    {
        return connection;
    }

    @Override
    public synchronized void onConnected()
    {
        Log.v(tag, "Connected");
        this.connected = true;
        // Asks the reader to resend its encryption status. Its answer comes back as an
        // EncryptionSwitched notification, which drives the rest of the setup.
        this.executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                if (!requestRepeatEncryptionStatus())
                {
                    Log.e(tag, "Receive encryption status failed");
                    connected = false;
                }
            }
        });
    }

    @Override
    public synchronized void onShutdown()
    {
        Log.v(tag, "Disconnected");
        cardDisconnected(card, true);
    }

    @Override
    public synchronized void onNotification(NotificationType type, byte param1, byte param2)
    {
        Log.v(tag, "Notification=" + type + ": param1=" + param1 + ", param2=" + param2);
        switch (type)
        {
            case EncryptionSwitched:
                final SettingsManager.EncryptionSetting setting = SettingsManager.EncryptionSetting.fromCode(param1);
                // Applies the new setting at once under the lock. Key handling and the commands
                // are deferred to the executor.
                setEncryption(setting);

                this.executor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch (setting)
                        {
                            case AES256:
                                // Loads a key only when the tunnel is not already encrypted. The
                                // 32-byte buffer matches the AES-256 key length, and loadKey
                                // rejects a stored key of any other length.
                                if (!getConnection().isEncryptionReady())
                                {
                                    byte[] key = new byte[32];
                                    if (loadKey(key))
                                    {
                                        Log.i(tag, "Key successfully retrieved");
                                        getConnection().initEncryption(key);
                                    }
                                    else
                                    {
                                        Log.e(tag, "Retrieve key failed");
                                        // Marks the tunnel as needing a key when none is stored or
                                        // the stored one has the wrong length. A key that arrives
                                        // later is saved by onKeyChanged.
                                        getConnection().setKeyRequired(true);
                                    }
                                }
                                break;
                            case AES128:
                                getConnection().clearEncryption();
                                break;
                            default:
                                Log.w(tag, "Unhandled encryption status");
                                break;
                        }

                        // Reads the battery level on every encryption switch, before the
                        // first-connection check.
                        readBatteryLevel();
                        if (connected)
                        {
                            // Cleared before the reads start, so a second EncryptionSwitched
                            // arriving while they run does not repeat them.
                            connected = false; // read initial values only when first connected

                            // Every step is attempted even when an earlier one failed, and a
                            // failure is only reported. The order is device name, local time,
                            // settings, battery, descriptor, working time ranges, card status, USB
                            // cable status and bonded devices.
                            if (!sendComputerName())
                                listener.onError("Send computer name failed");
                            if (!sendLocalTime())
                                listener.onError("Send current local time failed");
                            if (!readSettings())
                                listener.onError("Receive settings failed");
                            if (!readBatteryLevel())
                                listener.onError("Receive battery level failed");
                            if (!readDeviceDescriptor())
                                listener.onError("Receive descriptor failed");
                            if (!readWorkingTimeRanges())
                                listener.onError("Receive WorkingTimeRanges failed");
                            // Only asks the reader to repeat its card status. The value is applied
                            // by the notification handling, not here.
                            if (!requestRepeatCardStatus())
                                listener.onError("Receive card status failed");
                            if (!requestRepeatUsbCableStatus())
                                listener.onError("Receive USB cable status failed");
                            if (!readBondedDevices())
                                listener.onError("Receive bonded devices failed");

                            // Set even when some of the steps failed, so ready means the sequence
                            // finished, not that every read succeeded.
                            ready = true;
                        }
                    }
                });
                break;

            case CardStatus:
                setCardStatus(CardStatus.fromCode(param1));
                // When the card leaves, the open card is marked disconnected and dropped without
                // calling cardDisconnected, so the Bluetooth link stays up.
                if (this.card != null && !getCardStatus().isKnownIn())
                {
                    ((ReaderCard)this.card).markDisconnected();
                    this.card = null;
                }
                // Reads card info only while a card is present. After removal, cardInfo keeps its
                // last value.
                this.executor.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getCardStatus().isKnownIn())
                        {
                            if (!readCardInfo())
                                Log.e(tag, "Receive card info failed");
                        }
                    }
                });
                break;

            case BatteryLevelChanged:
                setBatteryLevel(param1);
                break;

            case UsbCableStatus:
                setUsbCableStatus(param1);
                break;

            case SettingChanged:
                // Carries a raw id and level pair, in the same form as each entry read by
                // readSettings.
                getSettings().applyRaw(param1, param2);
                break;
        }
    }

    @Override
    public void onKeyExchangeStarted()
    {
        if (listener != null)
            listener.onKeyExchangeStarted();
    }

    @Override
    public void onKeyExchangeFinished(boolean success)
    {
        if (listener != null)
            listener.onKeyExchangeFinished(success);
    }

    @Override
    public synchronized void onKeyChanged(byte[] data)
    {
        // null data removes the stored key for this address, and non-null data replaces it.
        if (storeKey(data))
        {
            Log.i(tag, "Key successfully " + (data == null ? "deleted" : "stored"));
        }
        else
        {
            Log.e(tag, "Store key failed");
        }
    }

    @Override
    public synchronized void onRssi(int signalStrength)
    {
        // Maps dBm to 0..4 bars. For example, -45 gives 4, -50 gives 3, -65 gives 2 and -80 gives
        // 0, because each test is strictly greater than the threshold.
        if (signalStrength > -50)
            setSignalStrength((short)4);
        else if (signalStrength > -60)
            setSignalStrength((short)3);
        else if (signalStrength > -70)
            setSignalStrength((short)2);
        else if (signalStrength > -80)
            setSignalStrength((short)1);
        else
            setSignalStrength((short)0);
    }

    @Override
    public void onError(String message)
    {
        if (listener != null)
            listener.onError(message);
    }

    private String getDeviceModel()
    {
        return Build.MODEL;
    }

    private boolean requestRepeatCardStatus()
    {
        return getConnection().sendIndication(MobDeviceCommand.RepeatCardStatus);
    }

    private boolean requestRepeatUsbCableStatus()
    {
        return getConnection().sendIndication(MobDeviceCommand.RepeatUsbCableStatus);
    }

    private boolean requestRepeatEncryptionStatus()
    {
        return getConnection().sendIndication(MobDeviceCommand.RepeatEncryptionStatus);
    }

    private boolean readCardInfo()
    {
        Response r;
        r = sendCommand(CommandType.GetCardInfo);
        if (r != null && r.status == ResponseStatus.Success && r.data.length == 3)
        {
            // Expects exactly 3 bytes and ignores the first. Bytes 1 and 2 form a little-endian
            // code, so data {x, 0x01, 0x02} gives 0x0201.
            setCardInfo(CardOsType.fromCode((short)((r.data[1] & 0xff) | (r.data[2] & 0xff) << 8)));
            return true;
        }
        return false;
    }

    private boolean readBatteryLevel()
    {
        Response r;
        r = sendCommand(CommandType.GetBatteryLevel);
        // Requires exactly one byte, which is stored as a signed byte.
        if (r != null && r.status == ResponseStatus.Success && r.data.length == 1)
        {
            setBatteryLevel(r.data[0]);
            return true;
        }
        return false;
    }

    private boolean readDeviceDescriptor()
    {
        Response r;
        r = sendCommand(CommandType.GetDeviceDescriptor);
        if (r != null && r.status == ResponseStatus.Success)
        {
            // A null result from parse counts as failure, and the previous descriptor is kept.
            DeviceInfo info = DeviceInfo.parse(r.data);
            if (info != null)
            {
                setDescriptor(info);
                return true;
            }
        }
        return false;
    }

    private boolean readWorkingTimeRanges()
    {
        Response r;
        r = sendCommand(CommandType.GetWorkingTimeRanges);
        // Also fails when parseTable rejects the data.
        if (r != null && r.status == ResponseStatus.Success && workingTimeRanges.parseTable(r.data))
            return true;
        return false;
    }

    private boolean sendComputerName()
    {
        Response r;
        // Sends Build.MODEL encoded with the platform default charset.
        r = sendCommand(CommandType.SetMobDeviceName, getDeviceModel().getBytes());
        if (r != null && r.status == ResponseStatus.Success)
            return true;
        return false;
    }

    private boolean sendLocalTime()
    {
        Response r;

        Calendar now = Calendar.getInstance();
        // Counts minutes since the start of the week with Sunday as day 0, since DAY_OF_WEEK gives
        // Sunday as 1. For example, Tuesday 13:45 gives (3-1)*1440 + 13*60 + 45 = 3705, sent low
        // byte first as 0x79, 0x0E. The largest value, 10079 on Saturday at 23:59, fits in the two
        // bytes.
        int field = (now.get(Calendar.DAY_OF_WEEK) - 1) * 24 * 60 +
                now.get(Calendar.HOUR_OF_DAY) * 60 +
                now.get(Calendar.MINUTE);
        r = sendCommand(CommandType.SetLocalTime, (byte)(field & 0xff), (byte)((field >> 8) & 0xff));
        if (r != null && r.status == ResponseStatus.Success)
            return true;
        return false;
    }

    private boolean readSettings()
    {
        Response r;
        r = sendCommand(CommandType.GetSettings);
        if (r != null && r.status == ResponseStatus.Success)
        {
            // The data is read as id and level pairs, and an odd trailing byte is ignored. For
            // example, 5 bytes give 2 pairs.
            int pairCount = r.data.length / 2;
            for (int i = 0; i < pairCount; ++i)
            {
                byte settingId = r.data[2 * i];
                byte level = r.data[2 * i + 1];
                getSettings().applyRaw(settingId, level);
            }
            return true;
        }
        return false;
    }

    private boolean readBondedDevices()
    {
        Response r;
        r = sendCommand(CommandType.GetBondedDevices);
        if (r != null && r.status == ResponseStatus.Success && r.data.length >= 1)
        {
            // The first byte is the bonded count. It is passed on as sent and may differ from the
            // number of records parsed.
            int bondedCount = r.data[0] & 0xff;
            SparseArray<String> bondedNames = new SparseArray<>();
            int p = 1;
            // Each record is an id byte, a length byte and that many name bytes. For example, {2,
            // 1, 3, 'a', 'b', 'c', 2, 0} gives a count of 2 and the names {1: "abc", 2:
            // "Unknown"}. A single leftover byte is ignored.
            while (p + 2 <= r.data.length)
            {
                final int id = r.data[p++] & 0xff;
                // The length is an unsigned byte, so names of up to 255 bytes are read.
                final int len = r.data[p++] & 0xff;
                if (p + len > r.data.length)
                {
                    Log.e(tag, "Invalid response data of RPC_METHOD_GET_BOND_IDX_PREFNAME_LIST");
                    // A record that runs past the end fails the whole read, and nothing is
                    // published.
                    return false;
                }
                String name = new String(Arrays.copyOfRange(r.data, p, p + len));
                p += len;
                if (name.isEmpty())
                    name = "Unknown";
                bondedNames.put(id, name);
            }
            setBondedDevices(bondedNames, bondedCount);
            return true;
        }
        return false;
    }

    public synchronized void setListener(CardTerminalListener listener)
    {
        this.listener = listener;
        // Replays the current cached values at once, so a new listener starts with the full state
        // instead of waiting for changes. Encryption is not replayed, and a null listener throws
        // here.
        this.listener.onBatteryLevelChanged(this.batteryLevel);
        this.listener.onCardInfoChanged(this.cardInfo);
        this.listener.onDescriptorChanged(this.descriptor);
        this.listener.onSignalStrengthChanged(this.signalStrength);
        this.listener.onUsbCableStatusChanged(this.usbCableStatus);
        this.listener.onCardStatusChanged(this.cardStatus);
        this.listener.onBondedDevicesChanged(this.bondedDeviceNames, this.bondedCount);
    }

    private synchronized void setCardStatus(CardStatus status)
    {
        // Notifies only on a real change. The other setters follow the same rule, except
        // setDescriptor and setBondedDevices, which always notify.
        if (this.cardStatus != status)
        {
            this.cardStatus = status;
            if (this.listener != null)
                this.listener.onCardStatusChanged(this.cardStatus);
        }
    }

    private CardStatus getCardStatus()
    {
        return this.cardStatus;
    }

    private synchronized void setBatteryLevel(byte level)
    {
        if (this.batteryLevel != level)
        {
            this.batteryLevel = level;
            if (this.listener != null)
                this.listener.onBatteryLevelChanged(this.batteryLevel);
        }
    }

    private synchronized void setCardInfo(CardOsType info)
    {
        if (!Objects.equals(this.cardInfo, info))
        {
            this.cardInfo = info;
            if (this.listener != null)
                this.listener.onCardInfoChanged(this.cardInfo);
        }
    }

    private synchronized void setEncryption(SettingsManager.EncryptionSetting encryption)
    {
        if (this.encryption != encryption)
        {
            this.encryption = encryption;
            if (this.listener != null)
                this.listener.onEncryptionChanged(this.encryption);
        }
    }

    private synchronized void setDescriptor(DeviceInfo descriptor)
    {
        this.descriptor = descriptor;
        if (this.listener != null)
            this.listener.onDescriptorChanged(descriptor);
    }

    private synchronized void setUsbCableStatus(short status)
    {
        if (this.usbCableStatus != status)
        {
            this.usbCableStatus = status;
            if (this.listener != null)
                this.listener.onUsbCableStatusChanged(this.usbCableStatus);
        }
    }

    private synchronized void setSignalStrength(short signalStrength)
    {
        if (this.signalStrength != signalStrength)
        {
            this.signalStrength = signalStrength;
            if (this.listener != null)
                this.listener.onSignalStrengthChanged(this.signalStrength);
        }
    }

    private synchronized void setBondedDevices(SparseArray<String> bondedDeviceNames, int bondedCount)
    {
        this.bondedDeviceNames = bondedDeviceNames;
        this.bondedCount = bondedCount;
        if (this.listener != null)
            this.listener.onBondedDevicesChanged(bondedDeviceNames, bondedCount);
    }

    private boolean storeKey(byte[] value)
    {
        // Stores keys per device address, Base64-encoded, in private shared preferences. commit
        // writes synchronously and returns whether the write succeeded.
        SharedPreferences prefs = this.context.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null)
            editor.remove(address);
        else
            editor.putString(address, Base64.encodeToString(value, Base64.DEFAULT));
        return editor.commit();
    }

    private boolean loadKey(byte[] value)
    {
        SharedPreferences prefs = this.context.getSharedPreferences("AirIdKeys", Context.MODE_PRIVATE);
        String encoded = prefs.getString(address, null);
        if (encoded != null)
        {
            byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
            // Fills the caller's buffer only when the decoded length matches it exactly. Otherwise
            // the buffer is left untouched and false is returned.
            if (decoded.length == value.length)
            {
                System.arraycopy(decoded, 0, value, 0, decoded.length);
                return true;
            }
            else
            {
                Log.e(tag, "Loaded key with invalid length: " + decoded.length);
            }
        }
        return false;
    }
}
