// Stand-in for the InMobi SDK's ad configuration (com.inmobi.ads.AdsConfig).
package com.inmobi.ads;

public class AdsConfig {
    public static class AdConfig {
        // Refill the cache when fewer ads than this remain.
        public int cacheThreshold;
        // Seconds an ad may stay cached.
        public long expiryInterval;
        // Seconds a fetched ad stays valid.
        public long timeToLive;
        // Ads asked for per request.
        public int adCount = 1;
    }
}
