/*
 * Robolectric tests of playback driven through ImagesActivity's gallery rows and button bar,
 * checked against the MusicService the activity binds. field, group, playing and idleFor are
 * static so that MusicServiceTest can reuse them. They reach private fields by reflection and
 * advance the paused main looper by simulated time. row builds a fresh view for a list position
 * through the adapter, so clicks reach whatever listeners the adapter sets. List positions and
 * sound indexes differ where hidden separator rows sit between them. Each click idles afterwards,
 * so service start, binding and posted UI updates have happened before the asserts.
 */
package com.ixterio.gotosleepbaby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, and throws
     * NoSuchFieldException when the name is not declared there.
     */
    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static GroupedAudioPlayers group(MusicService s, int sound) throws Exception
    {
        return ((GroupedAudioPlayersMap) field(s, "playersMap")).getAudioGroup(sound);
    }

    /**
     * The duration is checked first, so a sound with zero duration is reported as not playing
     * without its group being read.
     */
    static boolean playing(MusicService s, int sound) throws Exception
    {
        return s.getTrackDuration(sound) > 0 && group(s, sound).get(0).audioPlayer.isPlaying();
    }

    /**
     * Runs every main-looper task due within ms of simulated time and moves the clock forward by
     * that amount.
     */
    static void idleFor(long ms)
    {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * A null convertView makes the adapter build a new view on each call. A view fetched before a
     * click does not show later changes, so tests fetch the row again.
     */
    private static View row(ImagesActivity a, int pos, int id)
    {
        ListView list = a.findViewById(R.id.gallery_list);
        return list.getAdapter().getView(pos, null, list).findViewById(id);
    }

    private static void click(View v)
    {
        v.performClick();
        AppTestSupport.idle();
    }

    private static MusicService service(ImagesActivity a) throws Exception
    {
        return (MusicService) field(a, "musicService");
    }

    /**
     * Assumes the latest dialog after the timer button is the time picker. The hours and minutes
     * are set before Set is pressed.
     */
    private static void pickTime(ImagesActivity a, int hours, int minutes)
    {
        click(a.findViewById(R.id.button_bar_timer));
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.number_picker_hr)).setValue(hours);
        ((NumberPicker) d.findViewById(R.id.number_picker_min)).setValue(minutes);
        click(d.findViewById(R.id.promptDlgButtonSet));
    }

    private String stoppedService()
    {
        // Removes and returns the next stopped-service record, or null when no service has been
        // stopped since the last read.
        Intent i = shadowOf(app).getNextStoppedService();
        return (i == null) ? null : i.getComponent().getClassName();
    }

    @Test
    public void playStartsLoopedSoundInForegroundServiceAndSixthIsRefused() throws Exception
    {
        ImagesActivity a = AppTestSupport.launch().get();
        click(row(a, 0, R.id.button_play));
        MusicService s = service(a);
        // The first play starts MusicService in the foreground, and its player loops.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertTrue(playing(s, 0));
        assertTrue(((MediaPlayer) field(group(s, 0).get(0).audioPlayer, "mediaPlayer")).isLooping());
        assertEquals(View.VISIBLE, row(a, 0, R.id.button_pause).getVisibility());
        assertEquals(View.VISIBLE, row(a, 0, R.id.vumeter).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_bar).getVisibility());

        // Tapping row 1's picture also starts its sound. Rows 2 to 4 then bring the count to five,
        // with row 4 playing sound 5.
        click(row(a, 1, R.id.gallery_image));
        for (int i = 2; i < 5; i++)
            click(row(a, i, R.id.button_play));
        assertTrue(playing(s, 1) && playing(s, 5));
        // A sixth sound is refused with the max_sounds_limit_text toast, and sound 6 never gets a
        // duration.
        click(row(a, 5, R.id.button_play));
        assertEquals(a.getString(R.string.max_sounds_limit_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, s.getTrackDuration(6));
    }

    @Test
    public void tapPlaysAfterTheTransitionAdOrWhenItFailsToShow() throws Exception
    {
        ImagesActivity a = AppTestSupport.launchGranted();
        click(row(a, 0, R.id.button_play));
        // The first play happens with no interstitial loaded. After 240000 ms, four minutes, one
        // is expected to exist.
        assertNull(a.mInterstitial);
        MusicService s = service(a);
        assertTrue(playing(s, 0));
        idleFor(240000);
        assertNotNull(a.mInterstitial);
        // The interstitial is set to fail when shown, so the second play must still start right
        // away.
        InterstitialAd.failForTest(a, true);
        click(row(a, 1, R.id.button_play));
        assertTrue(playing(s, 0) && playing(s, 1));
    }

    @Test
    public void pauseStopsOnlyThatRowsSoundThenServiceAndRates() throws Exception
    {
        // The stored run count is set before launch. With it, pausing a sound is expected to show
        // the rating dialog.
        app.getSharedPreferences(ImagesActivity.PREFERENCES_NAME, 0).edit().putInt("runCnt", 1).commit();
        ImagesActivity a = AppTestSupport.launch().get();
        click(row(a, 0, R.id.button_play));
        click(row(a, 4, R.id.button_play));
        MusicService s = service(a);
        assertTrue(playing(s, 5));
        // Row 4 is sound 5 ("fan"): the hidden separator sits above it.
        click(row(a, 4, R.id.button_pause));
        // Pausing row 4 stops only sound 5. Sound 0 keeps playing and the service is not stopped.
        assertEquals(0, s.getTrackDuration(5));
        assertTrue(playing(s, 0));
        assertNull(stoppedService());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyRatingDialog);

        // Tapping the picture of the only sound still playing stops the service and empties its
        // players map.
        click(row(a, 0, R.id.gallery_image));
        assertEquals(MusicService.class.getName(), stoppedService());
        assertTrue(s.isPlayersMapEmpty());
    }

    @Test
    public void pauseAllAndBackKeyStopServiceWithoutFadeAndReset() throws Exception
    {
        ImagesActivity a = AppTestSupport.launch().get();
        click(row(a, 0, R.id.button_play));
        click(row(a, 1, R.id.button_play));
        pickTime(a, 0, 30);
        LoopedPlayer player = group(service(a), 0).get(0).audioPlayer;
        // Pause-all stops the players and the service, with no fade. It also resets the row, the
        // timer toggle and the timer view.
        click(a.findViewById(R.id.button_bar_pause));
        assertFalse(player.isPlaying());
        assertEquals(MusicService.class.getName(), stoppedService());
        assertEquals(View.VISIBLE, row(a, 0, R.id.button_play).getVisibility());
        assertFalse(((ToggleButton) a.findViewById(R.id.button_bar_timer)).isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.timerView).getVisibility());
        // The button bar hides only after a further second has passed.
        idleFor(1000);
        assertEquals(View.GONE, a.findViewById(R.id.button_bar).getVisibility());

        click(row(a, 2, R.id.button_play));
        player = group(service(a), 2).get(0).audioPlayer;
        // The back key also stops playback and the service.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
        assertFalse(player.isPlaying());
        assertEquals(MusicService.class.getName(), stoppedService());
    }

    @Test
    public void sleepTimerCountsDownOnScreenAndInNotification() throws Exception
    {
        ImagesActivity a = AppTestSupport.launch().get();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(row(a, 0, R.id.button_play));
        MusicService s = service(a);
        // Choosing 0:00 sets no timer and shows no toast.
        pickTime(a, 0, 0);
        assertEquals(0, s.getTimer());
        assertEquals(0, ShadowToast.shownToastCount());
        // 1 h 2 min is 3720 s. After 1.1 s the screen and the notification both show 01:01:59s.
        pickTime(a, 1, 2);
        assertEquals(3720, s.getTimer());
        idleFor(1100);
        TextView timerView = a.findViewById(R.id.timerView);
        assertEquals("01:01:59s", timerView.getText().toString());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(31071973);
        assertEquals(a.getString(R.string.notifyTimeToClose) + " 01:01:59s", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Turning the timer off clears it, hides the view and sets the group's volume back to
        // exactly 100, even after setVolume(0, 40).
        s.setVolume(0, 40);
        click(a.findViewById(R.id.button_bar_timer));
        assertEquals(0, s.getTimer());
        assertEquals(View.GONE, timerView.getVisibility());
        assertEquals(100f, group(s, 0).get(0).fVolume, 0f);
    }

    @Test
    public void recreationKeepsTimerPauseStateAndPlayerVolume() throws Exception
    {
        ActivityController<ImagesActivity> c = AppTestSupport.launch();
        click(row(c.get(), 0, R.id.button_play));
        pickTime(c.get(), 0, 30);
        c.get().mVolumeControl.setPlayerVolume(0, 40);
        // After recreation, the timer toggle stays checked and enabled and the player volume stays
        // 40. The 30-minute countdown goes on, reading 00:29:59s 1.1 s later.
        c.recreate();
        ImagesActivity a = c.get();
        ToggleButton toggle = a.findViewById(R.id.button_bar_timer);
        assertTrue(toggle.isChecked() && toggle.isEnabled());
        assertEquals(40, a.mVolumeControl.getPlayerVolume(0));
        idleFor(1100);
        assertEquals("00:29:59s", ((TextView) a.findViewById(R.id.timerView)).getText().toString());
        assertTrue(playing(service(a), 0));
    }

    @Test
    public void rotationWhilePlayingKeepsTheSameScreenPlaying() throws Exception
    {
        ActivityController<ImagesActivity> c = AppTestSupport.launch();
        ImagesActivity a = c.get();
        click(row(a, 0, R.id.button_play));
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        AppTestSupport.idle();
        // assertSame requires the rotation to be handled by the same activity instance, with its
        // metrics now wider than tall.
        assertSame(a, c.get());
        assertEquals(View.VISIBLE, row(a, 0, R.id.button_pause).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_bar).getVisibility());
        assertTrue(a.metrics.widthPixels > a.metrics.heightPixels);
        assertTrue(playing(service(a), 0));
    }

    @Test
    public void pauseAfterServiceDisconnectedTouchesNoService() throws Exception
    {
        ImagesActivity a = AppTestSupport.launch().get();
        click(row(a, 0, R.id.button_play));
        MusicService s = service(a);
        ((ServiceConnection) field(a, "serviceConnection")).onServiceDisconnected(null);
        click(row(a, 0, R.id.button_pause));
        assertEquals(View.VISIBLE, row(a, 0, R.id.button_play).getVisibility());
        assertTrue(playing(s, 0));
    }
}
