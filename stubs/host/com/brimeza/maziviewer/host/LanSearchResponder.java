/*
 * Stand-in for the devices' LAN-search answer (DESIGN.md stand-in 2, notes/netsdk.md 2.3): a UDP
 * socket on 127.0.0.1 that answers each HBSearchDevice probe, to the probe's sender, with one
 * 89-byte reply per device stand-in added here. Runs point HBSearchDevice at it with the system
 * properties hbsearch.host / hbsearch.port.
 */
package com.brimeza.maziviewer.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers LAN-search probes for the devices it was given.
 */
public class LanSearchResponder {

    /** "HBneTautOf8inDp_@" */
    static final byte[] HB_UDP_HEAD = "HBneTautOf8inDp_@".getBytes(StandardCharsets.US_ASCII);
    static final byte PROBE_CMD = (byte) 0xA8;
    static final byte REPLY_CMD = (byte) 0x8A;
    static final int REPLY_LENGTH = 89;

    private final List<DeviceStandIn> mDevices = new CopyOnWriteArrayList<DeviceStandIn>();
    private volatile DatagramSocket mSocket;
    private volatile int mPort;

    public void add(DeviceStandIn device) {
        mDevices.add(device);
    }

    /** Binds 127.0.0.1 (any port); returns the port. */
    public synchronized int start() {
        if (mSocket != null) {
            return mPort;
        }
        try {
            final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(
                    InetAddress.getByName("127.0.0.1"), 0));
            mSocket = socket;
            mPort = socket.getLocalPort();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveLoop(socket);
                }
            }, "LanSearchResponder");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            throw new IllegalStateException("LAN search responder cannot bind", e);
        }
        System.out.println("LanSearchResponder on 127.0.0.1:" + mPort);
        return mPort;
    }

    public synchronized void stop() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    public int getPort() {
        return mPort;
    }

    private void receiveLoop(DatagramSocket socket) {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket probe = new DatagramPacket(buf, buf.length);
                socket.receive(probe);
                if (!isProbe(buf, probe.getLength())) {
                    continue;
                }
                for (DeviceStandIn d : mDevices) {
                    if (d.getPort() <= 0) {
                        continue;
                    }
                    byte[] reply = reply(d);
                    socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or the sender is gone
            }
        }
    }

    static boolean isProbe(byte[] data, int len) {
        if (len < 25 || data[24] != PROBE_CMD) {
            return false;
        }
        for (int i = 0; i < HB_UDP_HEAD.length; i++) {
            if (data[i] != HB_UDP_HEAD[i]) {
                return false;
            }
        }
        return true;
    }

    /** The 89-byte answer of one device (netsdk.md 2.3). */
    static byte[] reply(DeviceStandIn d) {
        byte[] r = new byte[REPLY_LENGTH];
        ByteBuffer b = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
        System.arraycopy(HB_UDP_HEAD, 0, r, 0, HB_UDP_HEAD.length);
        r[24] = REPLY_CMD;
        // MAC: two fixed bytes, then the serial's four bytes
        r[25] = 0x00;
        r[26] = 0x1A;
        System.arraycopy(d.snBytes(), 0, r, 27, 4);
        // the device's IP, stored so that the client prints [34].[33].[32].[31]
        String[] ip = d.getHost().split("\\.");
        for (int i = 0; i < 4; i++) {
            r[34 - i] = (byte) Integer.parseInt(ip[i]);
        }
        System.arraycopy(d.typeCode(), 0, r, 35, 4);
        b.putShort(39, (short) d.getPort());
        // name: UTF-8, at most 32 bytes, cut on a character boundary
        String name = d.getDeviceName();
        int n = 0;
        for (int i = 0; i < name.length(); i++) {
            int len = name.substring(0, i + 1).getBytes(StandardCharsets.UTF_8).length;
            if (len > 32) {
                break;
            }
            n = i + 1;
        }
        byte[] nameBytes = name.substring(0, n).getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, r, 41, nameBytes.length);
        return r;
    }
}
