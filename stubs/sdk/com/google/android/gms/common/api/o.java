/* Stand-in for Google Play services (not served): the connection-failed listener, under its shipped short name. */
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public interface o {
    void onConnectionFailed(ConnectionResult result);
}
