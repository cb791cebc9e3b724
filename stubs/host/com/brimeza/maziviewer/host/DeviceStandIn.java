/*
 * Stand-in for a DVR/NVR/IPC device (DESIGN.md stand-in 2): the SDVR TCP protocol as
 * com.belsalin.netsdk.HBNetCtrl and its preview/playback/talkback classes speak it
 * (notes/netsdk.md 2.1): login with the app's own HBMD5Encode hash, device info, rename,
 * zero-channel config, video parameters, record search over recordings computed from the asked
 * day, VOD (0x56/0x57/0x59) and push (0x4A) playback, live preview, talkback and PTZ. Video frames
 * are small JPEG pictures (JpegFrames) carrying their time in a COM segment.
 */
package com.brimeza.maziviewer.host;

import com.belsalin.netsdk.HBMD5Encode;
import com.belsalin.netsdk.NetParamDef;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One device on a loopback address (127.0.0.1 unless set) with its own serial, credentials, channels and type.
 */
public class DeviceStandIn {

    /** "SDVR" as a little-endian int. */
    static final int HEAD_FLAG = 1381385299;
    /** Delay before every reply (checklist a). */
    static final int REPLY_DELAY_MS = 60;
    /** Delay between a stream reply and the first stream bytes (checklist b). */
    static final int STREAM_DELAY_MS = 100;
    /** Frames are 100 ms apart, live and in recordings (10 fps). */
    public static final int FRAME_INTERVAL_MS = 100;
    /** Talkback audio sent back: 40 ms of G.711A at 8 kHz per chunk. */
    static final int AUDIO_CHUNK = 320;
    /** Device error codes of a failed login (HBNetCtrl maps 3 and 4 to -1, the wrong password). */
    static final byte LOGIN_ERR_NO_USER = 3;
    static final byte LOGIN_ERR_PASSWORD = 4;
    /** How many recent 0x40 seeds a login hash is checked against. */
    static final int SEEDS_KEPT = 32;
    /** Recordings are listed for today and the 6 days before. */
    static final int RECORD_DAYS = 7;

    private final String mSn;
    private final byte[] mSnBytes;
    private final String mUser;
    private final String mPassword;
    private final int mChannels;
    private volatile String mType;
    private volatile boolean mZeroChannel;
    private volatile String mHost = "127.0.0.1";
    private volatile String mDeviceName;
    private final List<String> mChannelNames = new CopyOnWriteArrayList<String>();
    private final List<String> mPtzLog = new CopyOnWriteArrayList<String>();
    private final AtomicLong mTalkbackBytes = new AtomicLong();

    private volatile ServerSocket mServer;
    private volatile int mPort;
    private final Set<Conn> mConns = ConcurrentHashMap.newKeySet();
    /** login id -> its main connection */
    private final Map<Integer, Conn> mSessions = new ConcurrentHashMap<Integer, Conn>();
    private final Deque<Byte> mSeeds = new ArrayDeque<Byte>();
    private final Random mRandom = new Random();
    private final AtomicInteger mNextVodId = new AtomicInteger(0x101);
    /** per channel: audio, fixed-bitrate flag, bitrate, fps */
    private final int[][] mVideo;
    /** zero channel per stream type: bitrate, fps */
    private final int[][] mZeroVideo = { { 512, 25 }, { 256, 15 } };

    public DeviceStandIn(String sn, String user, String password, int channels) {
        if (sn == null || !sn.toLowerCase().matches("[0-9a-f]{8}")) {
            throw new IllegalArgumentException("serial must be 8 hex chars: " + sn);
        }
        if (channels < 1 || channels > 64) {
            throw new IllegalArgumentException("channels: " + channels);
        }
        mSn = sn.toLowerCase();
        mSnBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            mSnBytes[i] = (byte) Integer.parseInt(mSn.substring(2 * i, 2 * i + 2), 16);
        }
        mUser = user;
        mPassword = password;
        mChannels = channels;
        mType = channels == 1 ? "IPC" : "DVR";
        mVideo = new int[channels][];
        for (int i = 0; i < channels; i++) {
            mChannelNames.add("Camera " + (i + 1));
            mVideo[i] = new int[] { 1, 0, 1024, 25 };
        }
    }

    /** "DVR" or "NVR" (a 1-channel device is always an IPC for the client). */
    public void setType(String type) {
        mType = type.toUpperCase();
    }

    public void setZeroChannel(boolean enable) {
        mZeroChannel = enable;
    }

    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    /** The loopback address to listen on (default 127.0.0.1); set before start(). */
    public void setHost(String host) {
        mHost = host;
    }

    public String getHost() {
        return mHost;
    }

    /** Starts listening on its host address (any port); returns the port. */
    public synchronized int start() {
        if (mServer != null) {
            return mPort;
        }
        try {
            final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(mHost));
            mServer = server;
            mPort = server.getLocalPort();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(server);
                }
            }, "DeviceStandIn-" + mSn);
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            throw new IllegalStateException("device stand-in cannot listen", e);
        }
        System.out.println("DeviceStandIn " + mSn + " (" + typeName() + ", " + mChannels
                + " ch) on " + mHost + ":" + mPort);
        return mPort;
    }

    public synchronized void stop() {
        ServerSocket server = mServer;
        mServer = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        for (Conn c : mConns) {
            c.close();
        }
        mSessions.clear();
    }

    public int getPort() {
        return mPort;
    }

    public String getSn() {
        return mSn;
    }

    public String getUser() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getChannelCount() {
        return mChannels;
    }

    public String getDeviceName() {
        String name = mDeviceName;
        return name != null ? name : typeName() + "-" + mSn;
    }

    /** Each PTZ command received, as the NetParamDef.PTZAction name (e.g. "TURN_UP"). */
    public List<String> getPtzLog() {
        return Collections.unmodifiableList(mPtzLog);
    }

    /** Raw audio bytes received on talkback connections. */
    public long getTalkbackBytesReceived() {
        return mTalkbackBytes.get();
    }

    public List<String> getChannelNames() {
        return Collections.unmodifiableList(new ArrayList<String>(mChannelNames));
    }

    /**
     * The recordings of a 0-based channel on the day of {@code day} (local time): for today and
     * the 6 days before, five segments whose start minutes shift with the date and the channel
     * (about 00:xx-01:xx schedule, 08:xx-08/09:xx motion, 12:xx manual, 18:xx-20:xx schedule,
     * 21:xx alarm); today's are cut at now. Each entry is {startMillis, stopMillis, fileType}
     * with fileType 1 manual, 2 schedule, 4 motion, 8 alarm.
     */
    public List<long[]> getRecordings(int channel, Calendar day) {
        List<long[]> list = new ArrayList<long[]>();
        ZoneId zone = day.getTimeZone().toZoneId();
        LocalDate date = LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH));
        long age = ChronoUnit.DAYS.between(date, LocalDate.now(zone));
        if (age < 0 || age >= RECORD_DAYS || channel < 0 || channel >= mChannels) {
            return list;
        }
        long midnight = date.atStartOfDay(zone).toInstant().toEpochMilli();
        int k = (date.getDayOfMonth() * 7 + channel * 13) % 40;
        int[][] segments = {
                // start minute of the day, minutes, file type
                { k, 60, 2 },
                { 8 * 60 + k, 45, 4 },
                { 12 * 60 + k / 2, 20, 1 },
                { 18 * 60 + k, 120, 2 },
                { 21 * 60 + 10 + k, 5, 8 },
        };
        long now = System.currentTimeMillis();
        for (int[] s : segments) {
            long start = midnight + s[0] * 60000L;
            long stop = start + s[1] * 60000L;
            if (start >= now) {
                break;
            }
            list.add(new long[] { start, Math.min(stop, now), s[2] });
        }
        return list;
    }

    // ------------------------------------------------------------------------------------------

    /** Payload of the 0x71 reply; the LAN search puts the same 4 bytes at [35..38]. */
    byte[] typeCode() {
        String t = typeName();
        if ("NVR".equals(t)) {
            return "NVRs".getBytes(StandardCharsets.US_ASCII);
        }
        if ("IPC".equals(t)) {
            return new byte[] { 'I', 'P', 'C', 0 };
        }
        return new byte[] { '7', 'T', 0, 0 };
    }

    String typeName() {
        return mChannels == 1 ? "IPC" : ("NVR".equals(mType) ? "NVR" : "DVR");
    }

    byte[] snBytes() {
        return mSnBytes.clone();
    }

    private boolean isNvr() {
        return "NVR".equals(typeName());
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Conn c = new Conn(s);
                mConns.add(c);
                Thread t = new Thread(c, "DeviceStandIn-" + mSn + "-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Time field of the protocol (netsdk.md 2.1 "Time fields"), local time. */
    static int encodeTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.SECOND) | c.get(Calendar.MINUTE) << 6
                | c.get(Calendar.HOUR_OF_DAY) << 12 | c.get(Calendar.DAY_OF_MONTH) << 17
                | (c.get(Calendar.MONTH) + 1) << 22 | (c.get(Calendar.YEAR) - 2000) << 26;
    }

    static long decodeTime(int v) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + ((v >>> 26) & 0x3F), ((v >>> 22) & 0x0F) - 1, (v >>> 17) & 0x1F,
                (v >>> 12) & 0x1F, (v >>> 6) & 0x3F, v & 0x3F);
        return c.getTimeInMillis();
    }

    /** The first recorded instant at or after pos on pos's day, or -1. */
    long nextRecorded(int channel, long pos) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(pos);
        for (long[] r : getRecordings(channel, day)) {
            if (r[1] > pos) {
                return Math.max(pos, r[0]);
            }
        }
        return -1;
    }

    /** Whether anything is recorded between start and stop: a playback request without is refused. */
    boolean hasRecording(int channel, long start, long stop) {
        long t = nextRecorded(channel, start);
        return t >= 0 && t <= stop;
    }

    private static void putString(byte[] dst, int off, int max, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, dst, off, Math.min(b.length, max));
    }

    private static String getString(byte[] src, int off, int max) {
        int n = 0;
        while (n < max && off + n < src.length && src[off + n] != 0) {
            n++;
        }
        return new String(src, off, n, StandardCharsets.UTF_8);
    }

    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss");

    private static String clock(long millis) {
        synchronized (sTimeFormat) {
            return sTimeFormat.format(new Date(millis));
        }
    }

    /** One video frame of a channel (channel == count: the zero channel's grid). */
    byte[] frame(int channel, int streamType, long ts, String tag) {
        int w = streamType == 0 ? 320 : 160;
        int h = streamType == 0 ? 180 : 90;
        if (channel >= mChannels) {
            return JpegFrames.makeGrid(w, h, mChannels, "ZERO " + tag, clock(ts), ts);
        }
        return JpegFrames.make(w, h, channel, "CH" + (channel + 1) + " " + tag, clock(ts), ts);
    }

    /** The device's own file head, sent in a 0xC0 packet before NVR streams. */
    private static byte[] nvrFileHead() {
        byte[] head = new byte[64];
        byte[] tag = "HBGKSTREAMMEDIA".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tag, 0, head, 0, tag.length);
        return head;
    }

    /** G.711 A-law of one 16-bit sample. */
    static byte alaw(int pcm) {
        int mask;
        pcm >>= 3;
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        int[] segEnd = { 0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF };
        int seg = 0;
        while (seg < 8 && pcm > segEnd[seg]) {
            seg++;
        }
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = seg << 4;
        aval |= seg < 2 ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }

    // ------------------------------------------------------------------------------------------

    /** One accepted TCP connection: main, seed, preview, playback or talkback. */
    private final class Conn implements Runnable {
        final Socket mSocket;
        final InputStream mIn;
        final OutputStream mOut;
        volatile boolean mClosed;
        /** login id this connection logged in with (main connection), or 0 */
        volatile int mLoginId;
        /** talkback: the reader takes raw audio; the sender runs while mTalkSending */
        volatile boolean mTalkMode;
        volatile boolean mTalkSending;
        volatile int mTalkLoginId;
        /** push playback id (0x4A) */
        volatile int mPushVodId;
        /** VOD state (0x56/0x57) */
        int mVodId;
        int mVodChannel;
        long mVodPos;
        long mVodStop;
        boolean mVodEnded;
        boolean mVodHeadSent;

        Conn(Socket s) throws IOException {
            mSocket = s;
            mIn = s.getInputStream();
            mOut = s.getOutputStream();
        }

        @Override
        public void run() {
            byte[] head = new byte[16];
            byte[] raw = new byte[4096];
            try {
                while (!mClosed) {
                    if (mTalkMode) {
                        int n = mIn.read(raw);
                        if (n < 0) {
                            break;
                        }
                        mTalkbackBytes.addAndGet(n);
                        continue;
                    }
                    readFully(head, 16);
                    ByteBuffer b = le(head);
                    if (b.getInt(0) != HEAD_FLAG) {
                        break;
                    }
                    int id = b.getInt(4);
                    int cmd = b.getShort(8) & 0xFFFF;
                    int len = b.getShort(10);
                    if (len < 0) {
                        break;
                    }
                    byte[] payload = new byte[len];
                    readFully(payload, len);
                    handle(cmd, id, payload);
                }
            } catch (IOException e) {
                // peer closed or reset
            } finally {
                close();
            }
        }

        void readFully(byte[] buf, int len) throws IOException {
            int off = 0;
            while (off < len) {
                int n = mIn.read(buf, off, len - off);
                if (n < 0) {
                    throw new EOFException();
                }
                off += n;
            }
        }

        void close() {
            if (mClosed) {
                return;
            }
            mClosed = true;
            mTalkSending = false;
            try {
                mSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
            mConns.remove(this);
            if (mLoginId != 0) {
                mSessions.remove(mLoginId, this);
            }
        }

        void send(byte[] data) throws IOException {
            synchronized (mOut) {
                mOut.write(data);
                mOut.flush();
            }
        }

        byte[] packet(int cmd, int id, int result, int error, byte[] payload) {
            int len = payload == null ? 0 : payload.length;
            byte[] p = new byte[16 + len];
            ByteBuffer b = le(p);
            b.putInt(HEAD_FLAG).putInt(id).putShort((short) cmd).putShort((short) len)
                    .putShort((short) result).putShort((short) error);
            if (len > 0) {
                System.arraycopy(payload, 0, p, 16, len);
            }
            return p;
        }

        /** A delayed reply. */
        void reply(int cmd, int id, int result, int error, byte[] payload) throws IOException {
            sleep(REPLY_DELAY_MS);
            send(packet(cmd, id, result, error, payload));
        }

        void ok(int cmd, int id, byte[] payload) throws IOException {
            reply(cmd, id, 1, 0, payload);
        }

        void fail(int cmd, int id, int error) throws IOException {
            reply(cmd, id, 0, error, null);
        }

        boolean loggedIn(int id) {
            return id != 0 && mSessions.containsKey(id);
        }

        void handle(int cmd, int id, byte[] p) throws IOException {
            switch (cmd) {
            case 0x40: // seed for the login hash
                ok(cmd, id, new byte[] { newSeed() });
                return;
            case 0x00:
                login(id, p);
                return;
            case 0x01: // logout: no reply, the client closes
                close();
                return;
            case 0xFF: // heartbeat
                ok(cmd, id, null);
                return;
            default:
                break;
            }
            if (!loggedIn(id)) {
                if (!isNoReply(cmd)) {
                    fail(cmd, id, NetParamDef.ERROR_NO_PERMISSION);
                }
                return;
            }
            ByteBuffer b = le(p);
            switch (cmd) {
            case 0x71: // device type
                ok(cmd, id, typeCode());
                break;
            case 0x28: { // network config: serial at [20..23]
                byte[] d = new byte[32];
                System.arraycopy(mSnBytes, 0, d, 20, 4);
                ok(cmd, id, d);
                break;
            }
            case 0x26:
            case 0xC6:
                ok(cmd, id, deviceConfig());
                break;
            case 0x27:
            case 0xC7:
                if (p.length >= 36 && getString(p, 4, 32).length() > 0) {
                    mDeviceName = getString(p, 4, 32);
                    ok(cmd, id, null);
                } else {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_PARAMETER);
                }
                break;
            case 0x2A:
            case 0xD2:
                channelConfig(cmd, id, p, cmd == 0xD2 ? 4 : 5, false);
                break;
            case 0x2B:
            case 0xD3:
                channelConfig(cmd, id, p, cmd == 0xD3 ? 4 : 5, true);
                break;
            case 0x2C:
            case 0x2D:
            case 0xD4:
            case 0xD5:
            case 0xB0:
            case 0xB1:
                videoParam(cmd, id, p);
                break;
            case 0x105:
            case 0x106:
            case 0xA8:
            case 0xA9:
            case 0x5D:
                zeroChannel(cmd, id, p);
                break;
            case 0x45:
                findRecords(id, p);
                break;
            case 0xDE: // voice encode type: G.711 (0) and G.722 (1) both accepted
                ok(cmd, id, null);
                break;
            case 0x07: // PTZ: logged, no reply
                if (p.length >= 5) {
                    logPtz(b.getInt(1));
                }
                break;
            case 0x1C: // talkback stop: stop sending audio on that login's talk connections
                for (Conn c : mConns) {
                    if (c.mTalkMode && c.mTalkLoginId == id) {
                        c.mTalkSending = false;
                    }
                }
                break;
            case 0x4F: // push playback stop
                if (p.length >= 4) {
                    int vodId = b.getInt(0);
                    for (Conn c : mConns) {
                        if (c.mPushVodId == vodId) {
                            c.close();
                        }
                    }
                }
                break;
            case 0x02:
                preview(id, p);
                break;
            case 0x56:
                vodStart(id, p);
                break;
            case 0x57:
                vodData(id, p);
                break;
            case 0x59: // VOD stop; the client closes next
                mVodEnded = true;
                break;
            case 0x4A:
                pushStart(id, p);
                break;
            case 0x1B:
                talkStart(id);
                break;
            case 0x03: // preview stop: the client closes the preview connection itself
            case 0x41: // refresh flash
            case 0x4C: // push pause/resume
            case 0x06: // key frame
                break;
            default: // 0x38/0x39 and anything else: not supported here
                fail(cmd, id, NetParamDef.ERROR_NOT_SUPPORT);
                break;
            }
        }

        boolean isNoReply(int cmd) {
            switch (cmd) {
            case 0x07:
            case 0x1C:
            case 0x03:
            case 0x41:
            case 0x4C:
            case 0x4F:
            case 0x06:
            case 0x57:
            case 0x59:
                return true;
            default:
                return false;
            }
        }

        byte newSeed() {
            byte seed = (byte) (1 + mRandom.nextInt(255));
            synchronized (mSeeds) {
                mSeeds.addLast(seed);
                while (mSeeds.size() > SEEDS_KEPT) {
                    mSeeds.removeFirst();
                }
            }
            return seed;
        }

        void login(int id, byte[] p) throws IOException {
            boolean userOk = false;
            boolean passwordOk = false;
            if (p.length >= 56) {
                int nameLen = Math.min(le(p).getInt(48), 32);
                userOk = nameLen > 0 && new String(p, 0, nameLen, StandardCharsets.UTF_8).equals(mUser);
                byte[] hash = Arrays.copyOfRange(p, 32, 48);
                List<Byte> seeds;
                synchronized (mSeeds) {
                    seeds = new ArrayList<Byte>(mSeeds);
                }
                for (Byte seed : seeds) {
                    byte[] expected = new byte[16];
                    new HBMD5Encode().MD5enc(seed, mPassword.getBytes(), mPassword.length(), expected);
                    if (Arrays.equals(expected, hash)) {
                        passwordOk = true;
                        break;
                    }
                }
            }
            if (!userOk || !passwordOk) {
                byte err = userOk ? LOGIN_ERR_PASSWORD : LOGIN_ERR_NO_USER;
                reply(0x00, id, 0, err, new byte[] { err });
                return;
            }
            int loginId;
            do {
                loginId = mRandom.nextInt();
            } while (loginId == 0 || mSessions.containsKey(loginId));
            mLoginId = loginId;
            mSessions.put(loginId, this);
            byte[] info = new byte[86 + 32 * mChannels];
            info[52] = (byte) mChannels;
            info[53] = 0; // names in UTF-8
            for (int i = 0; i < mChannels; i++) {
                putString(info, 86 + 32 * i, 31, mChannelNames.get(i));
            }
            ok(0x00, loginId, info);
        }

        byte[] deviceConfig() {
            byte[] d = new byte[192];
            le(d).putInt(0, d.length);
            putString(d, 4, 32, getDeviceName());
            String model = "MZ-" + typeName() + String.format("%02d", mChannels);
            if (isNvr()) {
                putString(d, 92, 64, model + " V5.1.0 Build 20160601");
            } else {
                putString(d, 92, 16, "V3.2.1");
                putString(d, 108, 16, " Build 20160517");
                putString(d, 144, 16, model);
            }
            return d;
        }

        void channelConfig(int cmd, int id, byte[] p, int namePos, boolean set) throws IOException {
            int ch = p.length > 0 ? p[0] & 0xFF : -1;
            if (set) {
                if (ch >= mChannels || p.length < namePos + 32) {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_CHANNEL);
                    return;
                }
                mChannelNames.set(ch, getString(p, namePos, 32));
                ok(cmd, id, null);
                return;
            }
            if (ch < 0 || ch >= mChannels) {
                fail(cmd, id, NetParamDef.ERROR_WRONG_CHANNEL);
                return;
            }
            byte[] d = new byte[namePos + 32 + 4];
            d[0] = (byte) ch;
            putString(d, namePos, 31, mChannelNames.get(ch));
            ok(cmd, id, d);
        }

        void videoParam(int cmd, int id, byte[] p) throws IOException {
            ByteBuffer b = le(p);
            switch (cmd) {
            case 0x2C: { // DVR: 30-byte block of the channel
                int ch = p.length > 0 ? p[0] & 0xFF : 0;
                if (ch >= mChannels) {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_CHANNEL);
                    return;
                }
                byte[] d = new byte[30];
                ByteBuffer o = le(d);
                d[0] = (byte) ch;
                o.putInt(1, 30);
                d[5] = (byte) 0xFF;
                d[18] = (byte) mVideo[ch][0];
                d[20] = (byte) mVideo[ch][1];
                o.putInt(22, mVideo[ch][2]);
                o.putInt(26, mVideo[ch][3]);
                ok(cmd, id, d);
                break;
            }
            case 0x2D: {
                int ch = p.length >= 30 ? p[0] & 0xFF : mChannels;
                if (ch >= mChannels) {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_PARAMETER);
                    return;
                }
                mVideo[ch] = new int[] { p[18], p[20], b.getInt(22), b.getInt(26) };
                ok(cmd, id, null);
                break;
            }
            case 0xD4: { // NVR: [ch, type] -> 567+ bytes
                int ch = p.length > 0 ? p[0] & 0xFF : 0;
                if (ch >= mChannels) {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_CHANNEL);
                    return;
                }
                byte[] d = new byte[568];
                d[0] = (byte) ch;
                d[1] = p.length > 1 ? p[1] : 0;
                d[561] = (byte) mVideo[ch][1];
                d[564] = (byte) mVideo[ch][3];
                d[565] = (byte) mVideo[ch][2];
                d[566] = (byte) mVideo[ch][0];
                ok(cmd, id, d);
                break;
            }
            case 0xD5: {
                int ch = p.length >= 567 ? p[0] & 0xFF : mChannels;
                if (ch >= mChannels) {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_PARAMETER);
                    return;
                }
                mVideo[ch] = new int[] { p[566], p[561], p[565], p[564] };
                ok(cmd, id, null);
                break;
            }
            case 0xB0: { // IPC: [type+1, 0, 0, 0] -> 534+ bytes
                byte[] d = new byte[536];
                ByteBuffer o = le(d);
                d[0] = p.length > 0 ? p[0] : 1;
                d[4] = 2;
                d[6] = (byte) (mVideo[0][0] + 1);
                d[10] = (byte) mVideo[0][3];
                o.putInt(508, mVideo[0][2]);
                d[533] = 2;
                ok(cmd, id, d);
                break;
            }
            case 0xB1:
            default: {
                if (p.length < 534) {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_PARAMETER);
                    return;
                }
                mVideo[0] = new int[] { Math.max(p[6] - 1, 0), 1, b.getInt(508), p[10] };
                ok(cmd, id, null);
                break;
            }
            }
        }

        void zeroChannel(int cmd, int id, byte[] p) throws IOException {
            if (!mZeroChannel || mChannels <= 1) {
                fail(cmd, id, NetParamDef.ERROR_NOT_SUPPORT);
                return;
            }
            int type = p.length > 0 ? Math.min(p[0] & 0xFF, 1) : 0;
            switch (cmd) {
            case 0x105: { // V2 block: layout + [140] bitrate, [144] fps, [153] type
                byte[] d = new byte[1180];
                ByteBuffer o = le(d);
                o.putInt(0, 1);
                int base = (int) Math.ceil(Math.sqrt(mChannels));
                int cells = base * base;
                int size = 10000 / base;
                for (int i = 0; i < cells; i++) {
                    d[4 + i] = (byte) (i < mChannels ? i + 1 : 0);
                    int off = 156 + 8 * i;
                    o.putShort(off, (short) ((i % base) * size));
                    o.putShort(off + 2, (short) ((i / base) * size));
                    o.putShort(off + 4, (short) size);
                    o.putShort(off + 6, (short) size);
                }
                d[155] = (byte) cells;
                o.putInt(140, mZeroVideo[type][0]);
                o.putShort(144, (short) mZeroVideo[type][1]);
                d[153] = (byte) type;
                ok(cmd, id, d);
                break;
            }
            case 0x106:
                if (p.length < 154) {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_PARAMETER);
                    return;
                }
                type = Math.min(p[153] & 0xFF, 1);
                mZeroVideo[type] = new int[] { le(p).getInt(140), le(p).getShort(144) };
                ok(cmd, id, null);
                break;
            case 0xA8: { // V1 block: [0] enable, [4..] channels, [136] bitrate, [140] fps, [150] type
                byte[] d = new byte[152];
                ByteBuffer o = le(d);
                d[0] = 1;
                for (int i = 0; i < mChannels; i++) {
                    d[4 + i] = 1;
                }
                o.putInt(136, mZeroVideo[type][0]);
                o.putShort(140, (short) mZeroVideo[type][1]);
                d[150] = (byte) type;
                ok(cmd, id, d);
                break;
            }
            case 0xA9:
                if (p.length < 151) {
                    fail(cmd, id, NetParamDef.ERROR_WRONG_PARAMETER);
                    return;
                }
                type = Math.min(p[150] & 0xFF, 1);
                mZeroVideo[type] = new int[] { le(p).getInt(136), le(p).getShort(140) };
                ok(cmd, id, null);
                break;
            default: { // 0x5D: [11] = 2, sub-stream of the zero channel supported
                byte[] d = new byte[16];
                d[11] = 0x02;
                ok(cmd, id, d);
                break;
            }
            }
        }

        void findRecords(int id, byte[] p) throws IOException {
            if (p.length < 14) {
                fail(0x45, id, NetParamDef.ERROR_WRONG_PARAMETER);
                return;
            }
            ByteBuffer b = le(p);
            int ch = p[0] & 0xFF;
            int type = p[1] & 0xFF;
            long start = decodeTime(b.getInt(2));
            long stop = decodeTime(b.getInt(6));
            int index = b.getShort(10) & 0xFFFF;
            int count = b.getShort(12) & 0xFFFF;
            List<long[]> found = new ArrayList<long[]>();
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(start);
            for (long[] r : getRecordings(ch, day)) {
                if (r[1] > start && r[0] <= stop && (type == 0xFF || (r[2] & type) != 0)) {
                    found.add(r);
                }
            }
            int n = Math.max(0, Math.min(count, found.size() - index));
            byte[] d = new byte[4 + 16 * n];
            ByteBuffer o = le(d);
            o.putInt(0, found.size());
            for (int i = 0; i < n; i++) {
                long[] r = found.get(index + i);
                int off = 4 + 16 * i;
                o.putInt(off, encodeTime(r[0]));
                o.putInt(off + 4, encodeTime(r[1]));
                o.putInt(off + 8, (int) ((r[1] - r[0]) / 1000 * 32768));
                d[off + 12] = (byte) ch;
                d[off + 13] = (byte) r[2];
                d[off + 14] = 0;
            }
            ok(0x45, id, d);
        }

        void logPtz(int value) {
            for (NetParamDef.PTZAction a : NetParamDef.PTZAction.values()) {
                if (a.getValue() == value) {
                    mPtzLog.add(a.name());
                    return;
                }
            }
            mPtzLog.add(String.valueOf(value));
        }

        boolean validChannel(int ch, boolean allowZero) {
            return ch < mChannels || (allowZero && ch == mChannels && mZeroChannel && mChannels > 1);
        }

        void preview(final int id, byte[] p) throws IOException {
            final int ch = p.length > 0 ? p[0] & 0xFF : 0;
            final int stream = p.length > 1 ? Math.min(p[1] & 0xFF, 1) : 0;
            if (!validChannel(ch, true)) {
                fail(0x02, id, NetParamDef.ERROR_WRONG_CHANNEL);
                return;
            }
            ok(0x02, id, null);
            startThread("preview", new Runnable() {
                @Override
                public void run() {
                    sleep(STREAM_DELAY_MS);
                    try {
                        if (isNvr()) {
                            send(packet(0xC0, id, 1, 0, nvrFileHead()));
                        }
                        long next = System.currentTimeMillis();
                        while (!mClosed) {
                            long now = System.currentTimeMillis();
                            send(frame(ch, stream, now, stream == 0 ? "main" : "sub"));
                            next += FRAME_INTERVAL_MS;
                            long wait = next - System.currentTimeMillis();
                            if (wait > 0) {
                                sleep(wait);
                            } else {
                                next = System.currentTimeMillis();
                            }
                        }
                    } catch (IOException e) {
                        close();
                    }
                }
            });
        }

        void vodStart(int id, byte[] p) throws IOException {
            if (p.length < 12 || !validChannel(p[0] & 0xFF, false)) {
                fail(0x56, id, NetParamDef.ERROR_WRONG_CHANNEL);
                return;
            }
            ByteBuffer b = le(p);
            if (!hasRecording(p[0] & 0xFF, decodeTime(b.getInt(4)), decodeTime(b.getInt(8)) + 999)) {
                fail(0x56, id, NetParamDef.ERROR_WRONG_PARAMETER);
                return;
            }
            mVodChannel = p[0] & 0xFF;
            mVodPos = decodeTime(b.getInt(4));
            mVodStop = decodeTime(b.getInt(8)) + 999;
            mVodEnded = false;
            mVodHeadSent = false;
            mVodId = mNextVodId.getAndIncrement();
            byte[] d = new byte[4];
            le(d).putInt(0, mVodId);
            ok(0x56, id, d);
        }

        /** Answers a 0x57 request with the asked number of frames, or 0x59 at the end of data. */
        void vodData(int id, byte[] p) throws IOException {
            if (p.length < 16) {
                return;
            }
            ByteBuffer b = le(p);
            if (b.getInt(0) != mVodId || mVodEnded) {
                return;
            }
            int continuous = b.getInt(4);
            int start = b.getInt(8);
            int frames = b.getInt(12);
            if (continuous == 0 && start != 0) {
                mVodPos = decodeTime(start);
            }
            if (isNvr() && !mVodHeadSent) {
                mVodHeadSent = true;
                send(packet(0xC0, id, 1, 0, nvrFileHead()));
            }
            for (int i = 0; i < frames && !mClosed; i++) {
                long t = nextRecorded(mVodChannel, mVodPos);
                if (t < 0 || t > mVodStop) {
                    mVodEnded = true;
                    send(packet(0x59, id, 1, 0, null));
                    return;
                }
                byte[] jpeg = frame(mVodChannel, 0, t, "rec");
                byte[] len = new byte[4];
                le(len).putInt(0, jpeg.length);
                byte[] head = packet(0x57, id, 1, 0, len);
                byte[] all = new byte[head.length + jpeg.length];
                System.arraycopy(head, 0, all, 0, head.length);
                System.arraycopy(jpeg, 0, all, head.length, jpeg.length);
                send(all);
                mVodPos = t + FRAME_INTERVAL_MS;
            }
        }

        void pushStart(final int id, byte[] p) throws IOException {
            if (p.length < 11 || !validChannel(p[0] & 0xFF, false)) {
                fail(0x4A, id, NetParamDef.ERROR_WRONG_CHANNEL);
                return;
            }
            ByteBuffer b = le(p);
            final int ch = p[0] & 0xFF;
            final long start = decodeTime(b.getInt(2));
            final long stop = decodeTime(b.getInt(6)) + 999;
            if (!hasRecording(ch, start, stop)) {
                fail(0x4A, id, NetParamDef.ERROR_WRONG_PARAMETER);
                return;
            }
            mPushVodId = mNextVodId.getAndIncrement();
            byte[] d = new byte[4];
            le(d).putInt(0, mPushVodId);
            ok(0x4A, id, d);
            startThread("push", new Runnable() {
                @Override
                public void run() {
                    sleep(STREAM_DELAY_MS);
                    try {
                        if (isNvr()) {
                            send(packet(0xC0, id, 1, 0, nvrFileHead()));
                        }
                        long pos = start;
                        while (!mClosed) {
                            long t = nextRecorded(ch, pos);
                            if (t < 0 || t > stop) {
                                break; // end of the recordings: the stream just stops
                            }
                            send(frame(ch, 0, t, "rec"));
                            pos = t + FRAME_INTERVAL_MS;
                            sleep(FRAME_INTERVAL_MS);
                        }
                    } catch (IOException e) {
                        close();
                    }
                }
            });
        }

        void talkStart(int id) throws IOException {
            ok(0x1B, id, null);
            mTalkLoginId = id;
            mTalkSending = true;
            mTalkMode = true;
            startThread("talk", new Runnable() {
                @Override
                public void run() {
                    sleep(STREAM_DELAY_MS);
                    byte[] chunk = new byte[AUDIO_CHUNK];
                    long sample = 0;
                    long next = System.currentTimeMillis();
                    try {
                        while (mTalkSending && !mClosed) {
                            for (int i = 0; i < chunk.length; i++, sample++) {
                                // 400 Hz tone at 8 kHz
                                chunk[i] = alaw((int) (4000 * Math.sin(2 * Math.PI * 400 * sample / 8000.0)));
                            }
                            send(chunk);
                            next += AUDIO_CHUNK / 8;
                            long wait = next - System.currentTimeMillis();
                            if (wait > 0) {
                                sleep(wait);
                            }
                        }
                    } catch (IOException e) {
                        close();
                    }
                }
            });
        }

        void startThread(String what, Runnable r) {
            Thread t = new Thread(r, "DeviceStandIn-" + mSn + "-" + what);
            t.setDaemon(true);
            t.start();
        }
    }
}
