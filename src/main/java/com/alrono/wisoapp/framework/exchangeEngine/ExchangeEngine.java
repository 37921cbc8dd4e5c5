/*
 * Sends the app's requests to a JSON web service one at a time through a shared queue and reports
 * the replies. Every send method except sendRegisterRequest stamps the stored user id and security
 * token on the event, appends it to the QueueManager and calls processQueue. processQueue borrows
 * the head event, picks an endpoint by the event's class name and posts it asynchronously with
 * OkHttp, tagging the request with the event. The callbacks lead to onSuccess, which completes the
 * head, may queue a reissue, starts the next request and posts the parsed reply on the EventBus,
 * or to onFail, which releases the head and drops non-emergency work. Emergency events are also
 * written to a local database so they survive a restart. init must run first, because it creates
 * the preferences and the JSON mapper that almost every method uses.
 */
package com.alrono.wisoapp.framework.exchangeEngine;

import android.content.Context;
import android.content.SharedPreferences;

import com.androidquery.AQuery;
import com.alrono.wisoapp.Util.EncryptedPrefs;
import com.alrono.wisoapp.Util.EventPayload;
import com.alrono.wisoapp.Util.EventType;
import com.alrono.wisoapp.framework.AbstractFramework;
import com.alrono.wisoapp.framework.AppServices;
import com.alrono.wisoapp.framework.database.DatabaseHelper;
import com.alrono.wisoapp.framework.database.EmergencyEvent;
import com.alrono.wisoapp.framework.database.SentEmergencyEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.CheckUserAudioToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.DeviceStatusToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ExchangeEmergencyListener;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.HistoryMapUrlToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.NotifyEmailToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.RegisterToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ReportServerToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.CheckSendToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyFromEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmergencyToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent.HistoryToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.IapReceiptToEvent;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent.RetrieveIapToEvent;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the OkHttp Callback for every call it enqueues, so onResponse and onFailure run on
 * OkHttp's threads and reach shared state only through synchronized methods.
 */
public class ExchangeEngine extends AbstractFramework implements Callback {

    /**
     * Endpoints are chosen in processQueue by event class, and each starts with SERVER so
     * executeOkPost can swap the host; an EmergencyToEvent goes to one of two endpoints depending
     * on user_audio.
     */
    private static final String URL_USER_AUDIO = "https://api.service.example/user_audio.json";
    private static final String URL_LOW_BATTERY_NOTIFY = "https://api.service.example/lowbattery_notify.json";
    private static final String URL_CHECK_SEND_SMS_EMAIL_EVENT = "https://api.service.example/check_send_status.json";
    private static final String URL_CHECK_USER_AUDIO = "https://api.service.example/check_user_audio.json";
    private static final String URL_USER_NOTIFY = "https://api.service.example/user_notify.json";
    private static final String URL_CHECK_MAP_URL = "https://api.service.example/check_map.json";
    private static final String URL_CHECK_SMS_SUBSCRIBE = "https://api.service.example/user_subsribe.json";
    private static final String URL_CHECK_IAP_RECEIPT = "https://api.service.example/user_receipts.json";
    private static final String URL_RETRIEVE_HISTORY = "https://api.service.example/check_user.json";
    private static final String URL_REPORT_DEVICE_INFORMATION = "https://api.service.example/user_status.json";
    private static final String URL_REGISTER_ACCOUNT = "https://api.service.example/users.json";
    private static final String URL_UPLOAD_DEVICE_STATUS = "https://api.service.example/device_status.json";

    public static final int AQUERY_EXECUTE_ID_RESEND = 101;

    /**
     * The server the URLs above name. The setting wiso.server.url (a system property) points the
     * app at another server, keeping the paths.
     */
    private static final String SERVER = "https://api.service.example";

    /**
     * Static, so listeners are shared across instances; a copy-on-write list lets listeners
     * register or unregister while pushEmergencyEventResult iterates it on a callback thread.
     */
    private static List<ExchangeEmergencyListener> mEmergencyListeners = new CopyOnWriteArrayList<ExchangeEmergencyListener>();

    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    private SharedPreferences sp;
    private AQuery aq;
    /**
     * Pending events in send order; the head stays in the queue while its request runs, and only
     * one request is in flight at a time.
     */
    private final QueueManager queue = new QueueManager();
    private ObjectMapper mapper;
    /**
     * Created on the first post and reused for later requests.
     */
    private OkHttpClient client;

    public ExchangeEngine(Context context) {
        super(context);

    }

    /**
     * Queues a copy of a delayed event as a fresh, non-delayed send that goes out before anything
     * else, with its own database row.
     */
    private void addReissueEvent(EmergencyToEvent event) {
        try {
            EmergencyToEvent reissueEvent = event.clone();
            reissueEvent.delayed = false;
            // A new key, made from the millisecond clock and the nano clock joined as decimal
            // strings, so the copy's row differs from the original's and deleting one on success
            // leaves the other.
            reissueEvent.db_id = String.valueOf(System.currentTimeMillis()) + String.valueOf(System.nanoTime());
            // markForResend set this part's type to record; the copy switches the sms part, or
            // otherwise the email part, back to send.
            if (reissueEvent.smsEvent != null) {
                reissueEvent.smsEvent.type = "send";
            } else {
                reissueEvent.emailEvent.type = "send";
            }
            getEventDescription(reissueEvent, reissueEvent.eventType, reissueEvent.client_time, reissueEvent.emergency_id);
            insertEmergencyEventToLocalDb(reissueEvent); // insert re-issue emergency event into DB in case app is killed before sent.
            // Called from onSuccess after completeFirst, when nothing is borrowed, so the copy
            // becomes the next head that processQueue borrows.
            queue.addFirst(reissueEvent);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that the lazy client creation happens once; if the event cannot be
     * serialized, no request is made.
     */
    private synchronized <T extends ToServerEvent> void executeOkPost(final String url, T event) {
        if (client == null) {
            client = new OkHttpClient();
        }
        JSONObject json = toJsonObject(event);
        if (json != null) {
            RequestBody body = RequestBody.create(JSON, json.toString());
            // The event travels as the request's tag so the callbacks can find which queued event
            // finished.
            final Request request = new Request.Builder()
                    .url(url.replace(SERVER, System.getProperty("wiso.server.url", SERVER)))
                    .post(body)
                    .tag(event)
                    .build();

            // Returns at once; the result arrives later in onResponse or onFailure.
            client.newCall(request).enqueue(this);
        }
    }

    /**
     * Posts an EMERGENCY_EVENT payload whose address names the first part present, checked in the
     * order call, track, sms, email, then a start or end state; any other state leaves the address
     * unset.
     */
    private void getEventDescription(EmergencyToEvent event, String payload) {
        EventPayload ep = new EventPayload(EventType.EMERGENCY_EVENT);
        ep.description = event.client_time;
        ep.payload = payload;
        ep.code = String.valueOf(event.emergency_id);
        if (event.callEvent != null) {
            ep.address = "FromCall";
        } else if (event.trackEvent != null) {
            ep.address = "FromTrack";
        } else if (event.smsEvent != null) {
            ep.address = "FromSms";
        } else if (event.emailEvent != null) {
            ep.address = "FromEmail";
        } else if (event.state.equals("start")) {
            ep.address = "FromStart";
        } else if (event.state.equals("end")) {
            ep.address = "FromEnd";
        }
        EventBus.getDefault().post(ep);
    }

    /**
     * Posts an EMERGENCY_EVENT payload with the trigger as payload and a label chosen by the event
     * type; a type not listed leaves the address unset.
     */
    private void getEventDescription(EmergencyToEvent event, String eventType, String client_time, long emergency_id) {
        EventPayload ep = new EventPayload(EventType.EMERGENCY_EVENT);
        ep.description = client_time;
        ep.payload = event.trigger;
        ep.code = String.valueOf(emergency_id);

        if (eventType.equals("email")) {
            ep.address = "add Email";
        } else if (eventType.equals("end email")) {
            ep.address = "add end email";
        } else if (eventType.equals("sms")) {
            ep.address = "add Sms";
        } else if (eventType.equals("end sms")) {
            ep.address = "add end sms";
        } else if (eventType.equals("call")) {
            ep.address = "add Call";
        } else if (eventType.equals("start")) {
            ep.address = "add Start";
        } else if (eventType.equals("end")) {
            ep.address = "add End";
        } else if (eventType.equals("alarm")) {
            ep.address = "add Alarm";
        }
        EventBus.getDefault().post(ep);

    }

    /**
     * Reads the decrypted value from the preferences opened in init.
     */
    private String getUserId() {
        return EncryptedPrefs.getEncryptedString(sp, "user_id",
                "encryption_user_id");
    }

    private String getUserToken() {
        return EncryptedPrefs.getEncryptedString(sp, "security_token",
                "encryption_security_token");
    }

    /**
     * Stores the full event JSON under its db_id; the row is deleted in pushEmergencyEventResult
     * after a successful send and is read back by loadRemainedEventFromDatabase at the next init.
     */
    private void insertEmergencyEventToLocalDb(EmergencyToEvent event) {
        JSONObject json = toJsonObject(event);
        if (json != null) {
            EmergencyEvent emergencyEvent = new EmergencyEvent();
            emergencyEvent.eventJson = json.toString();
            emergencyEvent.dbId = event.db_id;
            emergencyEvent.groupId = event.group_id;
            emergencyEvent.eventType = event.eventType;
            emergencyEvent.save();
        }
    }

    /**
     * Puts the stored emergency events back at the tail of the queue; a row whose JSON fails to
     * parse is skipped and stays in the database.
     */
    private void loadRemainedEventFromDatabase() {
        List<EmergencyEvent> data = DatabaseHelper.getAllAAEmergencyEvent(true);
        for (EmergencyEvent emEvent : data) {
            try {
                queue.add(mapper.readValue(emEvent.eventJson, EmergencyToEvent.class));
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Flags the reloaded events as delayed with record types, so that once each one succeeds,
        // needReissueEvent may queue a fresh send copy.
        queue.markForResend();
    }

    /**
     * Reissues only delayed update events. For sms or email, it does so only if the queue holds no
     * other delayed event of the same type for the group and no delayed end event; for example, a
     * second delayed sms still queued for the group blocks it. End sms and end email are reissued
     * only when sendEndMessage is set.
     */
    private synchronized void needReissueEvent(EmergencyToEvent event) {
        if (event.delayed && event.state.equals("update")) {
            if (event.eventType.equals("sms") || event.eventType.equals("email")) {
                if (queue.containsEventsFor(event.group_id, event.eventType) == null && queue.containsEventsFor(event.group_id, "end") == null) {
                    addReissueEvent(event);
                }
            } else if ((event.eventType.equals("end sms") || event.eventType.equals("end email")) && event.sendEndMessage) {
                addReissueEvent(event);
            }
        }
    }

    /**
     * returnFirst clears the borrowed marker first, so the sweep that follows also drops the
     * failed event unless its reply type is EmergencyFromEvent. No request starts here; surviving
     * events wait for the next processQueue call.
     */
    private synchronized <T extends ToServerEvent> void onFail(T event) {
        queue.returnFirst(event);
        queue.removeAllEventsExceptEmergencyEvent();
        queue.markForResend();
    }

    /**
     * Order matters: completeFirst must run before needReissueEvent so the reissue lands at the
     * head, and before processQueue, which refuses while an event is borrowed.
     */
    private synchronized <T extends ToServerEvent> void onSuccess(String jsonStr, T event) {
        pushEmergencyEventResult(true, jsonStr, event);

        final Class<? extends ToServerEvent> clazz = event.getClass();
        queue.completeFirst(event);
        // Compares simple class names, so only an event whose class is named exactly
        // EmergencyToEvent takes this branch.
        if (clazz.getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
            needReissueEvent((EmergencyToEvent) event);
        }

        processQueue();

        try {
            // Parses the reply into the event's own reply class for subscribers; the next request
            // is already running, and a parse failure is only printed.
            EventBus.getDefault().post(mapper.readValue(jsonStr, event.getFromClass()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Acts only on emergency events. If the reply does not parse as EmergencyFromEvent, the
     * exception is printed and neither the database nor the listeners are touched. Listeners are
     * told for either outcome.
     */
    private <T extends ToServerEvent> void pushEmergencyEventResult(boolean isSuccess, String jsonStr, T event) {
        if (event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
            try {
                EmergencyToEvent toEvent = (EmergencyToEvent) event;
                EmergencyFromEvent fromEvent = mapper.readValue(jsonStr, EmergencyFromEvent.class);
                if (isSuccess) {
                    DatabaseHelper.deleteAAEmergencyEvent(((EmergencyToEvent) event).db_id);
                    saveToLocalDb(fromEvent, (EmergencyToEvent) event);
                }
                for (ExchangeEmergencyListener ls : mEmergencyListeners) {
                    ls.onEmergencyEventSentFinish(isSuccess, toEvent, fromEvent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records a sent event that combines the server's reply fields with the request's state,
     * device, trigger, time and group.
     */
    private void saveToLocalDb(EmergencyFromEvent fromEvent, EmergencyToEvent toEvent) {
        SentEmergencyEvent sendEmergencyEvent = new SentEmergencyEvent();
        sendEmergencyEvent.message = fromEvent.message;
        sendEmergencyEvent.result = fromEvent.result;
        sendEmergencyEvent.emergencyId = fromEvent.emergency_id;
        sendEmergencyEvent.emailId = fromEvent.email_id;
        sendEmergencyEvent.smsId = fromEvent.sms_id;
        sendEmergencyEvent.mapUrl = fromEvent.map_url;

        sendEmergencyEvent.state = toEvent.state;
        sendEmergencyEvent.deviceMac = toEvent.device_mac;
        sendEmergencyEvent.trigger = toEvent.trigger;
        sendEmergencyEvent.clientTime = toEvent.client_time;
        sendEmergencyEvent.groupId = toEvent.group_id;

        AppServices.getDatabaseHelper();
        DatabaseHelper.insertSentEmergencyEvent(sendEmergencyEvent);
    }

    /**
     * Serializes with Jackson, then parses that text into an org.json object; returns null if
     * either step fails, and each caller checks for null.
     */
    private JSONObject toJsonObject(Object event) {
        JSONObject json = null;
        try {
            String jsonInString = mapper.writeValueAsString(event);
            json = new JSONObject(jsonInString);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void destroy() {

    }

    /**
     * Filters a snapshot of the queue, so the in-flight head is included and later queue changes
     * do not affect the result.
     */
    public List<EmergencyToEvent> getAllEmergencyEventFromQueue() {
        List<ToServerEvent> serverEvents = queue.getAllEvent();
        List<EmergencyToEvent> emergencyEvents = new ArrayList<EmergencyToEvent>();
        for (ToServerEvent event : serverEvents) {
            if (event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
                emergencyEvents.add((EmergencyToEvent) event);
            }
        }
        return emergencyEvents;
    }

    /**
     * An empty type makes containsEventsFor match the group's first queued emergency event,
     * delayed or not; returns null if there is none.
     */
    public EmergencyToEvent getEmergencyEventFromQueue(String group_id) {
        return queue.containsEventsFor(group_id, "");
    }

    /**
     * Reloaded events are queued but not sent here; they go out on the next call to processQueue.
     */
    @Override
    public void init() {
        // Mode 0 is Context.MODE_PRIVATE.
        sp = AppServices.getContext().getSharedPreferences("wiso", 0);
        aq = new AQuery(getContext());
        mapper = new ObjectMapper();
        loadRemainedEventFromDatabase();
    }

    /**
     * Like the other send methods, this returns after queueing; the request starts only if nothing
     * else is in flight.
     */
    public synchronized void notifyLowBatteryViaEmail(NotifyEmailToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    /**
     * Keeps every queued event and only flags the emergency ones as delayed with record types.
     */
    public synchronized void onDisconnect() {
        queue.markForResend();
    }

    /**
     * Called for transport errors where no response arrived; the request tag is the queued event.
     */
    @Override
    public void onFailure(Request request, IOException e) {
        ToServerEvent event = (ToServerEvent) request.tag();
        onFail(event);
    }

    /**
     * Failure is decided by the HTTP reason phrase and by server error statuses (5xx), which
     * leave the event queued. Every other response, including client error statuses such as
     * "Bad Request", goes to onSuccess and removes the event from the queue.
     */
    @Override
    public void onResponse(Response response) throws IOException {
        // The body is read once, before the status checks, because it can be consumed only once
        // and onSuccess needs its text.
        String responseStr = response.body().string();
        if (response.message().equals("network error")) {
            onFail((ToServerEvent) response.request().tag());
        } else if (response.message().equals("Service Unavailable") || response.code() >= 500) {
            onFail((ToServerEvent) response.request().tag());
        } else {
            if (response.message().equals("Bad Request")) {
                if (responseStr.contains("end")) {
                }

            }
            onSuccess(responseStr, (ToServerEvent) response.request().tag());
        }
    }

    /**
     * Returns false when nothing is pending or a request is already in flight; otherwise it
     * borrows the head, picks the endpoint by class name and returns true.
     */
    public synchronized boolean processQueue() {
        if (!queue.isProccessable()) {
            return false;
        }
        final ToServerEvent event = queue.borrowFirst();
        if (event.getClass().getSimpleName().equals(HistoryToEvent.class.getSimpleName())) {
            executeOkPost(URL_RETRIEVE_HISTORY, event);
        } else if (event.getClass().getSimpleName().equals(EmergencyToEvent.class.getSimpleName())) {
            // An emergency event carrying user_audio goes to the audio endpoint; otherwise it goes
            // to the notify endpoint.
            if (((EmergencyToEvent) event).user_audio == null) {
                executeOkPost(URL_USER_NOTIFY, event);
            } else {
                executeOkPost(URL_USER_AUDIO, event);
            }
        } else if (event.getClass().getSimpleName().equals(RetrieveIapToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_SMS_SUBSCRIBE, event);
        } else if (event.getClass().getSimpleName().equals(CheckSendToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_SEND_SMS_EMAIL_EVENT, event);
        } else if (event.getClass().getSimpleName().equals(CheckUserAudioToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_USER_AUDIO, event);
        } else if (event.getClass().getSimpleName().equals(HistoryMapUrlToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_MAP_URL, event);
        } else if (event.getClass().getSimpleName().equals(IapReceiptToEvent.class.getSimpleName())) {
            executeOkPost(URL_CHECK_IAP_RECEIPT, event);
        } else if (event.getClass().getSimpleName().equals(ReportServerToEvent.class.getSimpleName())) {
            executeOkPost(URL_REPORT_DEVICE_INFORMATION, event);
        } else if (event.getClass().getSimpleName().equals(NotifyEmailToEvent.class.getSimpleName())) {
            executeOkPost(URL_LOW_BATTERY_NOTIFY, event);
        } else if (event.getClass().getSimpleName().equals(RegisterToEvent.class.getSimpleName())) {
            executeOkPost(URL_REGISTER_ACCOUNT, event);
        } else if (event.getClass().getSimpleName().equals(DeviceStatusToEvent.class.getSimpleName())) {
            executeOkPost(URL_UPLOAD_DEVICE_STATUS, event);
        }

        return true;
    }

    /**
     * The list is static, so a listener stays registered until it is removed, whatever instance
     * added it.
     */
    public void registerEmergencyEventListener(ExchangeEmergencyListener listener) {
        mEmergencyListeners.add(listener);
    }

    public synchronized void sendCheckMapUrlRequest(HistoryMapUrlToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    /**
     * Sets API version 2 for this request.
     */
    public synchronized void sendCheckSendResult(CheckSendToEvent event) {
        event.api_version = 2;
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendCheckUserAudioRequest(CheckUserAudioToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public synchronized void sendDeviceStatus(DeviceStatusToEvent devEvent) {
        devEvent.user_id = getUserId();
        devEvent.security_token = getUserToken();
        queue.add(devEvent);
        processQueue();
    }

    /**
     * The row is written before queueing and deleted only after a successful reply, so an event
     * the server has not acknowledged is reloaded at the next init.
     */
    public synchronized void sendEmergencyRequest(EmergencyToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        event.db_id = String.valueOf(System.currentTimeMillis()) + String.valueOf(System.nanoTime());
        insertEmergencyEventToLocalDb(event); // insert event into DB in case app is killed before sent.
        queue.add(event);
        processQueue();
    }

    /**
     * Sent without the stored user id or token.
     */
    public synchronized void sendRegisterRequest(RegisterToEvent event) {
        queue.add(event);
        processQueue();
    }

    public synchronized void sendReportDeviceInformation(ReportServerToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    /**
     * Sets API version 3 for this request.
     */
    public synchronized void sendRetrieveHistory(HistoryToEvent event) {
        event.user_id = getUserId();
        event.security_token = getUserToken();
        event.api_version = 3;
        queue.add(event);
        processQueue();
    }

    public synchronized void sendRetrieveSmsSubscribe() {
        RetrieveIapToEvent event = new RetrieveIapToEvent();
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    /**
     * Sets API version 2 for this request.
     */
    public synchronized void sendUserIapReceipt(IapReceiptToEvent event) {
        event.api_version = 2;
        event.user_id = getUserId();
        event.security_token = getUserToken();
        queue.add(event);
        processQueue();
    }

    public void unregisterEmergencyEventListener(ExchangeEmergencyListener listener) {
        mEmergencyListeners.remove(listener);
    }

    /**
     * Also changes the in-flight event, since it stays in the queue until it is completed.
     */
    public synchronized void updateQueueEmergencyId(long emergencyId, String groupId) {
        queue.updateEmergencyId(emergencyId, groupId);
    }
}
