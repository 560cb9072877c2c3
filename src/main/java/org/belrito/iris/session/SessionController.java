package org.belrito.iris.session;

import org.belrito.iris.core.SessionManager;

/** Starts the session from the login's answer and ends it at logout. */
public class SessionController {
    private static final SessionController instance = new SessionController();

    public static SessionController getInstance() {
        return instance;
    }

    public void startSession(String userId, String loginToken) {
        SessionManager.getInstance().setSession(new SessionManager.User(userId), loginToken);
    }

    public void endSession() {
        SessionManager.getInstance().setSession(null, null);
    }
}
