/*
 * A Future settled by whichever comes first of complete and cancel; the optional listener hears
 * onCompleted(true) or onCompleted(false) once, while the monitor is held. get polls with
 * Thread.yield rather than waiting on the monitor, and returns null instead of throwing on
 * cancellation or timeout.
 */
package de.lanbera.airiddriverandroid.c;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SimpleFuture<T> implements Future<T> {
    private boolean done = false;
    private boolean cancelled = false;
    private T value = null;

    private CompletionListener listener;

    public SimpleFuture() {
        this(null);
    }

    public SimpleFuture(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    synchronized public boolean isDone() {
        return done;
    }
    @Override
    synchronized public boolean isCancelled() {
        return cancelled;
    }
    @Override
    synchronized public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is ignored; a future that is already done or cancelled stays as it
        // is and false is returned.
        if (!isDone() && !isCancelled()) {
            cancelled = true;
            if (listener != null)
                listener.onCompleted(false);
            return true;
        }
        return false;
    }
    @Override
    public T get() {
        return get(0, TimeUnit.SECONDS);
    }
    @Override
    public T get(long timeout, TimeUnit unit) {
        // A timeout of zero or less waits until done or cancelled; get(5, SECONDS) polls for up to
        // 5000 ms. A completed null value looks like a timeout, so only isDone tells them apart.
        long start = System.currentTimeMillis();
        do {
            Thread.yield();
            if (isDone())
                return value;
        } while (!isCancelled() && (timeout <= 0 || System.currentTimeMillis() - start < unit.toMillis(timeout)));
        return null;
    }

    synchronized public boolean complete(T value) {
        if (!isCancelled() && !isDone()) {
            this.value = value;
            this.done = true;
            if (listener != null)
                listener.onCompleted(true);
            return true;
        } else {
            return false;
        }
    }

    public interface CompletionListener {
        void onCompleted(boolean success);
    }
}
