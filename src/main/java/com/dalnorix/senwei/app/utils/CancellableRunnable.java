/*
 * Wraps work in a Runnable whose run() checks a flag before calling doRun; cancel() sets that
 * flag.
 */
package com.dalnorix.senwei.app.utils;

/**
 * A task posted with a delay that can be called off before it runs: after cancel(), run() does
 * nothing. Used to debounce list switches (only the last posted task does its work).
 */
public abstract class CancellableRunnable implements Runnable {
    /**
     * volatile, so a cancel made on one thread is seen by run() on another; a run already inside
     * doRun is not stopped.
     */
    private volatile boolean _cancelled = false;

    /**
     * The work of the task; not called once the task is cancelled.
     */
    protected abstract void doRun();

    @Override
    public void run() {
        if (_cancelled) {
            return;
        }
        doRun();
    }

    public void cancel() {
        _cancelled = true;
    }
}
