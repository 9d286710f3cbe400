// Stand-in for the InMobi SDK's asset store (com.inmobi.ads.cache.AssetStore): downloads each
// asset of a batch into a cache folder once, on a background thread, and reports the batch on the
// main thread.
package com.inmobi.ads.cache;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AssetStore {

    public interface AssetFetchListener {
        void onAssetsFetchSuccess(AssetBatch batch);

        void onAssetsFetchFailure(AssetBatch batch);
    }

    private static AssetStore instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // java.io.tmpdir is the app's cache folder on Android.
    private final File folder = new File(System.getProperty("java.io.tmpdir"), "inmobi_assets");

    public static synchronized AssetStore getInstance() {
        if (instance == null) {
            instance = new AssetStore();
        }
        return instance;
    }

    public void fetchBatch(final AssetBatch batch) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                for (CachedAsset asset : batch.assets) {
                    ok &= fetch(asset);
                }
                final boolean success = ok;
                if (batch.listener == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            batch.listener.onAssetsFetchSuccess(batch);
                        } else {
                            batch.listener.onAssetsFetchFailure(batch);
                        }
                    }
                });
            }
        });
    }

    private boolean fetch(CachedAsset asset) {
        long start = System.currentTimeMillis();
        File file = new File(folder, Integer.toHexString(asset.url.hashCode()) + "_" + asset.url.length());
        asset.cached = file.exists();
        if (!asset.cached) {
            folder.mkdirs();
            File part = new File(folder, file.getName() + ".part");
            try {
                URLConnection connection = new URL(asset.url).openConnection();
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!part.renameTo(file)) {
                    return false;
                }
            } catch (Exception e) {
                part.delete();
                return false;
            }
        }
        asset.size = file.length();
        asset.latency = System.currentTimeMillis() - start;
        return true;
    }
}
