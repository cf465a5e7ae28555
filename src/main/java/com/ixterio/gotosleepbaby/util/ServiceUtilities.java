/*
 * Reports whether a service called MusicService in the app's own package appears among the running
 * services.
 */
package com.ixterio.gotosleepbaby.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtilities {
	
	
	public static boolean isMusicServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // The match compares full class names, so the service class must sit directly in the app
        // package.
        String musicServiceName = context.getPackageName() + ".MusicService";

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (musicServiceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	
}
