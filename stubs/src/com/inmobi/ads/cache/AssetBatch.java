// Stand-in for the InMobi SDK's asset batch (com.inmobi.ads.cache.AssetBatch): the assets of one
// ad, fetched together.
package com.inmobi.ads.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AssetBatch {
    public final String batchId;
    public final String clientRequestId;
    public final List<CachedAsset> assets = new ArrayList<>();
    public final AssetStore.AssetFetchListener listener;

    public AssetBatch(String batchId, String clientRequestId, Set<String> assetUrls,
                      AssetStore.AssetFetchListener listener) {
        this.batchId = batchId;
        this.clientRequestId = clientRequestId;
        this.listener = listener;
        for (String url : assetUrls) {
            assets.add(new CachedAsset(url));
        }
    }

    @Override
    public String toString() {
        return "AssetBatch{" + batchId + ", " + assets.size() + " assets}";
    }
}
