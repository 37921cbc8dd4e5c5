package com.alrono.wisoapp.Util.login;

import android.app.Activity;

import com.alrono.wisoapp.Util.events.AppEvent;
import com.alrono.wisoapp.Util.events.EventCommand;

import de.greenrobot.event.EventBus;

/**
 * Yahoo sign-in. It runs the same YConnect authorization as Yahoo! JAPAN; YAHOO_LOGIN closes the
 * login web view that LoginFragment opened for it, and the account comes back through the
 * YAHOO_JAPAN_USER_INFO result.
 */
public class YahooLogin extends SnsLoginBase {
    private final YahooJapanLogin yConnect;

    public YahooLogin(Activity activity, LoginCallback listener) {
        yConnect = new YahooJapanLogin(activity, listener);
    }

    public void signIn() {
        EventBus.getDefault().post(new AppEvent(EventCommand.YAHOO_LOGIN));
        yConnect.signIn();
    }
}
