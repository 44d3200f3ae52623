package com.elvaza.Stellio;

/**
 * Callbacks for playback changes and stops, position updates and repeat-mode changes.
 */
public interface PlayerCallback {
	
    void onPlaybackChanged();
    
    void onPlaybackStopped();

    void onPositionChanged(int position);

    void onRepeatChanged(boolean isRepeat);
}
