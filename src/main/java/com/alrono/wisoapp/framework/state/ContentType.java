/*
 * Names eight content types, with separate end values for SMS and email, and a NONE value.
 */
package com.alrono.wisoapp.framework.state;

public enum ContentType {
    CONTENT_TYPE_SMS,
    CONTENT_TYPE_END_SMS,
    CONTENT_TYPE_EMAIL,
    CONTENT_TYPE_END_EMAIL,
    CONTENT_TYPE_TRACK,
    CONTENT_TYPE_ALARM,
    CONTENT_TYPE_CALL,
    CONTENT_TYPE_NONE
}
