// Stand-in for the InMobi SDK's ad request (com.inmobi.ads.AdRequest).
package com.inmobi.ads;

import com.inmobi.commons.core.utilities.uid.UidInfo;

import java.util.Map;
import java.util.UUID;

public class AdRequest {
    public final String trackingId = UUID.randomUUID().toString();
    public String publisherId;
    public String contextTag;
    public Map<String, String> requestParams;
    public String adType;
    public int adCount;
    public Map<String, String> preloadParams;
    public String adSubType;
    public String clientRequestId;
    public int connectTimeout;
    public int readTimeout;
    public InMobiAdRequest.MonetizationContext monetizationContext;

    // The ids would go to the ad server; there is none here.
    public AdRequest(String requestId, long placementId, UidInfo userId, String sessionId) {
    }
}
