/*
 * Finds AirID readers over Bluetooth and presents each one as a CardTerminal, keeping one cached
 * AirIdTerminal per BluetoothDevice. Discovery has two forms: list scans for a fixed three seconds
 * and returns every terminal seen, and findTerminal returns a Future that is completed by the
 * first terminal with a matching name. Both go through startScan, which stops the current scanner,
 * creates a new BluetoothScanner and wraps the caller's ScanCallback in a DeviceScanListener. That
 * listener resolves each reported device to its cached terminal, passes on the RSSI and forwards
 * the terminal. releaseAll stops scanning, releases every cached terminal and empties the cache.
 */
package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import de.lanbera.airiddriverandroid.scanner.BluetoothScanner;
import de.lanbera.airiddriverandroid.c.BinarySemaphore;
import de.lanbera.airiddriverandroid.c.SimpleFuture;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

public class AirIdCardTerminals extends CardTerminals
{
    private final static String tag = AirIdCardTerminals.class.getSimpleName();
    private final Context context;
    /**
     * Holds one terminal per device, so repeated sightings and later scans hand out the same
     * object. It is guarded by locking the map itself, not this.
     */
    private final HashMap<BluetoothDevice, AirIdTerminal> terminalsByDevice;
    /**
     * Serializes reads and writes of scanner in startScan and stopScan, which do not hold the
     * object monitor.
     */
    private final BinarySemaphore lock = new BinarySemaphore(false);
    /**
     * Is null while no scan runs. stopScan resets it after stopping the scanner.
     */
    private BluetoothScanner scanner = null;

    protected AirIdCardTerminals(Context context)
    {
        this.context = context;
        this.terminalsByDevice = new HashMap<>();
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // Errors from releaseAll are logged and not rethrown, so super.finalize still runs.
            this.releaseAll();
        }
        catch (Throwable e)
        {
            Log.e(tag, "exception occurred in finalize", e);
        }
        finally
        {
            try
            {
                super.finalize();
            }
            catch (Throwable e)
            {
                Log.e(tag, "exception occurred in super.finalize", e);
            }
        }
    }

    public synchronized void releaseAll()
    {
        // Stops the scan before clearing the map, so the scan does not keep feeding the map that
        // is being emptied.
        stopScan();
        synchronized (this.terminalsByDevice)
        {
            Collection<AirIdTerminal> set = this.terminalsByDevice.values();
            Iterator<AirIdTerminal> iter = set.iterator();
            while (iter.hasNext())
                iter.next().release();
            this.terminalsByDevice.clear();
        }
    }

    @Override
    public synchronized List<CardTerminal> list(State state)
    {
        // Uses a Set because the scanner reports a device on every sighting. Terminals are cached
        // per device, so duplicates collapse to one entry.
        final Set<AirIdTerminal> found = new HashSet<>();
        // The state argument is not used. Every terminal seen during the window is returned,
        // whether or not a card is present.
        this.startScan(new ScanCallback() {
            @Override
            public void onDeviceFound(AirIdTerminal terminal)
            {
                found.add(terminal);
            }

            @Override
            public void onScanFinished()
            {
                // ignore
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                Log.e(tag, "onScanFailed: " + errorCode);
            }
        }, BluetoothScanner.ScanStrategy.defaultStrategy);

        try
        {
            // Blocks the caller for the whole scan window. If the thread is interrupted, the
            // interrupt flag is restored and whatever was found so far is returned.
            Thread.sleep(3000);
        }
        catch (InterruptedException e)
        {
            Log.e(tag, "Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }

        this.stopScan();
        List<CardTerminal> list = new ArrayList<>(found.size());
        list.addAll(found);

        return list;
    }

    public Future<AirIdTerminal> findTerminal(final String name, BluetoothScanner.ScanStrategy... strategies)
    {
        // Stops the scan when the future completes, whether it succeeds or is cancelled.
        final SimpleFuture<AirIdTerminal> future = new SimpleFuture<>(new SimpleFuture.CompletionListener()
        {
            @Override
            public void onCompleted(boolean success)
            {
                stopScan();
            }
        });

        this.startScan(new ScanCallback() {
            @Override
            public void onDeviceFound(AirIdTerminal terminal)
            {
                // AirIdTerminal.getName never returns null, because it falls back to "AirID " plus
                // the address. A null name therefore never matches.
                if (Objects.equals(terminal.getName(), name))
                    future.complete(terminal);
            }

            @Override
            public void onScanFinished()
            {
                // If the scan ends without a match, the future ends cancelled instead of being
                // completed with a value.
                future.cancel(true);
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                Log.e(tag, "onScanFailed: " + errorCode);
                future.cancel(true);
            }
        }, strategies);

        return future;
    }

    @Override
    public boolean waitForChange(long timeoutMs) throws CardException
    {
        // No change notification is offered. Callers poll with list or with the terminal's wait
        // methods.
        throw new UnsupportedOperationException();
    }

    public void startScan(ScanCallback cb, BluetoothScanner.ScanStrategy... strategies)
    {
        // Stops any running scanner before the field is overwritten, so the old scanner is not
        // left running unreferenced.
        stopScan();
        this.lock.acquire();
        this.scanner = BluetoothScanner.create(this.context, new DeviceScanListener(cb), strategies);
        this.lock.release();
        // create may return null. In that case no scan starts and the callback is never invoked.
        // start is called outside the lock.
        if (this.scanner != null)
            this.scanner.start();
    }

    public void stopScan()
    {
        this.lock.acquire();
        if (this.scanner != null)
        {
            this.scanner.stop();
            this.scanner = null;
        }
        this.lock.release();
    }

    private class DeviceScanListener implements de.lanbera.airiddriverandroid.scanner.ScanListener
    {
        private final ScanCallback callback;

        private DeviceScanListener(ScanCallback callback)
        {
            this.callback = callback;
        }

        @Override
        public void onError(int code)
        {
            this.callback.onScanFailed(code);
        }

        @Override
        public void onFinished(boolean byUser)
        {
            this.callback.onScanFinished();
        }

        @Override
        public void onDevice(BluetoothDevice device, Integer rssi, byte[] eirData, long timestamp)
        {
            String address = device.getAddress();
            AirIdTerminal terminal;
            // Locks the map, as releaseAll does while it clears it.
            synchronized (terminalsByDevice)
            {
                // Creates a terminal only on the first sighting of a device. Later sightings reuse
                // it and only refresh its RSSI.
                if (!terminalsByDevice.containsKey(device))
                {
                    Log.v(tag, "onDeviceFound: address=" + address + " name=" + device.getName());
                    terminalsByDevice.put(device, new AirIdTerminal(context, device));
                }
                terminal = terminalsByDevice.get(device);
            }
            // A null RSSI leaves the terminal's signal strength unchanged.
            if (rssi != null)
                terminal.onRssi(rssi);
            // Invoked outside the map lock on every sighting, including repeats.
            this.callback.onDeviceFound(terminal);
        }
    }
}
