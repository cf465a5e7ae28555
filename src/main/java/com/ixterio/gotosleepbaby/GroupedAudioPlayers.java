/*
 * Groups several looped players under one list, each wrapped with its own volume on a 0 to 100
 * scale, a sound position and a play flag. Callers add players, then drive them all together
 * through start, stop, pause and volume calls. Most of these methods lock the list itself while
 * they walk it. Volumes are mapped to the player's 0 to 1 range on a logarithmic curve. Release
 * works in two phases: players are released at once but only destroyed on the next release call.
 */
package com.ixterio.gotosleepbaby;

import java.util.ArrayList;

public class GroupedAudioPlayers {
	
	/**
	 * Active players, in the order they were added; indexes used by the per-player methods refer
	 * to positions in this list.
	 */
	private final ArrayList<AudioPlayerHolder> holders = new ArrayList<>();
	/**
	 * Players released by the last release call, kept here until the next call destroys them.
	 */
	private final ArrayList<AudioPlayerHolder> releasedHolders = new ArrayList<>();

	public class AudioPlayerHolder
	{
		public LoopedPlayer audioPlayer;
		public float fVolume;
		public int  soundPos;
		/**
		 * Start only launches players whose flag is true, and stopUnwantedPlayers stops playing
		 * ones whose flag is false.
		 */
		public boolean play;
		
		protected AudioPlayerHolder(LoopedPlayer ap, float fv, int sp, boolean p)
		{
			this.audioPlayer = ap;
			this.fVolume = fv;
			this.soundPos = sp;
			this.play = p;
		}
	}
	
	/**
	 * Gives every player the same volume, clamped to 0..100, and applies the same log curve as
	 * convertIntVolumeToFloatVolume.
	 */
	public void setVolume(int fV){
		synchronized(holders){
			for (int i=0; i<holders.size(); i++)
			{
			
				int iVolume = fV;
				if (iVolume<0) iVolume = 0; else
				if (iVolume>100) iVolume = 100;
				holders.get(i).fVolume = iVolume;
				float volume = 1-(float)Math.log(100-iVolume)/(float)Math.log(100);
				if (volume < 0)
					volume = 0;
				else if (volume > 1)
					volume = 1;
				LoopedPlayer mp = holders.get(i).audioPlayer;
				if (mp != null)
					mp.setVolume(volume);
			}
		}	
	}
	
	/**
	 * Shifts each player's volume by the same delta, so their relative differences are kept until
	 * one of them hits a clamp.
	 */
	public void updateVolume(float fV){
		for (int i=0; i<holders.size(); i++)
		{
			updateVolume(i, fV);
		}	
	}
	
	/**
	 * An index at or past the end of the list is ignored.
	 */
	public void setVolume(int i, float fV){
		synchronized(holders){
			if (i<holders.size())
			{
				float iVolume = fV;
				if (iVolume<0) iVolume = 0; else
				if (iVolume>100) iVolume = 100;
				holders.get(i).fVolume = iVolume;
				float volume = convertIntVolumeToFloatVolume(iVolume);
				LoopedPlayer mp = holders.get(i).audioPlayer;
				if (mp != null)
					mp.setVolume(volume);
			}
		}	
	}
	
	/**
	 * Maps a 0..100 volume to 0..1 as 1 - ln(100 - v)/ln(100); for example 90 gives 1 - ln10/ln100
	 * = 0.5 and 0 gives 0. At 100 the logarithm is -Infinity, so the result is +Infinity and is
	 * clamped to 1.
	 */
	public static float convertIntVolumeToFloatVolume(float iVolume) {
		if (iVolume<0) iVolume = 0; else
		if (iVolume>100) iVolume = 100;
		float volume = 1-(float)Math.log(100-iVolume)/(float)Math.log(100);
		if (volume < 0)
			volume = 0;
		else if (volume > 1)
			volume = 1;
		return volume;
	}

	/**
	 * The delta is added to the stored volume, and setVolume clamps the sum; for example 95 + 10
	 * is stored as 100.
	 */
	public void updateVolume(int i, float dV){
		if (i<holders.size())
		{
			float currentVolume = holders.get(i).fVolume;
			setVolume(i, currentVolume+dV);
		}	
	}


	GroupedAudioPlayers( ) {
	}
		
	public void add(LoopedPlayer lp, float fV, int soundPosInArray, boolean play){
		synchronized(holders){
			holders.add(new AudioPlayerHolder(lp, fV, soundPosInArray, play));
		}
	}
	
	/**
	 * Returns null when the index is at or past the end of the list.
	 */
	public AudioPlayerHolder get(int i){
		AudioPlayerHolder holder = null;
		if (i<holders.size()) holder = holders.get(i);
		return holder;
	}
	
	/**
	 * Uses the loudest playing player; if no playing player has a volume above 0, it falls back to
	 * the loudest stopped one. Volumes are truncated to int, so 42.7 counts as 42.
	 */
	public int getMaxPlayerVolume(){
		int maxVolume = 0;
		int maxVolumeWhenStopped = 0;
		for (int i=0; i<holders.size(); i++)
		{
			LoopedPlayer mp = holders.get(i).audioPlayer;
			if (mp != null)
			{
				final int currentVolume = (int)holders.get(i).fVolume;
				boolean isPlaying = mp.isPlaying();
				if (isPlaying)
					maxVolume = Math.max(maxVolume, currentVolume);
				else
					maxVolumeWhenStopped = Math.max(maxVolumeWhenStopped, currentVolume);
			}
		}
		return maxVolume!=0?maxVolume:maxVolumeWhenStopped;
	}
	
	public int getSecondsToEnd(int i){
		int iSecondsToEnd = 0;
		if (holders.size() > i)
		{
			LoopedPlayer mp = holders.get(i).audioPlayer;
			if (mp != null)
			{
				// Player times are in milliseconds and the division truncates; for example 65000 -
				// 20500 gives 44 seconds.
				iSecondsToEnd = (mp.getDuration() - mp.getCurrentPosition())/1000;
			}
		}
		if (iSecondsToEnd<0) iSecondsToEnd = 0;
		return iSecondsToEnd;
	}
	
	public int getTrackDuration(int i){
		int iDuration = 0;
		if (holders.size() > i)
		{
			LoopedPlayer mp = holders.get(i).audioPlayer;
			if (mp != null)
			{
				iDuration = (mp.getDuration())/1000;
			}
		}
		if (iDuration<0) iDuration = 0;
		return iDuration;
	}
	
	public void pause(){
		
		synchronized(holders){
			for (int ii=0; ii<holders.size(); ii++)
			{
				AudioPlayerHolder playerHolder = holders.get(ii);
				if (playerHolder!=null)
				{
					LoopedPlayer mp = playerHolder.audioPlayer;
					if (mp != null && mp.isPlaying())
					{
						mp.pause();
					}
				}
			}
		}
	}
	
	/**
	 * Each release call first destroys the players parked by the previous call, then releases and
	 * parks the current ones. A player is therefore released in one call and destroyed in the
	 * next.
	 */
	public void release(boolean removeFromPreferences)
	{
		// Players released by the previous call are destroyed now
		for (int i=0; i<releasedHolders.size(); i++)
		{
			final LoopedPlayer mp = releasedHolders.get(i).audioPlayer;
			if (mp != null)
			{
				mp.destroy();
			}

		}
		releasedHolders.clear();
		
		synchronized(holders){
			// Holders are copied before the list is cleared, so the next call can still reach
			// their players.
			releasedHolders.addAll(holders);
			for (int i=0; i<holders.size(); i++)
			{
				LoopedPlayer mp = holders.get(i).audioPlayer;
				if (mp != null)
				{
					mp.release(removeFromPreferences);
				}
			}
			holders.clear();
		}
	}
	
	public void releaseWakelock()
	{
		synchronized(holders){
			for (int ii=0; ii<holders.size(); ii++)
			{
				AudioPlayerHolder playerHolder = holders.get(ii);
				if (playerHolder!=null)
				{
					LoopedPlayer mp = playerHolder.audioPlayer;
					if (mp != null && mp.isPlaying())
					{
						mp.releaseWakeLock();
					}
				}
			}
		}
	}

	public void setTrackPosition(int i, int iPosition)
	{
		if (holders.size() > i)
		{
			LoopedPlayer mp = holders.get(i).audioPlayer;
			if (mp != null)
			{
				mp.setTrackPosition(iPosition);
			}
		}

	}
	
	public int size(){
		return holders.size();
	}
	
	public void start()
	{
		synchronized(holders){
			for (int ii=0; ii<holders.size(); ii++)
			{
				AudioPlayerHolder holder = holders.get(ii);
				if (holder!=null)
				{
					LoopedPlayer mp = holder.audioPlayer;
					if (holder.play && mp != null )
					{
						// A player that is already playing is left alone, so calling start again
						// does not restart it; the stored volume is passed truncated to int.
						if (!mp.isPlaying())
										mp.start((int)holder.fVolume);
					}
				}
			}
		}
	}
	
	public void stop()
	{
		synchronized(holders){
			for (int ii=0; ii<holders.size(); ii++)
			{
				AudioPlayerHolder playerHolder = holders.get(ii);
				if (playerHolder!=null)
				{
					LoopedPlayer mp = playerHolder.audioPlayer;
					if (mp != null && mp.isPlaying())
					{
						mp.stop();
					}
				}
			}
		}
	}
	
	public void stopUnwantedPlayers()
	{
		synchronized(holders){
			for (int ii=0; ii<holders.size(); ii++)
			{
				AudioPlayerHolder holder = holders.get(ii);
				if (holder!=null)
				{
					LoopedPlayer mp = holders.get(ii).audioPlayer;
					if (!holder.play && mp != null )
					{
						if (mp.isPlaying())
										mp.stop();
					}
				}
			}
		}
	}

	
}
