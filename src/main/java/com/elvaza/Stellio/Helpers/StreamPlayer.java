/*
 * Wraps the BASS audio library to turn local files and URLs into playable channel handles,
 * optionally wrapped in a BASS_FX tempo stream, and to apply equalizer and effect settings read
 * from shared preferences. loadFile cross-fades from the current `channel` to the new stream and
 * frees the old one when its fade ends; loadFileAt, loadUrl and cacheAudio only create a stream.
 * URL loads share the `requestId` counter under a static lock, so any older request is abandoned
 * and its cache file deleted. Effect handles live in fields, so the set and remove methods act on
 * whichever stream last received each effect. End-of-track syncs report to the listener.
 */
package com.elvaza.Stellio.Helpers;

import android.content.SharedPreferences;
import android.os.Handler;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.EqualizerBandsFragment;
import com.elvaza.Stellio.Fragments.EqualizerEffFirstFragment;
import com.elvaza.Stellio.Fragments.EqualizerEffSecondFragment;
import com.elvaza.Stellio.Fragments.EqualizerHostFragment;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS.BASS_CHANNELINFO;
import com.un4seen.bass.BASS.BASS_DX8_FLANGER;
import com.un4seen.bass.BASS.BASS_DX8_REVERB;
import com.un4seen.bass.BASS.DOWNLOADPROC;
import com.un4seen.bass.BASS.SYNCPROC;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASS_FX.BASS_BFX_AUTOWAH;
import com.un4seen.bass.BASS_FX.BASS_BFX_BQF;
import com.un4seen.bass.BASS_FX.BASS_BFX_COMPRESSOR2;
import com.un4seen.bass.BASS_FX.BASS_BFX_DAMP;
import com.un4seen.bass.BASS_FX.BASS_BFX_PEAKEQ;
import com.un4seen.bass.BASS_FX.BASS_BFX_VOLUME;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class StreamPlayer {

	/**
	 * Whole seconds of playable length, set by each load method and by onStreamReady.
	 */
	public volatile int duration;
	/**
	 * Stream's byte length divided by 125 per second of playback, rounded; 4,000,000 bytes over
	 * 200 s gives 4,000,000 / 25,000 = 160.
	 */
	public volatile int progress=0;
	public volatile int sampleRate=0;
	/**
	 * Receives onComplete, onError and onTrackDownloaded; each call site checks it for null first.
	 */
	AudioCallback listener;
	/**
	 * Set once a cached download has been kept; makes getLoadPercent return 0 until resetStream
	 * clears it.
	 */
	volatile boolean ended = false;
	
	// notifies the listener when the track reaches its end
	private final SYNCPROC syncProc=new SYNCPROC()
	{
		@Override
		public void SYNCPROC(int handle, int channel, int data, Object user) 
		{
			// The listener is read at call time, so one set after the sync was registered still
			// receives the callback.
			if (listener!=null)
				listener.onComplete();
		}
	};

	/**
	 * Raised by fadeOut and fadeOutAndStop and cleared by fadeIn, so a slide sync that fires after
	 * a fade-in was requested does not pause playback.
	 */
	volatile boolean fadingOut=false;

	private static final BASS_CHANNELINFO channelInfo=new BASS_CHANNELINFO();
	/**
	 * Handles of the effects last added; each remove or set method uses the latest one, so it must
	 * belong to the stream now in `channel`.
	 */
	private volatile int reverbHandle;
	private volatile int volumeHandle;
	private volatile int echoHandle;
	private volatile int flangerHandle;
	private volatile int compressorHandle;
	private volatile int autowahHandle;
	private volatile int lowShelfHandle;
	private volatile int dampHandle;
	private volatile int highShelfHandle;
	private volatile int peakEqHandle;

	/**
	 * Number of the newest URL request; incremented under `lock` and passed to BASS as the user
	 * value that the download callback compares against.
	 */
	volatile int requestId;

	/**
	 * Byte length of the current URL stream, set only in onStreamReady; 0 means not yet known.
	 */
	private volatile long fileLength;
	
	/**
	 * Static, so one lock guards `requestId` for every instance.
	 */
	private static final Object lock=new Object();
	
	/**
	 * Handle that play, pause, the fades, the position methods and the remove methods act on; the
	 * load methods return handles but never assign this field.
	 */
	public volatile int channel = 0;
	
	public void setListener(AudioCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * Must run straight after the failing BASS call, since it reads the last error code; it never
	 * returns normally.
	 */
	private void throwBassError() throws IOException {
		String errorText;
		int err = BASS.BASS_ErrorGetCode();
		switch (err) {
		case BASS.BASS_ERROR_MEM:
			errorText = "Memory error";
			break;
		case BASS.BASS_ERROR_FILEOPEN:
			errorText = "Can't open the file";
			break;
		case BASS.BASS_ERROR_DRIVER:
			errorText = "Can't find a free/valid driver";
			break;
		case BASS.BASS_ERROR_BUFLOST:
			errorText = "The sample buffer was lost";
			break;
		case BASS.BASS_ERROR_HANDLE:
			errorText = "Invalid handle";
			break;
		case BASS.BASS_ERROR_FORMAT:
			errorText = "Unsupported sample format";
			break;
		case BASS.BASS_ERROR_POSITION:
			errorText = "Invalid position";
			break;
		case BASS.BASS_ERROR_INIT:
			errorText = "Init has not been successfully called";
			// Plugin setup is re-run here, yet this call still ends in the exception below.
			MyApplication.initBassPlugins(MyApplication.getInstance());
			break;
		case BASS.BASS_ERROR_START:
			errorText = "Start has not been successfully called";
			break;
		case BASS.BASS_ERROR_ALREADY:
			errorText = "Already initialized/paused/whatever";
			break;
		case BASS.BASS_ERROR_NOCHAN:
			errorText = "Can't get a free channel";
			break;
		case BASS.BASS_ERROR_ILLTYPE:
			errorText = "An illegal type was specified";
			break;
		case BASS.BASS_ERROR_ILLPARAM:
			errorText = "An illegal parameter was specified";
			break;
		case BASS.BASS_ERROR_NO3D:
			errorText = "No 3D support";
			break;
		case BASS.BASS_ERROR_NOEAX:
			errorText = "No EAX support";
			break;
		case BASS.BASS_ERROR_DEVICE:
			errorText = "Illegal device number";
			break;
		case BASS.BASS_ERROR_NOPLAY:
			errorText = "Not playing";
			break;
		case BASS.BASS_ERROR_FREQ:
			errorText = "Illegal sample rate";
			break;
		case BASS.BASS_ERROR_NOTFILE:
			errorText = "The stream is not a file stream";
			break;
		case BASS.BASS_ERROR_NOHW:
			errorText = "No hardware voices available";
			break;
		case BASS.BASS_ERROR_EMPTY:
			errorText = "The MOD music has no sequence data";
			break;
		case BASS.BASS_ERROR_NONET:
			errorText = "No internet connection could be opened";
			break;
		case BASS.BASS_ERROR_CREATE:
			errorText = "Couldn't create the file";
			break;
		case BASS.BASS_ERROR_NOFX:
			errorText = "Effects are not available";
			break;
		case BASS.BASS_ERROR_NOTAVAIL:
			errorText = "Requested data is not available";
			break;
		case BASS.BASS_ERROR_DECODE:
			errorText = "The channel is a \"decoding channel\"";
			break;
		case BASS.BASS_ERROR_DX:
			errorText = "A sufficient DirectX version is not installed";
			break;
		case BASS.BASS_ERROR_TIMEOUT:
			errorText = "Connection timedout";
			break;
		case BASS.BASS_ERROR_FILEFORM:
			errorText = "Unsupported file format";
			break;
		case BASS.BASS_ERROR_SPEAKER:
			errorText = "Unavailable speaker";
			break;
		case BASS.BASS_ERROR_VERSION:
			errorText = "Invalid BASS version (used by add-ons)";
			break;
		case BASS.BASS_ERROR_CODEC:
			errorText = "Codec is not available/supported";
			break;
		case BASS.BASS_ERROR_ENDED:
			errorText = "The channel/file has ended";
			break;
		case BASS.BASS_ERROR_BUSY:
			errorText = "The device is busy";
			break;
		default:
			errorText="Unknown error";
		}
		// The message carries the numeric code, then the text.
		throw new IOException(err+" "+errorText);
	}
	
	/**
	 * endSeconds of 0 means play to the file's end; any other value is a cut point measured from
	 * the file's start. The returned handle becomes current only when the caller stores it in
	 * `channel`.
	 */
	public int loadFile(final String filePath, final int startSeconds, double endSeconds, final boolean usePlugin) throws IOException {
		int newStream = 0;
		final int previousChannel = channel;
		if (usePlugin) {
			// A file stream is tried first, then a module load, and the result is wrapped in a
			// tempo stream.
			int trackHandle = BASS.BASS_StreamCreateFile(filePath, 0, 0, 2097168);
			if (trackHandle == 0) 
				trackHandle=BASS.BASS_MusicLoad(filePath, 0, 0, 2228736, 0);
			
			if (trackHandle == 0){ 
				// On failure the previous channel is stopped and freed as the error is thrown, so a
				// failed load never leaves the old track playing; the error code is read first.
				try { throwBassError(); } finally { stopAndFree(previousChannel); }
			}
			// If the tempo wrapper fails, both the old channel and the raw track handle are freed.
			newStream = BASS_FX.BASS_FX_TempoCreate(trackHandle, 65552);
			if (newStream == 0) {
				try { throwBassError(); } finally { stopAndFree(previousChannel); stopAndFree(trackHandle); }
			}
		} else {
			// Without the plugin the file or module handle itself is returned, so tempo and pitch
			// attributes have no tempo stream to act on.
			newStream = BASS.BASS_StreamCreateFile(filePath, 0, 0, 0);
			if (newStream == 0) {
				newStream = BASS.BASS_MusicLoad(filePath, 0, 0, 512, 0);
				if (newStream == 0) {
					try { throwBassError(); } finally { stopAndFree(previousChannel); }
				}
			}
		}
		// Seconds are truncated to an int, so a 200.9 s file counts as 200.
		final long len = BASS.BASS_ChannelGetLength(newStream, BASS.BASS_POS_BYTE); // the length in bytes
		final int time = (int) BASS.BASS_ChannelBytes2Seconds(newStream, len);
		
		double syncTirgger;
		// With endSeconds 200 and startSeconds 20, duration is 180 and the sync fires at 198.5 s.
		if (endSeconds != 0) {
			duration = (int) endSeconds - startSeconds;
			syncTirgger = endSeconds - 1.5;
		} else {
			duration = time - startSeconds;
			// The position is counted from the file's start, so the trigger is too.
			syncTirgger = time - 1.5;
		}
		
		// The 1.5 s lead matches the 1500 ms volume slides below, so onComplete fires that long
		// before the cut.
		BASS.BASS_ChannelSetSync(newStream, BASS.BASS_SYNC_POS, BASS.BASS_ChannelSeconds2Bytes(newStream, syncTirgger), syncProc, 0);
		
		// No seek is needed at 0, since a new stream already starts there.
		if (startSeconds != 0) {
			BASS.BASS_ChannelSetPosition(newStream, BASS.BASS_ChannelSeconds2Bytes(newStream, startSeconds), BASS.BASS_POS_BYTE);
		}
		
		// frees the previous channel once its fade-out slide has finished
		BASS.BASS_ChannelSetSync(previousChannel,BASS.BASS_SYNC_SLIDE,3,new SYNCPROC() {
			
			@Override
			public void SYNCPROC(int handle, int channel, int data, Object user) {
				// Removing the sync first means it fires once, and the channel it watches is freed
				// right after.
				BASS.BASS_ChannelRemoveSync(channel, handle);
				stopAndFree(previousChannel);
			}
		}, requestId);
		
		// The new stream starts silent and slides to full volume while the old one slides to 0
		// over the same 1500 ms; the slide-end sync above then frees the old one.
		BASS.BASS_ChannelSetAttribute(newStream, BASS.BASS_ATTRIB_VOL, 0f);
		BASS.BASS_ChannelPlay(newStream, false);
		BASS.BASS_ChannelSlideAttribute(newStream, BASS.BASS_ATTRIB_VOL, 1, 1500);
		BASS.BASS_ChannelSlideAttribute(previousChannel, BASS.BASS_ATTRIB_VOL, 0, 1500);
		
		BASS_CHANNELINFO info = new BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(newStream, info);
		// Byte length of the file behind the stream, used for `progress`.
		final long progressLen = BASS.BASS_StreamGetFilePosition(newStream, BASS.BASS_FILEPOS_END);
		
		// A zero length would make the quotient infinite, so progress is held at 0 instead.
		if(time!=0)
			this.progress = Math.round(progressLen / (125f * time));
		else
			this.progress = 0;
		sampleRate = info.freq;
		// Effects go onto the new stream, so the handle fields now refer to it, not to the fading
		// one.
		applyEffects(newStream);
		return newStream;
	}
	
	/**
	 * Unlike loadFile there is no cross-fade and no previous channel is freed, even on failure;
	 * the end sync fires exactly at endSeconds or at BASS's own end of stream.
	 */
	public int loadFileAt(final String filePath,int startSeconds, int endSeconds,boolean usePlugin) throws IOException {	
		int newStream = 0;
		if (usePlugin) {
			int cha = BASS.BASS_StreamCreateFile(filePath, 0, 0, 2097168);
			if (cha == 0) {
				cha=BASS.BASS_MusicLoad(filePath, 0, 0, 2228736, 0);
				if(cha == 0){
					throwBassError();
				}
			}
			newStream = BASS_FX.BASS_FX_TempoCreate(cha, 65552);
			if ((newStream == 0)) {
				// The raw handle is freed when its tempo wrapper can't be made.
				try { throwBassError(); } finally { stopAndFree(cha); }
			}
		} else {
			newStream = BASS.BASS_StreamCreateFile(filePath, 0, 0, 0);
			if ((newStream == 0)) {
				newStream = BASS.BASS_MusicLoad(filePath, 0, 0, 512, 0);
				if(newStream == 0){
					throwBassError();
				}
			}
		}
		final long len = BASS.BASS_ChannelGetLength(newStream, BASS.BASS_POS_BYTE); // the length in bytes
		final int time = (int) BASS.BASS_ChannelBytes2Seconds(newStream, len);
		
		if (endSeconds != 0) {
			duration = endSeconds - startSeconds;
			// With endSeconds 200 and startSeconds 20, duration is 180 and onComplete fires at 200
			// s with no lead time.
			BASS.BASS_ChannelSetSync(newStream, BASS.BASS_SYNC_POS, BASS.BASS_ChannelSeconds2Bytes(newStream, endSeconds), syncProc, 0);
		} else {
			duration = time - startSeconds;
			BASS.BASS_ChannelSetSync(newStream, BASS.BASS_SYNC_END, 0, syncProc, 0);
		}
	
		if (startSeconds != 0)
			BASS.BASS_ChannelSetPosition(newStream, BASS.BASS_ChannelSeconds2Bytes(newStream, startSeconds), BASS.BASS_POS_BYTE);
		
		final BASS_CHANNELINFO info = new BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(newStream, info);
		
		final long progressLen = BASS.BASS_StreamGetFilePosition(newStream, BASS.BASS_FILEPOS_END);
		
		if(time!=0)
			this.progress = Math.round(progressLen / (125f * time));
		else
			this.progress = 0;
		sampleRate = info.freq;
		applyEffects(newStream);
		return newStream;
	}
	
	/**
	 * Buffered bytes times 1000 over the file length, plus 70; half buffered gives 500 + 70 = 570.
	 * Returns 0 before onStreamReady sets fileLength and once a download has ended.
	 */
	public int getLoadPercent() {
		if(fileLength==0||ended)
			return 0;
		else
		return (int) (BASS.BASS_StreamGetFilePosition(channel, BASS.BASS_FILEPOS_BUFFER)*1000/fileLength)+70;
	}
	
	/**
	 * Uses the peak EQ handle from the last applyEqualizer call against `channel`.
	 */
	public void removeEqualizer(){
		BASS.BASS_ChannelRemoveFX(channel, peakEqHandle);
	}
	
	/**
	 * Adds one peak EQ effect at priority 0 holding 15 bands centred from 30 Hz to 16 kHz, with
	 * gains from the stored band levels (at least 15 entries). One parameter object is reused, so
	 * a bandwidth set on one band carries over to later bands until it is set again.
	 */
	public void applyEqualizer(boolean[] equalizer1Checks, SharedPreferences prefs, final int newStream){
		BASS_BFX_PEAKEQ  peakEq = new BASS_BFX_PEAKEQ();
		int[] eqSetting = EqualizerBandsFragment.loadBandLevels(prefs);
		
		final float defaultBandwidth = 0.4f;
		
		// A null argument falls back to the stored button states; indexes 0 and 1 must exist.
		boolean[] checks = equalizer1Checks != null?equalizer1Checks:EqualizerEffFirstFragment.readButtonStates(prefs);
		peakEqHandle = BASS.BASS_ChannelSetFX(newStream, BASS_FX.BASS_FX_BFX_PEAKEQ, 0);
		
		
		peakEq.lChannel = BASS_FX.BASS_BFX_CHANALL; // apply to all channels
		peakEq.lBand = 0;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[0]);
		// This bandwidth also applies to bands 1 to 4, since the object is reused; a stored value
		// of 33 doubles it to 0.8, and 0 leaves it at 0.4.
		peakEq.fBandwidth = (checks[0] ? defaultBandwidth*toBandwidth(prefs.getFloat("equalF15", 0f)):defaultBandwidth);
		peakEq.fCenter = 30f;		
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 1;
		peakEq.fCenter = 47f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[1]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 2;
		peakEq.fCenter = 74f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[2]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 3;
		peakEq.fCenter = 115f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[3]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 4;
		peakEq.fCenter = 181f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[4]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 5;
		peakEq.fCenter = 283f ;
		// Bands 5 to 11 always return to the default width.
		peakEq.fBandwidth = defaultBandwidth;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[5]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 6;
		peakEq.fCenter = 443f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[6]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 7;
		peakEq.fCenter = 694f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[7]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 8;
		peakEq.fCenter = 1088f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[8]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 9;
		peakEq.fCenter = 1703f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[9]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 10;
		peakEq.fCenter = 2668f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[10]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 11;
		peakEq.fCenter = 4180f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[11]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 12;
		peakEq.fCenter = 6548f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[12]);
		// This width carries on to bands 13 and 14.
		peakEq.fBandwidth = (checks[1] ? defaultBandwidth*toBandwidth(prefs.getFloat("equalF16", 0f)): defaultBandwidth);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 13;
		peakEq.fCenter = 10257f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[13]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		
		peakEq.lBand = 14;
		peakEq.fCenter = 16000f ;
		peakEq.fGain = EqualizerBandsFragment.progressToGain(eqSetting[14]);
		BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
	}
	
	/**
	 * Settings are read again for every new stream, so a stream gets the stored state at load
	 * time. Band EQ depends on the "equalizer" flag, which defaults to true. The checks arrays
	 * must hold at least 6 and 5 entries.
	 */
	private void applyEffects(int newStream){
		SharedPreferences prefs = EqualizerHostFragment.getBoundsPreferences(MyApplication.getInstance());
		boolean[] equalizer1Checks = EqualizerEffFirstFragment.readButtonStates(prefs);
		boolean[] equalizer2Checks = EqualizerEffSecondFragment.readToggleStates(prefs);
		boolean updateEqualizer = prefs.getBoolean("equalizer", true);
		
		if (updateEqualizer) applyEqualizer(equalizer1Checks, prefs, newStream);
		
		if (equalizer1Checks[2]){
			setLowShelf(newStream, prefs.getFloat("equalF17", 0f));
		}
		if(equalizer1Checks[3]) {
			setHighShelf(newStream, prefs.getFloat("equalF18", 0f));
		}
		if(equalizer1Checks[4]) {
			setCompressor(newStream, prefs.getFloat("equalF19", 0f));
		}
		if(equalizer1Checks[5]) {
			setVolume(newStream, prefs.getFloat("equalF20", 0f));
		}
		
		// Pitch and pan are always set, unlike the toggled effects; the default 50 gives 0 for
		// both.
		setTempoPitch(prefs.getInt("equal22", 50), newStream);
		setPan(prefs.getInt("equal23", 50), newStream);
		
		if(equalizer2Checks[0]){
			setEcho(newStream, prefs.getFloat("equalF24", 0f));
		}
		if(equalizer2Checks[1]){
			setAutowah(newStream, prefs.getFloat("equalF25", 0f));
		}
		if(equalizer2Checks[2]){
			setReverb(newStream, prefs.getFloat("equalF26", 0f));
		}
		if(equalizer2Checks[3]){
			setFlanger(newStream);
		}
		if(equalizer2Checks[4]){
			setDamp(newStream);
		}
	}
	
	public void setReverb(int newStream, float value){
		// Each call adds a new reverb at priority 1 and keeps only the newest handle.
		reverbHandle = BASS.BASS_ChannelSetFX(newStream, BASS.BASS_FX_DX8_REVERB, 1);
		setReverbMix(value);
	}
	
	public void setReverbMix(float fReverbMix){
		BASS_DX8_REVERB reverb = new BASS_DX8_REVERB();
		BASS.BASS_FXGetParameters(reverbHandle, reverb);
		// Natural log times 20: a value of 100 gives 0, and 50 gives about -13.9.
		reverb.fReverbMix = (float)Math.log(fReverbMix/100f)*20;
		BASS.BASS_FXSetParameters(reverbHandle, reverb);
	}
	
	public void removeVolume(){
		BASS.BASS_ChannelRemoveFX(channel, volumeHandle);
	}

	public void setAutowah(int newStream, float value){
		autowahHandle = BASS.BASS_ChannelSetFX(newStream, BASS_FX.BASS_FX_BFX_AUTOWAH, 1);
		setAutowahFeedback(value);
	}
	
	public void setVolume(int newStream, float value){
		volumeHandle = BASS.BASS_ChannelSetFX(newStream, BASS_FX.BASS_FX_BFX_VOLUME, 1);
		setVolumeLevel(value);
	}
	
	public void setEcho(int newStream, float value){
		echoHandle = BASS.BASS_ChannelSetFX(newStream, BASS.BASS_FX_DX8_ECHO, 1);
		setEchoWetDry(value);
	}
	
	public void setEchoWetDry(float fWetDryMix){
		BASS.BASS_DX8_ECHO echo = new BASS.BASS_DX8_ECHO();
		 BASS.BASS_FXGetParameters(echoHandle, echo);
		 echo.fWetDryMix = fWetDryMix;
			BASS.BASS_FXSetParameters(echoHandle, echo);
	}
	
	public void setVolumeLevel(float fVolume){
		BASS_BFX_VOLUME vol = new BASS_BFX_VOLUME();
		BASS.BASS_FXGetParameters(volumeHandle, vol);
	    // A value of 0 gives 1.0, 50 gives 1.5 and -100 gives 0.
	    vol.fVolume = 1 + fVolume/100f;
	    BASS.BASS_FXSetParameters(volumeHandle, vol);
	}
	
	public void setTempoPitch(int value,int newStream){
		// Maps 0..100 to -12..+12: 0 gives -12, 50 gives 0 and 100 gives +12.
		BASS.BASS_ChannelSetAttribute(newStream, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, value*6f/25f-12f);
	}
	
	public void setTempo(int newStream,int value){
		// The speed shown for the bar (0.3x at 0, 1x at 50, 3x at 100) as a percentage change.
		BASS.BASS_ChannelSetAttribute(newStream, BASS_FX.BASS_ATTRIB_TEMPO, (EqualizerEffSecondFragment.progressToMultiplier(value)-1)*100);
	}
	
	/**
	 * Fixed parameters at priority 3; there is no setter to change them later.
	 */
	public void setDamp(int newStream){
		 dampHandle = BASS.BASS_ChannelSetFX(newStream, BASS_FX.BASS_FX_BFX_DAMP, 3);    
		 BASS_BFX_DAMP damp = new BASS_BFX_DAMP(); 
	     damp.fTarget = .92f;
	     damp.fQuiet = .02f;
	     damp.fRate = .01f;
	     damp.fGain = 1.00f;
	     damp.fDelay = .2f;
	     damp.lChannel = BASS_FX.BASS_BFX_CHANALL; // apply to all channels       
	     BASS.BASS_FXSetParameters(dampHandle, damp);
	}
	
	/**
	 * Gain uses the same conversion as the EQ bands; a shelf at 150 Hz with slope 0.5.
	 */
	public void setLowShelf(int newStream, float value){
		lowShelfHandle = BASS.BASS_ChannelSetFX(newStream, BASS_FX.BASS_FX_BFX_BQF, 1);
		BASS_BFX_BQF bqf = new BASS_BFX_BQF();
		bqf.lFilter = BASS_FX.BASS_BFX_BQF_LOWSHELF;
		bqf.fCenter = 150f;
		bqf.fGain = EqualizerBandsFragment.progressToGain(value);
		bqf.fS = 1f / 2f;
		bqf.lChannel = BASS_FX.BASS_BFX_CHANALL; // apply to all channels
		BASS.BASS_FXSetParameters(lowShelfHandle, bqf);
	}
	
	/**
	 * Same as the low shelf, but at 7000 Hz; both use a new BQF effect, each with its own handle.
	 */
	public void setHighShelf(int newStream, float value){
		highShelfHandle = BASS.BASS_ChannelSetFX(newStream, BASS_FX.BASS_FX_BFX_BQF, 1);
		BASS_BFX_BQF bqf1 = new BASS_BFX_BQF();
		bqf1.lFilter = BASS_FX.BASS_BFX_BQF_HIGHSHELF;
		bqf1.fCenter = 7000f;
		bqf1.fGain = EqualizerBandsFragment.progressToGain(value);
		bqf1.fS = 1f / 2f;
		bqf1.lChannel = BASS_FX.BASS_BFX_CHANALL; // apply to all channels
		BASS.BASS_FXSetParameters(highShelfHandle, bqf1);
	}
	
	/**
	 * Like the other remove methods, this removes from `channel`, while the set methods add to
	 * whatever stream they are given.
	 */
	public void removeLowShelf(){
		BASS.BASS_ChannelRemoveFX(channel, lowShelfHandle);
	}
	
	public void removeHighShelf(){
		BASS.BASS_ChannelRemoveFX(channel, highShelfHandle);
	}
	
	public void removeReverb(){
		BASS.BASS_ChannelRemoveFX(channel, reverbHandle);
	}
	
	public void removeDamp(){
		BASS.BASS_ChannelRemoveFX(channel, dampHandle);
	}
	
	public void removeFlanger(){
		BASS.BASS_ChannelRemoveFX(channel, flangerHandle);
	}
	
	public void removeAutowah(){
		BASS.BASS_ChannelRemoveFX(channel, autowahHandle);
	}
	
	public void removeEcho(){
		BASS.BASS_ChannelRemoveFX(channel, echoHandle);
	}
	
	public void setHighShelfGain(float value){
		BASS_BFX_BQF bqf1 = new BASS_BFX_BQF();
		// Current parameters are read first, so only the gain changes and filter type, centre and
		// slope stay.
		BASS.BASS_FXGetParameters(highShelfHandle, bqf1);
		bqf1.fGain = EqualizerBandsFragment.progressToGain(value);
		BASS.BASS_FXSetParameters(highShelfHandle, bqf1);
	}
	
	public void setLowShelfGain(float value){
		BASS_BFX_BQF bqf = new BASS_BFX_BQF();
		BASS.BASS_FXGetParameters(lowShelfHandle, bqf);
		bqf.fGain = EqualizerBandsFragment.progressToGain(value);
		BASS.BASS_FXSetParameters(lowShelfHandle, bqf);
	}

	public void setAutowahFeedback(float fFeedback){
		BASS_BFX_AUTOWAH autowah = new BASS_BFX_AUTOWAH();
		BASS.BASS_FXGetParameters(autowahHandle, autowah);
	    // Maps 0..100 to -1.01..0.99; 50 gives -0.01.
	    autowah.fFeedback = fFeedback / 50f - 1.01f;
	    BASS.BASS_FXSetParameters(autowahHandle, autowah);
	}
	
	public void setCompressor(int newStream, float value) {
		// Priority 2; gain is 7 minus a tenth of the value, so 0 gives 7 and 70 gives 0.
		compressorHandle = BASS.BASS_ChannelSetFX(newStream, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 2);
		BASS_BFX_COMPRESSOR2 compressor2 = new BASS_BFX_COMPRESSOR2();
		BASS.BASS_FXGetParameters(compressorHandle, compressor2);
		compressor2.fAttack = 5f;
		compressor2.fRelease = 300f;
		compressor2.fThreshold = -20f;
		compressor2.fGain = 7f - (value / 10f);
		BASS.BASS_FXSetParameters(compressorHandle, compressor2);
	}

	public void removeCompressor(){
		BASS.BASS_ChannelRemoveFX(channel, compressorHandle);
	}
	
	public void setCompressorGain(float value){
		BASS_BFX_COMPRESSOR2 compressor2 = new BASS_BFX_COMPRESSOR2();
		BASS.BASS_FXGetParameters(compressorHandle, compressor2);
		compressor2.fGain = 7f - value / 10f;
		BASS.BASS_FXSetParameters(compressorHandle, compressor2);
	}
	
	public void setEqualizerBand(int value, int bandNumber) {
		BASS_BFX_PEAKEQ peakEq = new BASS_BFX_PEAKEQ();
        // The band must be set before the read, so the parameters of that band are fetched and its
        // centre and bandwidth are kept.
        peakEq.lBand = bandNumber;
        BASS.BASS_FXGetParameters(peakEqHandle, peakEq);
        peakEq.fGain = EqualizerBandsFragment.progressToGain(value);
        BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
	}
	
	public void setPan(int value, int newStream){
		// Maps 0..100 to -1..1: 0 is full left, 50 is centre, 100 is full right.
		float val=value/50f-1f;
	    BASS.BASS_ChannelSetAttribute(newStream, BASS.BASS_ATTRIB_PAN,val);
	}
	
	public void setFlanger(int newStream){
		flangerHandle = BASS.BASS_ChannelSetFX(newStream, BASS.BASS_FX_DX8_FLANGER, 1);
		// Depth is fixed at 20 when the flanger is added; other flanger parameters keep the values
		// read back from the effect.
		setFlangerDepth(20);
	}
	
	public void setFlangerDepth(int value){
		BASS_DX8_FLANGER flanger = new BASS_DX8_FLANGER();
	    BASS.BASS_FXGetParameters(flangerHandle, flanger);
	    flanger.fDepth = value; 	  
	    BASS.BASS_FXSetParameters(flangerHandle, flanger);
	}

	public void setLowBandsWidth(float value){
		// Covers bands 0 to 4, the same bands applyEqualizer widens from checks[0].
		for(int i = 0; i < 5; i++){
			BASS_BFX_PEAKEQ peakEq = new BASS_BFX_PEAKEQ();
	        peakEq.lBand = i;
	        BASS.BASS_FXGetParameters(peakEqHandle, peakEq);
	        peakEq.fBandwidth = 0.4f*toBandwidth(value);
	        BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		}
	}
	
	private static float toBandwidth(float progress) {
		// A progress of 0 gives 1 and 33 gives 2; the callers multiply the result by 0.4.
		return 1f + progress/33f;
	}

	public void setHighBandsWidth(float value){
		// Covers bands 12 to 14, the same bands applyEqualizer widens from checks[1].
		for(int i = 12; i < 15; i++){
			BASS_BFX_PEAKEQ peakEq = new BASS_BFX_PEAKEQ();
	        peakEq.lBand = i;
	        BASS.BASS_FXGetParameters(peakEqHandle, peakEq);
	        peakEq.fBandwidth = 0.4f*toBandwidth(value);
	        BASS.BASS_FXSetParameters(peakEqHandle, peakEq);
		}
	}
	
	/**
	 * Truncates any existing file. On failure it reports to the listener and returns null, and the
	 * caller then streams without caching.
	 */
	private FileChannel openOutputChannel(File file) {
		FileChannel fileChannel;
		try {
			fileChannel = new FileOutputStream(file, false).getChannel();
		} catch (IOException e) {
			DebugLog.log("open channel failed " + e.getMessage());
			if (listener != null) {
				listener.onError(e.getMessage());
			}
			e.printStackTrace();
			fileChannel = null;
		}
		return fileChannel;
	}
	
	// streams the audio from its URL, writing the downloaded data to a cache file
	public int cacheAudio(final Audio audio,boolean full, boolean usePlugin) throws IOException {
		final File dest = new File(AudioFileUtils.buildTrackFilePath(audio, full));
		final String path = audio.getPath();
		
		// The counter wraps to 0 instead of overflowing past Integer.MAX_VALUE.
		final int _requestId;
		synchronized(lock) {
			if (requestId==Integer.MAX_VALUE) 
				_requestId=requestId=0;
			else
				_requestId=++requestId;
		}
		
		FileChannel cha = openOutputChannel(dest);		
		final FileChannel fc=cha;
		
		int ret = 0;
		
		// A null proc means BASS streams the URL with nothing written to disk.
		final DOWNLOADPROC proc;
		if(cha!=null)
			proc= new DOWNLOADPROC() {
			// Guards cancel so the file is deleted and the channel closed only once.
			private volatile boolean closed;
			private void cancel() {				
				if(!closed)
				{
					dest.delete(); // cancelled, delete the file
					closed=true;
					try {
						fc.close();
					} catch (IOException ex) {}
				}
			}
			
			@Override
			public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {

				try {
					// `user` is the request number given at stream creation; once a newer request
					// exists, this download deletes its file.
					if (requestId != (Integer) user) {
						cancel();
					} else if (fc.isOpen()) {
						if (buffer != null) // data to write...
							fc.write(buffer);
						else
						{
							// A null buffer marks the end of the download. The file is kept, and
							// the listener is told, only if the bytes written reached the file
							// length. Otherwise the partial file is deleted.
							if(fileLength == 0 || fc.size() < fileLength)
								cancel();
							else {
								// Stops getLoadPercent from reporting a buffer for a finished
								// download.
								ended = true;
								if (listener != null)
									listener.onTrackDownloaded(dest.getAbsolutePath(), audio);
							}
							// Closes the channel after a kept download; after a cancel it is
							// already closed, and closing again does nothing.
							fc.close();
						}					
					} 
				} catch (IOException e) {
					// Any write or size failure deletes the partial file.
					cancel();
				}
			}
		}; else proc=null;
		
		if (usePlugin) {
			// The request number passed as user is the value the download callback checks.
			int cha2 = BASS.BASS_StreamCreateURL(path, 0, 2097168, proc, _requestId);
			if (cha2 == 0) {
				// On failure the empty cache file is deleted and its channel closed before the
				// error is thrown.
				dest.delete(); 
				if(cha!=null){
				try {
					cha.close();
				} catch (IOException ex) {}
				}
				throwBassError();
			} else {
				ret = BASS_FX.BASS_FX_TempoCreate(cha2, 65552);
				if (ret == 0) {
					dest.delete(); 
					if(cha!=null){
					try {
						cha.close();
					} catch (IOException ex) {}
					}
					try { throwBassError(); } finally { stopAndFree(cha2); }
				}
			}
		} else {
			ret = BASS.BASS_StreamCreateURL(path, 0, 0, proc, _requestId);
			if (ret == 0) {
				dest.delete(); 
				if(cha!=null){
				try {
					cha.close();
				} catch (IOException ex) {}
				}
				throwBassError();
			}
		}
		
		synchronized (lock) {
			// A newer request may have started during stream creation; if so this stream is freed,
			// its file deleted and an exception thrown in place of a stale handle.
			if(_requestId != requestId)
			{
				if (ret != 0) {
					stopAndFree(ret);
					dest.delete();
					if(cha!=null)
					try {
						cha.close();
					} catch (IOException ex) {
					}
				}
				throw new IOException("This is not current request");
			}
			return ret;
		}
	}
	
	/**
	 * Truncated to whole seconds.
	 */
	public int getPosition() {
    	return (int) BASS.BASS_ChannelBytes2Seconds(channel, BASS.BASS_ChannelGetPosition(channel, BASS.BASS_POS_BYTE));
    }
    
	public void setPosition(final float sec) {
    	BASS.BASS_ChannelSetPosition(channel, BASS.BASS_ChannelSeconds2Bytes(channel, sec), BASS.BASS_POS_BYTE);
    }

	/**
	 * Must run before a cached download finishes: until it sets fileLength, the end-of-download
	 * check sees 0 and deletes the file. Also gives URL streams their duration, sync and effects,
	 * which the URL loaders don't set.
	 */
	public void onStreamReady(int stream) {
		final long fileLen = BASS.BASS_StreamGetFilePosition(stream, BASS.BASS_FILEPOS_END);
		
		int dur = (int) BASS.BASS_ChannelBytes2Seconds(stream, BASS.BASS_ChannelGetLength(stream, BASS.BASS_POS_BYTE));		
		BASS_CHANNELINFO info = new BASS_CHANNELINFO();
		BASS.BASS_ChannelGetInfo(stream, info);
		this.fileLength=fileLen;
		this.duration = dur;
		if(dur!=0)
			this.progress = Math.round(fileLen / (125f * dur));
		else
			this.progress = 0;
		this.sampleRate = info.freq;
		// Here the listener fires at BASS's own end of stream, with no lead time.
		BASS.BASS_ChannelSetSync(stream, BASS.BASS_SYNC_END, 0, syncProc, requestId); // playback has ended
		applyEffects(stream);
	}
	
	/**
	 * Same request scheme as cacheAudio, but with no download callback, so nothing is cached.
	 */
	public int loadUrl(String path,boolean usePlugin) throws IOException {
		int ret = 0;
		final int _requestId;
		synchronized(lock) {
			if (requestId==Integer.MAX_VALUE) 
				_requestId=requestId=0;
			else
				_requestId=++requestId;
		}
		
		if (usePlugin) {
			int cha = BASS.BASS_StreamCreateURL(path, 0, 2097168, null,_requestId);
			if (cha == 0) {
				throwBassError();
			} else {
				ret = BASS_FX.BASS_FX_TempoCreate(cha, 65552);
				if (ret == 0) {
					try { throwBassError(); } finally { stopAndFree(cha); }
				}
			}
		} else {
			ret = BASS.BASS_StreamCreateURL(path, 0, 0, null,_requestId);
			if (ret == 0) {
				throwBassError();
			}
		}
		synchronized(lock) {
			if(_requestId != requestId)
			{
				if (ret != 0) {
					stopAndFree(ret);
				}
				throw new IOException("This is not current request");
			}
		}
		return ret;
	}
	
	public void play() 
	{
		BASS.BASS_ChannelPlay(channel, false);
	}
	
	public void pause() 
	{
		BASS.BASS_ChannelPause(channel);
	}
	
	
	/**
	 * Slides the volume to 0 over 450 ms, then pauses if no fadeIn came in between; the volume
	 * stays at 0 until fadeIn raises it.
	 */
	public void fadeOut() 
	{
		fadingOut=true;
		BASS.BASS_ChannelSetSync(channel,BASS.BASS_SYNC_SLIDE,1,new SYNCPROC() {
			
			@Override
			public void SYNCPROC(int handle, int channel, int data, Object user) {
				BASS.BASS_ChannelRemoveSync(channel, handle);
				if(fadingOut) {
					BASS.BASS_ChannelPause(StreamPlayer.this.channel);
					fadingOut=false;
				}
			}
		}, 666); 
		BASS.BASS_ChannelSlideAttribute(channel,BASS.BASS_ATTRIB_VOL,0,450);
	}

	/**
	 * Clears fadingOut before playing, so a fade-out sync still pending won't pause the channel.
	 */
	public void fadeIn()
	{
		fadingOut = false;
		BASS.BASS_ChannelPlay(channel, false);
		BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_SLIDE, 2, new SYNCPROC() {

			@Override
			public void SYNCPROC(int handle, int channel, int data, Object user) {
				BASS.BASS_ChannelRemoveSync(channel, handle);
			}
		}, 777);
		BASS.BASS_ChannelSlideAttribute(channel,BASS.BASS_ATTRIB_VOL, 1,450);
	}

	/**
	 * Like fadeOut but over 1800 ms; the channel is paused, not stopped or freed.
	 */
	public void fadeOutAndStop()
	{
		fadingOut=true;
		BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_SLIDE, 0, new SYNCPROC() {

			@Override
			public void SYNCPROC(int handle, int channel, int data, Object user) {
				BASS.BASS_ChannelRemoveSync(channel, handle);
				if(fadingOut) {
					BASS.BASS_ChannelPause(StreamPlayer.this.channel);
					fadingOut=false;
				}
			}
		}, requestId);
		BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 0, 1800);
	}
	/**
	 * Creates a Handler on the calling thread, which therefore needs a Looper. `channel` is read
	 * when the runnable runs, so a channel swapped in during the 800 ms is the one that gets slid.
	 */
	public void startFadeInAfterDelay() {
		BASS.BASS_ChannelSetAttribute(channel, BASS.BASS_ATTRIB_VOL, 0.05f);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				BASS.BASS_ChannelSlideAttribute(channel, BASS.BASS_ATTRIB_VOL, 1, 800);
			}
		}, 800);
	}
    
    /**
     * Frees the BASS output and every plugin; existing handles are unusable afterwards.
     */
    public void release()
    {
    	BASS.BASS_Free();
        BASS.BASS_PluginFree(0);
    }
     
	/**
	 * A handle may come from a stream or a module load, so a failed stream free falls back to a
	 * module free.
	 */
	public static void stopAndFree(Integer handle) {
		BASS.BASS_ChannelStop(handle);
		if (!BASS.BASS_StreamFree(handle))
			BASS.BASS_MusicFree(handle);
	}
	
	/**
	 * Frees the handle and clears the download state, so getLoadPercent returns 0 until the next
	 * onStreamReady.
	 */
	public void resetStream(int h) {
		stopAndFree(h);
		ended = false;
		fileLength = 0;
		progress = 0;
		sampleRate = 0;
	}
}
