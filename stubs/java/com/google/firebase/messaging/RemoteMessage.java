// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): holds a
// data map and an optional notification payload, both given to the constructor.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    /**
     * Returns the given map, even null; Firebase's getData never returns null.
     */
    public Map<String, String> getData() {
        return data;
    }

    /**
     * Null when the message carries no notification payload.
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
