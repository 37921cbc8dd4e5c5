/*
 * Plain mutable holder for an event: a type plus optional text fields. Each constructor sets a
 * subset of them and leaves the others null.
 */
package com.alrono.wisoapp.Util;

public class EventPayload {

    public EventType type;
    public String text;
    public String payload;
    public String label;
    public String description;
    public String source;
    public String detail;
    public String title;
    public String code;
    public String address;

    public EventPayload(EventType type, String text){
        this.type = type;
        this.text = text;
    }

    public EventPayload(EventType type, String title, String text, String detail){
        this.type = type;
        this.text = text;
        this.detail = detail;
        this.title = title;
    }

    public EventPayload(EventType type){
        this.type = type;
    }
}
