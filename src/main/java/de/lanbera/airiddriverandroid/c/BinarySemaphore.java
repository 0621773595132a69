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
     * An interrupt returns without taking the lock, so the caller's later release may free a lock
     * another thread holds.
     */
    public synchronized void acquire() {
        while (locked) {
            try {
                wait();
            } catch (InterruptedException ignore) {
                return;
            }
        }
        locked = true;
    }

    public synchronized void release() {
        locked = false;
        notify();
    }
}
