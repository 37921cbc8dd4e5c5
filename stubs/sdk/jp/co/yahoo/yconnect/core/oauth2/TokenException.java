/* Stand-in for the Yahoo! JAPAN YConnect SDK's token error (not served). */
package jp.co.yahoo.yconnect.core.oauth2;

public class TokenException extends Exception {
    private final boolean invalidToken;

    public TokenException(String message, boolean invalidToken) {
        super(message);
        this.invalidToken = invalidToken;
    }

    public boolean isInvalidToken() {
        return invalidToken;
    }
}
