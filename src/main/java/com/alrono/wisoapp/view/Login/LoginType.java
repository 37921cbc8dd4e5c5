/*
 * Login providers; onLogin stores the ordinal, so the declaration order must not change.
 */
package com.alrono.wisoapp.view.Login;

public enum LoginType{
    LOGIN_TYPE_TWITTER, LOGIN_TYPE_GOOGLE, LOGIN_TYPE_FACEBOOK, LOGIN_TYPE_YAHOO_JAPAN,
    LOGIN_TYPE_MIXI, LOGIN_TYPE_YAHOO, LOGIN_TYPE_WEIBO
}
