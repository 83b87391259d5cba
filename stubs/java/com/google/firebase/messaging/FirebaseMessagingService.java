// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging):
// a plain Service whose two callbacks do nothing until a subclass overrides them. Nothing delivers
// messages to it; a test calls onMessageReceived / onNewToken itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
