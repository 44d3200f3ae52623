/*
 * Stand-in for the native BASS audio engine (BASS 2.4 Java API): no native code, no sound.
 *
 * It keeps what the player's callers rely on: a table of channel handles whose length comes from
 * the real file (read with jaudiotagger) or the downloaded stream, a clock that moves the position
 * of a playing channel with wall time, attribute slides that reach their target, and POS, END and
 * SLIDE syncs fired from a daemon ticker thread. URL streams download on their own thread and hand
 * each chunk to the DOWNLOADPROC. Only the members the app calls are here; the constant values are
 * this stand-in's own. Errors are kept per thread, as BASS_ErrorGetCode reports them.
 */
package com.un4seen.bass;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BASS {

	/** Position mode: bytes. 0, as PlaybackStarter passes the literal 0 where StreamPlayer names it. */
	public static final int BASS_POS_BYTE = 0;

	public static final int BASS_SYNC_POS = 1;
	public static final int BASS_SYNC_END = 2;
	public static final int BASS_SYNC_SLIDE = 3;

	public static final int BASS_ATTRIB_VOL = 1;
	public static final int BASS_ATTRIB_PAN = 2;

	public static final int BASS_FILEPOS_END = 1;
	public static final int BASS_FILEPOS_BUFFER = 2;

	public static final int BASS_FX_DX8_ECHO = 1;
	public static final int BASS_FX_DX8_FLANGER = 2;
	public static final int BASS_FX_DX8_REVERB = 3;

	/** ChannelGetData flag: FFT data; the low bits give the FFT size, half of it float values. */
	static final int DATA_FFT = 0x80000000;
	public static final int BASS_DATA_FFT1024 = DATA_FFT | 1024;

	public static final int BASS_ERROR_MEM = 1;
	public static final int BASS_ERROR_FILEOPEN = 2;
	public static final int BASS_ERROR_DRIVER = 3;
	public static final int BASS_ERROR_BUFLOST = 4;
	public static final int BASS_ERROR_HANDLE = 5;
	public static final int BASS_ERROR_FORMAT = 6;
	public static final int BASS_ERROR_POSITION = 7;
	public static final int BASS_ERROR_INIT = 8;
	public static final int BASS_ERROR_START = 9;
	public static final int BASS_ERROR_ALREADY = 10;
	public static final int BASS_ERROR_NOCHAN = 11;
	public static final int BASS_ERROR_ILLTYPE = 12;
	public static final int BASS_ERROR_ILLPARAM = 13;
	public static final int BASS_ERROR_NO3D = 14;
	public static final int BASS_ERROR_NOEAX = 15;
	public static final int BASS_ERROR_DEVICE = 16;
	public static final int BASS_ERROR_NOPLAY = 17;
	public static final int BASS_ERROR_FREQ = 18;
	public static final int BASS_ERROR_NOTFILE = 19;
	public static final int BASS_ERROR_NOHW = 20;
	public static final int BASS_ERROR_EMPTY = 21;
	public static final int BASS_ERROR_NONET = 22;
	public static final int BASS_ERROR_CREATE = 23;
	public static final int BASS_ERROR_NOFX = 24;
	public static final int BASS_ERROR_NOTAVAIL = 25;
	public static final int BASS_ERROR_DECODE = 26;
	public static final int BASS_ERROR_DX = 27;
	public static final int BASS_ERROR_TIMEOUT = 28;
	public static final int BASS_ERROR_FILEFORM = 29;
	public static final int BASS_ERROR_SPEAKER = 30;
	public static final int BASS_ERROR_VERSION = 31;
	public static final int BASS_ERROR_CODEC = 32;
	public static final int BASS_ERROR_ENDED = 33;
	public static final int BASS_ERROR_BUSY = 34;

	/**
	 * Stream flag bit for a decoding channel (one that is read, not played). It is the bit shared by
	 * the flags of every channel the callers wrap in a tempo stream.
	 */
	static final int DECODE = 0x200000;

	/** Bytes per second of every channel; both conversions use it. */
	static final long BYTES_PER_SECOND = 176400;
	/** Bit rate assumed for a URL stream whose data can't be read: 128 kbit/s. */
	static final long ASSUMED_BYTES_PER_SECOND_OF_DATA = 16000;
	static final int TICK_MS = 25;
	static final int NET_TIMEOUT_MS = 15000;

	public static class BASS_CHANNELINFO {
		public int freq;
	}

	public static class BASS_DX8_REVERB {
		public float fReverbMix;
	}

	public static class BASS_DX8_ECHO {
		public float fWetDryMix;
	}

	public static class BASS_DX8_FLANGER {
		public float fDepth;
	}

	public interface SYNCPROC {
		/** handle is the sync, channel the channel it was set on. */
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public interface DOWNLOADPROC {
		/** Called with each downloaded chunk, then once with a null buffer at the end. */
		void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
	}

	// ---- engine state (guarded by BASS.class) ----

	static final int STOPPED = 0, PLAYING = 1, PAUSED = 2;

	static final class Slide {
		final float from, to;
		final long start, end;

		Slide(float from, float to, long start, long end) {
			this.from = from;
			this.to = to;
			this.start = start;
			this.end = end;
		}
	}

	static final class Sync {
		final int id, type;
		final long param;
		final SYNCPROC proc;
		final Object user;
		final Channel channel;

		Sync(int id, int type, long param, SYNCPROC proc, Object user, Channel channel) {
			this.id = id;
			this.type = type;
			this.param = param;
			this.proc = proc;
			this.user = user;
			this.channel = channel;
		}
	}

	static final class Fx {
		final int channel, type;
		/** Parameters as last set, keyed by band (the lBand field, 0 where there is none). */
		final Map<Integer, Object> params = new HashMap<>();

		Fx(int channel, int type) {
			this.channel = channel;
			this.type = type;
		}
	}

	static final class Channel {
		int handle;
		/** A path or URL; null for a tempo stream, whose source is {@link #src}. */
		final String source;
		final Channel src;
		final boolean decode;
		/** Length in bytes, file size and sample rate; a tempo stream reads these from src. */
		double length;
		long fileSize;
		int freq = 44100;
		Download download;
		double pos;
		/** System.nanoTime() up to which pos has been advanced. */
		long stamp = System.nanoTime();
		int state = STOPPED;
		final Map<Integer, Float> attribs = new HashMap<>();
		final Map<Integer, Slide> slides = new HashMap<>();
		final List<Sync> syncs = new ArrayList<>();

		Channel(String source, Channel src, boolean decode) {
			this.source = source;
			this.src = src;
			this.decode = decode;
			attribs.put(BASS_ATTRIB_VOL, 1f);
			attribs.put(BASS_ATTRIB_PAN, 0f);
			if (src != null) {
				attribs.put(BASS_FX.BASS_ATTRIB_TEMPO, 0f);
				attribs.put(BASS_FX.BASS_ATTRIB_TEMPO_PITCH, 0f);
			}
		}

		/** The channel holding the file data: the source of a tempo stream, else itself. */
		Channel media() {
			return src != null ? src.media() : this;
		}

		float attrib(int attrib, long now) {
			Slide s = slides.get(attrib);
			if (s == null)
				return attribs.get(attrib);
			return now >= s.end ? s.to : s.from + (s.to - s.from) * (now - s.start) / (float) (s.end - s.start);
		}

		/** The bytes that can be played: all of them, or the downloaded share of a URL stream. */
		double available() {
			Channel m = media();
			Download d = m.download;
			if (d == null || d.done)
				return m.length;
			return d.total > 0 ? m.length * Math.min(1.0, d.received / (double) d.total) : m.length;
		}

		boolean complete() {
			Download d = media().download;
			return d == null || d.done;
		}
	}

	/** A sync due to fire, with its data value. */
	static final class Event {
		final Sync sync;
		final int data;

		Event(Sync sync, int data) {
			this.sync = sync;
			this.data = data;
		}
	}

	static final Map<Integer, Channel> channels = new HashMap<>();
	static final Map<Integer, Fx> effects = new HashMap<>();
	/** Syncs that came due, fired by the ticker outside the lock. */
	static final List<Event> pending = new ArrayList<>();
	private static int nextHandle = 1;
	private static final ThreadLocal<Integer> lastError = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};

	/** jaudiotagger logs every chunk it reads; only its warnings are kept (held, so it stays set). */
	static final java.util.logging.Logger TAG_LOG = java.util.logging.Logger.getLogger("org.jaudiotagger");

	static {
		TAG_LOG.setLevel(java.util.logging.Level.WARNING);
		Thread ticker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(TICK_MS);
					} catch (InterruptedException e) {
						return;
					}
					tick();
				}
			}
		}, "BASS stand-in ticker");
		ticker.setDaemon(true);
		ticker.start();
	}

	static synchronized int newHandle() {
		int h = nextHandle++;
		if (nextHandle <= 0)
			nextHandle = 1;
		return h;
	}

	static <T> T ok(T value) {
		lastError.set(0);
		return value;
	}

	static <T> T fail(int error, T value) {
		lastError.set(error);
		return value;
	}

	static synchronized int add(Channel c) {
		c.handle = newHandle();
		channels.put(c.handle, c);
		return ok(c.handle);
	}

	/** Moves a playing channel's clock to now, queueing the POS and END syncs it passes. */
	static void advance(Channel c, long now) {
		if (c.state == PLAYING) {
			double rate = c.src != null ? Math.max(0.05, 1 + c.attrib(BASS_FX.BASS_ATTRIB_TEMPO, now) / 100.0) : 1;
			double from = c.pos;
			double to = Math.min(Math.max(from, c.available()), from + (now - c.stamp) / 1e9 * BYTES_PER_SECOND * rate);
			for (Sync s : c.syncs)
				if (s.type == BASS_SYNC_POS && from < s.param && s.param <= to)
					pending.add(new Event(s, 0));
			c.pos = to;
			if (c.complete() && c.pos >= c.media().length) {
				c.state = STOPPED;
				for (Sync s : c.syncs)
					if (s.type == BASS_SYNC_END)
						pending.add(new Event(s, 0));
			}
		}
		c.stamp = now;
		for (Iterator<Map.Entry<Integer, Slide>> it = c.slides.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Slide> e = it.next();
			if (now >= e.getValue().end) {
				c.attribs.put(e.getKey(), e.getValue().to);
				it.remove();
				for (Sync s : c.syncs)
					if (s.type == BASS_SYNC_SLIDE)
						pending.add(new Event(s, e.getKey()));
			}
		}
	}

	/** One clock step: advances every channel, then fires the due syncs off the lock. */
	static void tick() {
		List<Event> due;
		synchronized (BASS.class) {
			long now = System.nanoTime();
			for (Channel c : channels.values())
				advance(c, now);
			due = new ArrayList<>(pending);
			pending.clear();
		}
		for (Event e : due) {
			synchronized (BASS.class) {
				// an earlier proc may have removed the sync or freed its channel
				if (!e.sync.channel.syncs.contains(e.sync))
					continue;
			}
			try {
				e.sync.proc.SYNCPROC(e.sync.id, e.sync.channel.handle, e.data, e.sync.user);
			} catch (RuntimeException | Error ex) {
				ex.printStackTrace(); // the ticker keeps running
			}
		}
	}

	static Channel channel(int handle) {
		Channel c = channels.get(handle);
		if (c == null)
			lastError.set(BASS_ERROR_HANDLE);
		return c;
	}

	/** Reads the file's audio header, by extension first and then by content; null if neither can. */
	static AudioHeader header(File file) {
		try {
			return AudioFileIO.read(file).getAudioHeader();
		} catch (Exception | LinkageError e) {
			try {
				return AudioFileIO.readMagic(file).getAudioHeader();
			} catch (Exception | LinkageError e2) {
				return null;
			}
		}
	}

	/** The header's duration in seconds: the precise one, the whole seconds, or data size / bit rate. */
	static double seconds(AudioHeader h, long fileSize) {
		double s = h.getPreciseTrackLength();
		if (s <= 0)
			s = h.getTrackLength();
		if (s <= 0 && h.getBitRateAsNumber() > 0)
			s = fileSize * 8.0 / (h.getBitRateAsNumber() * 1000.0);
		return s;
	}

	/** Sets the length, file size and rate from the header; false if it gives no duration. */
	static boolean describe(Channel c, AudioHeader h, long fileSize) {
		double s = h == null ? 0 : seconds(h, fileSize);
		if (s <= 0)
			return false;
		c.length = s * BYTES_PER_SECOND;
		if (h.getSampleRateAsNumber() > 0)
			c.freq = h.getSampleRateAsNumber();
		return true;
	}

	// ---- setup ----

	public static boolean BASS_Init(int device, int freq, int flags) {
		return ok(true);
	}

	public static boolean BASS_SetConfig(int option, int value) {
		return ok(true);
	}

	public static int BASS_PluginLoad(String file, int flags) {
		return ok(newHandle());
	}

	public static boolean BASS_PluginFree(int handle) {
		return ok(true);
	}

	/** Frees every channel and effect; their handles are invalid afterwards. */
	public static synchronized boolean BASS_Free() {
		for (Channel c : new ArrayList<>(channels.values()))
			free(c);
		effects.clear();
		return ok(true);
	}

	public static boolean BASS_RecordInit(int device) {
		return ok(true);
	}

	public static boolean BASS_RecordFree() {
		return ok(true);
	}

	public static int BASS_ErrorGetCode() {
		return lastError.get();
	}

	// ---- streams ----

	/** A stream of the whole file (offset and length are not used). */
	public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
		File f = new File(file);
		if (!f.isFile() || !f.canRead())
			return fail(BASS_ERROR_FILEOPEN, 0);
		AudioHeader h = header(f);
		Channel c = new Channel(file, null, (flags & DECODE) != 0);
		c.fileSize = f.length();
		if (!describe(c, h, c.fileSize))
			return fail(BASS_ERROR_FILEFORM, 0);
		return add(c);
	}

	/** The stand-in reads no tracker modules: every file fails. */
	public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
		return fail(new File(file).isFile() ? BASS_ERROR_FILEFORM : BASS_ERROR_FILEOPEN, 0);
	}

	/** No music handle is ever made, so there is none to free. */
	public static boolean BASS_MusicFree(int handle) {
		return fail(BASS_ERROR_HANDLE, false);
	}

	/**
	 * Connects at once (so a URL that can't be opened gives 0 and the Content-Length is known when
	 * the handle is returned); the body is read on a thread of its own once the stream (or the tempo
	 * stream wrapping it) is first played, as playback asks for data.
	 */
	public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(NET_TIMEOUT_MS);
			conn.setReadTimeout(NET_TIMEOUT_MS);
			if (offset > 0)
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			if (conn.getResponseCode() / 100 != 2) {
				conn.disconnect();
				return fail(BASS_ERROR_FILEOPEN, 0);
			}
		} catch (SocketTimeoutException e) {
			return fail(BASS_ERROR_TIMEOUT, 0);
		} catch (IOException | RuntimeException e) {
			return fail(BASS_ERROR_FILEOPEN, 0);
		}
		Channel c = new Channel(url, null, (flags & DECODE) != 0);
		Download d = new Download(c, conn, proc, user);
		c.download = d;
		d.total = conn.getContentLengthLong();
		c.length = Math.max(0, d.total) * (double) BYTES_PER_SECOND / ASSUMED_BYTES_PER_SECOND_OF_DATA;
		return add(c);
	}

	/** The body of a URL stream, read on its own thread. */
	static final class Download implements Runnable {
		final Channel channel;
		final HttpURLConnection conn;
		final DOWNLOADPROC proc;
		final Object user;
		/** Content-Length, or -1 until the end when there is none. */
		volatile long total;
		volatile long received;
		volatile boolean started, done, cancelled;

		Download(Channel channel, HttpURLConnection conn, DOWNLOADPROC proc, Object user) {
			this.channel = channel;
			this.conn = conn;
			this.proc = proc;
			this.user = user;
		}

		void start() {
			if (!started) {
				started = true;
				Thread t = new Thread(this, "BASS stand-in download");
				t.setDaemon(true);
				t.start();
			}
		}

		void cancel() {
			cancelled = true;
			if (!started)
				conn.disconnect();
		}

		@Override
		public void run() {
			String name = new File(conn.getURL().getPath()).getName();
			File tmp = null;
			try {
				tmp = File.createTempFile("bass", name.contains(".") ? name.substring(name.lastIndexOf('.')) : null);
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
					byte[] b = new byte[16384];
					int n;
					while (!cancelled && (n = in.read(b)) > 0) {
						out.write(b, 0, n);
						synchronized (BASS.class) {
							received += n;
							if (total < 0)
								channel.length = received * (double) BYTES_PER_SECOND / ASSUMED_BYTES_PER_SECOND_OF_DATA;
						}
						if (proc != null && !cancelled) {
							ByteBuffer buf = ByteBuffer.allocateDirect(n);
							buf.put(b, 0, n).flip();
							proc.DOWNLOADPROC(buf, n, user);
						}
					}
				}
			} catch (IOException e) {
				// the stream ends with what was received
			} finally {
				conn.disconnect();
			}
			if (!cancelled) {
				AudioHeader h = tmp != null && received > 0 ? header(tmp) : null;
				synchronized (BASS.class) {
					if (!describe(channel, h, received) && total > 0 && received < total)
						channel.length = channel.length * received / total;
					if (total < 0)
						total = received;
					done = true;
				}
				if (proc != null && !cancelled)
					proc.DOWNLOADPROC(null, 0, user);
			}
			if (tmp != null)
				tmp.delete();
		}
	}

	public static synchronized long BASS_StreamGetFilePosition(int handle, int mode) {
		Channel c = channel(handle);
		if (c == null)
			return -1;
		Channel m = c.media();
		Download d = m.download;
		if (mode == BASS_FILEPOS_END)
			return ok(d == null ? m.fileSize : d.total >= 0 ? d.total : d.received);
		if (mode == BASS_FILEPOS_BUFFER)
			return ok(d == null ? m.fileSize : d.received);
		return fail(BASS_ERROR_ILLTYPE, -1L);
	}

	static void free(Channel c) {
		channels.remove(c.handle);
		c.state = STOPPED;
		c.syncs.clear();
		for (Iterator<Fx> it = effects.values().iterator(); it.hasNext();)
			if (it.next().channel == c.handle)
				it.remove();
		if (c.download != null)
			c.download.cancel();
		// a tempo stream frees its source with it
		if (c.src != null && channels.get(c.src.handle) == c.src)
			free(c.src);
	}

	public static synchronized boolean BASS_StreamFree(int handle) {
		Channel c = channel(handle);
		if (c == null)
			return false;
		free(c);
		return ok(true);
	}

	// ---- transport and position ----

	public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
		Channel c = channel(handle);
		if (c == null)
			return false;
		if (c.decode)
			return fail(BASS_ERROR_DECODE, false);
		advance(c, System.nanoTime());
		if (restart)
			c.pos = 0;
		c.state = PLAYING;
		if (c.media().download != null)
			c.media().download.start();
		return ok(true);
	}

	public static synchronized boolean BASS_ChannelPause(int handle) {
		Channel c = channel(handle);
		if (c == null)
			return false;
		advance(c, System.nanoTime());
		if (c.state != PLAYING)
			return fail(c.state == PAUSED ? BASS_ERROR_ALREADY : BASS_ERROR_NOPLAY, false);
		c.state = PAUSED;
		return ok(true);
	}

	public static synchronized boolean BASS_ChannelStop(int handle) {
		Channel c = channel(handle);
		if (c == null)
			return false;
		advance(c, System.nanoTime());
		c.state = STOPPED;
		return ok(true);
	}

	public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
		Channel c = channel(handle);
		if (c == null)
			return -1;
		if (mode != BASS_POS_BYTE)
			return fail(BASS_ERROR_NOTAVAIL, -1L);
		return ok((long) c.media().length);
	}

	public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
		Channel c = channel(handle);
		if (c == null)
			return -1;
		if (mode != BASS_POS_BYTE)
			return fail(BASS_ERROR_NOTAVAIL, -1L);
		advance(c, System.nanoTime());
		return ok((long) c.pos);
	}

	/** Takes effect at once; a seek fires no POS sync it jumps over. */
	public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Channel c = channel(handle);
		if (c == null)
			return false;
		if (mode != BASS_POS_BYTE)
			return fail(BASS_ERROR_NOTAVAIL, false);
		advance(c, System.nanoTime());
		if (pos < 0 || pos > c.available())
			return fail(BASS_ERROR_POSITION, false);
		c.pos = pos;
		return ok(true);
	}

	public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
		if (channel(handle) == null)
			return -1;
		if (pos < 0)
			return fail(BASS_ERROR_ILLPARAM, -1.0);
		return ok(pos / (double) BYTES_PER_SECOND);
	}

	public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
		if (channel(handle) == null)
			return -1;
		return ok((long) (pos * BYTES_PER_SECOND));
	}

	public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Channel c = channel(handle);
		if (c == null)
			return false;
		info.freq = c.media().freq;
		return ok(true);
	}

	/** Fills the buffer from its start with zeros (no audio is decoded) and returns the byte count. */
	public static synchronized int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
		if (channel(handle) == null)
			return -1;
		int count = (length & DATA_FFT) != 0 ? (length & 0xffff) / 2 * 4 : length;
		count = Math.min(count, buffer.capacity());
		for (int i = 0; i < count; i++)
			buffer.put(i, (byte) 0);
		return ok(count);
	}

	// ---- attributes ----

	static Channel attribChannel(int handle, int attrib) {
		Channel c = channel(handle);
		if (c != null && !c.attribs.containsKey(attrib)) {
			lastError.set(BASS_ERROR_ILLTYPE);
			return null;
		}
		return c;
	}

	public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		Channel c = attribChannel(handle, attrib);
		if (c == null)
			return false;
		advance(c, System.nanoTime());
		c.slides.remove(attrib);
		c.attribs.put(attrib, value);
		return ok(true);
	}

	/** Slides from the current value to value over time ms; SLIDE syncs fire when it gets there. */
	public static synchronized boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
		Channel c = attribChannel(handle, attrib);
		if (c == null)
			return false;
		long now = System.nanoTime();
		advance(c, now);
		c.slides.put(attrib, new Slide(c.attrib(attrib, now), value, now, now + Math.max(0, time) * 1000000L));
		return ok(true);
	}

	// ---- syncs ----

	public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		Channel c = channel(handle);
		if (c == null)
			return 0;
		if (type != BASS_SYNC_POS && type != BASS_SYNC_END && type != BASS_SYNC_SLIDE)
			return fail(BASS_ERROR_ILLTYPE, 0);
		if (proc == null)
			return fail(BASS_ERROR_ILLPARAM, 0);
		Sync s = new Sync(newHandle(), type, param, proc, user, c);
		c.syncs.add(s);
		return ok(s.id);
	}

	public static synchronized boolean BASS_ChannelRemoveSync(int handle, int sync) {
		Channel c = channel(handle);
		if (c == null)
			return false;
		for (Iterator<Sync> it = c.syncs.iterator(); it.hasNext();)
			if (it.next().id == sync) {
				it.remove();
				return ok(true);
			}
		return fail(BASS_ERROR_HANDLE, false);
	}

	// ---- effects (no sound: the parameters are only kept) ----

	public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
		if (channel(handle) == null)
			return 0;
		int fx = newHandle();
		effects.put(fx, new Fx(handle, type));
		return ok(fx);
	}

	public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
		Fx f = effects.get(fx);
		if (f == null || f.channel != handle)
			return fail(BASS_ERROR_HANDLE, false);
		effects.remove(fx);
		return ok(true);
	}

	/** The band a parameter object addresses: its lBand field, or 0. */
	static int band(Object params) {
		try {
			return params.getClass().getField("lBand").getInt(params);
		} catch (ReflectiveOperationException e) {
			return 0;
		}
	}

	static void copyFields(Object from, Object to) throws ReflectiveOperationException {
		for (Field f : from.getClass().getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				f.set(to, f.get(from));
	}

	public static synchronized boolean BASS_FXSetParameters(int handle, Object params) {
		Fx f = effects.get(handle);
		if (f == null)
			return fail(BASS_ERROR_HANDLE, false);
		if (params == null)
			return fail(BASS_ERROR_ILLPARAM, false);
		try {
			Object copy = params.getClass().getDeclaredConstructor().newInstance();
			copyFields(params, copy);
			f.params.put(band(params), copy);
			return ok(true);
		} catch (ReflectiveOperationException e) {
			return fail(BASS_ERROR_ILLPARAM, false);
		}
	}

	/** Copies the parameters last set (for the band in params.lBand, if any) into params. */
	public static synchronized boolean BASS_FXGetParameters(int handle, Object params) {
		Fx f = effects.get(handle);
		if (f == null)
			return fail(BASS_ERROR_HANDLE, false);
		if (params == null)
			return fail(BASS_ERROR_ILLPARAM, false);
		Object stored = f.params.get(band(params));
		if (stored == null)
			return ok(true);
		if (stored.getClass() != params.getClass())
			return fail(BASS_ERROR_ILLPARAM, false);
		try {
			copyFields(stored, params);
			return ok(true);
		} catch (ReflectiveOperationException e) {
			return fail(BASS_ERROR_ILLPARAM, false);
		}
	}

	/**
	 * For tests: what the engine was given. Not part of the BASS API.
	 */
	public static final class Inspect {
		public static final int STOPPED = BASS.STOPPED, PLAYING = BASS.PLAYING, PAUSED = BASS.PAUSED;

		private Inspect() {
		}

		/** STOPPED, PLAYING or PAUSED; -1 for a handle that is not (or no longer) a channel. */
		public static int state(int handle) {
			synchronized (BASS.class) {
				Channel c = channels.get(handle);
				if (c == null)
					return -1;
				advance(c, System.nanoTime());
				return c.state;
			}
		}

		/** The path or URL the channel plays (a tempo stream's source's); null for no channel. */
		public static String source(int handle) {
			synchronized (BASS.class) {
				Channel c = channels.get(handle);
				return c == null ? null : c.media().source;
			}
		}

		/** The attribute's value now (part way through a slide); NaN for no channel or attribute. */
		public static float attribute(int handle, int attrib) {
			synchronized (BASS.class) {
				Channel c = channels.get(handle);
				return c == null || !c.attribs.containsKey(attrib) ? Float.NaN : c.attrib(attrib, System.nanoTime());
			}
		}

		/**
		 * A copy of the parameters last set on the channel's newest effect of this type, for the
		 * band (lBand) given, 0 for effects without bands; null if there are none.
		 */
		public static Object fxParameters(int handle, int type, int band) {
			synchronized (BASS.class) {
				Fx newest = null;
				int id = 0;
				for (Map.Entry<Integer, Fx> e : effects.entrySet())
					if (e.getValue().channel == handle && e.getValue().type == type && e.getKey() > id) {
						id = e.getKey();
						newest = e.getValue();
					}
				Object p = newest == null ? null : newest.params.get(band);
				if (p == null)
					return null;
				try {
					Object copy = p.getClass().getDeclaredConstructor().newInstance();
					copyFields(p, copy);
					return copy;
				} catch (ReflectiveOperationException e) {
					return null;
				}
			}
		}
	}
}
