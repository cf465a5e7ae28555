package com.ixterio.gotosleepbaby;

/**
 * Told by VolumeControl when the volume of a player changes.
 */
public interface PlayerVolumeChangeListener
{
    void onPlayerVolumeChangeListener(int playerIndex);
}
