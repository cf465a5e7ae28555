package com.ixterio.gotosleepbaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for started services, as a device does: a started service is listed by
 * ActivityManager.getRunningServices until it is stopped.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class RunningServicesShadow extends ShadowContextImpl
{
    @Implementation
    protected ComponentName startForegroundService(Intent service)
    {
        ComponentName name = super.startForegroundService(service);
        setRunning(service.getComponent());
        return name;
    }

    @Implementation
    protected boolean stopService(Intent service)
    {
        setRunning(null);
        return super.stopService(service);
    }

    static void setRunning(ComponentName service)
    {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (service != null)
        {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = service;
            running.add(info);
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }
}
