// Stand-in for the superlab ad aggregator SDK (com.superlab.ad.AdLoader). There is no ad network
// here: every load answers onAdFailed(), no ad is ever delivered, canShow stays false and the
// splash ad never jumps on its own.
package com.superlab.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AdLoader {

    public interface AdCallback {
        void onAdClicked(int source);

        void onAdClose();

        void onAdFailed();

        void onAdReceived(AdInfo adInfo, int source);

        void onVideoAdComplete();
    }

    /**
     * Empty defaults, so callers override only what they need.
     */
    public static class SimpleAdCallback implements AdCallback {
        @Override
        public void onAdClicked(int source) {
        }

        @Override
        public void onAdClose() {
        }

        @Override
        public void onAdFailed() {
        }

        @Override
        public void onAdReceived(AdInfo adInfo, int source) {
        }

        @Override
        public void onVideoAdComplete() {
        }
    }

    /**
     * One delivered ad. Never created here, since no ad is ever delivered.
     */
    public interface AdInfo {
        View getPrimaryViewOfWidth(View adContainer, ViewGroup parent, int width);

        String getIconUrl();

        String getTitle();

        String getAction();

        void reportAdClickAndOpenLandingPage();
    }

    private static AdLoader instance;

    /**
     * Whether ads may be shown in lists; false, as no ad can be had.
     */
    public boolean canShow = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AdLoader singleton() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    /**
     * Whether the splash ad has already opened the next screen itself; it never does here.
     */
    public static boolean hasJumped() {
        return false;
    }

    public void loadSpread(Activity activity, boolean useTouTiao, int defaultImageRes, RelativeLayout container,
                           ViewGroup skipView, AdCallback callback) {
        fail(callback);
    }

    public void loadNativeStream(Activity activity, int index, int count, AdCallback callback) {
        fail(callback);
    }

    public void loadNativeIcon(Activity activity, int index, int count, AdCallback callback) {
        fail(callback);
    }

    // Answered later on the main thread, as a network SDK would.
    private void fail(final AdCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailed();
            }
        });
    }
}
