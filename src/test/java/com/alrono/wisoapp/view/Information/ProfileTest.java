/*
 * Tests the profile area of a signed-in app: opening it from the info button or from an SMS-count
 * notification, the SMS store and its purchases, the about pages, log-out, the notifications
 * driven by the server's SMS count, and analytics hits. openStore builds on openProfile, and any
 * purchase needs answerStore after a row click so the purchase screen in front returns a result.
 * The tests change the server's `user` record directly and then ask the exchange engine to fetch
 * the subscription again.
 */
package com.alrono.wisoapp.view.Information;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.SignedInBase;
import com.alrono.wisoapp.Util.GoogleAnalyticsHandler;
import com.alrono.wisoapp.background.WisoService;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.host.FreshProcessRunner;
import com.alrono.wisoapp.host.Screen;
import com.alrono.wisoapp.view.Login.LoginCHFragment;
import com.android.vending.billing.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshProcessRunner.class)
public class ProfileTest extends SignedInBase {

    /**
     * Only turns off the setup wizard; commit() makes the write finish before launch.
     */
    @Override
    protected void beforeLaunch() {
        RuntimeEnvironment.getApplication().getSharedPreferences("wiso", 0).edit().putBoolean("need_wizard", false).commit();
    }

    /**
     * Returns after the profile has replaced its "Loading…" text; the wait result is not asserted.
     */
    private UserProfileFragment openProfile() {
        host.activity().findViewById(R.id.info_button).performClick();
        host.idle();
        UserProfileFragment profile = (UserProfileFragment) Screen.top(host.activity());
        host.waitFor(() -> !Screen.texts(profile.getView()).contains("Loading…"));
        return profile;
    }

    /**
     * Reads the posted notification with this id through the shadow NotificationManager; null
     * means none is posted.
     */
    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /**
     * Null when no dialog has been shown yet, otherwise the latest dialog's message.
     */
    private static String dialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theInfoButtonAndTheSmsLeftNotificationOpenTheProfileWithThePlan() {
        UserProfileFragment profile = openProfile();

        // The server's starting count is shown as "10 SMS left".
        assertTrue(Screen.texts(profile.getView()).containsAll(List.of("Weibo User", "10 SMS left", "Buy SMS", "About", "Log out")));
        host.activity().getFragmentManager().popBackStack();
        host.idle();
        // Lowering the server's count to 3 and refetching the subscription makes the app post
        // notification 1003.
        user.freeCount = 3;
        AppServices.getExchangeEngine().sendRetrieveSmsSubscribe();
        assertTrue(host.waitFor(() -> notification(1003) != null));
        // Delivering that notification's saved intent reopens the profile, which now reads the new
        // count.
        host.deliver(shadowOf(notification(1003).contentIntent).getSavedIntent());
        UserProfileFragment again = (UserProfileFragment) Screen.top(host.activity());
        assertTrue(host.waitFor(() -> Screen.texts(again.getView()).contains("3 SMS left")));
    }

    /**
     * The store is opened from the profile, and the wait holds until all four products are listed.
     */
    private IapItemListFragment openStore() {
        openProfile();
        host.tap(R.id.btn_buy_sms);
        IapItemListFragment store = (IapItemListFragment) Screen.top(host.activity());
        ListView list = (ListView) store.getView().findViewById(R.id.list_iap_item);
        host.waitFor(() -> list.getAdapter().getCount() == 4);
        return store;
    }

    /** The store's purchase screen answers the buy intent in front. */
    private void answerStore() throws Exception {
        // The result and its code both come from the screen in front, so answerStore only works
        // right after a row click has started the purchase.
        Intent answer = BillingStore.resultOf(host.screenInFront());
        host.answerStartedActivity(BillingStore.resultCodeOf(answer), answer);
    }

    @Test
    public void theStoreListsFourProductsAndAnswersUnpaid() throws Exception {
        IapItemListFragment store = openStore();
        ListView list = (ListView) store.getView().findViewById(R.id.list_iap_item);

        List<String> rows = new ArrayList<>();
        // Each row is read as name + "/" + price from a view the adapter builds for that position.
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text_item_name)).getText() + "/" + ((TextView) row.findViewById(R.id.text_price)).getText());
        }
        assertEquals(List.of("10 SMS /$0.99", "30 SMS /$2.49", "60 SMS /$4.49", "120 SMS /$7.99"), rows);

        // Row 1 with no purchase set answers as unpaid: a failure dialog appears and the server
        // count stays at its start value.
        list.performItemClick(null, 1, 1);
        host.idle();
        answerStore();
        assertEquals("The purchase could not be completed.", dialogMessage());
        assertEquals(ReplacementServerCounts.FREE, user.freeCount);
        // Rows map to products by index, so row 2 starts the purchase for type_2.
        list.performItemClick(null, 2, 2);
        host.idle();
        assertEquals("com.alrono.smartwhistle.recharge_sms_type_2", host.screenInFront().getStringExtra("productId"));
    }

    @Test
    public void aPurchaseSetByTheTestIsConsumedAndCreditedOnTheServer() throws Exception {
        IapItemListFragment store = openStore();
        // The purchase is set before the click, so the store answers as paid for type_1, the "30
        // SMS" product in row 1.
        BillingStore.setPurchase("com.alrono.smartwhistle.recharge_sms_type_1");
        ((ListView) store.getView().findViewById(R.id.list_iap_item)).performItemClick(null, 1, 1);
        host.idle();
        answerStore();

        // Credit follows the product: start count + 30.
        assertTrue(host.waitFor(() -> user.freeCount == ReplacementServerCounts.FREE + 30));
        assertTrue(host.waitFor(() -> "Thank you. Your SMS have been added.".equals(dialogMessage())));
        // After crediting, the purchase is consumed, so the store holds none.
        assertTrue(BillingStore.getPurchases().isEmpty());
    }

    @Test
    public void aboutShowsTheVersionFeedbackPagesAndLicences() {
        openProfile();
        host.tap(R.id.btn_about);
        // The about screen shows the version text.
        assertTrue(Screen.texts(Screen.top(host.activity()).getView()).contains("Version 1.0"));

        host.tap(R.id.btn_feedback);
        // Feedback opens a chooser rather than a fixed mail app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(host.activity()).getNextStartedActivity().getAction());
        host.tap(R.id.btn_privacy_policy);
        // The privacy page loads a bundled asset into the web view.
        WisoWebFragment privacy = (WisoWebFragment) Screen.top(host.activity());
        assertEquals("file:///android_asset/WISO_Privacy_Policy_en.html",
                shadowOf((WebView) privacy.getView().findViewById(R.id.wiso_web_view)).getLastLoadedUrl());
        // Each page is popped before the next tap so that the about screen's buttons are in front
        // again.
        host.activity().getFragmentManager().popBackStack();
        host.idle();
        host.tap(R.id.btn_terms_of_services);
        assertTrue(shadowOf((WebView) Screen.top(host.activity()).getView().findViewById(R.id.wiso_web_view))
                .getLastLoadedUrl().endsWith("WISO_Terms_of_Service_en.html"));
        host.activity().getFragmentManager().popBackStack();
        host.idle();
        host.tap(R.id.btn_open_source_licenses);
        assertTrue(Screen.top(host.activity()) instanceof LicencesFragment);
        assertTrue(Screen.texts(Screen.top(host.activity()).getView()).contains("Open source licences"));
    }

    @Test
    public void logOutClearsEverythingAndTheLoginScreenComesBack() {
        openProfile();
        // runFor gives log-out's timed work two seconds before the checks run.
        host.tap(R.id.btn_logout);
        host.runFor(Duration.ofSeconds(2));

        // After log-out the login screen is on top, every "wiso" preference is cleared, the
        // foreground service flag is off and no BLE device remains.
        assertTrue(Screen.top(host.activity()) instanceof LoginCHFragment);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("wiso", 0).getAll().isEmpty());
        assertFalse(WisoService.foregroundActive);
        assertTrue(AppServices.getBleDeviceManager().getDevices().isEmpty());
    }

    @Test
    public void theServiceNotifiesTheSmsLeftOncePerCount() {
        user.freeCount = 3;
        AppServices.getExchangeEngine().sendRetrieveSmsSubscribe();
        assertTrue(host.waitFor(() -> notification(1003) != null));
        // For a count of 3, notification 1003 carries the count as its text and notification 1001
        // carries it as its title.
        assertEquals("3 SMS left", shadowOf(notification(1003)).getContentText().toString());
        assertEquals("3 SMS left", shadowOf(notification(1001)).getContentTitle().toString());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // After the notification is cancelled, the same count is fetched again.
        manager.cancel(1003);
        AppServices.getExchangeEngine().sendRetrieveSmsSubscribe();
        // The condition never holds, so this only lets the host run before checking that no new
        // notification was posted for an unchanged count.
        host.waitFor(() -> false);
        assertNull(notification(1003));
        // A new count, 2, posts the notification again.
        user.freeCount = 2;
        AppServices.getExchangeEngine().sendRetrieveSmsSubscribe();
        assertTrue(host.waitFor(() -> notification(1003) != null));
        assertEquals("2 SMS left", shadowOf(notification(1003)).getContentText().toString());

        // When the user type is "block", notification 1001's title changes, and its intent opens
        // MainActivity.
        user.type = "block";
        AppServices.getExchangeEngine().sendRetrieveSmsSubscribe();
        assertTrue(host.waitFor(() -> "Your SMS service is blocked.".equals(shadowOf(notification(1001)).getContentTitle().toString())));
        assertEquals(MainActivity.class.getName(), shadowOf(notification(1001).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void analyticsHitsReachTheStandIn() {
        // Clicking row 0 records an analytics event for the type_0 product.
        IapItemListFragment store = openStore();
        ((ListView) store.getView().findViewById(R.id.list_iap_item)).performItemClick(null, 0, 0);
        host.idle();

        // Hits are maps keyed by analytics parameters: "&ec" is the event category used to find
        // the hit, "&ea" the action and "&cd" the screen name.
        Map<String, String> hit = ((GoogleAnalyticsHandler) RuntimeEnvironment.getApplication()).getDefaultTracker().getHits().stream()
                .filter(h -> "Tag_GA_IAP".equals(h.get("&ec"))).findFirst().orElse(null);
        assertEquals("com.alrono.smartwhistle.recharge_sms_type_0", hit.get("&ea"));
        assertEquals("Subscribe", hit.get("&cd"));
    }

    /** The replacement server's starting free count, under a name the assertions read well with. */
    private static final class ReplacementServerCounts {
        /**
         * Reads the server's starting free count, so the assertions follow it wherever it is set.
         */
        static final int FREE = com.alrono.wisoapp.host.ReplacementServer.FREE_SMS;
    }
}
