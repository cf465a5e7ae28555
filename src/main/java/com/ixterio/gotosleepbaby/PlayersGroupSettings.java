/*
 * Builds the settings list for one sound position. The sound's raw resource is found by the name
 * at that position in the sound_files array, and the list's single entry is set to play at
 * FULL_VOLUME.
 */
package com.ixterio.gotosleepbaby;

import android.content.Context;

import java.util.ArrayList;

/**
 * The players of one sound's group: the sound itself, played at full volume.
 */
public class PlayersGroupSettings
{
    public static final int FULL_VOLUME = 100;

    public class PlayerSettings
    {
        public int soundId;
        public int soundPos;
        public boolean play;
        public int volume;
    }

    private final Context context;
    private final ArrayList<PlayerSettings> players = new ArrayList<>();

    public PlayersGroupSettings(Context context)
    {
        this.context = context;
    }

    public void loadPlayersSettigns(int soundPos)
    {
        players.clear();
        // A soundPos outside the array throws. getIdentifier returns 0 when no raw resource has
        // that name, and that 0 is stored as soundId.
        String soundFile = context.getResources().getStringArray(R.array.sound_files)[soundPos];
        PlayerSettings player = new PlayerSettings();
        player.soundId = context.getResources().getIdentifier(soundFile, "raw", context.getPackageName());
        player.soundPos = soundPos;
        player.play = true;
        player.volume = FULL_VOLUME;
        players.add(player);
    }

    public int size()
    {
        return players.size();
    }

    public PlayerSettings get(int i)
    {
        return players.get(i);
    }

    /**
     * Returns the stored 0..100 volume as it is, with no scaling by another player.
     */
    public int getScaledPlayerVolume(int i)
    {
        return players.get(i).volume;
    }
}
