// Stand-in for the InMobi SDK's session manager (com.inmobi.ads.cache.SessionManager): one session
// id per process.
package com.inmobi.ads.cache;

import java.util.UUID;

public class SessionManager {
    private static SessionManager instance;
    private static final String sessionId = UUID.randomUUID().toString();

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public static String getSessionId() {
        return sessionId;
    }
}
