/*
 * Runs mixi sign-in in two steps on one MixiContainer. signIn starts authorization, and the
 * result, which arrives as MainActivity's MIXI_LOGIN event, must be passed to handleResult on the
 * same object. A good authorization is followed by a people request whose JSON "entry" is mapped
 * to MixiEntry. The listener gets success with the id plus "@mixi", or failure on a refused
 * authorization, a request error or any parsing problem.
 */
package com.alrono.wisoapp.Util.login;

import android.app.Activity;
import android.content.Intent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.MixiEntry;
import com.alrono.wisoapp.view.Login.BaseLoginFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jp.mixi.android.sdk.MixiContainer;

/**
 * mixi sign-in: authorizes with request code REQUEST_CODE_MIXI_LOGIN, then reads the user's
 * profile and reports "id@mixi" and the display name.
 */
public class MixiSignIn extends SnsLoginBase {
    private final Activity activity;
    private final LoginCallback listener;
    private final MixiContainer container = new MixiContainer();

    public MixiSignIn(Activity activity, LoginCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void signIn() {
        container.authorize(activity, BaseLoginFragment.REQUEST_CODE_MIXI_LOGIN);
    }

    /**
     * Takes the MIXI_LOGIN result that MainActivity passed on.
     */
    public void handleResult(int resultCode, Intent data) {
        if (!container.authorizeCallback(resultCode, data)) {
            listener.failure();
            return;
        }
        container.requestPeople(new MixiContainer.PeopleListener() {
            @Override
            public void onComplete(String json) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // A reply without "entry", or with bad JSON, ends in the catch, so the
                    // listener still hears failure.
                    JsonNode entryNode = mapper.readTree(json).get("entry");
                    MixiEntry entry = mapper.treeToValue(entryNode, MixiEntry.class);
                    listener.success(entry.id + "@mixi", entry.displayName);
                } catch (Exception e) {
                    listener.failure();
                }
            }

            @Override
            public void onError(Exception e) {
                listener.failure();
            }
        });
    }
}
