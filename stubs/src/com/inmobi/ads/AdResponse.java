// Stand-in for the InMobi SDK's ad server answer (com.inmobi.ads.AdResponse), with the network
// response and error it carries.
package com.inmobi.ads;

public class AdResponse {
    public AdRequest request;
    public NetworkResponse response;
    public InMobiAdRequestStatus status;

    public static class NetworkResponse {
        public String body;
        public NetworkError error;
    }

    public static class NetworkError {
        public final ErrorCode code;
        public final String reason;

        public NetworkError(ErrorCode code, String reason) {
            this.code = code;
            this.reason = reason;
        }
    }

    public enum ErrorCode {
        NO_FILL(204);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
