/*
 * Acts as the app's Application class: it installs multidex, prepares an encrypted database copy,
 * initialises ActiveAndroid and the Baidu map SDK, and lazily builds one analytics tracker. The
 * static helpers each send one hit through a tracker the caller passes in and do nothing when that
 * tracker is null. Each helper except the pressure one first sets a fixed screen name on the
 * tracker, and that name stays on the tracker for its later hits too.
 */
package com.alrono.wisoapp.Util;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.baidu.mapapi.SDKInitializer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class GoogleAnalyticsHandler extends Application {

    private static Map<Object, Tracker> trackers = new HashMap<Object, Tracker>();

    private static String loginLabel = "Login";
    private static String emergencyLabel = "Emergency";
    private static String subscribeLabel = "Subscribe";
    private static String pressureLabel = "Pressure";

    @SuppressWarnings("all")
    public static void sendReportToGoogleDelayedEmergency(Tracker tracker, String cat, String act, String label) {
        if (tracker != null) {
            tracker.setScreenName("Delay emergency");
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(cat)
                    .setAction(act)
                    .setLabel(label)
                    .build());
        }
    }

    @SuppressWarnings("all")
    public static void sendReportToGoogleEmergency(Tracker tracker, String cat, String act, String label) {
        if (tracker != null) {
            tracker.setScreenName(emergencyLabel);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(cat)
                    .setAction(act)
                    .setLabel(label)
                    .build());
        }
    }

    @SuppressWarnings("all")
    public static void sendReportToGoogleLoginSNS(Tracker mTracker, String actionName) {
        if (mTracker != null) {
            mTracker.setScreenName(loginLabel);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(loginLabel)
                    .setAction(actionName)
                    .build());
        }
    }

    /**
     * No screen name is set here, so the hit carries whichever screen name was last set on this
     * tracker by another helper.
     */
    @SuppressWarnings("all")
    public static void sendReportToGooglePressure(Tracker mTracker, String label) {
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setAction(pressureLabel)
                    .setCategory(pressureLabel)
                    .setLabel(label)
                    .build());
        }
    }

    @SuppressWarnings("all")
    public static void sendReportToGoogleSubscribe(Tracker mTracker, String actionName) {
        if (mTracker != null) {
            mTracker.setScreenName(subscribeLabel);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Tag_GA_IAP")
                    .setAction(actionName)
                    .setLabel("")
                    .build());
        }
    }

    /**
     * Sends a screen view hit carrying the product, with its category and freemiumId as the
     * product id, rather than an event hit like the other helpers.
     */
    @SuppressWarnings("all")
    public static void sendReportToGoogleSubscribeSuccessful(Tracker mTracker, String freemiumId) {
        if (mTracker != null) {
            Product product = new Product()
                    .setCategory("Tag_GA_IAP")
                    .setId(freemiumId);
            mTracker.setScreenName(subscribeLabel);
            mTracker.send(new HitBuilders.ScreenViewBuilder().addProduct(product).build());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate runs, loads the secondary dex files before the rest of
        // the app's classes are used.
        MultiDex.install(this);
    }

    private Tracker mDefaultTracker;

    /**
     * Synchronized so that callers racing on the first use share a single tracker, configured from
     * the global_tracker XML resource.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mDefaultTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mDefaultTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mDefaultTracker;
    }

    @Override
    public void onCreate() {
        // The SQLCipher native libraries must be loaded before any encrypted database is opened,
        // including by the export below.
        SQLiteDatabase.loadLibs(this);
        File databaseFile = getDatabasePath("Wiso.db");
        File newFile = getDatabasePath("wisoencryption.db");
        // The export is attempted only while the encrypted file is absent, so once it exists later
        // launches skip this step.
        if (!newFile.exists()) {
            if (DatabaseHelper.ExportWisoDatabase(this, databaseFile, newFile)) {

            }
        }

        // The export runs before the base class and ActiveAndroid are initialised.
        super.onCreate();
        ActiveAndroid.initialize(this);
        // The Baidu map SDK needs this call with the application context before its map components
        // are used.
        SDKInitializer.initialize(this);
    }
}
