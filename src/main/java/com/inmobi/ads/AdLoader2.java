/*
 * Loads ads for one placement described by `config`, serving from the shared AdCache when possible
 * and otherwise sending a network request through AdNetworkClient, whose callbacks arrive in
 * onAdResponse or onRequestError. getAdMarkup is the entry point: it tries getCachedAd, which also
 * tops up the cache when the cached count drops below the threshold, and falls back to requestAd
 * on a miss. The `adServed` flag is set on a cache hit. After that, later network callbacks only
 * refill the cache and no longer report readiness or failure a second time. For INMOBIJSON ads,
 * cacheAssets downloads asset URLs through AssetStore, and assetFetchListener reports the outcome
 * per placement.
 */
package com.inmobi.ads;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.inmobi.ads.cache.AssetBatch;
import com.inmobi.ads.cache.AssetStore;
import com.inmobi.ads.cache.CachedAsset;
import com.inmobi.ads.cache.SessionManager;
import com.inmobi.commons.core.utilities.Logger;
import com.inmobi.commons.core.utilities.Utils;
import com.inmobi.commons.core.utilities.uid.UidInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader2 implements AdNetworkClient.AdResponseListener {
    public static final String logTag = "h";
    @NonNull
    public final AdLoadListener eventListener;
    @NonNull
    public final AdCache adCache;
    public boolean requestInProgress;
    /**
     * Elapsed-realtime milliseconds at the last requestAd call; load latencies and isRequestFresh
     * measure from it, and it stays 0 until the first request.
     */
    public long requestStartTime = 0;
    /**
     * Must be set before getAdMarkup, requestAd or any network or asset callback runs, since those
     * read it directly; fetchAdIfLow and reportExpiredAds simply return while it is null.
     */
    @Nullable
    public AdUnitConfig config;
    /**
     * Set once getCachedAd returns an ad; from then on response and error callbacks only cache
     * what arrives and stop calling onAdReady or onAdRequestFailed.
     */
    public boolean adServed = false;

    public AdLoader2(AdLoadListener listener) {
        eventListener = listener;
        adCache = AdCache.getInstance();
    }


    /**
     * Builds a request from config and enqueues it on the queue for config.adType instead of
     * calling the network directly; getCachedAd and onAdResponse use it for native refills. It
     * does nothing when config is null or no queue exists for that type.
     */
    private void fetchAdIfLow() {
        if(config == null)
            return;
        Logger.log(Logger.InternalLogLevel.INTERNAL, logTag, "Cached ad count below threshold, firing ad request for Placement : " + this.config.placementId);
        AdRequestQueue queue = AdRequestQueue.getQueue(config.adType);
        if(queue != null)
            queue.enqueue(AdRequestFactory.create(config.placementId, config.requestParams, config.adType, config.contextTag));
    }


    /**
     * Receives ad readiness, asset readiness, request failures and analytics events, which are how
     * this loader reports its outcomes.
     */
    public interface AdLoadListener {
        void onAdReady(long placementId, Ad ad);

        void onAdReadyWithLatency(long placementId, Ad ad, long loadLatency);

        void onAssetsReady(long placementId, boolean isSuccess);

        void onAdRequestFailed(long placementId, InMobiAdRequestStatus status);

        void trackEvent(String eventType, String eventName, Map<String, Object> eventData);
    }

    /**
     * Returns the client request id tied to the ad. On a hit this is the cached ad's id, and
     * onAdReady fires at once. On a miss it is the tracking id of a new request. A cached
     * INMOBIJSON ad also has its assets fetched, so onAssetsReady follows.
     */
    public final String getAdMarkup(boolean preloadRequest) {
        String clientRequestId;
        Ad ad = getCachedAd(config.placementId, config.clientRequestId, config.adConfig.cacheThreshold, config.monetizationContext);
        if (ad == null) {
            clientRequestId = requestAd(config, preloadRequest);
        } else {
            clientRequestId = ad.clientRequestId;
            eventListener.onAdReady(config.placementId, ad);

            if ("INMOBIJSON".equalsIgnoreCase(ad.getAdType())) {
                List<Ad> ads = new ArrayList<>(Arrays.asList(ad));
                cacheAssets(ads);
            }
        }

        return clientRequestId;
    }

    @Override
    public final void onRequestError(AdResponse response) {
        // Once an ad was served from cache the listener already has one, so server errors are
        // dropped; otherwise the code, reason and latency are logged and the response's own status
        // goes to onAdRequestFailed.
        if (adServed) {
            return;
        }

        String errorCode = String.valueOf(response.response.error.code.getValue());
        String reason = response.response.error.reason;
        long loadLatency = SystemClock.elapsedRealtime() - requestStartTime;
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("errorCode", errorCode);
        errorMap.put("reason", reason);
        errorMap.put("loadLatency", loadLatency);
        eventListener.trackEvent("ads", "ServerError", errorMap);


        InMobiAdRequestStatus errorStatus = response.status;
        eventListener.onAdRequestFailed(config.placementId, errorStatus);
    }

    /**
     * True while fewer than ttlSecs seconds have passed since the last requestAd; with ttlSecs 30
     * and a request sent 12000 ms ago, 12000 < 30000 gives true. Before any request the age is the
     * whole elapsed realtime, because requestStartTime is still 0.
     */
    public final boolean isRequestFresh(int ttlSecs) {
        long now = SystemClock.elapsedRealtime();
        return (now - requestStartTime) < (ttlSecs * 1000);
    }

    /**
     * Returns the parsed ads, an empty list when the response lists no ads, or null when the body
     * cannot be parsed or no entry yields an ad; onAdResponse treats null as an internal error and
     * empty as no fill.
     */
    private List<Ad> parseResponse(AdResponse response) {
        List<Ad> ads = new ArrayList<>();
        int adIndex = 0;
        try {
            JSONObject mainObj = new JSONObject(response.response.body);
            String requestId = mainObj.getString("requestId").trim();
            JSONArray adArray = mainObj.getJSONArray("ads");
            if (null == adArray) {
                return ads;
            }

            int numOfAdsReceived = adArray.length();
            int numOfAdsRequested = response.request.adCount;
            // Parses at most the number of ads asked for: 3 requested and 5 received parses
            // entries 0 to 2, while 3 requested and 1 received parses only entry 0.
            int numOfAds = numOfAdsRequested < numOfAdsReceived ? numOfAdsRequested : numOfAdsReceived;
            while (adIndex < numOfAds) {
                JSONObject adObj = adArray.getJSONObject(adIndex);
                // Each ad gets an id of the response requestId plus its index, so requestId abc
                // gives abc_0, abc_1 and so on.
                Ad ad = Ad.AdFactory.createAd(adObj, response.request.publisherId,
                        response.request.adType,
                        response.request.clientRequestId,
                        requestId + '_' + Integer.toString(adIndex),
                        response.request.trackingId, config.monetizationContext);

                if (ad != null) {
                    ads.add(ad);
                }
                adIndex++;
            }

            // Entries were present but none built into an ad, so the response counts as a failure
            // rather than no fill.
            if (adIndex > 0 && ads.isEmpty()) {
                return null;
            }
        } catch (JSONException e) {
            // A malformed body is logged as a ParsingError server error and yields null.
            ads = null;
            String reason = e.getLocalizedMessage();
            long loadLatency = SystemClock.elapsedRealtime() - requestStartTime;
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("errorCode", "ParsingError");
            paramsMap.put("reason", reason);
            paramsMap.put("loadLatency", loadLatency);
            eventListener.trackEvent("ads", "ServerError", paramsMap);
        }
        return ads;
    }

    @Nullable
    public final Ad getCachedAd(long placementId, String clientRequestId, int cacheThreshold, InMobiAdRequest.MonetizationContext monetizationContext) {
        Ad ad = null;
        reportExpiredAds(); // 1. Report Expired ads.
        int adCountForSdkRequest = AdCache.getAdCount(placementId, clientRequestId, monetizationContext);
        // 2. Get the number of ad's cached.
        if (adCountForSdkRequest == 0) { // 3. Nothing cached for this request
            return null;
        }
        ad = adCache.getAd(placementId, clientRequestId, monetizationContext); // 4. Retrieve the ad if a valid one is present.
        if (null == ad) {
            return null;
        }

        // Marks the ad as served before any refill starts below, so that refill's response only
        // adds to the cache and cannot trigger a second onAdReady or a failure callback.
        adServed = true;
        // 5. Fire the Event on successful retrieval from Ad cache
        adCountForSdkRequest = adCountForSdkRequest - 1;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("clientRequestId", ad.clientRequestId);
        eventListener.trackEvent("ads", "AdCacheHit", paramsMap);

        // 6. If below threshold, make an ad request
        if (adCountForSdkRequest < cacheThreshold && (null != this.config)) {
            // Native refills go through the shared request queue, while other types send a preload
            // request at once. For example, with threshold 2 and 2 ads cached, serving one leaves
            // 1 < 2, so a refill starts.
            if ("native".equals(config.adType)) {
                fetchAdIfLow();
            } else {
                requestAd(config, true);
            }
        }

        // 7. Return the ad
        return ad;
    }

    /**
     * Removes ads of config.adType older than the configured expiry interval from the cache and
     * logs the count, only when at least one ad expired.
     */
    public final void reportExpiredAds() {
        if (null == config) {
            return;
        }
        int expiredAdCount = AdCache.expireAds(config.adType, config.adConfig.expiryInterval);

        if (expiredAdCount > 0) {
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("count", expiredAdCount);
            eventListener.trackEvent("ads", "AdCacheAdExpired", paramsMap);
        }
    }

    @Override
    public final void onAdResponse(AdResponse response) {
        List<Ad> ads = parseResponse(response);

        if (null == ads) {
            if (!adServed) {
                eventListener.onAdRequestFailed(config.placementId, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.INTERNAL_ERROR));
            }
            return;
        }

        // A no fill is always logged, even after a cached ad was served; only the failure callback
        // depends on adServed.
        if (0 == ads.size()) {
            long loadLatency = SystemClock.elapsedRealtime() - requestStartTime;
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("loadLatency", loadLatency);
            eventListener.trackEvent("ads", "ServerNoFill", paramsMap);

            if (!adServed) {
                eventListener.onAdRequestFailed(config.placementId,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
            }
            return;
        }

        int count = ads.size();
        long loadLatency = SystemClock.elapsedRealtime() - requestStartTime;
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("numberOfAdsReturned", count);
        paramsMap.put("loadLatency", loadLatency);

        eventListener.trackEvent("ads", "ServerFill", paramsMap);

        // Only the first ad's type is checked and it decides the handling for the whole batch; a
        // null or unlisted type caches nothing and notifies no one.
        String adType = ads.get(0).getAdType();
        Ad firstAd = ads.get(0);

        if (null != adType) {
            switch (adType.toUpperCase(Locale.ENGLISH)) {
                case "HTML":
                case "PUBJSON":
                    /* If an ad is already served, add all fetched ads to AdCache */
                    int adIndex = adServed ? 0 : 1;

                    // When nothing was served yet, the first ad goes straight to onAdReady and
                    // only the rest are cached, so 3 ads cache indices 1 and 2; when already
                    // served, all 3 are cached.
                    adCache.addAds(ads.subList(adIndex, ads.size()), config.placementId,
                            config.adConfig.timeToLive, config.adType, config.monetizationContext);
                    if (!adServed) {
                        eventListener.onAdReady(config.placementId, firstAd);
                    }
                    break;
                case "INMOBIJSON":
                    // Interstitials cache every returned ad, including the one reported ready, and
                    // report the ad's own latency value.
                    if ("int".equals(config.adType)) {
                        // Handle interstitial preloading
                        adCache.addAds(ads.subList(0, ads.size()),
                                config.placementId,
                                config.adConfig.timeToLive, config.adType, config.monetizationContext);

                        if (!adServed)
                            eventListener.onAdReadyWithLatency(config.placementId, firstAd, firstAd.latency);
                    } else if ("native".equals(config.adType)) {
                        // Handle native preloading.
                        adCache.addAds(ads, config.placementId, config.adConfig.timeToLive, config.adType, config.monetizationContext);

                        if (!adServed) {
                            // Serves from the cache rather than from the fresh batch, so an older
                            // cached ad may win; it is put first so that cacheAssets reports that
                            // ad's assets to the listener.
                            Ad ad = adCache.getAd(config.placementId, config.clientRequestId, this.config.monetizationContext);
                            if (null != ad) {
                                ads.add(0, ad);
                                firstAd = ad;
                            }

                            eventListener.onAdReady(config.placementId, firstAd);

                            // Top up the cache if it has fallen below the threshold
                            if (null != config) {
                                // Counts again after expiring stale ads, because serving one ad
                                // above may have dropped the count below the threshold.
                                reportExpiredAds();
                                int adCountForRequest = AdCache.getAdCount(config.placementId, config.clientRequestId, config.monetizationContext);
                                if (adCountForRequest < config.adConfig.cacheThreshold) {
                                    fetchAdIfLow();
                                }
                            }
                        }
                    }
                    // Runs for every INMOBIJSON batch, including ad types other than int and
                    // native, which cache nothing above but still download assets.
                    cacheAssets(ads);
                    break;
            }
        }
    }

    /**
     * Starts asset downloads for INMOBIJSON ads. Only the first ad's batch carries
     * assetFetchListener, so listener callbacks concern that ad, while later ads download without
     * notice. If the first ad has no asset URLs, onAssetsReady success is reported at once and the
     * remaining ads are not fetched at all.
     */
    public final void cacheAssets(List<Ad> ads) {
        if (null != ads && ads.size() > 0) {
            Ad firstAd = ads.get(0);
            if (null != firstAd && firstAd.getAdType().equalsIgnoreCase("inmobiJson")) {
                Set<String> assets = firstAd.getAssetUrls();

                if (assets.size() == 0) {
                    eventListener.onAssetsReady(config.placementId, true);
                    return;
                }
                // Assets of the first ad report back to the listener
                AssetBatch batch = new AssetBatch(UUID.randomUUID().toString(),
                        firstAd.clientRequestId, assets, assetFetchListener);
                AssetStore.getInstance().fetchBatch(batch);
            }

            // Later ads are fetched even when the first ad is not INMOBIJSON; ads without asset
            // URLs are skipped.
            List<Ad> remainingAds = ads.subList(1, ads.size());

            for (Ad ad : remainingAds) {
                if (null != ad && ad.getAdType().equalsIgnoreCase("inmobiJson")) {
                    Set<String> assets = ad.getAssetUrls();
                    if (assets.size() == 0) {
                        continue;
                    }
                    // Assets of the remaining ads are fetched without a listener.
                    AssetBatch batch = new AssetBatch(UUID.randomUUID().toString(),
                            ad.clientRequestId, assets, null);
                    AssetStore.getInstance().fetchBatch(batch);
                }
            }
        }
    }

    @NonNull
    public final String requestAd(AdUnitConfig config, boolean preload) {

        if (null != config) {
            Map<String, String> localParams = config.preloadParams;
            if (localParams == null) {
                localParams = new HashMap<>();
            }

            if (!localParams.containsKey("preload-request")) {
                localParams.put("preload-request", String.valueOf(preload?1:0));
                config.preloadParams = localParams;
            }
        }
        String requestId = config.requestId;
        long placementId = config.placementId;
        UidInfo userId = config.userId;
        SessionManager.getInstance();
        String sessionId = SessionManager.getSessionId();
        AdRequest adRequest = new AdRequest(requestId, placementId, userId, sessionId);
        adRequest.contextTag = config.contextTag;
        adRequest.requestParams = config.requestParams;
        adRequest.adType = config.adType;
        adRequest.adCount = config.adConfig.adCount;
        adRequest.preloadParams = config.preloadParams;
        adRequest.adSubType = config.adSubType;
        adRequest.clientRequestId = config.clientRequestId;
        // For example, 5 seconds give connect and read timeouts of 5000 ms.
        adRequest.connectTimeout = config.requestTimeoutSecs * 1000;
        adRequest.readTimeout = config.requestTimeoutSecs * 1000;
        adRequest.monetizationContext = config.monetizationContext;

        // Stamped just before execute, so latencies computed in the callbacks are measured from
        // this send.
        requestStartTime = SystemClock.elapsedRealtime();
        AdNetworkClient adNetworkClient = new AdNetworkClient(adRequest, this);
        adNetworkClient.execute();

        Map<String, Object> paramsMap = new HashMap<>();
        // Logs the flag actually sent, which can differ from the preload argument when it was
        // already present.
        String isPreload = config.preloadParams != null ?
                config.preloadParams.get("preload-request") : "0";

        paramsMap.put("isPreloaded", isPreload);
        paramsMap.put("clientRequestId", adRequest.trackingId);
        eventListener.trackEvent("ads", "ServerCallInitiated", paramsMap);
        return adRequest.trackingId;
    }


    /**
     * Handles the outcome of the first ad's asset batch. It logs each asset, then calls
     * onAssetsReady once for each placement with cached ads that use any of those URLs, and once
     * for the current placement.
     */
    public final AssetStore.AssetFetchListener assetFetchListener = new AssetStore.AssetFetchListener() {

        @Override
        public void onAssetsFetchSuccess(AssetBatch batch) {
            String batchMessage = "onAssetsFetchSuccess of batch " + batch.toString();
            List<Long> placementIdsUpdated = new ArrayList<>();

            if (null != batch) {
                for (CachedAsset asset : batch.assets) {
                    Map<String, Object> values = new HashMap<>();
                    values.put("url", asset.url);
                    values.put("latency", asset.latency);
                    values.put("size", Utils.convertSize(asset.size));
                    values.put("clientRequestId", batch.clientRequestId);
                    // Separates assets already held by the store from fresh downloads in the
                    // logged event.
                    if (asset.cached) {
                        eventListener.trackEvent("ads", "GotCachedVideoAsset", values);
                    } else {
                        eventListener.trackEvent("ads", "VideoAssetDownloaded", values);
                    }

                    List<Ad> list = adCache.getAdsForAsset(asset.url, config == null ? null : config.clientRequestId);
                    for (Ad ad : list) {
                        if (!placementIdsUpdated.contains(ad.placementId)) {
                            placementIdsUpdated.add(ad.placementId);
                        }
                    }
                }
            }

            // Notify the listener that current placementID is updated
            if (!placementIdsUpdated.contains(config.placementId)) {
                placementIdsUpdated.add(config.placementId);
            }

            for (long placementId : placementIdsUpdated) {
                eventListener.onAssetsReady(placementId, true);
            }
        }

        @Override
        public void onAssetsFetchFailure(AssetBatch batch) {
            String batchMessage = "onAssetsFetchFailure of batch " + batch.toString();
            List<Long> placementIdsUpdated = new ArrayList<>();

            if (null != batch) {
                for (CachedAsset asset : batch.assets) {
                    Map<String, Object> values = new HashMap<>();
                    values.put("url", asset.url);
                    values.put("latency", asset.latency);
                    values.put("size", Utils.convertSize(asset.size));
                    eventListener.trackEvent("ads", "VideoAssetDownloadFailed", values);

                    List<Ad> list = adCache.getAdsForAsset(asset.url, config == null ? null :config.clientRequestId);
                    for (Ad ad : list) {
                        if (!placementIdsUpdated.contains(ad.placementId)) {
                            placementIdsUpdated.add(ad.placementId);
                        }
                    }
                }
            }

            // Notify the listener that current placementID is updated
            if (!placementIdsUpdated.contains(config.placementId)) {
                placementIdsUpdated.add(config.placementId);
            }
            for (long placementId : placementIdsUpdated) {
                eventListener.onAssetsReady(placementId, false);
            }
        }
    };
}
