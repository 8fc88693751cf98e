/*
 * A non-reentrant lock that any thread may release: lock blocks until the lock is free and then
 * takes it, unlock frees it and wakes the waiters. The constructor sets whether it starts taken.
 */
package de.lanbera.airiddriverandroid.utility;

public class Lock {
    private boolean locked;

    public Lock(boolean locked) {
        this.locked = locked;
    }

    /**
     * An interrupt does not end the wait; the thread's interrupt flag is set again afterwards.
     */
    public synchronized void lock() {
        boolean interrupted = false;
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        locked = true;
        if (interrupted) Thread.currentThread().interrupt();
    }

    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }
}
