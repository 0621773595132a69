package de.lanbera.airiddriverandroid.c;

/**
 * A non-reentrant lock: a thread acquiring it twice blocks itself.
 */
public class BinarySemaphore {
    private boolean locked;

    public BinarySemaphore(boolean locked) {
        this.locked = locked;
    }

    /**
     * An interrupt does not end the wait: the lock is always taken, and the interrupt status is set
     * again afterwards.
     */
    public synchronized void acquire() {
        boolean interrupted = false;
        while (locked) {
            try {
                wait();
            } catch (InterruptedException ignore) {
                interrupted = true;
            }
        }
        locked = true;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void release() {
        locked = false;
        notify();
    }
}
