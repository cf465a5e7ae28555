/*
 * Extends Robolectric's context shadow so that starting and stopping a foreground service also
 * updates ActivityManager's running-service list and holds or releases a binding. setRunning keeps
 * at most one entry. startForegroundService binds only when the list goes from empty to one entry,
 * and stopService unbinds only on the way back. Repeated starts therefore never bind twice, and a
 * stop with nothing running unbinds nothing.
 */
package com.ixterio.gotosleepbaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for started services, as a device does: a started service is listed by
 * ActivityManager.getRunningServices, and kept alive by a binding of its own, until it is stopped.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class RunningServicesShadow extends ShadowContextImpl
{
    @Implementation
    protected ComponentName startForegroundService(Intent service)
    {
        // The start is passed to super first, so services start exactly as in the plain shadow.
        ComponentName name = super.startForegroundService(service);
        if (setRunning(service.getComponent()))
            RuntimeEnvironment.getApplication().bindService(service, STARTED, Context.BIND_AUTO_CREATE);
        return name;
    }

    @Implementation
    protected boolean stopService(Intent service)
    {
        // setRunning(null) ignores which intent is stopped: any stop empties the list. The unbind
        // comes before the stop is passed on.
        if (setRunning(null))
            RuntimeEnvironment.getApplication().unbindService(STARTED);
        return super.stopService(service);
    }

    /**
     * The callbacks do nothing. This single instance is only the key that ties unbindService to
     * the earlier bindService.
     */
    private static final ServiceConnection STARTED = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) { }

        @Override
        public void onServiceDisconnected(ComponentName name) { }
    };

    /**
     * Returns whether this changes the running state.
     */
    private static boolean setRunning(ComponentName service)
    {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        if (service != null)
        {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = service;
            running.add(info);
        }
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Only emptiness is compared, so asking for one entry is enough. Empty before and a
        // service given yields true. One entry and another start yields false, though the list is
        // still replaced.
        boolean changed = activityManager.getRunningServices(1).isEmpty() != running.isEmpty();
        shadowOf(activityManager).setServices(running);
        return changed;
    }
}
