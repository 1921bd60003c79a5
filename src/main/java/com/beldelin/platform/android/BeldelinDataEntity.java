/*
 * Keeps a server answer's data field as text, an empty string when the answer has none.
 */
package com.beldelin.platform.android;

import org.json.JSONObject;

/** A server answer whose data is handed on as text. */
public class BeldelinDataEntity {
    private final String data;

    public BeldelinDataEntity(JSONObject response) {
        data = response.optString("data");
    }

    public String getData() {
        return data;
    }
}
