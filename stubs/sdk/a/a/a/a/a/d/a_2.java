/* Stand-in for the Yahoo! JAPAN YConnect SDK's user-info error (not served), under its shipped short name. */
package a.a.a.a.a.d;

public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
