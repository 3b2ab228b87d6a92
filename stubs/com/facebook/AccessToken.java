// Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt).
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final long expiresMillis;

    public AccessToken(String token, String userId, long expiresMillis) {
        this.token = token;
        this.userId = userId;
        this.expiresMillis = expiresMillis;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only sets a static field; the Facebook SDK also persists the current token.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresMillis;
    }
}
