/* Stand-in for Google Play services (not served): the connection callbacks, under their shipped short name. */
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface n {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
}
