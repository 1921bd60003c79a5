/*
 * Wraps the server's user JSON and reads each field on demand with the opt getters, so a missing
 * field gives "", false or 0 rather than an exception. The klsso and type read here are what login
 * saves and what request sends with later calls.
 */
package com.beldelin.platform.android;

import org.json.JSONObject;

/** The logged-in user, as the server's user JSON gives it. */
public class BeldelinEntity {
    private final JSONObject user;

    public BeldelinEntity(JSONObject user) {
        this.user = user;
    }

    public String getUserId() {
        return user.optString("uid");
    }

    public String getUname() {
        return user.optString("uname");
    }

    public String getKLSSO() {
        return user.optString("klsso");
    }

    public boolean getIsNewUser() {
        return user.optBoolean("isnew");
    }

    public int getUserStatus() {
        return user.optInt("user_status");
    }

    public String getNotice() {
        return user.optString("notice");
    }

    public int getIndulgeTime() {
        return user.optInt("indulge_time");
    }

    public boolean isBindMobile() {
        return user.optBoolean("bind_mobile");
    }

    public boolean isBindEmail() {
        return user.optBoolean("bind_email");
    }

    public String getType() {
        return user.optString("type");
    }
}
