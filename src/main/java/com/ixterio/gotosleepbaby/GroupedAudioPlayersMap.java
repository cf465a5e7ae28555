/*
 * Keeps one player group per category position, creating each group the first time it is asked
 * for, and forwards bulk playback and volume calls to every group. It also owns a partial wake
 * lock. On Android O and later, start holds this lock and schedules a repeating timer. At each
 * interval the timer re-acquires this lock after letting every playing player drop its own. Pause,
 * release and stop drop the lock and cancel the timer.
 */
package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public class GroupedAudioPlayersMap {
	
	private final HashMap<Integer, GroupedAudioPlayers> audioGroups = new HashMap<>();
	private final Context context;
	PowerManager.WakeLock wakeLock; 
	CountDownTimer timer = null;
	/**
	 * Refresh interval in milliseconds; the default 3,000,000 is 50 minutes.
	 */
	private long interruptingTime = 3000000L; 

	public static final int MAX_PLAYERS_NUMBER = 5;
	
	public GroupedAudioPlayersMap(Context context){
		this.context = context;
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE); 
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"GroupedAudioPlayers::Wakelock"); 
	}
	
	/**
	 * The group is created and stored on first lookup, so this never returns null.
	 */
	public GroupedAudioPlayers getAudioGroup(int categoryPos){
		GroupedAudioPlayers appGroup = audioGroups.get(categoryPos);
		if (appGroup == null){
			appGroup = new GroupedAudioPlayers();
			audioGroups.put(categoryPos, appGroup);
		}
		return appGroup;
	}
	
	public int getMaxPlayerVolume(){
		int maxPlayerVolume = 0;
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			maxPlayerVolume = Math.max(maxPlayerVolume, appGroup.getMaxPlayerVolume());
		}
		return maxPlayerVolume;
	}
	
	/**
	 * Only the first player of the category's group is measured; an unknown category gives 0.
	 */
	public int getSecondsToEnd(int categoryPos){
		int secondsToEnd = 0;
		final GroupedAudioPlayers appGroup = audioGroups.get(categoryPos);
		if (appGroup!=null)
			secondsToEnd = appGroup.getSecondsToEnd(0);
		return secondsToEnd;
	}
	
	public int getTrackDuration(int categoryPos){
		int trackDuration = 0;
		final GroupedAudioPlayers appGroup = audioGroups.get(categoryPos);
		if (appGroup!=null)
			trackDuration = appGroup.getTrackDuration(0);
		return trackDuration;
	}
	
	public boolean isEmpty(){
		return audioGroups.isEmpty();
	}
	
	public void pause(){
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			appGroup.pause();
		}
		releaseWakelockAndCancelTimer();
	}
	
	public void release(boolean removeFromPreferences){
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			appGroup.release(removeFromPreferences);
		}
		audioGroups.clear();
		releaseWakelockAndCancelTimer();
	}
	
	/**
	 * Loads the saved settings for each category and reapplies them by player index; setVolume
	 * ignores indexes past the group's size.
	 */
	public void restoreDefaultVolumes(){
		PlayersGroupSettings pgSettings = new PlayersGroupSettings(context);
		for(Map.Entry<Integer, GroupedAudioPlayers> entry : audioGroups.entrySet()){
			final int categoryPos = entry.getKey();
			pgSettings.loadPlayersSettigns(categoryPos);
			for (int i=0;i<pgSettings.size();i++){
				final float volume = pgSettings.getScaledPlayerVolume(i);
				entry.getValue().setVolume(i, volume);
			}
		}
	}
	
	public int size(){
		return audioGroups.size();
	}
	
	public void start(){
		
		// The lock is dropped first because scheduleInterruptTimer acquires it again on O and
		// later. On older versions it stays released.
		if (wakeLock.isHeld()) wakeLock.release();
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			appGroup.start();
		}
		scheduleInterruptTimer();
	}
	
	public void stop(){
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			appGroup.release(false);
		}
		audioGroups.clear();
		releaseWakelockAndCancelTimer();
	}
	
	/**
	 * The wake lock and timer are kept while any other category is still present.
	 */
	public void stop(int category){
		GroupedAudioPlayers groupedAudioPlayer = audioGroups.get(category);
		if (groupedAudioPlayer!=null){
			groupedAudioPlayer.release(false);
			audioGroups.remove(category);
		}
		if (audioGroups.isEmpty())
			releaseWakelockAndCancelTimer();
	}
	
	/**
	 * Values of 15 minutes or less are ignored; for example 30 becomes 30 × 60 × 1000 = 1,800,000
	 * ms.
	 */
	public void setInterruptingTime(long timeMin)
	{
		if (timeMin>15)
		{
			interruptingTime = timeMin * 60 * 1000; // convert minutes into milliseconds
		}
	}

	public void setVolume(int fV){
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			appGroup.setVolume(fV);
		}
	}
	
	public void updateVolume(float fV){
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			appGroup.updateVolume(fV);
		}
	}
	
	/**
	 * Sets the player at index i in every group, not in one category.
	 */
	public void setVolume(int i, float fV){
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			appGroup.setVolume(i, fV);
		}
	}

	/**
	 * Releases and then re-acquires this object's lock, and asks each group to drop the wake locks
	 * of its playing players.
	 */
	private void refreshWakelock()
	{
		if (wakeLock.isHeld()) wakeLock.release();
		for (GroupedAudioPlayers appGroup:audioGroups.values()){
			appGroup.releaseWakelock();
		}
		if (!wakeLock.isHeld()) wakeLock.acquire();

	}
	
	private void scheduleInterruptTimer(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		if (!wakeLock.isHeld()) wakeLock.acquire();
			if (this.timer!=null) {
				this.timer.cancel();
				this.timer = null;
			}
			if (interruptingTime > 0)
				this.timer = new CountDownTimer(Long.MAX_VALUE, interruptingTime) {
					@Override
					public void onTick(long millisUntilFinished) {
						// Skips the first tick, which arrives with almost the whole total still
						// remaining, so that the first refresh happens one full interval after
						// start.
						if ((Long.MAX_VALUE - millisUntilFinished) >= interruptingTime)
							refreshWakelock();
					}
					
					@Override
					public void onFinish() {
						start();
					}
				}.start();
        }

	}
	
	private void releaseWakelockAndCancelTimer()
	{
		if (wakeLock.isHeld()) wakeLock.release();

		try {
			if (this.timer!=null) {
				this.timer.cancel();
				this.timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
