/*
 * Keeps an AirID reader connected in the background. start launches a ConnectTask on a new
 * single-thread executor; each round it gets terminals from a TerminalFactory, searches for the
 * reader named by terminalName, waits until it is ready and then follows card insertion and
 * removal, reporting each stage to the listeners. stop sets stopRequested, releases the terminals
 * and cancels pending futures from a separate AsyncTask, then waits for the executor to end. The
 * BinarySemaphore lock guards terminal, deviceFuture and stopRequested between the loop and that
 * stop task, while start, stop and setTerminalName synchronize on the instance.
 */
package de.lanbera.airiddriverandroid.c;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import de.lanbera.airiddriverandroid.AirIdCardTerminals;
import de.lanbera.airiddriverandroid.AirIdTerminal;
import de.lanbera.airiddriverandroid.scanner.BluetoothScanner;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ReaderConnector {
    private static String TAG = ReaderConnector.class.getSimpleName();

    /**
     * Terminal list for the current round; null between rounds, and only created or cleared while
     * holding lock, so the stop task never releases a list that is being replaced.
     */
    private AirIdCardTerminals terminal;
    // Kept while its terminals are in use: the factory releases them when it is finalized.
    private TerminalFactory factory;
    private final Context context;

    private ExecutorService executor;

    private boolean enabled = true;
    private String terminalName = null;

    /**
     * connecting is true from a successful start until the loop exits; stopRequested is set by
     * stop's background task and cleared either by start, which lets the running loop carry on, or
     * by the loop when it exits.
     */
    private boolean connecting = false;
    private boolean stopRequested = false;
    private final BinarySemaphore lock = new BinarySemaphore(false);
    /**
     * Pending device search, kept so the stop task can cancel it; awaitDevice sets and clears it
     * under lock.
     */
    private Future<AirIdTerminal> deviceFuture = null;
    private Future<Boolean> waitFuture = null;

    // Copied on write, so the connect loop can notify while the UI thread adds or clears listeners.
    private final Set<ConnectorListener> listeners = new CopyOnWriteArraySet<>();

    public ReaderConnector(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public synchronized void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    /**
     * When the connector is garbage-collected, the loop is stopped and each listener gets
     * onDisposed; a failure in the superclass finalizer is only logged.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            stop();
            clearListeners();
        } finally {
            try {
                super.finalize();
            } catch (Throwable ex) {
                Log.e(TAG, "exception in super.finalize", ex);
            }
        }
    }

    /**
     * Three outcomes: a running loop with a pending stop request has the request withdrawn and
     * keeps going; an idle connector with a terminal name launches a new loop; otherwise, such as
     * when already connecting or with no name set, false is returned and nothing changes.
     */
    public synchronized boolean start() {
        if (connecting && stopRequested) {
            stopRequested = false;
            return true;
        } else if (!connecting && terminalName != null) {
            connecting = true;
            Log.i(TAG, "start connecting to default terminal: " + terminalName);
            executor = Executors.newSingleThreadExecutor();
            new ConnectTask().executeOnExecutor(executor, terminalName);
            return true;
        }
        return false;
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdown only refuses new tasks; the running loop keeps going until it sees
            // stopRequested, which is set by a separate AsyncTask that first takes lock, since the
            // loop may be holding it.
            executor.shutdown();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    lock.acquire();
                    stopRequested = true;
                    if (terminal != null)
                        terminal.releaseAll();
                    // A cancelled search makes awaitDevice return null, because it turns any
                    // failure of its get call into null.
                    if (deviceFuture != null)
                        deviceFuture.cancel(true);
                    if (waitFuture != null)
                        waitFuture.cancel(true);
                    lock.release();
                    return null;
                }
            }.execute();
            try {
                // Waits up to one second for the loop to exit, then interrupts it with shutdownNow
                // and waits one more second, logging if it still runs; if the calling thread is
                // interrupted, shutdownNow is forced and the interrupt status kept.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    if (!executor.awaitTermination(1, TimeUnit.SECONDS))
                        Log.e(TAG, "executor was not terminated");
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // Cleared even if the loop has not terminated, so a second stop call does nothing.
            executor = null;
        }
    }

    private class ConnectTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            Thread.currentThread().setName("DeviceConnector");
            String terminalName = params[0];

            notifyStarted();
            // The loop ends on a stop request, when no terminal list was obtained, or when the
            // found reader is not bonded; enabled is checked each round as well.
            while (connecting && !stopRequested && isEnabled()) {
                try {
                    lock.acquire();
                    // If a stop arrived first, no factory is built and terminal stays null, which
                    // breaks out of the loop below.
                    if (!stopRequested) {
                        factory = TerminalFactory.getInstanceAirId(context.getApplicationContext());
                        terminal = (AirIdCardTerminals) factory.terminals();
                    }
                    lock.release();

                    if (terminal != null) {
                        terminal.releaseAll();
                        // Reports the name passed to start, whereas awaitDevice searches for the
                        // current field value, which setTerminalName may have changed since.
                        notifyScanning(terminalName);

                        AirIdTerminal reader = awaitDevice();
                        if (reader != null) {
                            try {
                                notifyFound(reader);
                                // an unpaired reader ends the connect loop
                                if (!reader.isBonded()) {
                                    notifyError("not Paired");
                                    // The finally blocks still release the reader, report onLost
                                    // and release the terminals; onStopped then gets true unless a
                                    // stop was requested meanwhile.
                                    break;
                                }

                                try {
                                    reader.waitForReady(0);
                                } catch (Exception ex) {
                                    // A reader that fails to become ready is released and reported
                                    // lost, and a new round starts without the 500 ms pause.
                                    notifyError(ex.getMessage());
                                    continue;
                                }

                                try {
                                    notifyConnected(reader);

                                    // Runs until a reader call throws; a CardException ends the
                                    // session quietly, and the next round rescans after the pause.
                                    while (true) {
                                        reader.waitForCardPresent(0);

                                        try {
                                            Card card = reader.connect("T=1");
                                            notifyCardConnected(reader, card);

                                            reader.waitForCardAbsent(0);
                                        } finally {
                                            // onCardRemoved follows every detected insertion, even
                                            // when connect failed and onCardConnected was never
                                            // sent.
                                            notifyCardRemoved(reader);
                                        }
                                    }
                                } catch (CardException ignored) {
                                } finally {
                                    notifyDisconnected(reader);
                                }
                            } finally {
                                reader.release();
                                notifyLost(reader);
                            }
                        } else {
                            // No reader found in time: continue skips the 500 ms pause, so a new
                            // round with fresh terminals starts right after the yield.
                            Thread.yield();
                            continue;
                        }
                    } else {
                        break;
                    }
                } finally {
                    // Done under lock so stop's task does not release the same list at the same
                    // time; clearing terminal makes the next round build a new one.
                    lock.acquire();
                    if (terminal != null) {
                        terminal.releaseAll();
                        terminal = null;
                    }
                    lock.release();
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }

            // completed is true when the loop ended on its own, such as for an unpaired reader,
            // and false after stop; resetting both flags lets start launch a new loop.
            notifyStopped(!stopRequested);
            connecting = false;
            stopRequested = false;

            return null;
        }

        private AirIdTerminal awaitDevice() {
            // The search is started and stored under lock, so either stop sees the future and
            // cancels it, or stopRequested is already set, no search starts and null is returned.
            lock.acquire();
            if (!stopRequested)
                deviceFuture = terminal.findTerminal(terminalName, BluetoothScanner.ScanStrategy.Bounded);
            lock.release();

            if (deviceFuture == null)
                return null;

            AirIdTerminal terminal = null;
            try {
                // Waits at most five seconds; a timeout, a cancellation or any other exception is
                // swallowed and gives null.
                terminal = deviceFuture.get(5, TimeUnit.SECONDS);
            } catch (Exception ignore) {
            } finally {
                lock.acquire();
                // Cleared under lock so stop does not cancel a search that has already finished.
                deviceFuture = null;
                lock.release();
            }
            return terminal;
        }
    }

    public void addListener(ConnectorListener listener) {
        // Adding the same listener twice has no effect because listeners is a set.
        listeners.add(listener);
    }

    public void clearListeners() {
        // Iterates a snapshot, so a listener added during this call is cleared without getting
        // onDisposed.
        for (ConnectorListener listener : listeners)
            listener.onDisposed();
        listeners.clear();
    }

    private void notifyStarted() {
        // Every notify method is called from the connect loop's background thread, so listeners
        // run there and any UI work they do has to be posted to the main thread.
        Log.d(TAG, "onStarted");
        for (ConnectorListener listener : listeners)
            listener.onStarted();
    }

    private void notifyScanning(String terminalName) {
        Log.d(TAG, "onScanning: " + terminalName);
        for (ConnectorListener listener : listeners)
            listener.onScanning(terminalName);
    }

    private void notifyFound(AirIdTerminal reader) {
        Log.d(TAG, "onFound: " + reader.getName());
        for (ConnectorListener listener : listeners)
            listener.onFound(reader);
    }

    private void notifyConnected(AirIdTerminal reader) {
        Log.d(TAG, "onConnected: " + reader.getName());
        for (ConnectorListener listener : listeners)
            listener.onConnected(reader);
    }

    private void notifyCardConnected(AirIdTerminal terminal, Card card) {
        Log.d(TAG, "onCardConnected: " + terminal.getName());
        for (ConnectorListener listener : listeners)
            listener.onCardConnected(terminal, card);
    }

    private void notifyCardRemoved(AirIdTerminal terminal) {
        Log.d(TAG, "onCardRemoved: " + terminal.getName());
        for (ConnectorListener listener : listeners)
            listener.onCardRemoved(terminal);
    }

    private void notifyDisconnected(AirIdTerminal reader) {
        Log.d(TAG, "onDisconnected: " + reader.getName());
        for (ConnectorListener listener : listeners)
            listener.onDisconnected(reader);
    }

    private void notifyLost(AirIdTerminal reader) {
        Log.d(TAG, "onLost: " + reader.getName());
        for (ConnectorListener listener : listeners)
            listener.onLost(reader);
    }

    private void notifyStopped(boolean completed) {
        Log.e(TAG, "onStopped: " + (completed ? "manual" : "auto"));
        for (ConnectorListener listener : listeners)
            listener.onStopped(completed);
    }

    private void notifyError(String message) {
        Log.e(TAG, "onError: " + message);
        for (ConnectorListener listener : listeners)
            listener.onError(message);
    }


}
