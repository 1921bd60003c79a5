package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Messaging's RemoteMessage, made from a delivered intent's extras: "from"
 * and "message_type" are its sender and type, the other text extras its data.
 */
public class RemoteMessage {
    private final String from;
    private final String messageType;
    private final Map<String, String> data = new HashMap<String, String>();

    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        messageType = extras.getString("message_type");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only these two keys are left out; the real class also drops its reserved google. and
            // gcm. keys.
            if (value instanceof String && !key.equals("from") && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageType() {
        return messageType;
    }
}
