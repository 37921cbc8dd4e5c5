/*
 * Describes one step of an update dialog: type holds one of the three TYPE_ constants. The
 * four-argument constructor also fills name, progress and remaining-time text, while the dialog
 * button and listener fields are set afterwards.
 */
package com.alrono.wisoapp.Util.events;

import android.content.DialogInterface;

public class UpdateMessage {
    public static final int TYPE_UPDATE_ASK_START=0;
    public static final int TYPE_UPDATING_PROGRESS=1;
    public static final int TYPE_UPDATE_END=2;

    public int type;
    public int progress;
    public String name;
    public String leftTime;
    public DialogInterface.OnClickListener listener;
    public String positiveButton;
    public String negativeButton;
    public String description;

    public UpdateMessage(int type){
        this.type=type;
    }
    public UpdateMessage(String name, int progress, String leftTime, int type){
        this.progress =progress;
        this.leftTime=leftTime;
        this.type=type;
        this.name=name;
    }
}
