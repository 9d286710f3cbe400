// Stand-in for the InMobi SDK's background request queue (com.inmobi.ads.AdRequestQueue): one
// queue per ad unit type that sends its requests one at a time. With no ad server every request
// ends in no-fill, so nothing reaches the cache.
package com.inmobi.ads;

import com.inmobi.commons.core.utilities.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class AdRequestQueue implements AdNetworkClient.AdResponseListener {
    private static final Map<String, AdRequestQueue> queues = new HashMap<>();

    private final ArrayDeque<AdRequest> pending = new ArrayDeque<>();
    private boolean busy;

    public static synchronized AdRequestQueue getQueue(String adType) {
        if (adType == null) {
            return null;
        }
        AdRequestQueue queue = queues.get(adType);
        if (queue == null) {
            queue = new AdRequestQueue();
            queues.put(adType, queue);
        }
        return queue;
    }

    public synchronized void enqueue(AdRequest request) {
        pending.add(request);
        next();
    }

    private synchronized void next() {
        if (busy || pending.isEmpty()) {
            return;
        }
        busy = true;
        new AdNetworkClient(pending.poll(), this).execute();
    }

    @Override
    public synchronized void onAdResponse(AdResponse response) {
        busy = false;
        next();
    }

    @Override
    public synchronized void onRequestError(AdResponse response) {
        Logger.log(Logger.InternalLogLevel.INTERNAL, "AdRequestQueue",
                "Queued request failed: " + response.response.error.reason);
        busy = false;
        next();
    }
}
