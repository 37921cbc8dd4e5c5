/*
 * Jackson-bound Twitter user fields; JSON properties other than id and screen_name are ignored.
 */
package com.alrono.wisoapp.Util.login;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TwitterUserInfo {
    public String id;
    public String screen_name;
}
