/*
 * ActiveAndroid model for one EmergencyEvents row holding an event's type, raw JSON and group.
 * DatabaseHelper filters these rows by type, rewrites their JSON by group_id and deletes them by
 * db_id.
 */
package com.alrono.wisoapp.framework.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "EmergencyEvents")
public class EmergencyEvent extends Model{

    @Column(name = "event_type")
    public String eventType;

    @Column(name = "json")
    public String eventJson;

    @Column(name = "group_id")
    public String groupId;

    @Column(name = "db_id")
    public String dbId;

}
