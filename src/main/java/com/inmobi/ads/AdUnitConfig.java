/*
 * Mutable holder of one placement's request settings, which the loader reads to build requests,
 * pick cache keys and decide refills; requestAd writes preloadParams back into it.
 */
package com.inmobi.ads;

import com.inmobi.commons.core.utilities.uid.UidInfo;

import java.util.Map;

public final class AdUnitConfig {
    public String requestId;
    public String adType;
    public String contextTag;
    public UidInfo userId;
    public long placementId;
    public String clientRequestId;
    public Map<String, String> preloadParams;
    /**
     * Seconds for a request's connect and read timeouts. The refill threshold is
     * adConfig.cacheThreshold.
     */
    public int requestTimeoutSecs;
    public InMobiAdRequest.MonetizationContext monetizationContext;
    public AdsConfig.AdConfig adConfig;
    public String adSubType;
    public int adCount;
    public Map<String, String> requestParams;
}
