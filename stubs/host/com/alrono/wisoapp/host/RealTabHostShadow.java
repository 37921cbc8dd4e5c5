/*
 * Host fix: Robolectric's stock TabHost and TabSpec shadows look the tab widget up in the
 * activity, where a fragment's view isn't attached yet while it builds its tabs, and keep tabs of
 * their own. These shadows replace them and implement nothing, so TabHost's own code runs, as on
 * a phone.
 */
package com.alrono.wisoapp.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
