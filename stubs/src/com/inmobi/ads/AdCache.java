// Stand-in for the InMobi SDK's ad cache (com.inmobi.ads.AdCache): keeps ads per placement in
// memory, in arrival order, until they are served or expire.
package com.inmobi.ads;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdCache {
    private static AdCache instance;
    private static final List<Ad> ads = new ArrayList<>();

    public static synchronized AdCache getInstance() {
        if (instance == null) {
            instance = new AdCache();
        }
        return instance;
    }

    private static boolean matches(Ad ad, long placementId, String clientRequestId,
                                   InMobiAdRequest.MonetizationContext monetizationContext) {
        return ad.placementId == placementId && ad.monetizationContext == monetizationContext
                && (clientRequestId == null || clientRequestId.equals(ad.clientRequestId));
    }

    public static int getAdCount(long placementId, String clientRequestId,
                                 InMobiAdRequest.MonetizationContext monetizationContext) {
        synchronized (ads) {
            int count = 0;
            for (Ad ad : ads) {
                if (matches(ad, placementId, clientRequestId, monetizationContext)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Removes and returns the oldest unexpired ad of the placement, or null.
     */
    public Ad getAd(long placementId, String clientRequestId,
                    InMobiAdRequest.MonetizationContext monetizationContext) {
        long now = System.currentTimeMillis();
        synchronized (ads) {
            Iterator<Ad> it = ads.iterator();
            while (it.hasNext()) {
                Ad ad = it.next();
                if (matches(ad, placementId, clientRequestId, monetizationContext) && ad.expiresAt > now) {
                    it.remove();
                    return ad;
                }
            }
        }
        return null;
    }

    /**
     * Drops the ads of an ad unit type whose time to live has run out or that have been cached
     * longer than expiryInterval seconds; returns how many were dropped.
     */
    public static int expireAds(String adType, long expiryInterval) {
        long now = System.currentTimeMillis();
        int count = 0;
        synchronized (ads) {
            Iterator<Ad> it = ads.iterator();
            while (it.hasNext()) {
                Ad ad = it.next();
                boolean old = ad.expiresAt <= now || now - ad.insertedAt > expiryInterval * 1000;
                if (old && (adType == null || adType.equals(ad.unitType))) {
                    it.remove();
                    count++;
                }
            }
        }
        return count;
    }

    public void addAds(List<Ad> newAds, long placementId, long timeToLive, String adType,
                       InMobiAdRequest.MonetizationContext monetizationContext) {
        long now = System.currentTimeMillis();
        synchronized (ads) {
            for (Ad ad : newAds) {
                ad.placementId = placementId;
                ad.unitType = adType;
                ad.monetizationContext = monetizationContext;
                ad.insertedAt = now;
                ad.expiresAt = now + timeToLive * 1000;
                ads.add(ad);
            }
        }
    }

    /**
     * The cached ads that use the asset url (of the given request, when one is given).
     */
    public List<Ad> getAdsForAsset(String url, String clientRequestId) {
        List<Ad> found = new ArrayList<>();
        synchronized (ads) {
            for (Ad ad : ads) {
                if (ad.assetUrls.contains(url)
                        && (clientRequestId == null || clientRequestId.equals(ad.clientRequestId))) {
                    found.add(ad);
                }
            }
        }
        return found;
    }
}
