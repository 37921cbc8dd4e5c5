/* Stand-in for the Yahoo! JAPAN YConnect SDK's API error (not served), under its shipped short name. */
package a.a.a.a.a.c;

public class i extends Exception {
    public i(String message) {
        super(message);
    }
}
