package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * Holds the 0..100 volumes of the players (player 0 is the main one, which scales the others) and
 * moves the music stream's volume. On ImagesActivity it shows the volume panel while it is used and
 * has HideVolumeControlAfterTime hide it again.
 */
public class VolumeControl
{
    public static final int HIDE_DELAY_MS = 3000;

    private final AudioManager audioManager;
    private final boolean withPlayerVolume;
    private final ArrayList<Integer> playerVolumes = new ArrayList<>();
    private PlayerVolumeChangeListener playerVolumeChangeListener = null;
    private RelativeLayout volumePanel = null;
    private SeekBar sysVolumeBar = null;
    private SeekBar playerVolumeBar = null;
    private HideVolumeControlAfterTime hideTask = null;

    /**
     * withPlayerVolume: the panel shows the main player's volume beside the system volume.
     */
    public VolumeControl(Context context, boolean withPlayerVolume)
    {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.withPlayerVolume = withPlayerVolume;
    }

    public void setImagesActivity(ImagesActivity activity)
    {
        volumePanel = (RelativeLayout) activity.findViewById(R.id.volume_control);
        sysVolumeBar = (SeekBar) activity.findViewById(R.id.sys_volume_control);
        playerVolumeBar = (SeekBar) activity.findViewById(R.id.player_volume_control);
        sysVolumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        playerVolumeBar.setMax(100);
        playerVolumeBar.setVisibility(withPlayerVolume ? View.VISIBLE : View.GONE);
        sysVolumeBar.setOnSeekBarChangeListener(new VolumeBarListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!fromUser)
                    return;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                scheduleHiding();
            }
        });
        playerVolumeBar.setOnSeekBarChangeListener(new VolumeBarListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!fromUser)
                    return;
                setPlayerVolume(0, progress);
                scheduleHiding();
            }
        });
    }

    public void setOnPlayerVolumeChangeListener(PlayerVolumeChangeListener listener)
    {
        playerVolumeChangeListener = listener;
    }

    /**
     * Raises or lowers the music stream by one step (direction is an AudioManager.ADJUST_ value).
     * showVolumeControl shows the app's volume panel, showSystemUi the system's volume UI.
     */
    public void controlSysVolume(int direction, boolean showVolumeControl, boolean showSystemUi)
    {
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, showSystemUi ? AudioManager.FLAG_SHOW_UI : 0);
        if (showVolumeControl && volumePanel != null)
        {
            sysVolumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            playerVolumeBar.setProgress(getPlayerVolume(0));
            sysVolumeBar.setEnabled(true);
            playerVolumeBar.setEnabled(true);
            volumePanel.setVisibility(View.VISIBLE);
            scheduleHiding();
        }
    }

    private void scheduleHiding()
    {
        if (hideTask != null)
            hideTask.cancel(true);
        hideTask = new HideVolumeControlAfterTime();
        hideTask.execute(volumePanel, HIDE_DELAY_MS);
    }

    /**
     * Keeps volume within 0..100 and tells the listener when it changes.
     */
    public void setPlayerVolume(int playerIndex, int volume)
    {
        while (playerVolumes.size() <= playerIndex)
            playerVolumes.add(100);
        volume = Math.max(0, Math.min(100, volume));
        if (playerVolumes.set(playerIndex, volume) != volume && playerVolumeChangeListener != null)
            playerVolumeChangeListener.onPlayerVolumeChangeListener(playerIndex);
    }

    public int getPlayerVolume(int playerIndex)
    {
        return (playerIndex < playerVolumes.size()) ? playerVolumes.get(playerIndex) : 100;
    }

    public int getPlayersCount()
    {
        return playerVolumes.size();
    }

    /**
     * The main player's volume as it is; any other player's scaled by the main player's.
     */
    public int getScaledPlayerVolume(int playerIndex)
    {
        if (playerIndex == 0)
            return getPlayerVolume(0);
        return getPlayerVolume(playerIndex) * getPlayerVolume(0) / 100;
    }

    public boolean isPlayerPlaying(int playerIndex)
    {
        return playerIndex < playerVolumes.size() && playerVolumes.get(playerIndex) > 0;
    }

    private abstract static class VolumeBarListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    }
}
