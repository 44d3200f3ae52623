/*
 * Opens a track into a BASS stream on a worker thread and reports the outcome to the service
 * handler. Vk tracks play from a cached file when one exists and otherwise go through openAudio.
 * Local tracks open at their path, offset by cue times when present. With crossfadeOnChange on and
 * something playing, the new file loads without releasing the current track; otherwise
 * releaseTrack runs first. On success the stream becomes player.channel, prepared is set and
 * message 666 is sent; an IOException sends 777 carrying the error text.
 */
package com.elvaza.Stellio.Services;

import android.os.Bundle;
import android.os.Message;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.StreamPlayer;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.IOException;

class PlaybackStarter implements Runnable{
	final PlayingService service;
	private final int seekSeconds;
	private final Audio audio;
	
	public PlaybackStarter(PlayingService service, int seekSeconds, Audio audio){
		this.service = service;
		this.seekSeconds = seekSeconds;
		this.audio = audio;
	}
	@Override
	public void run(){
		int stream = 0;
		// Stays true only for streams from openAudio, which still need onStreamReady. The branches
		// that load a file and seek it themselves clear it.
		boolean needSetStream = true;
		try{
			if(audio.isVk()) {
				MusicDatabase db = MusicDatabase.getInstance();
				String path = db.getCachedTrackPath(audio.getArtist(), audio.getTitle());
				if (path != null) {
					if (new File(path).exists()) {
						if (service.crossfadeOnChange && PlayingService.isPlaying) {
							stream = PlayingService.player.loadFile(path, 0, 0.0, service.softwareEncoder);
						} else {
							service.releaseTrack();
							stream = PlayingService.player.loadFileAt(path, 0, 0, service.softwareEncoder);
						}
						BASS.BASS_ChannelSetPosition(stream, BASS.BASS_ChannelSeconds2Bytes(stream, seekSeconds), 0);
						needSetStream = false;
					}else if (!AudioFileUtils.isExternalStorageMounted()) {
						service.releaseTrack();
						service.handler.sendEmptyMessage(999);
						needSetStream = false;
						return;
					} else {
						// Storage is mounted but the cached file is gone, so the stale cache row
						// is removed, message 888 is sent and the track is fetched again.
						service.releaseTrack();
						db.removeCachedTrackByPath(path);
						service.handler.sendEmptyMessage(888);
						stream = openAudio(audio);
					}
				} else {
					service.releaseTrack();
					stream = openAudio(audio);
				}
			}
			else {
				// Both stay 0 unless the audio has cue times, in which case they come from
				// getTime1 and getTime2.
				int minute =0,second=0;
				if(audio.hasCueTimes()) {
					minute = audio.getTime1();
					second = audio.getTime2();
				}
				if(service.crossfadeOnChange && PlayingService.isPlaying){
					stream=PlayingService.player.loadFile(audio.getPath(), minute, (double) second, service.softwareEncoder);
				}else{
					service.releaseTrack();
					stream=PlayingService.player.loadFileAt(audio.getPath(), minute, second, service.softwareEncoder);
				}
				BASS.BASS_ChannelSetPosition(stream, BASS.BASS_ChannelSeconds2Bytes(stream, seekSeconds + minute), 0);
				needSetStream = false;
			}
			// Thread.interrupted() clears the flag as it checks. An interrupted start frees the
			// stream it just opened instead of making it the player's channel.
			if(Thread.interrupted())
				StreamPlayer.stopAndFree(Integer.valueOf(stream));
			else {
			PlayingService.player.channel = stream;
				if(needSetStream){
					PlayingService.player.onStreamReady(stream);
				}				
				service.prepared = true;
				service.handler.sendEmptyMessage(666);
			}
		}catch(IOException e){
			// An IOException after interruption is dropped without a message. Otherwise prepared
			// is cleared and the exception text travels in the message bundle under "error".
			if(!Thread.interrupted()) {
				service.prepared = false;
				Message msg = Message.obtain();
				msg.what = 777;
				Bundle bundle = new Bundle();
				bundle.putString("error", e.getMessage());
				msg.setData(bundle);
				service.handler.sendMessage(msg);
			}
		}

	}

	/**
	 * With saveVkFile on, the player's cacheAudio is called with vkWithoutExt; otherwise loadUrl
	 * is called with the audio's path.
	 */
	private int openAudio(Audio audio) throws IOException {
		return service.saveVkFile ? PlayingService.player.cacheAudio(audio, service.vkWithoutExt, service.softwareEncoder) : PlayingService.player.loadUrl(audio.getPath(), service.softwareEncoder);
	}


}
