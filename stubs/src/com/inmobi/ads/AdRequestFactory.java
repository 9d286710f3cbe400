// Stand-in for the InMobi SDK's request factory (com.inmobi.ads.AdRequestFactory).
package com.inmobi.ads;

import com.inmobi.ads.cache.SessionManager;

import java.util.Map;
import java.util.UUID;

public class AdRequestFactory {
    public static AdRequest create(long placementId, Map<String, String> requestParams, String adType,
                                   String contextTag) {
        AdRequest request = new AdRequest(UUID.randomUUID().toString(), placementId, null,
                SessionManager.getSessionId());
        request.requestParams = requestParams;
        request.adType = adType;
        request.contextTag = contextTag;
        request.adCount = 1;
        return request;
    }
}
