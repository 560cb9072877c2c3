package org.belrito.iris.core;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import org.belrito.iris.util.AppUtil;

/** Holds the logged-in user and the login token of the current session. */
public class SessionManager {
    private static final SessionManager instance = new SessionManager();
    private User loggedInUser;
    private String loginToken;

    public static class User {
        private final String id;

        public User(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public User getLoggedInUser() {
        return loggedInUser;
    }

    public void setSession(User user, String token) {
        loggedInUser = user;
        loginToken = token;
    }

    /** Emits the token on the background thread; a missing token fails. */
    public Observable<String> getLoginToken() {
        return Observable.fromCallable(() -> loginToken).subscribeOn(AndroidSchedulers.from(AppUtil.backgroundLooper()));
    }
}
