// Stand-in for the InMobi SDK's ad model (com.inmobi.ads.Ad), with the members AdLoader2 uses.
package com.inmobi.ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class Ad {
    public String clientRequestId;
    public long placementId;
    public long latency;
    public String impressionId;
    // Markup kind from the ad server: HTML, PUBJSON or INMOBIJSON.
    public String markupType;
    // Ad unit type of the request: native, int, ...
    public String unitType;
    public InMobiAdRequest.MonetizationContext monetizationContext;
    public Set<String> assetUrls = new HashSet<>();
    // Set by AdCache when the ad is stored.
    public long insertedAt;
    public long expiresAt;

    public String getAdType() {
        return markupType;
    }

    public Set<String> getAssetUrls() {
        return assetUrls;
    }

    public static class AdFactory {
        /**
         * Builds an ad from one entry of the server's "ads" array; null when the entry names no
         * markup type.
         */
        public static Ad createAd(JSONObject adObj, String publisherId, String adType, String clientRequestId,
                                  String impressionId, String trackingId,
                                  InMobiAdRequest.MonetizationContext monetizationContext) {
            String markupType = adObj.optString("markupType", null);
            if (markupType == null) {
                return null;
            }
            Ad ad = new Ad();
            ad.markupType = markupType;
            ad.unitType = adType;
            ad.clientRequestId = clientRequestId;
            ad.impressionId = impressionId;
            ad.monetizationContext = monetizationContext;
            ad.latency = adObj.optLong("latency", 0);
            JSONArray assets = adObj.optJSONArray("assetUrls");
            if (assets != null) {
                for (int i = 0; i < assets.length(); i++) {
                    ad.assetUrls.add(assets.optString(i));
                }
            }
            return ad;
        }
    }
}
