/*
 * Logs a user in by username and token and gives later requests the session user. get() checks
 * sr_users, registers the User with the manager and stores its id in the session. user() takes
 * that id back from the session and looks the user up in the manager.
 */
package com.beldelia.remote.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.remote.RemoteUtils;
import com.beldelia.remote.RequestContainer;
import com.beldelia.remote.User;

import javax.servlet.http.HttpSession;

/**
 * /api/remotelogin: a username and token that match sr_users open a session for that user.
 */
public class RAPILogin {

    private RequestContainer rc;

    public RAPILogin(RequestContainer rc) {
        this.rc = rc;
    }

    public String get() {
        String username = RemoteUtils.getParameterString(rc.request, "username");
        String token = RemoteUtils.getParameterString(rc.request, "token");
        // Checked before the query, so blank input never reaches the database.
        if (username.isBlank() || token.isBlank()) {
            return JsonUtils.error("Username and token are required");
        }
        // Both values are bound as parameters, and removed users never match.
        GenericTable ts = rc.db.getData("select id,registration,username,token from sr_users where removed=0 and username=? and token=?", username, token);
        // A database failure is told apart from a wrong username or token.
        if (ts.error) {
            return JsonUtils.error("Login failed: " + ts.errorMessage);
        }
        // Only the first matching row is used.
        if (!ts.next()) {
            return JsonUtils.error("Invalid username or token");
        }
        User user = new User();
        user.id = ts.getLong("id");
        user.created = ts.getLong("registration");
        user.token = ts.getString("token");
        user.name = ts.getString("username");
        // Registered with the manager, because user() looks up only there and never in the
        // database.
        rc.manager.setUser(user);
        // getSession(true) creates a session when the request has none.
        rc.request.getSession(true).setAttribute("userid", user.id);
        rc.user = user;

        SRJson json = new SRJson();
        json.add("error", false).add("id", user.id).add("name", user.name);
        return json.toString();
    }

    /**
     * The user whose id the session holds. Without one, the request is answered "not logged in"
     * and the result is null.
     */
    public static User user(RequestContainer rc) {
        HttpSession session = rc.request.getSession(false);
        // getSession(false) creates no session, so a request without one gets id 0.
        long id = session == null ? 0 : RemoteUtils.sessionLong(session, "userid");
        // Id 0 is taken as no user, and so is an id the manager does not know.
        rc.user = id == 0 ? null : rc.manager.getUser(id);
        if (rc.user == null) {
            rc.sendResponse(JsonUtils.error("not logged in"));
        }
        return rc.user;
    }

}
