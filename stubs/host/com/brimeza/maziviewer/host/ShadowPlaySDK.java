package com.brimeza.maziviewer.host;

import android.view.Surface;

import com.belsalin.playsdk.PlaySDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native decoder/renderer behind com.belsalin.playsdk.PlaySDK (libHBPlaySDK.so,
 * lib_h265d.so, libstlport_shared.so, which do not exist on this host): a Robolectric shadow of
 * PlaySDK, registered globally in robolectric.properties. Written from PlaySDK's wrapper and the
 * app's callers (Preview, Playback, VoiceTalkback) only.
 * <ul>
 * <li>The static initializer (loadLibrary, System.exit) is skipped.</li>
 * <li>Each handle keeps its own state: owner, enable flags (0x3113), play state, viewports
 * (lowest free slot), callback enable flags, buffered picture count, audio encoder.</li>
 * <li>Video arrives as a byte stream of complete JPEG pictures (SOI ... EOI) in arbitrary chunks;
 * each may carry a COM segment "ts=&lt;epoch ms&gt;". Every cut-out picture becomes the last
 * picture (snapshot2Jpeg, play timestamp, width/height from SOF0/1/2) and one buffered frame. The
 * picture-size callback fires on the first picture, on every size change, and on the first
 * picture after play resumes from pause or after a viewport is added.</li>
 * <li>A daemon task consumes about 25 buffered pictures a second while playing and fires the
 * buffer-state callbacks: changed(old, new) on each state change (0 empty, 1 suitable, 2 more),
 * almost-change(true) when fewer than 25 are left (again every second while low) and
 * almost-change(false) when more than 250 are buffered.</li>
 * <li>Audio encoder: G.711 A-law (real encode, 1 byte a sample) and G.722 (a plain 4:1 size
 * reduction); one encoded frame per input.</li>
 * </ul>
 */
@Implements(PlaySDK.class)
public class ShadowPlaySDK {
	private static final int ENABLE_DEFAULT = 0x3113;
	private static final int FORMAT_G711A = 0x41313137;
	private static final int FORMAT_G722 = 0x48323237;
	private static final int FRAME_AUDIO = 1;
	private static final int BUFFER_STATE_BUFFERING = 0;
	private static final int BUFFER_STATE_SUITABLE = 1;
	private static final int BUFFER_STATE_MORE = 2;
	/** Consumption tick: 40 ms = 25 pictures a second. */
	private static final long TICK_MS = 40;
	private static final int BUFFER_LOW = 25;
	private static final int BUFFER_HIGH = 250;
	private static final long ALMOST_REFIRE_NS = 1000L * 1000000L;
	/** A picture that grows beyond this without its EOI is dropped. */
	private static final int MAX_PICTURE = 8 * 1024 * 1024;

	private static final Map<Long, State> sStates = new ConcurrentHashMap<Long, State>();
	private static final AtomicLong sNextHandle = new AtomicLong(1);
	private static ScheduledExecutorService sTimer;
	/** Audio bytes handed to the player (talkback and channel sound), for tests to observe. */
	private static final AtomicLong sAudioBytes = new AtomicLong();

	/** State of one native handle. */
	private static final class State {
		final PlaySDK owner;
		int flags = ENABLE_DEFAULT;
		int playState = PlaySDK.PLAY_STATE_STOPPED;
		int bufferMode;
		final BitSet viewports = new BitSet();
		boolean cbPicture;
		boolean cbBufferAlmost;
		boolean cbBufferChanged;
		// picture stream
		byte[] acc = new byte[64 * 1024];
		int accLen;
		byte[] lastJpeg;
		int width;
		int height;
		long timestamp;
		boolean sizeReported;
		// playback buffer
		int buffered;
		int bufferState = BUFFER_STATE_BUFFERING;
		boolean low;
		long lastAlmostTime;
		ScheduledFuture<?> tick;
		// audio encoder
		int audioFormat;
		final Queue<byte[]> audioQueue = new ConcurrentLinkedQueue<byte[]>();

		State(PlaySDK owner) {
			this.owner = owner;
		}
	}

	@Implementation
	protected static void __staticInitializer__() {
		// no native libraries to load
	}

	@Resetter
	public static void reset() {
		for (State s : sStates.values()) {
			if (s.tick != null) {
				s.tick.cancel(false);
			}
		}
		sStates.clear();
	}

	/** Audio bytes the app has handed to any player so far. */
	public static long getAudioBytesPlayed() {
		return sAudioBytes.get();
	}

	@Implementation
	protected static String naGetVersion() {
		return "stub-1.0";
	}

	@Implementation
	protected static long naOpenStream(byte[] header, int offset, int size, PlaySDK owner) {
		if (header == null || size <= 0) {
			return 0;
		}
		final long handle = sNextHandle.getAndIncrement();
		State s = new State(owner);
		sStates.put(handle, s);
		s.tick = timer().scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				tick(handle);
			}
		}, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
		return handle;
	}

	@Implementation
	protected static boolean naCloseStream(long handle) {
		State s = sStates.remove(handle);
		if (s == null) {
			return false;
		}
		if (s.tick != null) {
			s.tick.cancel(false);
		}
		s.audioQueue.clear();
		return true;
	}

	@Implementation
	protected static boolean naSetEnableFlag(long handle, int flag) {
		State s = sStates.get(handle);
		if (s == null) {
			return false;
		}
		synchronized (s) {
			s.flags = flag;
		}
		return true;
	}

	@Implementation
	protected static int naGetEnableFlag(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return 0;
		}
		synchronized (s) {
			return s.flags;
		}
	}

	@Implementation
	protected static boolean naStop(long handle) {
		return setPlayState(handle, PlaySDK.PLAY_STATE_STOPPED);
	}

	@Implementation
	protected static boolean naPause(long handle) {
		return setPlayState(handle, PlaySDK.PLAY_STATE_PAUSED);
	}

	@Implementation
	protected static boolean naPlay(long handle) {
		return setPlayState(handle, PlaySDK.PLAY_STATE_PLAYING);
	}

	@Implementation
	protected static int naGetPlayState(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return PlaySDK.PLAY_STATE_STOPPED;
		}
		synchronized (s) {
			return s.playState;
		}
	}

	@Implementation
	protected static boolean naSetBufferMode(long handle, int bufferMode) {
		State s = sStates.get(handle);
		if (s == null) {
			return false;
		}
		synchronized (s) {
			s.bufferMode = bufferMode;
		}
		return true;
	}

	@Implementation
	protected static int naGetBufferMode(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return 0;
		}
		synchronized (s) {
			return s.bufferMode;
		}
	}

	@Implementation
	protected static int naGetBufferState(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return 0;
		}
		synchronized (s) {
			return s.bufferState;
		}
	}

	@Implementation
	protected static boolean naResetBuffer(long handle, int bufferCount) {
		return sStates.containsKey(handle);
	}

	@Implementation
	protected static boolean naSetBufferCountMax(long handle, int bufferCountMax) {
		return sStates.containsKey(handle);
	}

	@Implementation
	protected static int naGetPictureWidth(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return 0;
		}
		synchronized (s) {
			return s.width;
		}
	}

	@Implementation
	protected static int naGetPictureHeight(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return 0;
		}
		synchronized (s) {
			return s.height;
		}
	}

	@Implementation
	protected static long naGetPlayVideoTimestamp(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return 0;
		}
		synchronized (s) {
			return s.timestamp;
		}
	}

	@Implementation
	protected static boolean naSetVideoFrameRate(long handle, float frameRate) {
		return sStates.containsKey(handle);
	}

	@Implementation
	protected static int naAddViewport(long handle, Surface surface) {
		State s = sStates.get(handle);
		if (s == null) {
			return 0;
		}
		synchronized (s) {
			int id = s.viewports.nextClearBit(0);
			s.viewports.set(id);
			// the first picture drawn on a new viewport reports its size (a recycled preview
			// resumed on a new Surface waits for it)
			s.sizeReported = false;
			return id;
		}
	}

	@Implementation
	protected static boolean naRemoveViewport(long handle, int id) {
		State s = sStates.get(handle);
		if (s == null || id < 0) {
			return false;
		}
		synchronized (s) {
			s.viewports.clear(id);
		}
		return true;
	}

	@Implementation
	protected static byte[] naSnapshot2Jpeg(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return null;
		}
		synchronized (s) {
			return s.lastJpeg == null ? null : s.lastJpeg.clone();
		}
	}

	@Implementation
	protected static boolean naInputData(long handle, byte[] data, int offset, int size, int type, long timestamp) {
		State s = sStates.get(handle);
		if (s == null || data == null || size < 0 || offset < 0 || offset + size > data.length) {
			return false;
		}
		if (type == FRAME_AUDIO) {
			// audio is accepted and counted, not played
			sAudioBytes.addAndGet(size);
			return true;
		}
		int[] sizeChange = null;
		synchronized (s) {
			append(s, data, offset, size);
			byte[] picture;
			while ((picture = nextPicture(s)) != null) {
				int[] wh = new int[2];
				long[] ts = new long[1];
				ts[0] = -1;
				readPictureInfo(picture, wh, ts);
				s.lastJpeg = picture;
				if (ts[0] >= 0) {
					s.timestamp = ts[0];
				}
				s.buffered++;
				if (wh[0] > 0 && wh[1] > 0) {
					boolean changed = !s.sizeReported || wh[0] != s.width || wh[1] != s.height;
					s.width = wh[0];
					s.height = wh[1];
					if (changed) {
						s.sizeReported = true;
						if (s.cbPicture) {
							sizeChange = new int[] { s.width, s.height };
						}
					}
				}
			}
		}
		if (sizeChange != null) {
			ReflectionHelpers.callInstanceMethod(s.owner, "pictureSizeChangedCallback",
					ClassParameter.from(int.class, sizeChange[0]),
					ClassParameter.from(int.class, sizeChange[1]));
		}
		return true;
	}

	@Implementation
	protected static boolean naSetBufferStateAlmostChangeCallback(long handle, boolean enable) {
		State s = sStates.get(handle);
		if (s == null) {
			return false;
		}
		synchronized (s) {
			s.cbBufferAlmost = enable;
		}
		return true;
	}

	@Implementation
	protected static boolean naSetBufferStateChangedCallback(long handle, boolean enable) {
		State s = sStates.get(handle);
		if (s == null) {
			return false;
		}
		synchronized (s) {
			s.cbBufferChanged = enable;
		}
		return true;
	}

	@Implementation
	protected static boolean naSetPictureSizeChangedCallback(long handle, boolean enable) {
		State s = sStates.get(handle);
		if (s == null) {
			return false;
		}
		synchronized (s) {
			s.cbPicture = enable;
		}
		return true;
	}

	@Implementation
	protected static boolean naSetNoDecodeDataCallback(long handle, int interval, boolean enable) {
		return sStates.containsKey(handle);
	}

	@Implementation
	protected static boolean naOpenAudioEncoder(long handle, int algorithm, int channels, int bitPerSample, int sampleRate) {
		State s = sStates.get(handle);
		if (s == null || (algorithm != FORMAT_G711A && algorithm != FORMAT_G722)) {
			return false;
		}
		synchronized (s) {
			s.audioFormat = algorithm;
		}
		s.audioQueue.clear();
		return true;
	}

	@Implementation
	protected static boolean naCloseAudioEncoder(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return false;
		}
		synchronized (s) {
			s.audioFormat = 0;
		}
		s.audioQueue.clear();
		return true;
	}

	@Implementation
	protected static boolean naInputAudioRawData(long handle, byte[] input, int offset, int length) {
		State s = sStates.get(handle);
		if (s == null || input == null || offset < 0 || length < 2 || offset + length > input.length) {
			return false;
		}
		int format;
		synchronized (s) {
			format = s.audioFormat;
		}
		byte[] encoded;
		int samples = length / 2;
		if (format == FORMAT_G711A) {
			encoded = new byte[samples];
			for (int i = 0; i < samples; i++) {
				encoded[i] = linearToAlaw(sample(input, offset + 2 * i));
			}
		} else if (format == FORMAT_G722) {
			// 4:1: one byte for every two samples
			encoded = new byte[samples / 2];
			for (int i = 0; i < encoded.length; i++) {
				// Each byte is the A-law code of every second sample, unlike a G.722 encoder,
				// which produces sub-band ADPCM codes; only the 4:1 output size matches it.
				encoded[i] = linearToAlaw(sample(input, offset + 4 * i));
			}
		} else {
			return false;
		}
		s.audioQueue.add(encoded);
		return true;
	}

	@Implementation
	protected static byte[] naGetAudioEncodedData(long handle) {
		State s = sStates.get(handle);
		return s == null ? null : s.audioQueue.poll();
	}

	// ---------------------------------------------------------------------------------------------

	private static synchronized ScheduledExecutorService timer() {
		if (sTimer == null) {
			sTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "ShadowPlaySDK-decoder");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return sTimer;
	}

	private static boolean setPlayState(long handle, int playState) {
		State s = sStates.get(handle);
		if (s == null) {
			return false;
		}
		synchronized (s) {
			if (playState == PlaySDK.PLAY_STATE_PLAYING && s.playState == PlaySDK.PLAY_STATE_PAUSED) {
				// the first picture shown after a resume reports its size again
				s.sizeReported = false;
			}
			s.playState = playState;
		}
		return true;
	}

	/** One consumption step of the playback buffer, with its callbacks. */
	private static void tick(long handle) {
		State s = sStates.get(handle);
		if (s == null) {
			return;
		}
		int oldState = -1;
		int newState = -1;
		Boolean almost = null;
		boolean fireChanged;
		boolean fireAlmost;
		synchronized (s) {
			if (s.playState != PlaySDK.PLAY_STATE_PLAYING) {
				return;
			}
			if (s.buffered > 0) {
				s.buffered--;
			}
			int state = s.buffered == 0 ? BUFFER_STATE_BUFFERING
					: (s.buffered > BUFFER_HIGH ? BUFFER_STATE_MORE : BUFFER_STATE_SUITABLE);
			if (state != s.bufferState) {
				oldState = s.bufferState;
				newState = state;
				s.bufferState = state;
			}
			long now = System.nanoTime();
			if (s.buffered < BUFFER_LOW) {
				if (!s.low || now - s.lastAlmostTime >= ALMOST_REFIRE_NS) {
					s.low = true;
					s.lastAlmostTime = now;
					almost = Boolean.TRUE;
				}
			} else if (s.buffered > BUFFER_HIGH && s.low) {
				s.low = false;
				almost = Boolean.FALSE;
			}
			fireChanged = s.cbBufferChanged && newState >= 0;
			fireAlmost = s.cbBufferAlmost && almost != null;
		}
		try {
			if (fireChanged) {
				ReflectionHelpers.callInstanceMethod(s.owner, "bufferStateChangedCallback",
						ClassParameter.from(int.class, oldState),
						ClassParameter.from(int.class, newState));
			}
			if (fireAlmost) {
				ReflectionHelpers.callInstanceMethod(s.owner, "bufferStateAlmostChangeCallback",
						ClassParameter.from(boolean.class, almost.booleanValue()));
			}
		} catch (RuntimeException e) {
			// keep the decoder task alive
			e.printStackTrace();
		}
	}

	private static void append(State s, byte[] data, int offset, int size) {
		if (s.accLen + size > s.acc.length) {
			s.acc = Arrays.copyOf(s.acc, Math.max(s.acc.length * 2, s.accLen + size));
		}
		System.arraycopy(data, offset, s.acc, s.accLen, size);
		s.accLen += size;
	}

	/** Drops the first n bytes of the accumulator. */
	private static void consume(State s, int n) {
		System.arraycopy(s.acc, n, s.acc, 0, s.accLen - n);
		s.accLen -= n;
	}

	/**
	 * Cuts the next complete JPEG (SOI ... EOI) out of the accumulator, skipping bytes before an
	 * SOI and resynchronizing on malformed data.
	 *
	 * @return the picture, or null when none is complete yet
	 */
	private static byte[] nextPicture(State s) {
		while (true) {
			byte[] acc = s.acc;
			int soi = -1;
			for (int i = 0; i + 1 < s.accLen; i++) {
				if (acc[i] == (byte) 0xFF && acc[i + 1] == (byte) 0xD8) {
					soi = i;
					break;
				}
			}
			if (soi < 0) {
				// keep a trailing 0xFF, it may start the next SOI
				int keep = s.accLen > 0 && acc[s.accLen - 1] == (byte) 0xFF ? 1 : 0;
				consume(s, s.accLen - keep);
				return null;
			}
			if (soi > 0) {
				consume(s, soi);
			}
			int end = findPictureEnd(s.acc, s.accLen);
			if (end > 0) {
				byte[] picture = Arrays.copyOf(s.acc, end);
				consume(s, end);
				return picture;
			}
			if (end == 0 && s.accLen <= MAX_PICTURE) {
				return null; // incomplete
			}
			// malformed or too large: skip this SOI and look for the next one
			consume(s, 2);
		}
	}

	/**
	 * Walks the JPEG segments of acc[0..len), which starts with an SOI.
	 *
	 * @return the length up to and including the EOI, 0 when more bytes are needed, -1 when the
	 *         data is not a JPEG
	 */
	private static int findPictureEnd(byte[] acc, int len) {
		int p = 2;
		while (true) {
			if (p + 2 > len) {
				return 0;
			}
			if (acc[p] != (byte) 0xFF) {
				return -1;
			}
			int marker = acc[p + 1] & 0xFF;
			if (marker == 0xFF) {
				p++; // fill byte
				continue;
			}
			if (marker == 0xD9) {
				return p + 2;
			}
			if (marker == 0xD8 || marker == 0x00) {
				return -1;
			}
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				p += 2;
				continue;
			}
			if (p + 4 > len) {
				return 0;
			}
			int segmentLength = ((acc[p + 2] & 0xFF) << 8) | (acc[p + 3] & 0xFF);
			if (segmentLength < 2) {
				return -1;
			}
			p += 2 + segmentLength;
			if (p > len) {
				return 0;
			}
			if (marker == 0xDA) {
				// entropy-coded data runs up to the next marker other than FF00 and RSTn
				while (true) {
					if (p + 2 > len) {
						return 0;
					}
					if (acc[p] == (byte) 0xFF) {
						int next = acc[p + 1] & 0xFF;
						if (next == 0x00 || (next >= 0xD0 && next <= 0xD7)) {
							p += 2;
							continue;
						}
						if (next == 0xFF) {
							p++;
							continue;
						}
						break;
					}
					p++;
				}
			}
		}
	}

	/** Reads width/height from SOF0/1/2 and the "ts=" text of a COM segment. */
	private static void readPictureInfo(byte[] jpeg, int[] wh, long[] ts) {
		int p = 2;
		while (p + 4 <= jpeg.length) {
			if (jpeg[p] != (byte) 0xFF) {
				return;
			}
			int marker = jpeg[p + 1] & 0xFF;
			if (marker == 0xFF) {
				p++;
				continue;
			}
			if (marker == 0xD9 || marker == 0xDA) {
				return;
			}
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				p += 2;
				continue;
			}
			int segmentLength = ((jpeg[p + 2] & 0xFF) << 8) | (jpeg[p + 3] & 0xFF);
			if (segmentLength < 2 || p + 2 + segmentLength > jpeg.length) {
				return;
			}
			if ((marker == 0xC0 || marker == 0xC1 || marker == 0xC2) && segmentLength >= 7) {
				wh[1] = ((jpeg[p + 5] & 0xFF) << 8) | (jpeg[p + 6] & 0xFF);
				wh[0] = ((jpeg[p + 7] & 0xFF) << 8) | (jpeg[p + 8] & 0xFF);
			} else if (marker == 0xFE) {
				String text = new String(jpeg, p + 4, segmentLength - 2, StandardCharsets.US_ASCII).trim();
				int zero = text.indexOf('\0');
				if (zero >= 0) {
					text = text.substring(0, zero).trim();
				}
				if (text.startsWith("ts=")) {
					try {
						ts[0] = Long.parseLong(text.substring(3).trim());
					} catch (NumberFormatException e) {
						// not a time stamp
					}
				}
			}
			p += 2 + segmentLength;
		}
	}

	/** 16-bit little-endian PCM sample. */
	private static int sample(byte[] data, int pos) {
		return (short) ((data[pos] & 0xFF) | (data[pos + 1] << 8));
	}

	/** G.711 A-law encoding of one 16-bit sample. */
	private static byte linearToAlaw(int pcm) {
		int value = pcm >> 3;
		int mask;
		if (value >= 0) {
			mask = 0xD5;
		} else {
			mask = 0x55;
			value = -value - 1;
		}
		int segment = 0;
		int limit = 0x1F;
		while (segment < 8 && value > limit) {
			segment++;
			limit = (limit << 1) | 1;
		}
		if (segment >= 8) {
			return (byte) (0x7F ^ mask);
		}
		int alaw = segment << 4;
		if (segment < 2) {
			alaw |= (value >> 1) & 0x0F;
		} else {
			alaw |= (value >> segment) & 0x0F;
		}
		return (byte) (alaw ^ mask);
	}
}
