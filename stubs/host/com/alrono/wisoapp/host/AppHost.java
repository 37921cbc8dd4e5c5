/*
 * Plays Android's part for the app under Robolectric: launches MainActivity, starts and binds the
 * app's services as the system would, and runs the main looper while the app waits on other
 * threads (network replies, timers). MainActivity goes through its lifecycle in Android's order:
 * stopped while a screen it started for a result is in front or the app is in the background,
 * and brought back before a result or a new intent reaches it.
 */
package com.alrono.wisoapp.host;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.alrono.wisoapp.MainActivity;
import com.alrono.wisoapp.Util.RecordHandler;
import com.alrono.wisoapp.framework.bluetooth.BleConnectionHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private ActivityController<MainActivity> activity;
    /** False while MainActivity is stopped: in the background or behind another screen. */
    private boolean resumed = true;
    /** The screen MainActivity started for a result, while it is in front; the last one put there. */
    private ShadowActivity.IntentForResult inFront, lastCovered;

    /** Launches the app from its launcher icon and lets it settle. */
    public static AppHost launch() {
        AppHost host = new AppHost();
        // Alarms go off when the main looper's clock reaches them, as AlarmManager's do.
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        // As on a phone, unbinding a service does not report it disconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // The phone's media framework plays the app's sounds. Each lasts an hour here: Robolectric's
        // player doubles its pending events at every loop, and the looping alarm sounds until stopped.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The phone has Bluetooth LE and a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        ContactsStandIn.install();
        host.bindable(BleConnectionHelper.class);
        host.bindable(RecordHandler.class);
        host.activity = Robolectric.buildActivity(MainActivity.class).setup();
        host.idle();
        return host;
    }

    public MainActivity activity() {
        return activity.get();
    }

    /** The intent of the screen MainActivity started for a result, while it is in front. */
    public Intent screenInFront() {
        return inFront == null ? null : inFront.intent;
    }

    /**
     * Android pauses and stops MainActivity when a screen it started for a result comes in front.
     * A permission question, which Robolectric records as one, is a dialog over it instead:
     * MainActivity stays resumed and the answer reaches its onRequestPermissionsResult.
     */
    private boolean coverWithStartedScreen() {
        ShadowActivity.IntentForResult latest = shadowOf(activity()).peekNextStartedActivityForResult();
        if (!resumed || latest == null || latest.requestCode < 0 || latest == lastCovered
                || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(latest.intent.getAction())) {
            return false;
        }
        inFront = lastCovered = latest;
        activity.pause().stop();
        resumed = false;
        return true;
    }

    /**
     * Answers the screen in front (a sign-in or store screen) as it would: MainActivity is
     * restarted and started, gets the result, then is resumed.
     */
    public void answerStartedActivity(int resultCode, Intent data) {
        if (inFront == null) {
            throw new IllegalStateException("no screen in front of " + Screen.describe(activity()));
        }
        if (shadowOf(activity()).peekNextStartedActivityForResult() == inFront) {
            shadowOf(activity()).getNextStartedActivityForResult();
        }
        if (shadowOf(activity()).peekNextStartedActivity() == inFront.intent) {
            shadowOf(activity()).getNextStartedActivity();
        }
        activity.restart();
        shadowOf(activity()).receiveResult(inFront.intent, resultCode, data);
        inFront = null;
        activity.resume();
        resumed = true;
        idle();
    }

    public void answerStartedActivity(int resultCode) {
        answerStartedActivity(resultCode, new Intent());
    }

    /** Opens the app's own screen in front, started for a result, as Android creates and resumes it. */
    public <T extends Activity> ActivityController<T> openStartedActivity(Class<T> type) {
        return Robolectric.buildActivity(type, inFront.intent).setup();
    }

    /**
     * That screen has finished: it is paused, MainActivity comes back with its result, then the
     * screen is stopped and destroyed.
     */
    public void returnFrom(ActivityController<? extends Activity> screen) {
        screen.pause();
        answerStartedActivity(shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        screen.stop().destroy();
        idle();
    }

    /** Home: MainActivity is paused and stopped, and the app goes on in the background. */
    public void home() {
        activity.pause().stop();
        resumed = false;
        idle();
    }

    /**
     * Delivers an intent to the running MainActivity (singleTask), as a notification tap or the
     * app's own startActivity does: paused if resumed, restarted and started if stopped, then
     * onNewIntent, then resumed.
     */
    public void deliver(Intent intent) {
        if (resumed) {
            activity.pause();
        } else {
            activity.restart();
        }
        activity.newIntent(intent);
        activity.resume();
        resumed = true;
        idle();
    }

    /** A configuration change: MainActivity is destroyed and made again from its saved state. */
    public void recreate() {
        activity.recreate();
        idle();
    }

    /** Back out of the app: MainActivity is paused, stopped and destroyed; the process lives on. */
    public void close() {
        if (resumed) {
            activity.pause();
        }
        activity.stop().destroy();
    }

    /** Taps the view with the given id in the fragment on top, as a person would. */
    public void tap(int id) {
        View view = Screen.top(activity()).getView().findViewById(id);
        if (view == null || !view.isShown()) {
            throw new IllegalStateException("no visible view " + id + " on " + Screen.topName(activity()));
        }
        view.performClick();
        idle();
    }

    /** Signs in from the login screen with the Weibo stand-in's account and waits for the main screen. */
    public void signInWithWeibo() {
        tap(com.alrono.cn.wiso.R.id.btn_login_weibo);
        answerStartedActivity(android.app.Activity.RESULT_OK);
        if (!waitFor(() -> activity().getFragmentManager().findFragmentByTag("WisoMainFragment") != null)) {
            throw new IllegalStateException("sign-in did not reach the main screen: " + Screen.describe(activity()));
        }
    }

    /** Creates a bound-only service the way the system does on its first bind. */
    private <T extends Service> void bindable(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowApplication().setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), type), controller.get().onBind(intent));
    }

    private static ShadowApplication shadowApplication() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Delivers every startService call made so far to its service, creating it first. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowApplication().getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs what is due on the main looper and in started services until nothing is left. */
    public void idle() {
        for (int i = 0; i < 50; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (!coverWithStartedScreen() && shadowApplication().peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Lets the given time pass on the main looper's clock, running what falls due. */
    public void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }

    /** Lets the given time pass in steps of 100 ms, giving other threads a moment at each. */
    public void runFor(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            advance(Duration.ofMillis(100));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Keeps the main looper running until the condition holds or ten seconds pass; its clock
     * moves on with the time that passes, as a phone's does.
     */
    public boolean waitFor(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        long passed = 0;
        while (passed < 10000) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            long now = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
        }
        idle();
        return condition.getAsBoolean();
    }
}
