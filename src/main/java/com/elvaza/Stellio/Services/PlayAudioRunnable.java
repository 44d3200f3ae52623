/*
 * Holds one Audio so the service's notification and metadata update for it can be posted and run
 * later.
 */
package com.elvaza.Stellio.Services;

import com.elvaza.Stellio.Datas.Audio;

class PlayAudioRunnable implements Runnable {
	final PlayingService service;
	private final Audio audio;
	
	public PlayAudioRunnable(PlayingService service, Audio audio){
		this.service = service;
		this.audio = audio;
	}
	@Override
	public void run() {
		service.updateNotificationAndMetadata(audio);
	}
	
}
