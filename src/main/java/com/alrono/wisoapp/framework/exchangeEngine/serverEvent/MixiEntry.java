/*
 * Plain holder of four public string fields, all null until set.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public class MixiEntry {

    public String id;
    public String displayName;
    public String profileUrl;
    public String thumbnailUrl;
}
