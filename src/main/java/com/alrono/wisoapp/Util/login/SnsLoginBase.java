/*
 * An empty common supertype for the Facebook, Google and Twitter login classes.
 */
package com.alrono.wisoapp.Util.login;

public abstract class SnsLoginBase {
}
