/*
 * Wraps a LoginFragment so it can be posted as a sticky EventBus event.
 */
package com.alrono.wisoapp.view.Login;

public class LoginFragmentHolder {
    final LoginFragment fragment;
    public LoginFragmentHolder(LoginFragment p_Fragment) {
        fragment = p_Fragment;
    }
}
