// Stand-in for the InMobi SDK's background request queue (com.inmobi.ads.AdRequestQueue), which
// refills the ad cache. With no ad server every request ends in no-fill, so nothing reaches the
// cache.
package com.inmobi.ads;

import com.inmobi.commons.core.utilities.Logger;

public class AdRequestQueue implements AdNetworkClient.AdResponseListener {
    private static final AdRequestQueue queue = new AdRequestQueue();

    // No queue for a unit without an ad type.
    public static AdRequestQueue getQueue(String adType) {
        return adType == null ? null : queue;
    }

    public void enqueue(AdRequest request) {
        new AdNetworkClient(request, this).execute();
    }

    @Override
    public void onAdResponse(AdResponse response) {
    }

    @Override
    public void onRequestError(AdResponse response) {
        Logger.log(Logger.InternalLogLevel.INTERNAL, "AdRequestQueue",
                "Queued request failed: " + response.response.error.reason);
    }
}
