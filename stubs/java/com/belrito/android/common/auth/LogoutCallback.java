// Stand-in for the maker's sign-in service: the answer to a logout.
package com.belrito.android.common.auth;

public interface LogoutCallback {
    void onCompleted();

    void onFailed();
}
