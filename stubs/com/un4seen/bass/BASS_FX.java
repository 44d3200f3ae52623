/*
 * Stand-in for the native BASS_FX add-on of the BASS audio engine (BASS 2.4 Java API): no native
 * code, no sound. A tempo stream wraps a decoding channel of {@link BASS} and plays its data; its
 * TEMPO attribute speeds its clock up or down. The effect parameter classes are only kept by BASS.
 * Only the members the app calls are here; the constant values are this stand-in's own.
 */
package com.un4seen.bass;

public class BASS_FX {

	/** Tempo change in percent (0 = normal speed). */
	public static final int BASS_ATTRIB_TEMPO = 0x10000;
	/** Pitch change in semitones. */
	public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;

	public static final int BASS_FX_BFX_PEAKEQ = 0x10001;
	public static final int BASS_FX_BFX_VOLUME = 0x10002;
	public static final int BASS_FX_BFX_AUTOWAH = 0x10003;
	public static final int BASS_FX_BFX_DAMP = 0x10004;
	public static final int BASS_FX_BFX_BQF = 0x10005;
	public static final int BASS_FX_BFX_COMPRESSOR2 = 0x10006;

	/** lChannel value: every channel (all bits of the channel mask). */
	public static final int BASS_BFX_CHANALL = -1;

	public static final int BASS_BFX_BQF_LOWSHELF = 1;
	public static final int BASS_BFX_BQF_HIGHSHELF = 2;

	public static class BASS_BFX_PEAKEQ {
		public int lBand;
		public float fBandwidth;
		public float fCenter;
		public float fGain;
		public int lChannel;
	}

	public static class BASS_BFX_BQF {
		public int lFilter;
		public float fCenter;
		public float fGain;
		public float fS;
		public int lChannel;
	}

	public static class BASS_BFX_VOLUME {
		public float fVolume;
	}

	public static class BASS_BFX_DAMP {
		public float fTarget;
		public float fQuiet;
		public float fRate;
		public float fGain;
		public float fDelay;
		public int lChannel;
	}

	public static class BASS_BFX_AUTOWAH {
		public float fFeedback;
	}

	public static class BASS_BFX_COMPRESSOR2 {
		public float fGain;
		public float fThreshold;
		public float fAttack;
		public float fRelease;
	}

	/** Version 2.4, the API these signatures follow. */
	public static int BASS_FX_GetVersion() {
		return BASS.ok(0x02040000);
	}

	/**
	 * A tempo stream over the decoding channel chan; it plays the source's data and frees the source
	 * with itself.
	 */
	public static int BASS_FX_TempoCreate(int chan, int flags) {
		synchronized (BASS.class) {
			BASS.Channel src = BASS.channel(chan);
			if (src == null)
				return 0;
			if (!src.decode)
				return BASS.fail(BASS.BASS_ERROR_DECODE, 0);
			return BASS.add(new BASS.Channel(null, src, (flags & BASS.DECODE) != 0));
		}
	}
}
