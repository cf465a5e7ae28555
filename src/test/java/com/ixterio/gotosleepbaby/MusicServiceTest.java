/*
 * Robolectric tests of MusicService used on its own, with no activity bound. Each test builds and
 * creates the service, starts playback with start, then advances the paused main looper with
 * idleFor to run the service's timers. It then checks slideshow positions, fade volumes, focus
 * handling and the stop broadcast. The group, idleFor and playing helpers come from PlaybackTest
 * and read the service's private players map by reflection.
 */
package com.ixterio.gotosleepbaby;

import static com.ixterio.gotosleepbaby.PlaybackTest.group;
import static com.ixterio.gotosleepbaby.PlaybackTest.idleFor;
import static com.ixterio.gotosleepbaby.PlaybackTest.playing;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private MusicService s;

    @Before
    public void setUp()
    {
        AppTestSupport.setUpDevice();
        s = Robolectric.buildService(MusicService.class).create().get();
    }

    /**
     * Copies the all_sounds int array into the ArrayList<Integer> that start takes, so every test
     * uses the app's own flags.
     */
    private void start(int pos)
    {
        ArrayList<Integer> flags = new ArrayList<>();
        for (int f : app.getResources().getIntArray(R.array.all_sounds))
            flags.add(f);
        s.start(pos, flags, 50);
    }

    /**
     * Reads forceStop from the most recent broadcast. It assumes at least one broadcast has been
     * sent, because get(-1) on an empty list throws.
     */
    private boolean forceStopBroadcast()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getBooleanExtra("forceStop", false);
    }

    @Test
    public void slideshowSkipsFlagZeroAndWrapsAndNotificationOpensTheSound() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(3);
        // Sound 3 lasts 120 seconds, so after half a second 119 whole seconds remain.
        assertEquals(120, s.getTrackDuration(3));
        idleFor(500);
        assertEquals(119, s.getSecondsToEnd(3));
        assertEquals(0, s.getPhotoId(4));
        assertEquals(R.raw.fan, s.getSoundId(5));
        // With a 1-second slideshow, each 1000 ms moves the position: 3 to 5, then 6, then back to
        // 0. Position 4, whose photo id is 0, is skipped.
        s.setSlideshowTimer(1);
        idleFor(1000);
        assertEquals(5, s.getmPosition());
        assertTrue(playing(s, 5));
        // The notification's content intent opens ImagesActivity with mPosition set to the sound
        // now playing, here 5.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(31071973);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ImagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("mPosition", -1));
        idleFor(1000);
        assertEquals(6, s.getmPosition());
        idleFor(1000);
        assertEquals(0, s.getmPosition());
        assertTrue(playing(s, 0));

        // The slideshow timer counts down in seconds: after 2 s of a 5 s timer it reads 3, and a
        // reset restores 5.
        s.setSlideshowTimer(5);
        idleFor(2000);
        assertEquals(3, s.getSlideshowTimer());
        s.resetSlideshowTimer();
        assertEquals(5, s.getSlideshowTimer());
    }

    @Test
    public void volumeSetDuringFadeKeepsTheFadeOffset() throws Exception
    {
        start(0);
        s.setTimer(30);
        idleFor(3000);
        // A 30 s timer fades linearly, so after 3 s the volume is 100 × 27/30 = 90, an offset of
        // 10.
        assertEquals(90f, group(s, 0).get(0).fVolume, 0.01f);
        s.setVolume(0, 50);
        // Setting the volume to 50 keeps the offset of 10: 50 − 10 = 40. setMaxVolume then gives
        // exactly 100.
        assertEquals(40f, group(s, 0).get(0).fVolume, 0.01f);
        s.setMaxVolume();
        assertEquals(100f, group(s, 0).get(0).fVolume, 0f);
    }

    @Test
    public void audioFocusLossPausesGainResumesPermanentLossStops() throws Exception
    {
        start(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) s.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses and a gain resumes. A permanent loss makes the service stop
        // itself, and the forceStop broadcast follows within a second.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing(s, 0));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing(s, 0));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(shadowOf(s).isStoppedBySelf());
        idleFor(1000);
        assertTrue(forceStopBroadcast());
    }

    @Test
    public void lastMinuteFadesToZeroThenServiceStopsItself() throws Exception
    {
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("01:02:05s", MusicService.timerToString(3725));
        start(0);
        s.setTimer(60);
        // After 59 s of a 60 s timer, the fade leaves about 100/60 ≈ 1.7, still above 0 and
        // playing. The last second then empties the players map, stops the service and broadcasts
        // forceStop.
        idleFor(59000);
        float volume = group(s, 0).get(0).fVolume;
        assertTrue(volume > 0 && volume < 5 && playing(s, 0));
        assertFalse(forceStopBroadcast());
        idleFor(1000);
        assertTrue(s.isPlayersMapEmpty());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(forceStopBroadcast());
    }
}
