// Plain stand-in for the Firebase Analytics service, which is not rebuilt: nothing is collected, so there is nothing to reset.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics
{
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context)
    {
        return instance;
    }

    public void resetAnalyticsData()
    {
    }
}
