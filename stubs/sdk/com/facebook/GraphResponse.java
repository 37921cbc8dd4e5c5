/* Stand-in for the Facebook SDK's graph response (not served). */
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
