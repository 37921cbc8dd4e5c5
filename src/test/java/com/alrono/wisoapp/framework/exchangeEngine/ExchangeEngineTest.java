/*
 * Drives the ExchangeEngine directly against the ReplacementServer that SignedInBase starts and
 * signs into. Events are built by the event and sms helpers and handed to the engine's send
 * methods. Replies are read through Received, server-side effects through the user, server and
 * Emergency fields, and the local copy of events through DatabaseHelper. Offline cases stop the
 * server, then restart it and announce a connectivity change with setOnline so the engine sends
 * what it queued.
 */
package com.alrono.wisoapp.framework.exchangeEngine;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alrono.wisoapp.Received;
import com.alrono.wisoapp.SignedInBase;
import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.FrameworkHolder;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.CheckUserAudioFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.CheckUserAudioToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.DeviceStatusToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.HistoryMapUrlFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.HistoryMapUrlToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.NotifyEmailToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportServerToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CheckSendFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CheckSendToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.TrackEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapFromEvent;
import com.alrono.wisoapp.host.ReplacementServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.alrono.wisoapp.host.FreshProcessRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshProcessRunner.class)
public class ExchangeEngineTest extends SignedInBase {

    /**
     * Builds an emergency event with a fixed timestamp, a button trigger, a MAC and a device name.
     * The group id ties events of one emergency together, and the server answers events in one
     * group with one emergency id.
     */
    private static EmergencyToEvent event(String state, String eventType, String group) {
        EmergencyToEvent event = new EmergencyToEvent("2026-12-16T10:00:00Z", false, state, 0, "button", "AA:BB:CC:DD:EE:01", "WISO");
        event.group_id = group;
        event.eventType = eventType;
        return event;
    }

    /**
     * An update of type sms with a send type and one recipient per number, each named after its
     * number. With no numbers the recipient list stays empty.
     */
    private static EmergencyToEvent sms(String group, String... numbers) {
        EmergencyToEvent event = event("update", "sms", group);
        event.smsEvent = new SmsEvent("Help", "send");
        for (String number : numbers) {
            event.smsEvent.addRecipient(new SmsEvent.SmsRecipient("Contact " + number, number));
        }
        return event;
    }

    private ExchangeEngine engine() {
        return AppServices.getExchangeEngine();
    }

    /**
     * Sets the shadow network's state and broadcasts CONNECTIVITY_ACTION so the app's connectivity
     * receivers run, then idles the looper so they finish. Tests call false and then true so the
     * app sees a change.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        shadowOf(info).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.idle();
    }

    @Test
    public void registersASecondUserAndRefusesAWrongToken() {
        Received received = Received.listen();
        AppServices.getAccountManager().login("42@weibo", "Second");
        host.waitFor(() -> received.last(RegisterFromEvent.class) != null);
        assertEquals("success", received.last(RegisterFromEvent.class).result);
        assertEquals(2, server.users().size());

        // Changing the token on the server makes the app's stored token stale, so the next request
        // must be answered with fail.
        user.token = "changed on the server";
        engine().sendRetrieveSmsSubscribe();
        host.waitFor(() -> received.last(RetrieveIapFromEvent.class) != null);
        assertEquals("fail", received.last(RetrieveIapFromEvent.class).result);
    }

    /**
     * Three events in group g1 and one start in g1b. The server keeps three events in one
     * emergency, all three replies carry its id, and the g1b reply gets the next id, that id plus
     * 1.
     */
    @Test
    public void emergencyEventsCarryTheIdTheServerAssigns() {
        Received received = Received.listen();
        engine().sendEmergencyRequest(event("start", "start", "g1"));
        engine().sendEmergencyRequest(sms("g1", "+8613800000001", "+8613800000002"));
        engine().sendEmergencyRequest(event("end", "end", "g1"));
        engine().sendEmergencyRequest(event("start", "start", "g1b"));
        host.waitFor(() -> received.all(EmergencyFromEvent.class).size() == 4);

        // The first emergency in the map is taken as the g1 one, which its count of 3 events
        // confirms.
        ReplacementServer.Emergency emergency = user.emergencies.values().iterator().next();
        assertEquals(3, emergency.events.size());
        for (EmergencyFromEvent reply : received.all(EmergencyFromEvent.class).subList(0, 3)) {
            assertEquals(emergency.id, reply.emergency_id);
        }
        assertEquals(emergency.id + 1, received.last(EmergencyFromEvent.class).emergency_id);
        assertEquals("end", emergency.item.get("state").asText());
        // Two SMS recipients use two free messages.
        assertEquals(ReplacementServer.FREE_SMS - 2, user.freeCount);
        // Once every reply has arrived, no event may be left in the local table.
        assertTrue(DatabaseHelper.getAllAAEmergencyEvent(true).isEmpty());
    }

    /**
     * With the server down, the start must sit in the queue marked delayed and be stored in the
     * database.
     */
    @Test
    public void eventsWaitOfflineAndGoOutWhenTheServerIsBack() throws Exception {
        server.stop();
        engine().sendEmergencyRequest(event("start", "start", "g2"));
        host.waitFor(() -> engine().getAllEmergencyEventFromQueue().get(0).delayed);
        // A later request while offline must not duplicate the queued event: the queue size stays
        // 1.
        engine().sendRetrieveSmsSubscribe();
        host.waitFor(() -> engine().getAllEmergencyEventFromQueue().size() == 1 && engine().getAllEmergencyEventFromQueue().get(0).delayed);
        assertEquals(1, DatabaseHelper.getAllAAEmergencyEvent(true).size());

        server.restart();
        // Off then on, so the app sees the network come back and sends the queue.
        setOnline(false);
        setOnline(true);
        host.waitFor(() -> !user.emergencies.isEmpty() && engine().getAllEmergencyEventFromQueue().isEmpty());
        // The server must record that the emergency arrived late, and the local table must be
        // empty.
        assertTrue(user.emergencies.values().iterator().next().item.get("delayed").asBoolean());
        assertTrue(DatabaseHelper.getAllAAEmergencyEvent(true).isEmpty());
    }

    /**
     * An SMS update sent with delayed set and type record. The server must end up with three
     * events: start, the record update, and a third sms event of type send with delayed false.
     */
    @Test
    public void aDelayedSmsUpdateIsSentAgainLive() {
        engine().sendEmergencyRequest(event("start", "start", "g3"));
        host.waitFor(() -> !user.emergencies.isEmpty());
        EmergencyToEvent delayed = sms("g3", "+8613800000003");
        delayed.delayed = true;
        delayed.smsEvent.type = "record";
        engine().sendEmergencyRequest(delayed);
        host.waitFor(() -> user.emergencies.values().iterator().next().events.size() == 3);

        ReplacementServer.Emergency emergency = user.emergencies.values().iterator().next();
        assertEquals("record", emergency.events.get(1).get("sms").get("type").asText());
        assertEquals("send", emergency.events.get(2).get("sms").get("type").asText());
        assertFalse(emergency.events.get(2).get("delayed").asBoolean());
        // Only one message is charged for the single recipient, though two sms events arrived.
        assertEquals(ReplacementServer.FREE_SMS - 1, user.freeCount);
    }

    /**
     * With the server down the start stays queued as delayed.
     */
    @Test
    public void storedEventsOfAnEarlierRunAreReloaded() {
        server.stop();
        engine().sendEmergencyRequest(event("start", "start", "g4"));
        host.waitFor(() -> engine().getAllEmergencyEventFromQueue().get(0).delayed);

        // Destroying the framework service clears its in-memory state. The queue read afterwards
        // must still hold the stored event with its group and delayed flag.
        FrameworkHolder.getInstance().destroy(FrameworkHolder.getInstance().service);

        assertEquals("g4", engine().getAllEmergencyEventFromQueue().get(0).group_id);
        assertTrue(engine().getAllEmergencyEventFromQueue().get(0).delayed);
    }

    /**
     * Sends a start, an SMS update and a track in one group. It then asks for history, the send
     * result, the map URL and the audio check for that emergency id, and all of them must be
     * answered from what was sent.
     */
    @Test
    public void historyStatusMapAndAudioAnswersComeFromWhatWasSent() {
        Received received = Received.listen();
        EmergencyToEvent start = event("start", "start", "g5");
        start.trigger = "whistle";
        engine().sendEmergencyRequest(start);
        engine().sendEmergencyRequest(sms("g5", "+8613800000004"));
        EmergencyToEvent track = event("update", "track", "g5");
        track.trackEvent = new TrackEvent("31.23,121.47", 10, "2026-12-16T10:01:00Z");
        engine().sendEmergencyRequest(track);
        host.waitFor(() -> received.all(EmergencyFromEvent.class).size() == 3);
        long id = received.last(EmergencyFromEvent.class).emergency_id;

        engine().sendRetrieveHistory(new HistoryToEvent());
        engine().sendCheckSendResult(new CheckSendToEvent(id));
        engine().sendCheckMapUrlRequest(new HistoryMapUrlToEvent(id));
        engine().sendCheckUserAudioRequest(new CheckUserAudioToEvent(id));
        // Only the audio reply, the last request sent, is waited for before the other replies are
        // read.
        host.waitFor(() -> received.last(CheckUserAudioFromEvent.class) != null);

        HistoryFromEvent history = received.last(HistoryFromEvent.class);
        assertEquals(1, history.itenEvents.size());
        assertEquals("+8613800000004", history.itenEvents.get(0).smsEvents.get(0).getHistoryRecipients().get(0).recipient_number);
        assertEquals("31.23,121.47", history.itenEvents.get(0).trackEvents.get(0).location);
        assertEquals(1, received.last(CheckSendFromEvent.class).smsResult.success_count);
        // The map URL is built from the server's base URL and the emergency id.
        assertEquals(server.baseUrl() + "/maps/" + id, received.last(HistoryMapUrlFromEvent.class).url);
        assertEquals(ReplacementServer.ERROR_RECORDING_DISABLED, received.last(CheckUserAudioFromEvent.class).error_code);
    }

    /**
     * After the start with audio is sent, a 4-byte file is written at the app's audio path for the
     * group.
     */
    @Test
    public void recordingIsUploadedToTheUrlTheServerGives() throws Exception {
        EmergencyToEvent start = event("start", "start", "g6");
        start.audio = true;
        engine().sendEmergencyRequest(start);
        host.waitFor(() -> !DatabaseHelper.getSentEmergencyEvents("g6").isEmpty());
        File recording = new File(AppUtils.getAudioFilePath(RuntimeEnvironment.getApplication(), "g6"));
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4});

        // Called for its effect: the test expects this call to start the upload. The server then
        // stores the bytes under the user id with its at sign replaced by an underscore, and the
        // local file is deleted.
        AppServices.getStateManager().isAudioFileNeededUpload();
        ReplacementServer.Emergency emergency = user.emergencies.values().iterator().next();
        host.waitFor(() -> emergency.audioState.equals("complete"));

        assertEquals("complete", emergency.audioState);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, server.blob("/blobs/3000001_weibo/g6.mp4"));
        assertFalse(recording.exists());
    }

    /**
     * Sends a purchase receipt, a device report, a low-battery mail and a device status in one go.
     * It waits only for the status, the last one sent, before checking them all.
     */
    @Test
    public void receiptsReportsMailsAndDeviceStatusReachTheServer() {
        Received received = Received.listen();
        IapReceiptToEvent receipt = new IapReceiptToEvent();
        IapReceiptToEvent.GoogleReceipt google = new IapReceiptToEvent.GoogleReceipt();
        google.INAPP_PURCHASE_DATA = new IapReceiptToEvent.InappPurchaseData();
        google.INAPP_PURCHASE_DATA.orderId = "GPA.1";
        google.INAPP_PURCHASE_DATA.productId = "com.alrono.smartwhistle.recharge_sms_type_1";
        receipt.receipts.add(google);
        engine().sendUserIapReceipt(receipt);
        ReportServerToEvent report = new ReportServerToEvent();
        ReportServerToEvent.ReportDevice device = new ReportServerToEvent.ReportDevice();
        device.mac_address = "AA:BB:CC:DD:EE:02";
        device.status = "online";
        report.devices.add(device);
        ReportServerToEvent.ReportDevice second = new ReportServerToEvent.ReportDevice();
        second.mac_address = "AA:BB:CC:DD:EE:03";
        second.status = "offline";
        report.devices.add(second);
        engine().sendReportDeviceInformation(report);
        NotifyEmailToEvent mail = new NotifyEmailToEvent();
        mail.recipient_email = "me@example.com";
        mail.device_name = "WISO";
        engine().notifyLowBatteryViaEmail(mail);
        DeviceStatusToEvent status = new DeviceStatusToEvent();
        status.mac_address = "AA:BB:CC:DD:EE:02";
        status.device_type = "wiso-v1";
        engine().sendDeviceStatus(status);
        host.waitFor(() -> user.deviceStatus.size() == 1);

        assertEquals("success", received.last(IapReceiptFromEvent.class).result);
        // The recharge product in the receipt adds 30 free messages.
        assertEquals(ReplacementServer.FREE_SMS + 30, user.freeCount);
        // Both reported devices are stored with their status, MAC mapped to state.
        assertEquals("{AA:BB:CC:DD:EE:02=online, AA:BB:CC:DD:EE:03=offline}", user.devices.toString());
        assertEquals("[me@example.com WISO]", server.mails.toString());
        assertEquals("wiso-v1", user.deviceStatus.get("AA:BB:CC:DD:EE:02"));
    }
}
