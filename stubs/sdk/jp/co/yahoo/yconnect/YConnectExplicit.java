/*
 * Stand-in for the Yahoo! JAPAN YConnect SDK's client (not served; no sign-in service is reached).
 * Authorisation sends the browser step back to the redirect URI with a code; the code, with the
 * verifier it was issued for, buys tokens, and the access token buys the user info of the account
 * that the settings wiso.yahoojp.id and wiso.yahoojp.name give.
 */
package jp.co.yahoo.yconnect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import a.a.a.a.a.d.a_2;
import jp.co.yahoo.yconnect.core.api.ApiClientException;
import jp.co.yahoo.yconnect.core.oauth2.TokenException;
import jp.co.yahoo.yconnect.core.oidc.UserInfoObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class YConnectExplicit {
    private static final YConnectExplicit instance = new YConnectExplicit();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private String accessToken;
    private String refreshToken;
    private UserInfoObject userInfo;

    public static YConnectExplicit getInstance() {
        return instance;
    }

    public synchronized void requestAuthorization(Activity activity, String clientId, String redirectUri, String state, String codeVerifier) {
        String code = UUID.randomUUID().toString();
        codes.put(code, codeVerifier);
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(redirectUri).buildUpon().appendQueryParameter("code", code).appendQueryParameter("state", state).build()));
    }

    public synchronized void requestToken(String code, String codeVerifier, String clientId) throws TokenException, ApiClientException {
        String expected = codes.remove(code);
        if (expected == null || !expected.equals(codeVerifier)) {
            throw new TokenException("invalid_grant", false);
        }
        issueTokens();
    }

    public synchronized void refreshToken(String token, String clientId) throws TokenException, ApiClientException {
        if (token == null || refreshTokens.remove(token) == null) {
            throw new TokenException("invalid_token", true);
        }
        issueTokens();
    }

    private void issueTokens() {
        accessToken = UUID.randomUUID().toString();
        refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, refreshToken);
        refreshTokens.put(refreshToken, accessToken);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessTokenExpiration() {
        // Always one hour past the current time, in seconds, moving forward with each call, rather
        // than the lifetime the real token endpoint returns.
        return System.currentTimeMillis() / 1000 + 3600;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getIdToken() {
        // Built as the access token with an id. prefix, not the signed JWT real YConnect issues;
        // null before any tokens are issued.
        return accessToken == null ? null : "id." + accessToken;
    }

    public synchronized void requestUserInfo(String token) throws TokenException, ApiClientException, a_2 {
        if (token == null || !accessTokens.containsKey(token)) {
            throw new TokenException("invalid_token", true);
        }
        userInfo = new UserInfoObject(System.getProperty("wiso.yahoojp.id", "YJ4000001"), System.getProperty("wiso.yahoojp.name", "Yahoo JAPAN User"));
    }

    public UserInfoObject getUserInfoObject() {
        return userInfo;
    }
}
