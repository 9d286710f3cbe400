/*
 * Schedules Runnables to run later on one shared Handler by wrapping each one in a message tagged
 * MESSAGE_RUN_FRAME.
 */
package com.zenrivo.watermark.ui;

import android.os.Handler;
import android.os.Message;

public class FrameAnimationController {

    /**
     * Integer division gives 16 ms, roughly one frame at 60 per second.
     */
    public static final int ANIMATION_FRAME_DURATION = 1000 / 60;

    public static final int MESSAGE_RUN_FRAME = 1000;

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * first loads this class.
     */
    public static final Handler handler = new FrameHandler();

    public FrameAnimationController() {
        // The class offers only static methods, so instances are refused.
        throw new UnsupportedOperationException();
    }

    public static void requestAnimationFrame(Runnable runnable) {
        Message message = new Message();
        message.what = MESSAGE_RUN_FRAME;
        message.obj = runnable;
        handler.sendMessageDelayed(message, ANIMATION_FRAME_DURATION);
    }

    public static void requestFrameDelay(Runnable runnable, long delay) {
        Message message = new Message();
        message.what = MESSAGE_RUN_FRAME;
        message.obj = runnable;
        handler.sendMessageDelayed(message, delay);
    }

    public static class FrameHandler extends Handler {
        public FrameHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with other codes, or without a Runnable, are ignored.
            if (msg.what == MESSAGE_RUN_FRAME && msg.obj != null) {
                ((Runnable) msg.obj).run();
            }
        }
    }
}
