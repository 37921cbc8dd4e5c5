/*
 * Adds the login screen back into main_container after NavigationController has cleared the back
 * stack for POP_BACK_TO_LOGIN, which posts this runnable with a one-second delay. It reuses a
 * fragment already tagged with the login class name when one exists, and creates one otherwise.
 */
package com.alrono.wisoapp.Util;

import android.app.Fragment;

import com.alrono.cn.wiso.R;
import com.alrono.wisoapp.view.Login.LoginCHFragment;
import com.alrono.wisoapp.view.Login.LoginFragment;

class LoginFragmentReplacer implements Runnable {
    final NavigationController outer;

    LoginFragmentReplacer(NavigationController outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Fragment loginFragment = null;
        if("china".equals("china"))
        {
            // Fragments are tagged with their class's simple name, so this lookup finds a login
            // fragment added earlier by either ADD_FRAGMENT or this runnable.
            loginFragment = outer.fragmentManager.findFragmentByTag(LoginCHFragment.class.getSimpleName());
        }
        else
        {
            loginFragment = outer.fragmentManager.findFragmentByTag(LoginFragment.class.getSimpleName());
        }
        if(loginFragment == null) {
            if ("china".equals("china"))
                loginFragment = new LoginCHFragment();
            else
                loginFragment = new LoginFragment();
            // A new fragment is added only while MainActivity is alive; otherwise nothing happens.
            // Unlike ADD_FRAGMENT for login screens, this path records a back stack entry.
            if (outer.isMainActivityAlive())
                outer.fragmentManager.beginTransaction().add(R.id.main_container, loginFragment, loginFragment.getClass().getSimpleName()).addToBackStack("").commitAllowingStateLoss();
        }
        else {
            // An existing fragment is re-added only when it is detached, and one already attached
            // is left alone, so a repeated run adds no duplicate.
            if(!loginFragment.isAdded()) {
                outer.fragmentManager.beginTransaction().add(R.id.main_container, loginFragment, loginFragment.getClass().getSimpleName()).addToBackStack("").commitAllowingStateLoss();
            }
        }
    }
}
