/* Stand-in for the Facebook SDK's graph response (not served), under its shipped short name. */
package com.facebook;

public class ae {
    ae() {
    }
}
