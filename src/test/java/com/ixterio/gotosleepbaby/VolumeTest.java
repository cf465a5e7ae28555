/*
 * Tests the volume panel of ImagesActivity. Volume keys step the music stream, show the panel and
 * hide it after a delay counted from the last key press. The player's own volume bar drives the
 * MediaPlayer volume inside the music service and keeps its value across recreation. Hiding runs
 * on a background task, so the first test gives AsyncTask real threads and waits in wall-clock
 * time before running the main looper.
 */
package com.ixterio.gotosleepbaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class VolumeTest
{
    private static void key(ImagesActivity activity, int code)
    {
        // Calls onKeyDown directly, without dispatch, using a down event that carries only the
        // action and the key code.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Sleeps in real time, for the hiding task's thread, then runs the main looper with time. */
    private static void waitUntil(long startMs, long ms) throws InterruptedException
    {
        Thread.sleep(Math.max(0, startMs + ms - System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void volumeKeysMoveMusicStreamAndPanelHidesAfterDelay() throws InterruptedException
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ImagesActivity activity = AppTestSupport.launch().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from a fixed 5 lets each key press be checked as a step of one.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View panel = activity.findViewById(R.id.volume_control);
        SeekBar sysBar = activity.findViewById(R.id.sys_volume_control);

        // Runs AsyncTasks on real background threads, so a task waiting out the delay does so
        // while the test thread sleeps.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        long start = System.currentTimeMillis();
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(sysBar.isEnabled());
        assertEquals(6, sysBar.getProgress());
        // Timeline with D = HIDE_DELAY_MS: presses at 0 and 2D/3; at 4D/3, which is past D from
        // the first press, the panel is still visible; at 7D/3, past 5D/3 from the second press,
        // it is gone.
        waitUntil(start, VolumeControl.HIDE_DELAY_MS * 2 / 3);
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitUntil(start, VolumeControl.HIDE_DELAY_MS * 4 / 3);
        assertEquals(View.VISIBLE, panel.getVisibility());
        waitUntil(start, VolumeControl.HIDE_DELAY_MS * 7 / 3);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(sysBar.isEnabled());
        // Hiding also disables both bars.
        assertFalse(activity.findViewById(R.id.player_volume_control).isEnabled());
    }

    @Test
    public void playerVolumeReachesServiceAndSurvivesRotation()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<ImagesActivity> controller = AppTestSupport.launch();
        ImagesActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.gallery_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_play).performClick();
        AppTestSupport.idle();
        // Reaches the MediaPlayer through private fields: the service's playersMap, then its
        // audioGroups (the first group), that group's first holder, and the holder's audioPlayer.
        // A rename of any of these fields breaks the test.
        Object service = ReflectionHelpers.getField(activity, "musicService");
        HashMap<?, ?> groups = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "playersMap"), "audioGroups");
        List<?> holders = ReflectionHelpers.getField(groups.values().iterator().next(), "holders");
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(holders.get(0), "audioPlayer"), "mediaPlayer");
        // A freshly started player is at full volume, 1.0.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001f);

        // The key press shows the panel; AbsSeekBar ignores keys while disabled, so the D-pad step
        // below needs it.
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        SeekBar playerBar = activity.findViewById(R.id.player_volume_control);
        assertEquals(100, playerBar.getProgress());
        // Only the direction is asserted, not the size of the key step: the value must end up
        // below 100.
        playerBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        AppTestSupport.idle();
        int volume = playerBar.getProgress();
        assertTrue(volume < 100);
        // The bar's value, converted to a float, must reach the service's player as its left
        // volume.
        assertEquals(GroupedAudioPlayers.convertIntVolumeToFloatVolume(volume), shadowOf(player).getLeftVolume(), 0.001f);

        // recreate destroys and rebuilds the activity, as a rotation does; after the next key
        // press the bar must show the lowered value again.
        activity = controller.recreate().get();
        AppTestSupport.idle();
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(volume, ((SeekBar) activity.findViewById(R.id.player_volume_control)).getProgress());
    }
}
