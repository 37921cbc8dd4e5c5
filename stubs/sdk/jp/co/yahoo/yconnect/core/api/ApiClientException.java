/* Stand-in for the Yahoo! JAPAN YConnect SDK's API error (not served). */
package jp.co.yahoo.yconnect.core.api;

public class ApiClientException extends Exception {
    public ApiClientException(String message) {
        super(message);
    }
}
