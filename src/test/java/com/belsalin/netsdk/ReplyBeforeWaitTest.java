/*
 * Feeds hand-built frames to the netsdk command and control classes. header makes a 16-byte
 * little-endian header with a command number and a length. replyThenStream puts stream bytes right
 * after it, as if both arrived in a single socket read. The tests check four things: a reply
 * stored before waitCmd still wakes the waiter; each control's handleRecvData consumes such a read
 * and passes the stream bytes on; odd frames are consumed (return 0); and playback pause and
 * resume send the id that stop sends.
 */
package com.belsalin.netsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

/**
 * Netsdk slips S1 and S2: a reply that arrives before the caller waits is kept, and stream bytes
 * that come in the same read as the reply reach the callback.
 */
public class ReplyBeforeWaitTest {

    static byte[] header(int cmd, int length) {
        // The four puts fill 14 of the 16 bytes. The last two stay zero.
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1381385299).putInt(0x11223344).putShort((short) cmd).putShort((short) length).putShort((short) 1);
        return b.array();
    }

    @Test
    public void replyBeforeWaitIsKept() {
        NetCommand cmd = new NetCommand();
        cmd.createSendData(new byte[4], (short) 0x71, null);
        // The reply is set before anyone waits on it.
        cmd.setRecvData(header(0x71, 0), 0, (short) 0);
        long start = System.currentTimeMillis();
        assertTrue(cmd.waitCmd(1500));
        // The wait must end well before its 1500 ms timeout, so the earlier reply has to be kept
        // rather than missed.
        assertTrue(System.currentTimeMillis() - start < 1000);

        SMSNetCommand sms = new SMSNetCommand();
        sms.createSendData((byte) 12, (byte) 9, "<TYPE>StartStream</TYPE>");
        // Only the 7 bytes after a 28-byte prefix are expected to make up the response XML.
        sms.setRecvData("0123456789012345678901234567SUCCESS".getBytes(), 0, 7);
        assertTrue(sms.waitCmd(1500));
        assertEquals("SUCCESS", sms.getResponseXML());
    }

    /** Records the AV bytes a control hands on. */
    static class Stream implements BaseNetControl.NetDataCallback {
        final ByteArrayOutputStream av = new ByteArrayOutputStream();

        @Override
        public void onNetData(DataType type, byte[] data, int offset, int length, long timestamp) {
            if (type == DataType.DATA_TYPE_AVDATA) {
                av.write(data, offset, length);
            }
        }

        @Override
        public void onDisconnected() {
        }
    }

    static byte[] replyThenStream(int cmd, byte[] stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header(cmd, 0), 0, 16);
        out.write(stream, 0, stream.length);
        return out.toByteArray();
    }

    static void assertStreamKept(BaseNetControl ctrl, int cmd) {
        // The bytes are 1 to 40, so a lost or shifted byte changes the array.
        byte[] stream = new byte[40];
        for (int i = 0; i < stream.length; i++) {
            stream[i] = (byte) (i + 1);
        }
        Stream cb = new Stream();
        ctrl.mCallback = cb;
        byte[] buffer = new byte[1024];
        byte[] read = replyThenStream(cmd, stream);
        System.arraycopy(read, 0, buffer, 0, read.length);
        // The 1024-byte buffer is larger than the read, and only read.length (16 + 40 = 56) bytes
        // are valid. A return of 0 means the whole read was consumed.
        assertEquals(0, ctrl.handleRecvData(buffer, read.length));
        assertArrayEquals("command " + cmd, stream, cb.av.toByteArray());
    }

    @Test
    public void streamBytesInTheReplyReadReachTheCallback() {
        assertStreamKept(new PreviewNetCtrl(null, NetParamDef.DeviceType.DEV_TYPE_DVR, 0), 0x02);
        assertStreamKept(new PlaybackNetCtrl(null, NetParamDef.DeviceType.DEV_TYPE_DVR), 0x4A);
        VoiceNetCtrl voice = new VoiceNetCtrl();
        org.robolectric.util.ReflectionHelpers.setField(voice, "mCommand", new NetCommand()); // as play() makes it
        assertStreamKept(voice, 0x1B);
        assertStreamKept(new VodNetCtrl(null, NetParamDef.DeviceType.DEV_TYPE_DVR), 0x56);
    }

    /**
     * Reads the receive loop must use up: a heartbeat whose length field is above 32767, and
     * playback stream bytes that come while no callback is set.
     */
    @Test(timeout = 10000)
    public void oddFramesAreUsedUp() {
        byte[] buffer = new byte[1024];
        // 40000 does not fit a signed short, so the length field reads as -25536 when treated as
        // signed.
        System.arraycopy(header(0xFF, 40000), 0, buffer, 0, 16);
        // 116 bytes is the 16-byte header plus 100 zero bytes. The timeout on the test catches a
        // loop that never ends.
        assertEquals(0, new HBNetCtrl().handleRecvData(buffer, 116));

        byte[] read = replyThenStream(0x56, new byte[40]);
        System.arraycopy(read, 0, buffer, 0, read.length);
        // No callback is set on this control, so the 40 stream bytes have nowhere to go and must
        // still be consumed.
        assertEquals(0, new VodNetCtrl(null, NetParamDef.DeviceType.DEV_TYPE_DVR).handleRecvData(buffer, read.length));
    }

    /** Pause and resume of a playback session send its id as play read it and stop sends it. */
    @Test
    public void pauseAndResumeSendTheSessionId() throws Exception {
        // Port 0 lets the system pick a free port. The server socket only accepts the connection
        // and never answers.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PlaybackNetCtrl playback = new PlaybackNetCtrl(null, NetParamDef.DeviceType.DEV_TYPE_DVR);
            assertTrue(playback.createTCPConnect(device.getInetAddress().getHostAddress(), device.getLocalPort()));
            playback.mnVodId = 0x01020304;
            byte[] pause = new byte[8];
            byte[] resume = new byte[8];
            assertTrue(playback.pause(pause) && playback.replay(resume));
            playback.stop();
            // The first 4 bytes that pause and replay wrote must equal the stop data for the same
            // session id.
            assertArrayEquals(playback.getStopData(), Arrays.copyOf(pause, 4));
            assertArrayEquals(playback.getStopData(), Arrays.copyOf(resume, 4));
        }
    }
}
