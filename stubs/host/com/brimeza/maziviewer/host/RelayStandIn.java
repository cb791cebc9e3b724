/*
 * Stand-in for the stream-media relay ("SMS", DESIGN.md stand-in 3), the server that the cloud's
 * act5273848 names and that commands the devices online at it: TCP on 127.0.0.1, the protocol as
 * com.belsalin.netsdk.SMSNetCtrl, SMSPeviewNetCtrl and SmsPlaybackNetCtrl speak it (notes/netsdk.md
 * 2.2): 28-byte header, GB2312 XML commands, media sliced into packets of at most 8220 bytes.
 * It serves the channels of the device stand-ins put online here (by serial, the DVRName), taking
 * their pictures and recordings from the DeviceStandIn objects of this JVM: live preview
 * (StartStream), PTZ (logged per device), playback (GetRcdFile) and record query (GetRcdFileTime).
 * Dates in the XML use months 1-12. Putting a device online or offline here tells the cloud.
 */
package com.brimeza.maziviewer.host;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The relay: one listening port, one thread per client connection.
 */
public class RelayStandIn {
    static final Charset GB2312 = Charset.forName("GB2312");
    static final int HEAD = 28;
    /** The client's read buffer for media (SMSPeviewNetCtrl, SmsPlaybackNetCtrl). */
    static final int MAX_PACKET = 8220;
    static final byte TYPE_REPLY = 9;
    static final byte TYPE_PREVIEW = 13;
    static final byte TYPE_PLAYBACK = 0x12;
    static final byte FRAME_I = 1;
    static final byte FRAME_HEAD = 2;

    private final CloudServer mCloud;
    private final Map<String, DeviceStandIn> mOnline = new ConcurrentHashMap<String, DeviceStandIn>();
    private final Map<String, List<String>> mPtzLog = new ConcurrentHashMap<String, List<String>>();
    private volatile ServerSocket mServer;

    public RelayStandIn(CloudServer cloud) {
        mCloud = cloud;
    }

    /** Listens on 127.0.0.1 (any port); returns the port. */
    public synchronized int start() {
        if (mServer == null) {
            try {
                mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new IllegalStateException("relay cannot listen", e);
            }
            final ServerSocket server = mServer;
            daemon("RelayStandIn", new Runnable() {
                @Override
                public void run() {
                    while (!server.isClosed()) {
                        try {
                            final Socket s = server.accept();
                            s.setTcpNoDelay(true);
                            daemon("RelayStandIn-" + s.getPort(), new Runnable() {
                                @Override
                                public void run() {
                                    new Conn(s).run();
                                }
                            });
                        } catch (IOException e) {
                            // closed
                        }
                    }
                }
            });
            System.out.println("RelayStandIn on 127.0.0.1:" + mServer.getLocalPort());
        }
        return mServer.getLocalPort();
    }

    /** The device (registered in the cloud) comes online at the relay, or goes offline. */
    public void setOnline(DeviceStandIn device, boolean online) {
        if (online) {
            mOnline.put(device.getSn(), device);
        } else {
            mOnline.remove(device.getSn());
        }
        mCloud.setRelayOnline(device.getSn(), online);
    }

    /** Each PTZ command the relay passed to the device, as its PtzID ("Up", "UpStop", ...). */
    public List<String> getPtzLog(String sn) {
        List<String> log = mPtzLog.get(sn.toLowerCase());
        return log == null ? Collections.<String>emptyList() : Collections.unmodifiableList(log);
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    static int intTag(String xml, String name) {
        try {
            return Integer.parseInt(tag(xml, name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The time of Year{n}..Second{n}, months 1-12, local time. */
    static Calendar timeOf(String xml, int n) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(intTag(xml, "Year" + n), intTag(xml, "Month" + n) - 1, intTag(xml, "Day" + n),
                intTag(xml, "Hour" + n), intTag(xml, "Minute" + n), intTag(xml, "Second" + n));
        return c;
    }

    /** A packet: [0..3] total length, [6] type, [7] frame type, [8..15] time, [25] last slice. */
    static byte[] packet(byte type, byte frameType, long time, boolean last, byte[] body, int off, int len) {
        byte[] p = new byte[HEAD + len];
        ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, p.length);
        p[5] = 9;
        p[6] = type;
        p[7] = frameType;
        b.putInt(8, (int) (time >>> 32));
        b.putInt(12, (int) time);
        p[24] = 1;
        p[25] = (byte) (last ? 1 : 0);
        System.arraycopy(body, off, p, HEAD, len);
        return p;
    }

    /** One connection: a preview, a playback or a record query. */
    private final class Conn {
        final Socket mSocket;
        volatile boolean mClosed;
        OutputStream mOut;
        /** the stream that ImOK starts */
        Runnable mPending;
        /** the serial of the preview on this connection, which PTZ commands control */
        String mSn = "";

        Conn(Socket s) {
            mSocket = s;
        }

        void run() {
            try {
                InputStream in = mSocket.getInputStream();
                mOut = mSocket.getOutputStream();
                byte[] head = new byte[HEAD];
                while (true) {
                    readFully(in, head);
                    int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
                    if (len < HEAD) {
                        break;
                    }
                    byte[] body = new byte[len - HEAD];
                    readFully(in, body);
                    handle(new String(body, GB2312));
                }
            } catch (IOException e) {
                // the client closed
            } finally {
                mClosed = true;
                try {
                    mSocket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }

        void readFully(InputStream in, byte[] buf) throws IOException {
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) {
                    throw new EOFException();
                }
                off += n;
            }
        }

        void send(byte[] p) throws IOException {
            synchronized (mOut) {
                mOut.write(p);
                mOut.flush();
            }
        }

        /** A type-9 reply, after a short delay (the client starts waiting after it sent). */
        void reply(String xml) throws IOException {
            sleep(DeviceStandIn.REPLY_DELAY_MS);
            byte[] body = xml.getBytes(GB2312);
            send(packet(TYPE_REPLY, (byte) 0, 0, true, body, 0, body.length));
        }

        void handle(String xml) throws IOException {
            String type = tag(xml, "TYPE");
            String sn = type.equals("PTZ") ? mSn : tag(xml, "DVRName").toLowerCase();
            DeviceStandIn device = mOnline.get(sn);
            int ch = intTag(xml, "ChnNo");
            boolean valid = device != null && ch >= 0 && ch < device.getChannelCount();
            if (!type.equals("ImOK")) {
                System.out.println("[relay] " + type + " " + sn + " " + (type.equals("PTZ") ? tag(xml, "PtzID")
                        : "ch " + ch) + (device == null ? " (offline)" : ""));
            }
            switch (type) {
            case "StartStream":
                if (valid) {
                    mSn = sn;
                    mPending = preview(device, ch, Math.max(0, Math.min(intTag(xml, "StreamType"), 1)));
                }
                reply(valid ? "<Result>SUCCESS</Result>" : "<Result>FAILED</Result>");
                break;
            case "GetRcdFile":
                if (valid) {
                    mPending = playback(device, ch, timeOf(xml, 1).getTimeInMillis(),
                            timeOf(xml, 2).getTimeInMillis() + 999);
                }
                reply(valid ? "<Result>SUCCESS</Result>" : "<Result>FAILED</Result>");
                break;
            case "ImOK":
                if (mPending != null) {
                    daemon("RelayStandIn-stream-" + mSocket.getPort(), mPending);
                    mPending = null;
                }
                break;
            case "PTZ":
                if (device != null) {
                    List<String> log = mPtzLog.get(sn);
                    if (log == null) {
                        log = new CopyOnWriteArrayList<String>();
                        mPtzLog.put(sn, log);
                    }
                    log.add(tag(xml, "PtzID"));
                }
                break;
            case "GetRcdFileTime":
                reply(records(device, valid, ch, intTag(xml, "TriggerType"), timeOf(xml, 1), timeOf(xml, 2)));
                break;
            default:
                break;
            }
        }

        /** The slices of the asked day between start and stop, of the asked trigger (0 all). */
        String records(DeviceStandIn device, boolean valid, int ch, int trigger, Calendar start, Calendar stop) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            StringBuilder sb = new StringBuilder();
            int n = 0;
            if (valid) {
                for (long[] r : device.getRecordings(ch, start)) {
                    int t = r[2] == 1 ? 1 : r[2] == 2 ? 2 : r[2] == 4 ? 3 : 4;
                    if (r[1] > start.getTimeInMillis() && r[0] <= stop.getTimeInMillis() + 999
                            && (trigger == 0 || trigger == t)) {
                        sb.append("<Slice><Start>").append(format.format(new Date(r[0])))
                                .append("</Start><End>").append(format.format(new Date(r[1])))
                                .append("</End><Trigger>").append(t).append("</Trigger></Slice>");
                        n++;
                    }
                }
            }
            return "<Response><Result>" + n + "</Result>" + sb + "</Response>";
        }

        /** The head-info packet: w, h, fps, audio codec (G.711A), rate, bits, channels, H264. */
        void sendHead(byte type) throws IOException {
            byte[] info = new byte[36];
            ByteBuffer b = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, 320).putInt(4, 180).putInt(8, 1000 / DeviceStandIn.FRAME_INTERVAL_MS)
                    .putInt(12, 65543).putInt(16, 8000).putInt(20, 16).putInt(24, 1);
            info[32] = 28;
            send(packet(type, FRAME_HEAD, 0, true, info, 0, info.length));
        }

        /** One picture as I-frame slices that fit the client's packets, [25] = 1 on the last. */
        void sendFrame(byte type, byte[] jpeg, long time) throws IOException {
            int max = MAX_PACKET - HEAD;
            for (int off = 0; off < jpeg.length; off += max) {
                int len = Math.min(max, jpeg.length - off);
                send(packet(type, FRAME_I, time, off + len == jpeg.length, jpeg, off, len));
            }
        }

        Runnable preview(final DeviceStandIn device, final int ch, final int stream) {
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        sendHead(TYPE_PREVIEW);
                        while (!mClosed) {
                            long now = System.currentTimeMillis();
                            sendFrame(TYPE_PREVIEW, device.frame(ch, stream, now, "relay"), now);
                            sleep(DeviceStandIn.FRAME_INTERVAL_MS);
                        }
                    } catch (IOException e) {
                        // the client closed
                    }
                }
            };
        }

        Runnable playback(final DeviceStandIn device, final int ch, final long start, final long stop) {
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        sendHead(TYPE_PLAYBACK);
                        long pos = start;
                        while (!mClosed) {
                            long t = device.nextRecorded(ch, pos);
                            if (t < 0 || t > stop) {
                                break; // end of the recordings: the stream just stops
                            }
                            sendFrame(TYPE_PLAYBACK, device.frame(ch, 0, t, "relay rec"), t);
                            pos = t + DeviceStandIn.FRAME_INTERVAL_MS;
                            sleep(DeviceStandIn.FRAME_INTERVAL_MS);
                        }
                    } catch (IOException e) {
                        // the client closed
                    }
                }
            };
        }
    }
}
