package com.ixterio.gotosleepbaby;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What a device gives the app before it starts: Firebase's start-up provider and playable raw
 * sounds (2 min each, so that looped sounds don't pile up the MediaPlayer shadow's events).
 * launch() then starts the launcher activity and runs the main looper; launchGranted() does so
 * with the notification permission already granted, so that no permission dialog comes first.
 */
public final class AppTestSupport
{
    public static final int SOUND_MS = 120000;

    private AppTestSupport() { }

    public static void setUpDevice()
    {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.ixterio.gotosleepbaby.firebaseinitprovider");
        Context app = RuntimeEnvironment.getApplication();
        for (String name : app.getResources().getStringArray(R.array.sound_files))
        {
            int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
            if (id != 0)
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                        new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        }
    }

    public static ActivityController<ImagesActivity> launch()
    {
        setUpDevice();
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<ImagesActivity> controller = Robolectric.buildActivity(ImagesActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        idle();
        return controller;
    }

    public static ImagesActivity launchGranted()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return launch().get();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
