// Stand-in for the InMobi SDK's ad server client (com.inmobi.ads.AdNetworkClient). There is no ad
// server: every request is answered with a no-fill error through the listener, on the main thread.
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;

public class AdNetworkClient {

    public interface AdResponseListener {
        void onAdResponse(AdResponse response);

        void onRequestError(AdResponse response);
    }

    private final AdRequest request;
    private final AdResponseListener listener;

    public AdNetworkClient(AdRequest request, AdResponseListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public void execute() {
        final AdResponse response = new AdResponse();
        response.request = request;
        response.response = new AdResponse.NetworkResponse();
        response.response.error = new AdResponse.NetworkError(AdResponse.ErrorCode.NO_FILL, "no ad server");
        response.status = new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestError(response);
            }
        });
    }
}
