/*
 * Robolectric tests of GroupedAudioPlayers and GroupedAudioPlayersMap using real LoopedPlayer
 * objects on shadowed MediaPlayers, whose raw sounds AppTestSupport.setUpDevice makes playable
 * before each test. Volumes are read back from the shadow's left channel, which
 * LoopedPlayer.setVolume sets equal to the right.
 */
package com.ixterio.gotosleepbaby;

import static com.ixterio.gotosleepbaby.PlaybackTest.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final GroupedAudioPlayers group = new GroupedAudioPlayers();

    @Before
    public void setUp()
    {
        AppTestSupport.setUpDevice();
    }

    private LoopedPlayer add(int soundId, boolean play)
    {
        LoopedPlayer player = LoopedPlayer.create(app, soundId, true);
        group.add(player, 80, 0, play);
        return player;
    }

    private static float volume(LoopedPlayer player) throws Exception
    {
        return shadowOf((MediaPlayer) field(player, "mediaPlayer")).getLeftVolume();
    }

    @Test
    public void volumeCurveClampsAndStepsStopAtLimits() throws Exception
    {
        LoopedPlayer player = add(R.raw.rain, true);
        // Expected curve: 0 is silence and 100 is full volume, 50 gives about 0.15 rather than
        // 0.5, and inputs below 0 or above 100 clamp to the ends.
        int[] in = {0, 100, 50, -5, 150};
        float[] out = {0, 1, 0.15f, 0, 1};
        for (int i = 0; i < in.length; i++)
        {
            group.setVolume(in[i]);
            assertEquals(out[i], volume(player), 0.01f);
        }
        assertEquals(100f, group.get(0).fVolume, 0f);
        group.setVolume(80);
        // Raising a player already at 100 by 30 keeps it at 100. Two steps of -60 stop at 0, and a
        // step of 10 then gives 10, and the MediaPlayer ends at convertIntVolumeToFloatVolume(10).
        group.updateVolume(0, 30);
        assertEquals(100f, group.get(0).fVolume, 0f);
        group.updateVolume(-60);
        group.updateVolume(-60);
        assertEquals(0f, group.get(0).fVolume, 0f);
        group.updateVolume(10);
        assertEquals(10f, group.get(0).fVolume, 0f);
        assertEquals(GroupedAudioPlayers.convertIntVolumeToFloatVolume(10), volume(player), 0f);
    }

    @Test
    public void startPlaysOnlyWantedIdlePlayersAndStopUnwantedStopsTheRest() throws Exception
    {
        LoopedPlayer wanted = add(R.raw.rain, true);
        LoopedPlayer unwanted = add(R.raw.fan, false);
        group.start();
        assertTrue(wanted.isPlaying());
        assertFalse(unwanted.isPlaying());
        float before = volume(wanted);
        // A second start on a player that is already playing must leave its volume alone, even
        // after fVolume changes.
        group.get(0).fVolume = 20;
        group.start();
        assertEquals(before, volume(wanted), 0f);

        // Player 1 is started and then marked unwanted; stopUnwantedPlayers must stop it and keep
        // player 0 playing.
        group.get(1).play = true;
        group.start();
        group.get(1).play = false;
        group.stopUnwantedPlayers();
        assertTrue(wanted.isPlaying());
        assertFalse(unwanted.isPlaying());
    }

    @Test
    public void releasedPlayerIsDestroyedOnlyByTheNextRelease()
    {
        LoopedPlayer player = add(R.raw.rain, true);
        group.start();
        // The test expects the first release to empty the group while the player still plays, and
        // the next release to stop it.
        group.release(true);
        assertEquals(0, group.size());
        assertTrue(player.isPlaying());
        group.release(true);
        assertFalse(player.isPlaying());
    }

    @Test
    public void mapMakesGroupsOnDemandAndStopsOneOrAll()
    {
        GroupedAudioPlayersMap map = new GroupedAudioPlayersMap(app);
        GroupedAudioPlayers rain = map.getAudioGroup(0);
        assertSame(rain, map.getAudioGroup(0));
        rain.add(LoopedPlayer.create(app, R.raw.rain, true), 100, 0, true);
        map.getAudioGroup(5).add(LoopedPlayer.create(app, R.raw.fan, true), 100, 5, true);
        // Of the two interrupt times set before start, the test expects the first, 16 minutes, as
        // the timer's interval: 16 * 60000 = 960000 ms.
        map.setInterruptingTime(16);
        map.setInterruptingTime(15);
        map.start();
        assertEquals(16 * 60000L, shadowOf(map.timer).getCountDownInterval());
        LoopedPlayer fan = map.getAudioGroup(5).get(0).audioPlayer;
        LoopedPlayer rainPlayer = rain.get(0).audioPlayer;
        // Stopping group 0 stops its player and removes only that group; stop() with no index
        // stops and removes the rest.
        map.stop(0);
        assertFalse(rainPlayer.isPlaying());
        assertTrue(fan.isPlaying());
        assertEquals(1, map.size());
        map.stop();
        assertFalse(fan.isPlaying());
        assertTrue(map.isEmpty());
    }
}
