/*
 * Tests sign-in from a signed-out app. Each test starts its own ReplacementServer, points the app
 * at it through the "wiso.server.url" system property and launches the app with AppHost. The tests
 * tap login buttons, answer provider screens and replay provider redirects. Each checks the
 * dialogs shown, the users the server registered and the encrypted preferences the app stored. The
 * class does not extend SignedInBase, so every launch starts on the login screen unless a test
 * signs in first.
 */
package com.alrono.wisoapp.view.Login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.YConnectExplicitActivity;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.host.AppHost;
import com.alrono.wisoapp.host.FreshProcessRunner;
import com.alrono.wisoapp.host.ReplacementServer;
import com.alrono.wisoapp.host.Screen;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshProcessRunner.class)
public class SignInTest {
    private ReplacementServer server;

    /**
     * The server URL must be set before AppHost.launch() in any test, so that the app reads it at
     * launch.
     */
    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start();
        System.setProperty("wiso.server.url", server.baseUrl());
    }

    /**
     * Clearing the property keeps one test's server URL from reaching the next test.
     */
    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("wiso.server.url");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wiso", Context.MODE_PRIVATE);
    }

    /**
     * Latest dialog shown, or null if none has been shown.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void weiboSignInRegistersAndEntersTheMainScreen() {
        AppHost host = AppHost.launch();

        host.signInWithWeibo();

        // The server registered the user under the provider id with the provider's display name.
        ReplacementServer.User user = server.user("3000001@weibo");
        assertEquals("Weibo User", user.name);
        // Each value is stored encrypted under its plain key, with a separate key name for its
        // encryption; EncryptedPrefs reads them back.
        assertEquals("3000001@weibo", EncryptedPrefs.getEncryptedString(prefs(), "user_id", "encryption_user_id"));
        assertEquals("Weibo User", EncryptedPrefs.getEncryptedString(prefs(), "user_name", "encryption_user_name"));
        assertEquals(user.token, EncryptedPrefs.getEncryptedString(prefs(), "security_token", "encryption_security_token"));
        // Sign-in ends on the main fragment.
        assertNotNull(host.activity().getFragmentManager().findFragmentByTag("WisoMainFragment"));
    }

    @Test
    public void noProviderOffersAMailToUs() {
        AppHost host = AppHost.launch();

        host.tap(R.id.login_btn_no_provide);
        assertEquals("Please send us an e-mail telling us which sign-in service you use.", shadowOf(dialog()).getMessage().toString());
        // The neutral button opens a mail chooser whose inner intent has the mail content type.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle();

        Intent chooser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void offlineTapShowsTheNoConnectionDialog() {
        AppHost host = AppHost.launch();
        ConnectivityManager manager = (ConnectivityManager) host.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network disconnected before the tap, so sign-in stops at the dialog.
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);

        host.tap(R.id.btn_login_weibo);

        assertEquals("No Internet connection. Please check your network settings.", shadowOf(dialog()).getMessage().toString());
        // The positive button sends the user to Wi-Fi settings.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.activity()).getNextStartedActivity().getAction());
    }

    @Test
    public void aCancelledOrNamelessSignInShowsTheFailureDialogAndStaysOnTheLoginScreen() {
        AppHost host = AppHost.launch();
        host.tap(R.id.btn_login_weibo);
        // A cancelled provider result is the first failure case.
        host.answerStartedActivity(Activity.RESULT_CANCELED);

        assertEquals("Sign-in failed. Please try again.", shadowOf(dialog()).getMessage().toString());
        AlertDialog cancelled = dialog();
        cancelled.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // An empty name makes the provider answer OK without a usable name, which is the second
        // failure case; finally resets it for later tests.
        System.setProperty("wiso.weibo.name", "");
        try {
            host.tap(R.id.btn_login_weibo);
            host.answerStartedActivity(Activity.RESULT_OK);
            // Waits for a dialog other than the first, so the asserts read the second failure.
            host.waitFor(() -> dialog() != cancelled);

            assertEquals("Sign-in failed. Please try again.", shadowOf(dialog()).getMessage().toString());
            assertEquals("OK", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            assertTrue(Screen.top(host.activity()) instanceof LoginCHFragment);
            // Neither failure registers a user on the server.
            assertTrue(server.users().isEmpty());
        } finally {
            System.clearProperty("wiso.weibo.name");
        }
    }

    @Test
    public void aYahooJapanCodeThatBuysNoTokenShowsTheFailureDialog() {
        AppHost host = AppHost.launch();
        // LoginFragment is added through ADD_FRAGMENT because the app launches on LoginCHFragment.
        EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new LoginFragment(), "LoginFragment"));
        host.idle();
        LoginFragment login = (LoginFragment) host.activity().getFragmentManager().findFragmentByTag("LoginFragment");
        login.onClick(login.getView().findViewById(R.id.login_btn_yahoo_jp));
        host.idle();
        Uri redirect = shadowOf(host.activity()).getNextStartedActivity().getData();
        // Replays the outgoing request as a redirect into the app, with code "expired" and the
        // request's own state value.
        Robolectric.buildActivity(YConnectExplicitActivity.class, new Intent(Intent.ACTION_VIEW, redirect.buildUpon().clearQuery()
                .appendQueryParameter("code", "expired").appendQueryParameter("state", redirect.getQueryParameter("state")).build())).setup();

        assertTrue(host.waitFor(() -> dialog() != null && "Sign-in failed. Please try again.".equals(shadowOf(dialog()).getMessage().toString())));
        assertTrue(server.users().isEmpty());
    }

    @Test
    public void aSignedInUserStartsOnTheMainScreenAndLoginComesBackOnce() {
        AppHost host = AppHost.launch();
        host.signInWithWeibo();
        // Closing and relaunching keeps the stored sign-in, so the main screen comes up without a
        // login fragment.
        host.close();

        AppHost again = AppHost.launch();
        assertNotNull(again.activity().getFragmentManager().findFragmentByTag("WisoMainFragment"));
        assertNull(again.activity().getFragmentManager().findFragmentByTag("LoginCHFragment"));

        // With preferences cleared, POP_BACK_TO_LOGIN is posted twice, one second apart; the check
        // expects exactly one LoginCHFragment.
        prefs().edit().clear().commit();
        EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_BACK_TO_LOGIN));
        again.advance(Duration.ofSeconds(1));
        EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_BACK_TO_LOGIN));
        again.advance(Duration.ofSeconds(1));

        assertTrue(Screen.top(again.activity()) instanceof LoginCHFragment);
        assertEquals(1, again.activity().getFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LoginCHFragment).count());
    }

    @Test
    public void everyInternationalProviderReachesRegistration() {
        AppHost host = AppHost.launch();
        // GET_ACCOUNTS is granted for the Google button's path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        int[] buttons = {R.id.login_btn_facebook, R.id.btn_login_twitter, R.id.login_btn_mixi, R.id.login_btn_google,
                R.id.login_btn_yahoo_jp, R.id.login_btn_yahoo};
        // Ids line up with buttons by index; both Yahoo buttons expect the same id.
        String[] ids = {"1000001@facebook", "2000001@twitter", "mx5000001@mixi", "google.user@example.com",
                "YJ4000001@yahoojp", "YJ4000001@yahoojp"};
        for (int i = 0; i < buttons.length; i++) {
            // Each round clears preferences, so the wait below can only pass on the id from this
            // round's sign-in.
            prefs().edit().clear().commit();
            EventBus.getDefault().post(new AppEvent<>(EventCommand.ADD_FRAGMENT, new LoginFragment(), "LoginFragment"));
            host.idle();
            LoginFragment login = (LoginFragment) host.activity().getFragmentManager().findFragmentByTag("LoginFragment");
            login.onClick(login.getView().findViewById(buttons[i]));
            host.idle();
            // peek leaves the intent queued. A "yj-wiso" intent is taken off the queue and
            // replayed into YConnectExplicitActivity. Other providers that open a screen get
            // RESULT_OK, and the rest need no answer.
            Intent started = shadowOf(host.activity()).peekNextStartedActivity();
            if (started != null && "yj-wiso".equals(started.getScheme())) {
                shadowOf(host.activity()).getNextStartedActivity();
                Robolectric.buildActivity(YConnectExplicitActivity.class, started).setup();
            } else if (host.screenInFront() != null) {
                host.answerStartedActivity(Activity.RESULT_OK);
            }
            final String id = ids[i];
            assertTrue(id, host.waitFor(() -> id.equals(EncryptedPrefs.getEncryptedString(prefs(), "user_id", "encryption_user_id"))));
            // The server issued a token for each provider's user.
            assertNotNull(id, server.user(id).token);
        }
    }
}
