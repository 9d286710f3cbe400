// Stand-in for the InMobi SDK's cached asset (com.inmobi.ads.cache.CachedAsset).
package com.inmobi.ads.cache;

public class CachedAsset {
    public final String url;
    // Milliseconds the fetch took.
    public long latency;
    // Bytes on disk.
    public long size;
    // True when the file was already cached before this fetch.
    public boolean cached;

    public CachedAsset(String url) {
        this.url = url;
    }
}
