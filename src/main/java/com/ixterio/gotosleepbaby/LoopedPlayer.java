package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * One sound from a raw resource on a MediaPlayer, looped, with a wake lock held while it plays.
 * release ends playback, fading out when asked; destroy frees the MediaPlayer if release has not.
 */
public class LoopedPlayer
{
    private static final int FADE_STEPS = 10;
    private static final int FADE_STEP_MS = 100;

    private MediaPlayer mediaPlayer;
    private final PowerManager.WakeLock wakeLock;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float volume = 1;

    private LoopedPlayer(Context context, MediaPlayer mediaPlayer)
    {
        this.mediaPlayer = mediaPlayer;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LoopedPlayer::Wakelock");
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Returns null when the resource can't be played, as MediaPlayer.create does.
     */
    public static LoopedPlayer create(Context context, int resId, boolean looping)
    {
        MediaPlayer mp = MediaPlayer.create(context, resId);
        if (mp == null)
            return null;
        mp.setLooping(looping);
        return new LoopedPlayer(context, mp);
    }

    /**
     * volume is on the 0..100 scale of the player holders.
     */
    public void start(int volume)
    {
        if (mediaPlayer == null)
            return;
        setVolume(GroupedAudioPlayers.convertIntVolumeToFloatVolume(volume));
        wakeLock.acquire();
        mediaPlayer.start();
    }

    public void setVolume(float volume)
    {
        this.volume = volume;
        if (mediaPlayer != null)
            mediaPlayer.setVolume(volume, volume);
    }

    public boolean isPlaying()
    {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void pause()
    {
        if (isPlaying())
            mediaPlayer.pause();
        releaseWakeLock();
    }

    /**
     * Pauses and rewinds, so that start can play the sound again from its beginning.
     */
    public void stop()
    {
        pause();
        if (mediaPlayer != null)
            mediaPlayer.seekTo(0);
    }

    public int getDuration()
    {
        return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition()
    {
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void setTrackPosition(int position)
    {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(position);
    }

    /**
     * Ends playback: at once, or after fading the volume out over about a second.
     */
    public void release(boolean fadeOut)
    {
        if (!fadeOut || !isPlaying())
        {
            destroy();
            return;
        }
        final float startVolume = volume;
        for (int i = 1; i <= FADE_STEPS; i++)
        {
            final int step = i;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (step < FADE_STEPS)
                        setVolume(startVolume * (FADE_STEPS - step) / FADE_STEPS);
                    else
                        destroy();
                }
            }, (long) i * FADE_STEP_MS);
        }
    }

    public void destroy()
    {
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void releaseWakeLock()
    {
        if (wakeLock.isHeld())
            wakeLock.release();
    }
}
