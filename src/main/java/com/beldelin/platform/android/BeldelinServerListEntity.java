/*
 * Wraps one server entry of a server.list JSON answer and reads each field on demand rather than
 * copying it. Every string getter uses optString, so a missing field comes back as an empty string
 * instead of throwing, and numbers or booleans come back as their text.
 */
package com.beldelin.platform.android;

import org.json.JSONArray;
import org.json.JSONObject;

/** One game server of the server.list answer. */
public class BeldelinServerListEntity {
    /**
     * Held as given, so later changes to that JSONObject show through the getters.
     */
    private final JSONObject server;

    public BeldelinServerListEntity(JSONObject server) {
        this.server = server;
    }

    public String getId() { return server.optString("id"); }
    public String getProductId() { return server.optString("product_id"); }
    public String getRegionId() { return server.optString("region_id"); }
    public String getRunningStatus() { return server.optString("running_status"); }
    public String getOnlineStatus() { return server.optString("online_status"); }
    public String getActivitiesStatus() { return server.optString("activities_status"); }
    public String getServerName() { return server.optString("server_name"); }
    public String getServerHost() { return server.optString("server_host"); }
    public String getServerPort() { return server.optString("server_port"); }
    public String getServerDate() { return server.optString("server_date"); }
    public String getServerStatus() { return server.optString("server_status"); }
    public String getServerUrl() { return server.optString("server_url"); }
    /**
     * Reads the check_server key.
     */
    public String getMjCheckServer() { return server.optString("check_server"); }
    public String getInited() { return server.optString("inited"); }
    public String getInitedTime() { return server.optString("inited_time"); }

    /** The player's roles on this server, or null when the answer has none. */
    public JSONArray getRoleInfo() {
        // optJSONArray also gives null when roleinfo is present but is not an array.
        return server.optJSONArray("roleinfo");
    }
}
