/*
 * Drives AdLoader2 under Robolectric through three paths: serving from its ad cache or asking the
 * network, turning a server answer into listener callbacks, tracking events and cache entries, and
 * fetching a served ad's assets. Recorder turns each listener call into one string in arrival
 * order, so every test compares whole sequences. loader() gives each placement a fixed
 * configuration, and response() wraps a body in an answer tied to that configuration. The main
 * looper is idled by hand to let posted work run, and the asset test polls with
 * TestSupport.waitFor against the stub backend, which it stops in finally.
 */
package com.inmobi.ads;

import com.zenrivo.watermark.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdLoader2Test {
    private static final InMobiAdRequest.MonetizationContext CONTEXT = InMobiAdRequest.MonetizationContext.MONETIZATION_CONTEXT_ACTIVITY;

    /** Records what the loader tells its listener, one line a call. */
    private static class Recorder implements AdLoader2.AdLoadListener {
        final List<String> calls = new ArrayList<>();
        final List<Ad> ads = new ArrayList<>();
        /**
         * Keyed by event name, so only the last data of each name is kept.
         */
        final Map<String, Map<String, Object>> events = new HashMap<>();

        @Override
        public void onAdReady(long placementId, Ad ad) {
            calls.add("ready " + placementId);
            ads.add(ad);
        }

        @Override
        public void onAdReadyWithLatency(long placementId, Ad ad, long loadLatency) {
            calls.add("readyWithLatency " + placementId + " " + loadLatency);
            ads.add(ad);
        }

        @Override
        public void onAssetsReady(long placementId, boolean isSuccess) {
            calls.add("assets " + placementId + " " + isSuccess);
        }

        @Override
        public void onAdRequestFailed(long placementId, InMobiAdRequestStatus status) {
            calls.add("failed " + placementId + " " + status.getStatusCode());
        }

        @Override
        public void trackEvent(String eventType, String eventName, Map<String, Object> eventData) {
            // Events go into the same list as callbacks, by name only, so assertions check their
            // order against the callbacks.
            calls.add(eventName);
            events.put(eventName, eventData);
        }
    }

    private static AdLoader2 loader(Recorder recorder, long placementId, String adType) {
        AdLoader2 loader = new AdLoader2(recorder);
        AdUnitConfig config = new AdUnitConfig();
        config.placementId = placementId;
        config.adType = adType;
        config.requestId = "req";
        // The cached ads in the tests carry this same id, and it is what getAdMarkup is asserted
        // to return.
        config.clientRequestId = "client-" + placementId;
        config.monetizationContext = CONTEXT;
        config.requestTimeoutSecs = 5;
        config.adConfig = new AdsConfig.AdConfig();
        config.adConfig.cacheThreshold = 1;
        config.adConfig.expiryInterval = 3600;
        config.adConfig.timeToLive = 3600;
        // At most two ads of an answer are kept: the three sent in the response test give
        // numberOfAdsReturned 2.
        config.adConfig.adCount = 2;
        loader.config = config;
        return loader;
    }

    private static Ad ad(String clientRequestId, String markupType, String... assets) {
        Ad ad = new Ad();
        ad.markupType = markupType;
        ad.clientRequestId = clientRequestId;
        ad.assetUrls.addAll(Arrays.asList(assets));
        return ad;
    }

    private static AdResponse response(AdLoader2 loader, String body) {
        AdRequest request = new AdRequest("req", loader.config.placementId, null, "session");
        request.adType = loader.config.adType;
        request.adCount = loader.config.adConfig.adCount;
        request.clientRequestId = loader.config.clientRequestId;
        AdResponse response = new AdResponse();
        response.request = request;
        response.response = new AdResponse.NetworkResponse();
        response.response.body = body;
        return response;
    }

    // A cached ad is served at once; with the cache empty the loader asks the network and
    // reports its failure to the listener.
    @Test
    public void servesFromCacheElseRequestsAndReportsTheAnswer() {
        Recorder recorder = new Recorder();
        AdLoader2 cached = loader(recorder, 11, "banner");
        Ad ad = ad("client-11", "HTML");
        cached.adCache.addAds(Collections.singletonList(ad), 11, 3600, "banner", CONTEXT);

        assertEquals("client-11", cached.getAdMarkup(false));
        assertSame(ad, recorder.ads.get(0));
        // A cache hit still starts a server call, tracked before the ready callback, and both
        // arrive inside getAdMarkup before any looper idling.
        assertEquals(Arrays.asList("AdCacheHit", "ServerCallInitiated", "ready 11"), recorder.calls);
        ShadowLooper.idleMainLooper();
        // Idling the main looper adds nothing for placement 11.
        assertEquals(3, recorder.calls.size());

        Recorder fresh = new Recorder();
        AdLoader2 empty = loader(fresh, 12, "banner");
        // Passing true marks the request as a preload: isPreloaded is "1" and the returned id is
        // the event's clientRequestId.
        String trackingId = empty.getAdMarkup(true);
        assertNotNull(trackingId);
        assertEquals(Arrays.asList("ServerCallInitiated"), fresh.calls);
        assertEquals("1", fresh.events.get("ServerCallInitiated").get("isPreloaded"));
        assertEquals(trackingId, fresh.events.get("ServerCallInitiated").get("clientRequestId"));
        assertTrue(empty.isRequestFresh(60));
        ShadowLooper.idleMainLooper();
        // The failure shows only after the looper runs: a ServerError event with errorCode "204",
        // then the NO_FILL callback.
        assertEquals(Arrays.asList("ServerCallInitiated", "ServerError", "failed 12 NO_FILL"), fresh.calls);
        assertEquals("204", fresh.events.get("ServerError").get("errorCode"));
    }

    // Responses: at most adCount ads, the first one served, the rest cached; interstitial JSON
    // caches all and reports its latency; bad, empty or unusable answers fail.
    @Test
    public void responsesAreCappedRoutedByMarkupAndFailWhenUnusable() {
        Recorder recorder = new Recorder();
        AdLoader2 html = loader(recorder, 21, "banner");
        html.onAdResponse(response(html, "{\"requestId\":\"r\",\"ads\":[{\"markupType\":\"html\"},"
                + "{\"markupType\":\"html\"},{\"markupType\":\"html\"}]}"));
        assertEquals(Arrays.asList("ServerFill", "ready 21"), recorder.calls);
        assertEquals(2, recorder.events.get("ServerFill").get("numberOfAdsReturned"));
        // The served ad gets impressionId "r_0" from requestId "r", and the second kept ad stays
        // in the cache, counted through the static AdCache.getAdCount by placement and context.
        assertEquals("r_0", recorder.ads.get(0).impressionId);
        assertEquals(1, AdCache.getAdCount(21, null, CONTEXT));

        recorder = new Recorder();
        AdLoader2 interstitial = loader(recorder, 22, "int");
        interstitial.onAdResponse(response(interstitial, "{\"requestId\":\"s\",\"ads\":[{\"markupType\":\"inmobiJson\",\"latency\":42}]}"));
        // Assets are reported with success right after the ready callback, and the ad is still
        // counted in the cache after being reported ready.
        assertEquals(Arrays.asList("ServerFill", "readyWithLatency 22 42", "assets 22 true"), recorder.calls);
        assertEquals(1, AdCache.getAdCount(22, null, CONTEXT));

        recorder = new Recorder();
        AdLoader2 bad = loader(recorder, 23, "banner");
        bad.onAdResponse(response(bad, "<html>"));
        bad.onAdResponse(response(bad, "{\"requestId\":\"t\",\"ads\":[]}"));
        bad.onAdResponse(response(bad, "{\"requestId\":\"u\",\"ads\":[{\"kind\":\"?\"}]}"));
        // Each bad answer gives its own result. A body that isn't JSON tracks ServerError, then
        // fails INTERNAL_ERROR. An empty ads list tracks ServerNoFill, then fails NO_FILL. An ad
        // with no markupType fails INTERNAL_ERROR with no event.
        assertEquals(Arrays.asList("ServerError", "failed 23 INTERNAL_ERROR", "ServerNoFill", "failed 23 NO_FILL",
                "failed 23 INTERNAL_ERROR"), recorder.calls);
        // Only the unparsable body produced a ServerError, so its errorCode is what the map holds.
        assertEquals("ParsingError", recorder.events.get("ServerError").get("errorCode"));

        bad.adServed = true;
        recorder.calls.clear();
        bad.onAdResponse(response(bad, "{\"requestId\":\"t\",\"ads\":[]}"));
        // With an ad already served, an empty answer is only tracked; the listener hears no
        // failure.
        assertEquals(Arrays.asList("ServerNoFill"), recorder.calls);
    }

    // Assets: a served JSON ad's assets are fetched into the cache, then the placement is told;
    // an asset that can't be had is reported as a failure.
    @Test
    public void servedAdAssetsAreCachedThenReported() throws Exception {
        BackendServer backend = TestSupport.startBackend();
        try {
            Recorder recorder = new Recorder();
            AdLoader2 loader = loader(recorder, 31, "native");
            String icon = backend.getBaseUrl() + "shop/1001.png";
            loader.adCache.addAds(Collections.singletonList(ad("client-31", "INMOBIJSON", icon)), 31, 3600, "native", CONTEXT);
            assertEquals("client-31", loader.getAdMarkup(false));
            TestSupport.waitFor("assets ready", () -> recorder.calls.contains("assets 31 true"));
            // The event name depends on whether the asset was downloaded now or found cached
            // already. Either one carries the URL and a size of the file's byte length followed by
            // " B".
            Map<String, Object> fetched = recorder.events.containsKey("VideoAssetDownloaded")
                    ? recorder.events.get("VideoAssetDownloaded") : recorder.events.get("GotCachedVideoAsset");
            assertEquals(icon, fetched.get("url"));
            assertEquals(new File("stubs/data/icons/1001.png").length() + " B", fetched.get("size"));

            Recorder failing = new Recorder();
            AdLoader2 missing = loader(failing, 32, "native");
            // cacheAssets is called directly, without serving an ad, for an icon URL the test
            // expects to fail.
            missing.cacheAssets(Collections.singletonList(ad("client-32", "INMOBIJSON", backend.getBaseUrl() + "shop/999.png")));
            TestSupport.waitFor("assets failed", () -> failing.calls.contains("assets 32 false"));
            // The failed-download event is the first thing recorded, ahead of the assets-false
            // callback.
            assertEquals("VideoAssetDownloadFailed", failing.calls.get(0));
        } finally {
            // Stopped in finally so the backend stops even when an assertion fails.
            backend.stop();
        }
    }
}
