/*
 * Outgoing emergency request serialized to JSON, bundling the emergency id, trigger, device
 * identity, email and SMS recipient lists, and optional sms, email, call and track sub-events
 * under keys of those names. The string constants name values for event types, states, categories
 * and audio steps. The full constructor fills one request from its arguments and fixes a few
 * fields; clone gives a shallow copy. Unknown JSON keys are skipped when read, and getFromClass
 * names EmergencyFromEvent as the reply type.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.alrono.wisoapp.Util.AppUtils;
import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties (ignoreUnknown = true)
public class EmergencyToEvent extends ToServerEvent implements Cloneable {
    public static final String EVENT_TYPE_ALARM = "alarm";
    public static final String EVENT_TYPE_SMS = "sms";
    public static final String EVENT_TYPE_EMAIL = "email";
    public static final String EVENT_TYPE_CALL = "call";
    public static final String EVENT_TYPE_TRACK = "track";
    public static final String EVENT_TYPE_GET_AUDIO_URL = "get_audio_url";
    public static final String EVENT_TYPE_AUDIO_FAIL = "audio_fail";
    public static final String EVENT_TYPE_AUDIO_UPLOAD_COMPLETE = "audio_upload_complete";
    public static final String EVENT_TYPE_END_SMS = "end sms";
    public static final String EVENT_TYPE_END_EMAIL = "end email";
    public static final String EVENT_STATE_START = "start";
    public static final String EVENT_STATE_UPDATE = "update";
    // Not final; EmailEvent and SmsEvent read CATEGORY_NOTIFY as their category default.
    public static String CATEGORY_NOTIFY = "notify";
    public static String CATEGORY_END = "end";
    // Same string as CATEGORY_END.
    public static final String EVENT_STATE_END = "end";
    public static final String EVENT_STATE_AUDIO = "audio";
    public static final String USER_AUDIO_GET_URL = "get_url";
    public static final String USER_AUDIO_COMPLETE = "complete";
    public static final String USER_AUDIO_FAIL = "fail";
    public static final String TYPE_RECORD = "record";
    public static final String TYPE_SEND = "send";

    public long emergency_id;
    public String type;
    public String sender_name;
    public String trigger;

    @JsonProperty("email_recipients")
    public List<EmailEvent.Recipient> email_recipients = new ArrayList<EmailEvent.Recipient>();
    @JsonProperty("sms_recipients")
    public List<SmsEvent.SmsRecipient> sms_recipients = new ArrayList<SmsEvent.SmsRecipient>();
    @JsonProperty("sms")
    public SmsEvent smsEvent;
    @JsonProperty("email")
    public EmailEvent emailEvent;
    @JsonProperty("call")
    public CallEvent callEvent;
    @JsonProperty("track")
    public TrackEvent trackEvent;


    public String group_id;
    public String state;
    public boolean audio;
    public boolean alarm;
    public String client_time;
    public boolean delayed;
    public String device_type;
    public boolean test_sms;
    public String eventType;
    public String fromClass;
    public boolean sendEndMessage;


    public String device_mac;
    public String device_name;


    public String db_id;
    public int error_code;

    public String user_audio;
    public String language;
    // Leaves every field at its default: both recipient lists empty, sub-events null, booleans
    // false, emergency_id 0.
    public EmergencyToEvent(){
    }
    // Copies the arguments into their fields, fixes type to real and test_sms to false, and takes
    // language from AppUtils.getLanguage(); sub-events, group_id and both recipient lists stay as
    // initialized.
    public EmergencyToEvent(String clientTime, boolean delayedEmail, String emergencyState, long Emergency_id, String triggerFrom, String mac, String name) {
        client_time = clientTime;
        delayed = delayedEmail;
        state = emergencyState;
        type = "real";
        test_sms = false;
        device_mac = mac;
        device_name = name;
        trigger = triggerFrom;
        emergency_id = Emergency_id;
        language = AppUtils.getLanguage();
    }

    @Override
    public Class getFromClass() {
        return EmergencyFromEvent.class;
    }

    @Override
    public EmergencyToEvent clone() throws CloneNotSupportedException {
        return (EmergencyToEvent)super.clone();
    }
}
