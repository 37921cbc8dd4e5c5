/*
 * Runs whole emergencies from a button press or whistle through to the ReplacementServer and the
 * screens. The setup before launch stores two devices with four receivers each, and puts the prefs
 * in place: wizard flag, country code, end-message and recording switches. It also grants
 * permissions, makes a SIM ready and gives GPS a fix. The tests check the server's Emergency
 * record through its event list and merged item, along with notifications, started intents and the
 * emergency screen. The TestName rule lets beforeLaunch also seed a leftover unsent start for the
 * two tests whose names begin with anUnfinishedEmergency.
 */
package com.alrono.wisoapp.framework.state;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.SignedInBase;
import com.alrono.wisoapp.Util.DateKeyUtils;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.Device;
import com.alrono.wisoapp.framework.database.EmergencyEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.database.Receiver;
import com.alrono.wisoapp.host.FreshProcessRunner;
import com.alrono.wisoapp.host.MicrophoneShadow;
import com.alrono.wisoapp.host.ReplacementServer;
import com.alrono.wisoapp.host.Screen;
import com.alrono.wisoapp.host.SimulatedButton;
import com.alrono.wisoapp.view.HistoryList.HistoryListFragment;
import com.alrono.wisoapp.view.Other.EmergencyFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.event.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshProcessRunner.class)
public class EmergencyTest extends SignedInBase {
    /**
     * MACs shared by the stored devices and the simulated buttons.
     */
    static final String BUTTON = "AA:BB:CC:00:00:21";
    static final String WHISTLE = "AA:BB:CC:00:00:22";


    /**
     * Saves an active device with SMS and e-mail texts and four receivers: two SMS, one e-mail,
     * one call. The numbers are stored without the country code. With code 86 the tests expect a
     * leading 0 to be dropped and +86 added, so 013800000003 is dialled as +8613800000003.
     */
    private static Device device(String mac, String name) {
        Device device = new Device();
        device.deviceName = name;
        device.macAddress = mac;
        device.active = true;
        device.smsMessage = "Alice needs help.";
        device.emailMessage = "Alice needs help. This is an emergency.";
        device.registerDate = "2026-12-01T08:00:00Z";
        device.save();
        receiver(device, 0, "Mum", "013800000001");
        receiver(device, 0, "Dad", "013800000002");
        receiver(device, 1, "Sis", "sis@example.com");
        receiver(device, 2, "Bro", "013800000003");
        return device;
    }

    /**
     * JUnit sets the method name before the Before method runs, so beforeLaunch can read it.
     */
    @Rule
    public TestName name = new TestName();

    @Override
    protected void beforeLaunch() {
        // Only the resume tests seed a leftover start. The Removed variant gives it a MAC that no
        // stored device has.
        if (name.getMethodName().startsWith("anUnfinishedEmergency")) {
            try {
                killedMidEmergency(name.getMethodName().contains("Removed") ? "AA:BB:CC:00:00:29" : BUTTON);
            } catch (Exception e) {
                // beforeLaunch cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        }
        device(BUTTON, "Safety Companion");
        device(WHISTLE, "WISO");
        SimulatedButton.add(BUTTON, "Safety Companion", 160, "A1.0.61");
        SimulatedButton.add(WHISTLE, "WISO", 160, "A1.0.60");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wiso", 0);
        try {
            // need_wizard is a plain boolean, while the other values are encrypted with the key
            // the app reads them with, each holding the string form of its value.
            prefs.edit().putBoolean("need_wizard", false)
                    .putString("encryption_country_code", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, "86"))
                    .putString("encryption_need_send_end_message", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, "true"))
                    .putString("encryption_activate_audio_record", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, "true"))
                    .commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Granting call, recording and fine location lets those emergency paths run without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A ready SIM lets the call path dial. The whistle test sets it absent.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The first fix, which the tracking test expects as 31.2304,121.4737.
        shadowOf(locations).simulateLocation(location(31.2304, 121.4737));
    }

    /**
     * Builds a GPS fix with accuracy 8 that is timestamped now in both wall-clock time and elapsed
     * realtime.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Lets the buttons come online, presses one and waits for the start to reach the server. */
    private ReplacementServer.Emergency press(String mac) {
        // Waits 10 s for the buttons to connect, then uses whistle for the whistle MAC and press
        // for anything else. It asserts that an emergency reached the server and returns the first
        // one.
        host.runFor(Duration.ofSeconds(10));
        if (mac.equals(WHISTLE)) {
            SimulatedButton.at(mac).whistle();
        } else {
            SimulatedButton.at(mac).press();
        }
        host.runFor(Duration.ofSeconds(2));
        assertTrue(host.waitFor(() -> !user.emergencies.isEmpty()));
        return user.emergencies.values().iterator().next();
    }

    /**
     * Lists each server event as state/eventType, for example start/start or update/sms. It holds
     * the list's lock while copying.
     */
    private static List<String> kinds(ReplacementServer.Emergency emergency) {
        List<String> kinds = new ArrayList<>();
        synchronized (emergency.events) {
            for (JsonNode event : emergency.events) {
                kinds.add(event.path("state").asText() + "/" + event.path("eventType").asText());
            }
        }
        return kinds;
    }

    private static boolean notificationShown(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id) != null;
    }

    /**
     * With the app in the background, the press must start an activity with the EMERGENCY action.
     * Delivering it to the host stands in for Android bringing the app forward.
     */
    @Test
    public void aPressInTheBackgroundStartsTheEmergencyOnTheServerAndTheScreen() {
        host.runFor(Duration.ofSeconds(10));
        host.home();
        SimulatedButton.at(BUTTON).press();
        host.runFor(Duration.ofSeconds(2));
        // The app brings itself to the front with the press.
        Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.alrono.wiso.background.call.EMERGENCY", front.getAction());
        host.deliver(front);
        assertTrue(host.waitFor(() -> !user.emergencies.isEmpty()));
        ReplacementServer.Emergency emergency = user.emergencies.values().iterator().next();
        // The result of this wait is not asserted; the checks below read the first event and the
        // item.
        host.waitFor(() -> kinds(emergency).size() >= 3);

        assertTrue(Screen.top(host.activity()) instanceof EmergencyFragment);
        assertTrue(notificationShown(1005));
        assertEquals("start/start", kinds(emergency).get(0));
        assertEquals("button", emergency.item.get("trigger").asText());
        assertEquals(BUTTON, emergency.item.get("device_mac").asText());
    }

    /**
     * Collects each call status in the order the server received it.
     */
    private List<String> calls(ReplacementServer.Emergency emergency) {
        List<String> statuses = new ArrayList<>();
        synchronized (emergency.events) {
            for (JsonNode event : emergency.events) {
                if (event.path("call").has("status")) {
                    statuses.add(event.path("call").path("status").asText());
                }
            }
        }
        return statuses;
    }

    /**
     * A second press after the first messages have gone out must not send them again: exactly one
     * sms and one e-mail update.
     */
    @Test
    public void messagesGoOutOnceAMinuteAndTheScreenShowsTheirCounts() {
        ReplacementServer.Emergency emergency = press(BUTTON);
        host.waitFor(() -> kinds(emergency).contains("update/email"));
        SimulatedButton.at(BUTTON).press();
        host.runFor(Duration.ofSeconds(2));
        // A condition that is never true makes waitFor run until its limit, as a fixed wait for
        // late duplicates.
        host.waitFor(() -> false);

        assertEquals(1, kinds(emergency).stream().filter("update/sms"::equals).count());
        assertEquals(1, kinds(emergency).stream().filter("update/email"::equals).count());
        // The SMS recipients are the two SMS receivers in stored order, with the country code
        // added to their numbers.
        assertEquals("[Mum, Dad]", emergency.item.get("sms").get(0).findValuesAsText("recipient_name").toString());
        assertEquals("+8613800000001", emergency.item.get("sms").get(0).get("recipients").get(0).get("recipient_number").asText());

        // Ten minutes let the send results come back, so the screen shows 2 SMS sent, 1 e-mail and
        // 0 failures.
        host.advance(Duration.ofMinutes(10));
        View screen = Screen.top(host.activity()).getView();
        assertTrue(host.waitFor(() -> "2".equals(((TextView) screen.findViewById(R.id.text_sms_success)).getText().toString())));
        assertEquals("1", ((TextView) screen.findViewById(R.id.text_email_success)).getText().toString());
        assertEquals("0", ((TextView) screen.findViewById(R.id.text_sms_fail)).getText().toString());

        // A configuration change makes the screen again from its saved state.
        String recording = ((TextView) screen.findViewById(R.id.text_record_status)).getText().toString();
        // The counts and the recording text must survive recreation.
        host.recreate();
        View again = Screen.top(host.activity()).getView();
        assertEquals("2", ((TextView) again.findViewById(R.id.text_sms_success)).getText().toString());
        assertEquals("1", ((TextView) again.findViewById(R.id.text_email_success)).getText().toString());
        assertEquals(recording, ((TextView) again.findViewById(R.id.text_record_status)).getText().toString());
    }

    @Test
    public void theCallContactIsDialledWithTheCountryCodeAndItsStatesAreSent() {
        ReplacementServer.Emergency emergency = press(BUTTON);
        // Other activities may have been started first, so intents are skipped until a call intent
        // appears.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (dial != null && !Intent.ACTION_CALL.equals(dial.getAction())) {
            dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(dial);
        assertEquals("tel:+8613800000003", dial.getDataString());

        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Off-hook and then idle must produce the statuses calling, success and called, in that
        // order, with the call receiver as callee.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        host.idle();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.idle();
        assertTrue(host.waitFor(() -> calls(emergency).size() >= 3));
        assertEquals(List.of("calling", "success", "called"), calls(emergency));
        assertEquals("Bro", emergency.item.get("call").get("callee").asText());
    }

    @Test
    public void aWhistleSoundsTheAlarmAtFullVolume() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Without a SIM no call is placed. The whistle must raise an alarm event, set the music
        // stream to its maximum volume, and keep the alarm active after three minutes.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ReplacementServer.Emergency emergency = press(WHISTLE);
        host.waitFor(() -> kinds(emergency).contains("update/alarm"));

        assertTrue(kinds(emergency).contains("update/alarm"));
        assertTrue(emergency.item.get("alarm").asBoolean());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.advance(Duration.ofMinutes(3));
        assertTrue(StateManager.isAlarmActived());
    }

    @Test
    public void theLocationIsTrackedWhileTheEmergencyRuns() {
        ReplacementServer.Emergency emergency = press(BUTTON);
        host.waitFor(() -> emergency.item.get("track").size() >= 1);
        assertEquals("31.2304,121.4737", emergency.item.get("track").get(0).get("location").asText());

        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Just over three minutes pass before the new fix is given. The server's track list must
        // then contain the new position, printed as 31.24,121.48.
        host.advance(Duration.ofMinutes(3).plusSeconds(1));
        shadowOf(locations).simulateLocation(location(31.2400, 121.4800));
        host.idle();
        assertTrue(host.waitFor(() -> emergency.item.get("track").toString().contains("31.24,121.48")));
    }

    @Test
    public void withEveryLocationProviderOffTheEmergencyStillStarts() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Disables every provider the manager knows, so no fix can arrive. The first track must
        // still be sent, with location -1,-1.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        ReplacementServer.Emergency emergency = press(BUTTON);

        assertTrue(host.waitFor(() -> emergency.item.get("track").size() >= 1));
        assertEquals("-1,-1", emergency.item.get("track").get(0).get("location").asText());
    }

    @Test
    public void theRecordingIsUploadedAfterFiveMinutes() {
        ReplacementServer.Emergency emergency = press(BUTTON);
        // Just over five minutes lets the recording fall due. The blob path uses the group id with
        // colons replaced by underscores, and the blob must hold the microphone shadow's bytes.
        host.advance(Duration.ofMinutes(5).plusSeconds(1));

        assertTrue(host.waitFor(() -> emergency.audioState.equals("complete")));
        assertArrayEquals(MicrophoneShadow.RECORDING, server.blob("/blobs/3000001_weibo/" + emergency.groupId.replace(":", "_") + ".mp4"));
    }

    @Test
    public void stoppingFromTheHistoryWhileTheRecordingFallsDueKeepsTheServiceRunning() {
        ReplacementServer.Emergency emergency = press(BUTTON);
        host.waitFor(() -> kinds(emergency).contains("update/email"));
        // Ten seconds before the recording falls due, the test switches to the history tab, opens
        // the first entry and stops the emergency there. Eleven more seconds pass, and the
        // emergency must still end on the server.
        host.advance(Duration.ofMinutes(4).plusSeconds(50));
        EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_TO_HISTORY));
        host.idle();
        HistoryListFragment tab = (HistoryListFragment) host.activity().getSupportFragmentManager().findFragmentByTag("tab.history");
        ListView list = (ListView) tab.getView().findViewById(R.id.list_history_event);
        assertTrue(host.waitFor(() -> list.getAdapter().getCount() > 0));
        list.performItemClick(null, 0, 0);
        host.idle();

        Screen.top(host.activity()).getView().findViewById(R.id.stop_button).performClick();
        host.advance(Duration.ofSeconds(11));

        assertTrue(host.waitFor(() -> "end".equals(emergency.item.get("state").asText())));
    }

    @Test
    public void holdingStopEndsTheEmergencyOnTheServerAndTheButton() throws Exception {
        ReplacementServer.Emergency emergency = press(WHISTLE);
        host.waitFor(() -> kinds(emergency).contains("update/email"));
        View stop = Screen.top(host.activity()).getView().findViewById(R.id.stop_button);
        // The hold is timed both in real time and in simulated time, 2100 ms each, so stop counts
        // as held whichever clock the code checks.
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(2100);
        host.advance(Duration.ofMillis(2100));
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        host.runFor(Duration.ofSeconds(6));

        assertTrue(host.waitFor(() -> "end".equals(emergency.item.get("state").asText())));
        // Ending must send the end SMS and end e-mail updates and an end event. It must write FF
        // to both key characteristics of the whistle, cancel notification 1005, send a check_user
        // request and return to the main fragment.
        assertTrue(kinds(emergency).containsAll(List.of("update/end sms", "update/end email", "end/end")));
        assertTrue(SimulatedButton.at(WHISTLE).writes.contains(SimulatedButton.WISO_KEY + ":FF"));
        assertTrue(SimulatedButton.at(WHISTLE).writes.contains(SimulatedButton.PUSH_KEY + ":FF"));
        assertTrue(!notificationShown(1005));
        assertTrue(host.waitFor(() -> server.requests.stream().filter(r -> r.startsWith("/check_user.json")).count() >= 1));
        assertTrue(Screen.top(host.activity()) instanceof com.alrono.wisoapp.view.Other.WisoMainFragment);
    }

    @Test
    public void eventsMadeOfflineWaitAndGoOutWhenTheServerIsBack() throws Exception {
        host.runFor(Duration.ofSeconds(10));
        // With the server stopped after the buttons connect, the press must leave at least three
        // events in the local table, and the head of the queue must be marked delayed.
        server.stop();
        SimulatedButton.at(BUTTON).press();
        host.runFor(Duration.ofSeconds(3));
        host.waitFor(() -> DatabaseHelper.getAllAAEmergencyEvent(true).size() >= 3);
        assertTrue(AppServices.getExchangeEngine().getAllEmergencyEventFromQueue().get(0).delayed);
        assertTrue(DatabaseHelper.getAllAAEmergencyEvent(true).size() >= 3);

        server.restart();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disconnected and then connected, each broadcast and idled, so the app sees the network
        // return and sends the queue.
        for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED}) {
            shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(state);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.idle();
        }

        assertTrue(host.waitFor(() -> AppServices.getExchangeEngine().getAllEmergencyEventFromQueue().isEmpty()));
        ReplacementServer.Emergency emergency = user.emergencies.values().iterator().next();
        // The server must record the emergency as late and still receive its sms update, and the
        // local table must end empty.
        assertTrue(emergency.item.get("delayed").asBoolean());
        assertTrue(kinds(emergency).contains("update/sms"));
        assertTrue(DatabaseHelper.getAllAAEmergencyEvent(true).isEmpty());
    }

    /** What a run killed mid-emergency leaves: a signed-in user and its unsent start event. */
    private void killedMidEmergency(String mac) throws Exception {
        String token = server.register("3000001@weibo", "Weibo User");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wiso", 0);
        prefs.edit().putString("encryption_user_id", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, "3000001@weibo"))
                .putString("encryption_user_name", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, "Weibo User"))
                .putString("encryption_security_token", DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, token)).commit();
        // The group id equals the event's timestamp; the resume test expects this group on the
        // server.
        EmergencyToEvent start = new EmergencyToEvent("2026-12-16T09:00:00Z", false, "start", 0, "button", mac, "Safety Companion");
        start.group_id = "2026-12-16T09:00:00Z";
        start.eventType = "start";
        start.user_id = "3000001@weibo";
        start.security_token = token;
        start.db_id = "1";
        EmergencyEvent row = new EmergencyEvent();
        row.eventJson = new ObjectMapper().writeValueAsString(start);
        row.dbId = start.db_id;
        row.groupId = start.group_id;
        row.eventType = start.eventType;
        row.save();
    }

    @Test
    public void anUnfinishedEmergencyResumesOnTheNextStart() {
        // On launch the app must find the stored start and send it. The server must record it
        // under the seeded group and marked late, show the emergency screen, and put BUTTON in the
        // emergency state.
        assertTrue(host.waitFor(() -> !user.emergencies.isEmpty()));
        host.runFor(Duration.ofSeconds(2));

        ReplacementServer.Emergency emergency = user.emergencies.values().iterator().next();
        assertEquals("2026-12-16T09:00:00Z", emergency.groupId);
        assertTrue(emergency.item.get("delayed").asBoolean());
        assertTrue(Screen.top(host.activity()) instanceof EmergencyFragment);
        assertEquals(AgentState.STATE_EMERGENCY, AppServices.getStateManager().getAgentState(BUTTON));
    }

    @Test
    public void anUnfinishedEmergencyOfARemovedButtonLeavesTheStartAlone() {
        // Five seconds allow the app to fire its queue check. Started intents are skipped until
        // the one with CHECK_EVENT_QUEUE is found, and it is then delivered to the host.
        host.runFor(Duration.ofSeconds(5));
        // The app starts itself to check its queue, and Android hands that to the running screen.
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!"com.alrono.wiso.action.CHECK_EVENT_QUEUE".equals(check.getAction())) {
            check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        host.deliver(check);

        // Screen.describe gives the failure message. Because the leftover start names a MAC with
        // no stored device, the main fragment stays on top and BUTTON stays in standby.
        assertTrue(Screen.describe(host.activity()), Screen.top(host.activity()) instanceof com.alrono.wisoapp.view.Other.WisoMainFragment);
        assertEquals(AgentState.STATE_STAND_BY, AppServices.getStateManager().getAgentState(BUTTON));
    }
}
