/*
 * Drives the history tab of a signed-in app from end to end. Each test pushes emergency events
 * through the app's exchange engine and waits for the engine's queue to drain. It then opens the
 * history list and its detail screens, and checks what they render and what the replacement server
 * recorded. The helpers build events that share one group string per emergency, open the tab
 * through the event bus, read row titles from the list adapter, and click a row to reach its
 * details. The `host`, `server` and `user` fields come from SignedInBase.
 */
package com.alrono.wisoapp.view.HistoryList;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RecordingAudioEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CallEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.alrono.wisoapp.host.FreshProcessRunner;
import com.alrono.wisoapp.host.ReplacementServer;
import com.alrono.wisoapp.host.Screen;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshProcessRunner.class)
public class HistoryTest extends SignedInBase {
    /**
     * Device address passed into every EmergencyToEvent this class builds.
     */
    static final String MAC = "AA:BB:CC:00:00:31";

    /**
     * Writes preferences before the app launches, so the app reads them at start: the setup wizard
     * is switched off and "true" is stored under the audio-recording key.
     */
    @Override
    protected void beforeLaunch() {
        // commit() writes synchronously, so the values are in place before the launch rather than
        // pending like apply().
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("wiso", 0);
        try {
            // The recording flag is stored encrypted with EncryptedPrefs.encryptionKey, the same
            // key the app's encrypted preference reads use.
            prefs.edit().putBoolean("need_wizard", false).putString("encryption_activate_audio_record",
                    DateKeyUtils.encryptKey(EncryptedPrefs.encryptionKey, "true")).commit();
        } catch (Exception e) {
            // encryptKey declares a checked exception; rethrowing makes a setup failure stop the
            // test instead of launching with the flag missing.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The group string serves as the emergency's identity in both the constructor and group_id.
     * State is "start", "update" or "end", and type names which payload the caller attaches. Every
     * event built here has audio set.
     */
    private static EmergencyToEvent event(String group, String state, String type, String trigger) {
        EmergencyToEvent event = new EmergencyToEvent(group, false, state, 0, trigger, MAC, "WISO");
        event.group_id = group;
        event.eventType = type;
        event.audio = true;
        return event;
    }

    /** An emergency as the app sends one: start, messages, an answered call, fixes and maybe its end. */
    private void emergency(String group, String trigger, boolean ended, String... fixes) {
        AppServices.getExchangeEngine().sendEmergencyRequest(event(group, "start", "start", trigger));
        // Two SMS recipients and one email recipient; the details test looks for every one of
        // these names on screen.
        EmergencyToEvent sms = event(group, "update", "sms", trigger);
        sms.smsEvent = new SmsEvent("Help", "send");
        sms.smsEvent.addRecipient(new SmsEvent.SmsRecipient("Mum", "+8613800000001"));
        sms.smsEvent.addRecipient(new SmsEvent.SmsRecipient("Dad", "+8613800000002"));
        AppServices.getExchangeEngine().sendEmergencyRequest(sms);
        EmergencyToEvent email = event(group, "update", "email", trigger);
        email.emailEvent = new EmailEvent("Help", "send");
        email.emailEvent.addRecipient(new EmailEvent.Recipient("Sis", "sis@example.com"));
        AppServices.getExchangeEngine().sendEmergencyRequest(email);
        // Three call updates for the same callee move through "calling", "success" and "called".
        // The details test expects them to add up to one success and zero failures for that
        // receiver.
        for (String state : new String[]{"calling", "success", "called"}) {
            EmergencyToEvent call = event(group, "update", "call", trigger);
            call.callEvent = new CallEvent();
            call.callEvent.callee = "Bro";
            call.callEvent.phone_number = "+8613800000003";
            call.callEvent.status = state;
            AppServices.getExchangeEngine().sendEmergencyRequest(call);
        }
        // Each fix is a "lat,lng" string sent as its own track update; with no fixes given, the
        // emergency carries no location at all.
        for (String fix : fixes) {
            EmergencyToEvent track = event(group, "update", "track", trigger);
            track.trackEvent = new TrackEvent(fix, 8, group);
            AppServices.getExchangeEngine().sendEmergencyRequest(track);
        }
        // Passing ended=false leaves the emergency without an end event, which the stop-button
        // test depends on.
        if (ended) {
            AppServices.getExchangeEngine().sendEmergencyRequest(event(group, "end", "end", trigger));
        }
        // The assertion fails the test if the queue never empties, so later screens never read
        // history that is only partly sent.
        assertTrue(host.waitFor(() -> AppServices.getExchangeEngine().getAllEmergencyEventFromQueue().isEmpty()));
    }

    private HistoryListFragment openTab() {
        // POP_TO_HISTORY switches the main screen to the history tab; the tab is then found
        // through the support fragment manager by its tag.
        EventBus.getDefault().post(new AppEvent<>(EventCommand.POP_TO_HISTORY));
        host.idle();
        HistoryListFragment tab = (HistoryListFragment) ((android.support.v4.app.FragmentActivity) host.activity())
                .getSupportFragmentManager().findFragmentByTag("tab.history");
        // Waiting for a non-empty entries list gives the tab's load from the server time to finish
        // before rows are read.
        host.waitFor(() -> tab.entries.size() > 0);
        return tab;
    }

    /**
     * Titles come from a new view that the adapter builds for each position, so every row is read,
     * including rows the ListView has not laid out.
     */
    private List<String> rows(HistoryListFragment tab) {
        ListView list = (ListView) tab.getView().findViewById(R.id.list_history_event);
        List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_event_title)).getText().toString());
        }
        return rows;
    }

    private HistoryEventFragment open(HistoryListFragment tab, int row) {
        ListView list = (ListView) tab.getView().findViewById(R.id.list_history_event);
        // Position and id are both the row index; idling lets the detail fragment be pushed, so
        // Screen.top returns it.
        list.performItemClick(null, row, row);
        host.idle();
        return (HistoryEventFragment) Screen.top(host.activity());
    }

    @Test
    public void theTabListsEmergenciesNewestFirstReloadsAndEmpties() {
        // Two ended emergencies are sent older first; each title is its group time cut to minutes.
        emergency("2026-12-15T09:05:00Z", "button", true, "31.2304,121.4737");
        emergency("2026-12-16T15:30:00Z", "whistle", true, "39.9042,116.4074");
        HistoryListFragment tab = openTab();

        // The one sent second is newer, so it sorts above the first.
        assertEquals(List.of("2026-12-16 15:30", "2026-12-15 09:05"), rows(tab));

        // A third emergency without fixes; RELOAD_HISTORY refetches, and the entries grow from two
        // to three.
        emergency("2026-12-16T18:00:00Z", "button", true);
        EventBus.getDefault().post(new AppEvent<>(EventCommand.RELOAD_HISTORY));
        assertTrue(host.waitFor(() -> tab.entries.size() == 3));
        // CLEAR_USER_DATA empties the list with no reload from the server.
        EventBus.getDefault().post(new AppEvent<>(EventCommand.CLEAR_USER_DATA));
        host.idle();
        assertTrue(rows(tab).isEmpty());

        // With the active network marked disconnected, the next reload shows the no-connection
        // dialog instead of loading.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        EventBus.getDefault().post(new AppEvent<>(EventCommand.RELOAD_HISTORY));
        host.idle();
        assertEquals("No Internet connection. Please check your network settings.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theDetailsShowRecipientsCountsAddressesAndTheMap() {
        // Two fixes lie close together and one lies far away; the expected texts below hold one
        // address for each of the two areas.
        emergency("2026-12-16T15:30:00Z", "button", true, "31.2304,121.4737", "31.2310,121.4740", "39.9000,116.4000");
        HistoryEventFragment details = open(openTab(), 0);
        // Lets timed work on the details screen, such as address results, run before its texts are
        // collected.
        host.runFor(Duration.ofSeconds(4));
        List<String> texts = Screen.texts(details.getView());

        assertTrue(texts.toString(), texts.containsAll(List.of("Mum", "+8613800000001", "Dad", "Sis", "sis@example.com", "Bro")));
        assertTrue(texts.toString(), texts.containsAll(List.of("Shanghai, Huangpu District", "Beijing, Dongcheng District", "15:30")));
        View sms = details.getView().findViewById(R.id.layout_action_sms_group);
        // The SMS group's first receiver row shows a success count of 1.
        assertEquals("1", ((TextView) sms.findViewById(R.id.layout_receiver_01).findViewById(R.id.text_action_success_count)).getText().toString());
        View call = details.getView().findViewById(R.id.layout_action_call_group).findViewById(R.id.layout_receiver_01);
        // The calling/success/called sequence from emergency() counts once as a success and never
        // as a failure.
        assertEquals("1", ((TextView) call.findViewById(R.id.text_action_success_count)).getText().toString());
        assertEquals("0", ((TextView) call.findViewById(R.id.text_action_fail_count)).getText().toString());

        View mapButton = details.getView().findViewById(R.id.btn_open_map);
        // The test waits until the map button has a listener, because a click made before that
        // would start nothing.
        assertTrue(host.waitFor(mapButton::hasOnClickListeners));
        mapButton.performClick();
        Intent map = shadowOf(host.activity()).getNextStartedActivity();
        // The map intent points at the server's maps path for emergency 1, the first one this
        // server stored.
        assertEquals(server.baseUrl() + "/maps/1", map.getDataString());
    }

    @Test
    public void noLocationAndNoMessagesShowTheirTexts() {
        // A start and a single track update with no messages; the fix "-1,-1" and -1 are the
        // values this test expects to produce the location-off text.
        AppServices.getExchangeEngine().sendEmergencyRequest(event("2026-12-16T10:00:00Z", "start", "start", "button"));
        EmergencyToEvent track = event("2026-12-16T10:00:00Z", "update", "track", "button");
        track.trackEvent = new TrackEvent("-1,-1", -1, "2026-12-16T10:00:00Z");
        AppServices.getExchangeEngine().sendEmergencyRequest(track);
        // Same drain wait as in emergency(), done by hand because this emergency has no messages
        // and no end.
        host.waitFor(() -> AppServices.getExchangeEngine().getAllEmergencyEventFromQueue().isEmpty());
        HistoryEventFragment details = open(openTab(), 0);
        host.runFor(Duration.ofSeconds(4));

        List<String> texts = Screen.texts(details.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("No data", "Location permission is off")));
    }

    @Test
    public void theAudioPartFollowsTheRecording() {
        // The whistle emergency is older, so it is row 1 and the button emergency is row 0.
        emergency("2026-12-15T09:05:00Z", "whistle", true);
        emergency("2026-12-16T15:30:00Z", "button", true);
        HistoryListFragment tab = openTab();

        HistoryEventFragment whistle = open(tab, 1);
        // A whistle trigger makes the audio part show the recording-disabled text.
        assertTrue(host.waitFor(() -> Screen.texts(whistle.getView()).contains("Recording is disabled for whistle activation.")));
        // Pops the platform back stack to return to the list before the other row is opened.
        host.activity().getFragmentManager().popBackStack();
        host.idle();

        // Posted sticky so the details screen, created only after this post, still receives the
        // uploading state for emergency 2.
        EventBus.getDefault().postSticky(new RecordingAudioEvent(RecordingAudioEvent.STATE_FILE_UPLOADING, 2));
        HistoryEventFragment button = open(tab, 0);
        assertTrue(host.waitFor(() -> Screen.texts(button.getView()).contains("Uploading the recording…")));

        // The server's record 2 is marked complete. The sticky event is removed so that a new
        // registration does not see "uploading" again. The finish event is posted normally because
        // the open screen is already subscribed.
        ReplacementServer.Emergency emergency = user.emergencies.get(2L);
        emergency.audioState = "complete";
        EventBus.getDefault().removeStickyEvent(RecordingAudioEvent.class);
        EventBus.getDefault().post(new RecordingAudioEvent(RecordingAudioEvent.STATE_FILE_UPLOAD_FINISH, 2));
        // The recording description hides once the upload finishes; after that, the play control
        // opens the audio as an mp4.
        host.waitFor(() -> button.getView().findViewById(R.id.text_recording_description).getVisibility() == View.GONE);
        button.getView().findViewById(R.id.layout_play_audio).performClick();
        assertTrue(shadowOf(host.activity()).getNextStartedActivity().getDataString().endsWith(".mp4"));
    }

    @Test
    public void anUnfinishedEmergencyIsStoppedFromItsDetails() {
        // No end event is sent, so the details screen still offers its stop button.
        emergency("2026-12-16T15:30:00Z", "button", false, "31.2304,121.4737");
        HistoryEventFragment details = open(openTab(), 0);
        host.idle();

        // Stopping from the details screen drives the server's record 1 to state "end".
        details.getView().findViewById(R.id.stop_button).performClick();
        ReplacementServer.Emergency emergency = user.emergencies.get(1L);
        assertTrue(host.waitFor(() -> "end".equals(emergency.item.get("state").asText())));

        // Stopping adds an "end" entry after the original SMS entry, giving two; email receives
        // the same second entry.
        assertEquals(2, emergency.item.get("sms").size());
        assertEquals("end", emergency.item.get("sms").get(1).get("category").asText());
        assertEquals("end", emergency.item.get("email").get(1).get("category").asText());
        // Once the emergency has ended, the stop button is gone.
        assertEquals(View.GONE, details.getView().findViewById(R.id.stop_button).getVisibility());
    }
}
