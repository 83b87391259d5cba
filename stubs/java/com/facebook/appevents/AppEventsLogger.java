// Stand-in for com.facebook.appevents.AppEventsLogger (Facebook SDK app events): a logger that
// sends nothing; each logged event is written to the device log (tag "AppEventsLogger").
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        // The context is ignored here, while the SDK's logger uses it to find the app's Facebook
        // application id.
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", eventName);
    }
}
