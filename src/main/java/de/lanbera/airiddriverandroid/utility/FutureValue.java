/*
 * A one-shot result holder implementing Future. A producer calls set once, or cancel, and any
 * thread blocked in get is woken. An optional callback learns true for a set value or false for a
 * cancel. Once done or cancelled, later set and cancel calls return false. The flags are guarded
 * by the instance monitor, while waiting uses the separate lock object, so a waiting get never
 * holds the monitor that set needs.
 */
package de.lanbera.airiddriverandroid.utility;

import androidx.annotation.NonNull;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class FutureValue<T> implements Future<T> {
    private boolean done = false;
    private boolean cancelled = false;
    private ResultCallback callback = null;
    private T value = null;
    private final Object lock = new Object();

    public FutureValue(){
        this(null);
    }

    public FutureValue(ResultCallback callback){
        this.callback = callback;
    }

    public synchronized boolean setCallback(ResultCallback callback){
        // Only the first callback is kept. A callback added after completion is not invoked for
        // that earlier result.
        if(this.callback == null){
            this.callback = callback;
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if(!isDone() && !isCancelled()){
            cancelled = true;
            synchronized (lock) {
                // every waiter is woken and sees the flags
                lock.notifyAll();
            }
            if(callback != null){
                callback.onResult(false);
            }
            return true;
        }
        return false;
    }

    @Override
    public T get() {
        // A timeout of zero waits with no limit.
        return get(0, TimeUnit.SECONDS);
    }

    /**
     * Waits for the value; a timeout of zero or less waits until the value is set or cancelled.
     */
    @Override
    public T get(long timeout, @NonNull TimeUnit unit) {
        long startMillis = System.currentTimeMillis();
        long timeoutMillis = unit.toMillis(timeout);
        while(!isDone() && !isCancelled() && (timeoutMillis <= 0 || System.currentTimeMillis() - startMillis < timeoutMillis)){
            synchronized (lock){
                try {
                    // With a zero timeout the remaining time is negative, so each wait lasts 1 ms
                    // and the loop polls the flags. With a 100 ms timeout and 30 ms elapsed, it
                    // waits up to 70 ms.
                    // The flags are read again under lock, so a set or cancel that came after the
                    // check above is not missed; they are written before lock is taken there.
                    if (!done && !cancelled)
                        lock.wait(Math.max(1, timeoutMillis - (System.currentTimeMillis() - startMillis)));
                } catch (InterruptedException e) {
                    // An interrupt is logged, the flag is restored and the wait ends.
                    LogUtil.logger.errorDevice(FutureValue.class.getSimpleName(), "loadLTK", null, e.getMessage());
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            Thread.yield();
        }
        // Returns null after a cancel or a timeout, which looks the same as a value set to null.
        return isDone()?this.value:null;
    }

    public synchronized boolean set(T val){
        if(!isCancelled() && !isDone()){
            this.value = val;
            this.done = true;
            synchronized (lock) {
                lock.notifyAll();
            }
            if(callback != null){
                // The callback runs while the instance monitor is still held.
                callback.onResult(true);
            }
            return true;
        }
        return false;
    }

    public interface ResultCallback{
        void onResult(boolean isDone);
    }
}
