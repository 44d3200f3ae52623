/*
 * Reacts to audio focus changes for the playing service. A permanent loss pauses playback only
 * when the "longfocus" preference is on (default off). Transient losses, ducking included, call
 * the player's startFadeInAfterDelay when "shortfocus" is on (default on) and a prepared track is
 * playing.
 */
package com.elvaza.Stellio.Services;

import android.media.AudioManager;

import com.elvaza.Stellio.Fragments.SettingsFragment;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final PlayingService service;

    AudioFocusListener(PlayingService service) {
        this.service = service;
    }
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                if(com.elvaza.Stellio.Fragments.SettingsFragment.getPreferences(service).getBoolean("longfocus", false)) {
					if (PlayingService.isPlaying)
						service.pausePlayback(false);
				}
                break;

            // Ducking and plain transient loss fall through to one branch, so both take the same
            // fade-in path.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if(com.elvaza.Stellio.Fragments.SettingsFragment.getPreferences(service).getBoolean("shortfocus", true)) {
					if(PlayingService.isPlaying && service.prepared)
						PlayingService.player.startFadeInAfterDelay();
				}
                break;

            default:
                break;
        }
    }
}
