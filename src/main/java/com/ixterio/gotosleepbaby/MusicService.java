/*
 * Runs looped sound groups in a foreground service that the activity binds to through MusicBinder.
 * A once-per-second tick counts down the sleep timer and the slideshow timer, fades the volume
 * over the last minute, and broadcasts the state to the app. The same tick also refreshes the
 * ongoing notification and stops the service when the fade ends. switchToGroup rebuilds or adjusts
 * the players for a position from saved settings and points the notification at that position.
 * onCreate must run first, because it creates playersMap, broadcastIntent, notificationBuilder and
 * the list of sound files that the other methods use.
 */
package com.ixterio.gotosleepbaby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.medio.locale.LocaleManager;
import com.ixterio.gotosleepbaby.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Holds one player group per position; switchToGroup fills a group and start, pause and stop
     * act on the whole map.
     */
    private GroupedAudioPlayersMap playersMap = null; //list of audio tracks for currently playing sound

    private ArrayList<String> soundFiles;
    /**
     * Starts at -1 in onCreate, so it has no valid position until start or reinit is called.
     */
    private int position; //used for notification intent and sending current photo number to activity
    private int requestCode; //ID of requests to update the notification
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    private Intent activityIntent;
    private PendingIntent pendingIntent;
    private Intent broadcastIntent;
    private boolean nextPending;
    private ArrayList<Integer> playFlags ;
    /**
     * Reset to zero at the end of every tick, so the once-per-tick branches, which test for 1, run
     * on every pass.
     */
    private int tickCount;
    /**
     * Seconds left before playback stops, decremented once per tick while positive.
     */
    private int timer;
    private int slideshowTimer;
    private int slideshowTimerDefault;
    public static final String BROADCAST_ACTION = "com.ixterio.gotosleepbaby.broadcast";
    private final Handler handler = new Handler();
    private String language = "";
    private AudioManager audioManager ;

    /**
     * Volume change per second during the final fade; it is negative while fading and 0 when no
     * fade is set.
     */
    private float volumeStep = 0;
    /**
     * Timer value at which the current fade began, so timerStart - timer gives the seconds of fade
     * already applied.
     */
    private int timerStart = 0;
    private boolean destroyed = false;
    private boolean fadeOnClose = true;
    private boolean pausedByFocus = false;
    private boolean forceStop = false;

    /**
     * Builds the players for a position, or syncs their play flags, and retargets the notification
     * to that position.
     */
    private void switchToGroup(int mPos){
        position = mPos;
        activityIntent.removeExtra("mPosition");
        activityIntent.putExtra("mPosition", position);
        // Cancels any pending intent with this request code so that the new one carries the
        // current mPosition extra instead of the old one.
        PendingIntent.getActivity(this, requestCode, activityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE).cancel();
        pendingIntent = PendingIntent.getActivity(this, requestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        if(Utilities.isPostNotificationAllowed(this))
            notificationManager.notify(31071973, notificationBuilder.build());
        GroupedAudioPlayers players = playersMap.getAudioGroup(mPos);
        PlayersGroupSettings settings = new PlayersGroupSettings(this);
        settings.loadPlayersSettigns(mPos);
        // Rebuilds the group when the saved number of tracks differs or the group belongs to
        // another position; otherwise only the play flags are synced.
        if(players.size()!= settings.size() ||
                (players.size() > 0 && players.get(0).soundPos != mPos)){
            players.release(false);
            //adapt volume offset
            float playersSilentTime = timerStart - timer;
            // Applies the fade already done to new players. For example, a step of -1, timerStart
            // 60 and timer 40 give an offset of -20, so a saved volume of 50 starts at 30.
            float volumeOffset = volumeStep * playersSilentTime ;
            for(int i=0; i<settings.size(); i++)
            {
                int playerVolume = (int)(settings.getScaledPlayerVolume(i) + volumeOffset);
                // A negative volume from a long fade is clamped to silence.
                if(playerVolume <0) playerVolume = 0;
                players.add(LoopedPlayer.create(this, settings.get(i).soundId, true),
                        playerVolume,
                        settings.get(i).soundPos,
                        settings.get(i).play);
            }
        }else{
            for(int i=0; i<settings.size(); i++) {
                if(players.get(i).play != settings.get(i).play)
                {
                    players.get(i).play = settings.get(i).play;
                    // Turning a track's flag off stops the players that are no longer wanted;
                    // turning it on only sets the flag.
                    if(!players.get(i).play)
                        players.stopUnwantedPlayers();
                }
            }
        }
    }

    private void startForegroundNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later require a channel; this one is silent and has no lights or
            // vibration, so the ongoing notification does not disturb sleep.
            NotificationChannel mChannel = new NotificationChannel(
                    "GoToSleepSndChannel",
                    "MusicService",
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            mChannel.setDescription("");
            mChannel.setSound(null, null);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        activityIntent = new Intent(this, ImagesActivity.class);
        activityIntent.putExtra("fromNotifi", true);
        activityIntent.putExtra("mPosition", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activityIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "GoToSleepSndChannel");
            activityIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }

        PendingIntent.getActivity(this, requestCode, activityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE).cancel();
        pendingIntent = PendingIntent.getActivity(this, requestCode, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new NotificationCompat.Builder(this,
                "GoToSleepSndChannel")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.clickToOpen))
                .setTicker("Loading...")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_adaptive);
        }else{
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(R.drawable.icon_notification);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_adaptive));
            }else{
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon_notification))
                        .setColorized(true)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setShowCancelButton(false))
                    .setColor(ContextCompat.getColor(this, R.color.background_of_notification))
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
        }
        // Uses the same notification id as every later notify and cancel call, so updates replace
        // this notification.
        startForeground(31071973, notificationBuilder.build());
    }

    public void stop()
    {
        playersMap.stop();
    }

    public void stop(int volume)
    {
        playersMap.stop(volume);
    }

    private final IBinder mBinder = new MusicBinder();
    /**
     * Reschedules itself every second until destroyed is set; each pass updates the timers,
     * broadcasts their values and refreshes the notification.
     */
    private final Runnable mTickRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(destroyed) return;
            tickCount++;
            // When the countdown reaches one minute, the step is computed from the loudest player,
            // for example max 60 / -60 = -1 per second.
            if(timer == 60){
                if(tickCount==1) {
                    volumeStep = computeVolumeStep();
                    timerStart = 60;
                    playersMap.updateVolume(0.0F);
                }
            }
            if(timer <= 60 && timer >0) {
                if(tickCount==1)
                    playersMap.updateVolume(volumeStep);
            }
            // The stop test requires volumeStep != 0, so a fade must have been computed; a timer
            // that is off or still above 60 never stops playback here.
            if (timer<=1 && volumeStep != 0) {
                playersMap.stop();
                forceStop = true;
            }

            if(timer > 0) {
                if(tickCount==1)
                    timer--;
            }

            // When the slideshow timer is about to expire and at least two positions are enabled,
            // this advances cyclically to the next position that has a drawable, a raw sound and a
            // set flag.
            if(slideshowTimer == 1 && playFlags != null ) {
                int sum = 0;
                for(int i= 0; i< playFlags.size(); i++)
                    if (playFlags.get(i) == 1) {
                        sum++;
                    }
                // With fewer than two enabled positions there is nothing to switch to, so the
                // slideshow simply restarts its countdown.
                if(sum >1) {
                    nextPending = true;
                    do{
                        position = (position + 1) % playFlags.size();
                    }while(getPhotoId(position) == 0 || getSoundId(position) == 0  || playFlags.get(position) == 0);
                }else{
                    nextPending = false;
                    slideshowTimer = slideshowTimerDefault; // reset to following sequence
                }
            }
            if(slideshowTimer > 0) {
                if(tickCount==1)
                    slideshowTimer--;
            }
            //send intent
            broadcastIntent.putExtra("mPos", position);
            broadcastIntent.putExtra("timer", timerToString(timer));
            broadcastIntent.putExtra("slideshowTimer", timerToString(slideshowTimer));
            broadcastIntent.putExtra("next", nextPending);
            broadcastIntent.putExtra("forceStop", forceStop);
            broadcastIntent.setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
            //notification
            if(tickCount == 1) {
                if (!forceStop) {
                    if (timer > 0)
                        notificationBuilder.setContentText(getString(R.string.notifyTimeToClose) + " " + timerToString(timer));
                    else
                        notificationBuilder.setContentText(getString(R.string.clickToOpen));
                    if(Utilities.isPostNotificationAllowed(MusicService.this))
                        notificationManager.notify(31071973, notificationBuilder.build());
                }else
                {
                    // The fade has finished, so the service removes its notification and ends;
                    // forceStop was already broadcast above, which lets the activity react.
                    stopForeground(true);
                    stopSelf();
                }
                if (nextPending) {
                    // The group switch happens after the broadcast, so the activity receives the
                    // new mPos along with next=true in this tick.
                    reinit(position);
                    slideshowTimer = slideshowTimerDefault; // reset to following sequence
                    nextPending = false;
                }
            }
            tickCount = tickCount % 1;
            handler.postDelayed(this, 1000);
        }
    };

    public static String timerToString(int seconds)
    {
        // Formats seconds as hours:minutes:seconds followed by "s", for example 3725 gives
        // "01:02:05s".
        return String.format("%02d:%02d:%02ds", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private float computeVolumeStep()
    {
        // A negative step makes the loudest player reach zero as the timer runs out; for example
        // max 50 with 25 seconds left gives -2 per second.
        float step = (float)playersMap.getMaxPlayerVolume() / (float)(-timer);
        // It also keeps volumeStep nonzero when the loudest volume is 0, so the stop check in the
        // tick still fires.
        if(step == 0) step = -0.0001f;//this is to enforce update at least once
        return step;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wraps the base context in the saved language so that getString in this service uses the
        // app's chosen locale.
        language = LocaleManager.getLanguage(base);
        super.attachBaseContext(LocaleManager.updateConfig(base, language));
    }

    public int getPhotoId(int position)
    {
        // Looks up a drawable named by the sound file entry; 0 means there is none, and the
        // slideshow skips such positions.
        return(getResources().getIdentifier(soundFiles.get(position), "drawable", getPackageName()));
    }

    public int getSecondsToEnd(int position)
    {
        return playersMap.getSecondsToEnd(position);
    }

    public int getSlideshowTimer()
    {
        return slideshowTimer;
    }

    public int getSoundId(int position)
    {
        // Looks up the raw sound with the same name; 0 means that position has no sound.
        return(getResources().getIdentifier(soundFiles.get(position), "raw", getPackageName()));
    }

    public int getTimer()
    {
        return timer;
    }

    public int getTrackDuration(int position){
        return playersMap.getTrackDuration(position);
    }

    public int getmPosition()
    {
        return position;
    }

    public boolean isPlayersMapEmpty(){
        return playersMap.isEmpty();
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:{
                // resume playback
                pausedByFocus = false;
                playersMap.start();
                } break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop the service
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                    forceStop = true;
                    stopForeground(true);
                    stopSelf();
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                pausedByFocus = true;
                playersMap.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time; playback is paused as well
                pausedByFocus = true;
                playersMap.pause();
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (ImagesActivity.debug) {
            Toast.makeText(getApplicationContext(), "service onBind()", Toast.LENGTH_LONG).show();
        }
        return mBinder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        LocaleManager.updateConfig(this, newConfig);
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        if (ImagesActivity.debug) Toast.makeText(getApplicationContext(), "service onCreate()", Toast.LENGTH_LONG).show();

        playersMap = new GroupedAudioPlayersMap(this);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        requestCode = 1000;
        nextPending = false;
        position = -1;
        broadcastIntent = new Intent(BROADCAST_ACTION);
        handler.removeCallbacks(mTickRunnable);
        handler.postDelayed(mTickRunnable, 1000);
        timer = ImagesActivity.TIMER_STATE_OFF;
        slideshowTimer = ImagesActivity.TIMER_STATE_OFF;
        slideshowTimerDefault = ImagesActivity.TIMER_STATE_OFF;
        playFlags = new ArrayList<>();

        //requesting audio focus
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        soundFiles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));

        //setup notification
        notificationManager = NotificationManagerCompat.from(this);
        startForegroundNotification();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy();
        destroyed = true;
        handler.removeCallbacks(mTickRunnable);
        playersMap.release(fadeOnClose);
        //remove audio focus request
        audioManager.abandonAudioFocus(this);
        if(notificationManager != null){
            // On Android 10 and below all of this app's notifications are cleared; later versions
            // remove only this service's notification.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                notificationManager.cancelAll();
            }else {
                notificationManager.cancel(31071973);
            }
            notificationManager = null;
        }
        if (ImagesActivity.debug)
            Toast.makeText(getApplicationContext(), "service onDestroy()", Toast.LENGTH_LONG).show();
        playFlags.clear();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId )
    {
        // If we get killed, after returning from here, do not restart automatically
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        if (ImagesActivity.debug) Toast.makeText(getApplicationContext(), "service onUnbind()", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Returned by onBind, it gives a bound client direct access to this service instance.
     */
    public class MusicBinder extends Binder
    {
        MusicService getService()
        {
            return MusicService.this;
        }
    }

    public void pause()
    {
        playersMap.pause();
    }

    public void reinit(int mPosition)
    {
        switchToGroup(mPosition);
        // Playback is not resumed while audio focus is transiently lost; an AUDIOFOCUS_GAIN event
        // restarts it later.
        if(!pausedByFocus)
            playersMap.start();
    }

    public void resetSlideshowTimer()
    {
        // Restarts the slideshow countdown only when it is running and has a default, so a stopped
        // or disabled slideshow stays that way.
        if(slideshowTimer != 0 && slideshowTimerDefault != 0)
            slideshowTimer = slideshowTimerDefault;
    }

    public void restoreDefaultVolumes()
    {
        playersMap.restoreDefaultVolumes();
    }

    public void setFadingOnClose()
    {
        // Makes onDestroy release the players with fadeOnClose false.
        fadeOnClose = false;
    }

    public void setMaxVolume()
    {
        playersMap.setVolume(100);
    }

    public void setSlideshowTimer(int seconds)
    {
        slideshowTimer = seconds;
        slideshowTimerDefault = seconds;
    }

    /**
     * A timer of exactly 60 or more leaves the fade step to the tick, which computes it when the
     * countdown reaches 60.
     */
    public void setTimer(int seconds)
    {
        timer = seconds;
        if(timer == ImagesActivity.TIMER_STATE_OFF){
            volumeStep = 0;
        }else if(timer <60 && playersMap!= null){
            volumeStep = computeVolumeStep();
            timerStart = timer;
        }
    }

    public void setVolume(int soundPos, int vol)
    {
        float playersSilentTime = timerStart - timer;
        // Lowers the requested volume by the fade already applied, so a new level matches the fade
        // in progress.
        float volumeOffset = volumeStep * playersSilentTime ;
        playersMap.setVolume(soundPos, vol + volumeOffset);

        // During a fade, the step is recomputed from the new loudest volume and current timer, so
        // the remaining fade still ends at zero.
        if(timer <60 && volumeStep != 0){
            volumeStep = computeVolumeStep();
            timerStart = timer;
        }
    }

    /**
     * Copies the play flags rather than keeping the caller's list, builds the group on first use
     * and starts playback unless it is already playing or focus is lost.
     */
    public void start(int mPosition, ArrayList<Integer> playFlags, long interruptingTime)
    {
        this.playFlags.clear();
        this.playFlags.addAll(playFlags);
        playersMap.setInterruptingTime(interruptingTime);
        if(playersMap.getAudioGroup(mPosition).size() == 0) { // not initialized
            switchToGroup(mPosition);
            if(pausedByFocus) return; // tried to start but paused by focus
        }else if(playersMap.getAudioGroup(mPosition).get(0).audioPlayer.isPlaying() || pausedByFocus) {
            return;
        }
        playersMap.start();
    }
}
