/* Stand-in for the Yahoo! JAPAN YConnect SDK's token error (not served), under its shipped short name. */
package a.a.a.a.a.a;

public class b_2 extends Exception {
    private final boolean invalidToken;

    public b_2(String message, boolean invalidToken) {
        super(message);
        this.invalidToken = invalidToken;
    }

    public boolean isInvalidToken() {
        return invalidToken;
    }
}
