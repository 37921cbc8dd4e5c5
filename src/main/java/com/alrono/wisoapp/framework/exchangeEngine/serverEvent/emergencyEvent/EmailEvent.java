/*
 * Email message with a type, category and content, plus a recipient list that EmergencyToEvent
 * carries under its email key. addRecipient appends in place and returns that same list, and
 * getRecipients returns it without copying, so changes through either reach this event.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties (ignoreUnknown = true)
public class EmailEvent {
    //message type
    public String type;
    // Read from EmergencyToEvent.CATEGORY_NOTIFY when each instance is built.
    public String category = EmergencyToEvent.CATEGORY_NOTIFY;
    public String content;

    @JsonProperty("recipients")
    public List<Recipient> recipients = new ArrayList<>();


    public EmailEvent() {
    }

    public EmailEvent(String content, String type) {
        this.content = content;
        this.type = type;
    }

    // Copies content and type but shares the recipients list, so adding to either event adds to
    // both; category is not copied and takes the default.
    public EmailEvent(EmailEvent emailDTO) {
        this.content = emailDTO.content;
        this.type = emailDTO.type;
        this.recipients = emailDTO.recipients;
    }

    public List<Recipient> addRecipient(Recipient recipient) {
        this.recipients.add(recipient);
        return recipients;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    public static class Recipient {
        public String recipient_name;
        public String recipient_email;


        public Recipient() {
        }

        public Recipient(String name, String email) {
            this.recipient_name = name;
            this.recipient_email = email;
        }
    }
}
