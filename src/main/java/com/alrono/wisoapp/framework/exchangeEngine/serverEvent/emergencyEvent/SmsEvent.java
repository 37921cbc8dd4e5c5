/*
 * SMS message with a type, category and content, plus a recipient list of names and phone numbers
 * that EmergencyToEvent carries under its sms key. addRecipient appends in place and returns that
 * same list, and getRecipients returns it without copying, so changes through either reach this
 * event.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties (ignoreUnknown = true)
public class SmsEvent {
    //message type
    public String type;
    // Read from EmergencyToEvent.CATEGORY_NOTIFY when each instance is built.
    public String category = EmergencyToEvent.CATEGORY_NOTIFY;
    public String content;


    @JsonProperty("recipients")
    public List<SmsRecipient> recipients = new ArrayList<>();


    public SmsEvent() {
    }

    public SmsEvent(String content, String type) {
        this.content = content;
        this.type = type;
    }

    // Copies content and type but shares the recipients list, so adding to either event adds to
    // both; category is not copied and takes the default.
    public SmsEvent(SmsEvent smsDTO) {
        this.content = smsDTO.content;
        this.type = smsDTO.type;
        this.recipients = smsDTO.recipients;
    }

    public List<SmsRecipient> addRecipient(SmsRecipient recipient) {
        this.recipients.add(recipient);
        return recipients;
    }

    public List<SmsRecipient> getRecipients() {
        return recipients;
    }

    public static class SmsRecipient {
        public String recipient_name;
        public String recipient_number;


        public SmsRecipient() {
        }

        public SmsRecipient(String name, String number) {
            this.recipient_name = name;
            this.recipient_number = number;
        }
    }
}
