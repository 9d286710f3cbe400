/*
 * Lazily creates two shared handlers, one posting to the main looper and one posting to a single
 * background HandlerThread, so work can be moved between the UI thread and a worker thread.
 */
package com.zenrivo.watermark.utility;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class AsynchronousHandler {
    public static HandlerThread handlerThread;
    public static Looper looper;
    /**
     * a reference to main thread handler
     */
    public static Handler mainHandler;
    /**
     * a reference to user thread handler which operation is done in
     * background
     */
    public static Handler userHandler;
    public static final Handler handlerMainThread() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
    public static final Handler  handlerUserThread() {
        // The first call creates and starts the background thread; getLooper waits until that
        // thread has prepared its looper, so the new Handler is bound to a running queue.
        if (userHandler == null) {
            handlerThread = new HandlerThread("WtMkGlobalThreadHandler");
            handlerThread.start();
            looper = handlerThread.getLooper();
            userHandler = new Handler(looper);
        }
        return userHandler;
    }
    @Override
    public void finalize() {
        try {
            super.finalize();
            looper.quit();
        } catch (Throwable e) {
        }

    }

}
