// Stand-in for com.facebook.appevents.AppEventsLogger (Facebook SDK app events): a logger that
// sends nothing; logged events are dropped.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
    }
}
