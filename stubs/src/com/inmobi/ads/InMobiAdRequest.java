// Stand-in for the InMobi SDK's public request type (com.inmobi.ads.InMobiAdRequest).
package com.inmobi.ads;

public class InMobiAdRequest {
    public enum MonetizationContext {
        MONETIZATION_CONTEXT_ACTIVITY
    }
}
