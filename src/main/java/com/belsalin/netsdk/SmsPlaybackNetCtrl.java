/*
 * Streams recorded video for playback over a TCP link using an XML command protocol, then rebuilds
 * the media packets that follow into whole frames. play() opens the connection and sends a
 * GetRcdFile request with the channel, trigger type and time range. It then waits up to 12 s on a
 * reused SMSNetCommand for a reply containing SUCCESS, and sends ImOK so the server starts
 * streaming. handleRecvData() splits received bytes into packets with 28-byte headers, routes XML
 * replies to the command object and gathers media fragments in mFrameData until an end flag; each
 * finished frame, or a 64-byte file header it builds, goes to the callback. stop() clears the
 * callback, closes the link and drops any partial frame.
 */
package com.belsalin.netsdk;

import com.belsalin.playsdk.PlaySDK;
import com.brimeza.maziviewer.util.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 流媒体回放控制类
 */
public class SmsPlaybackNetCtrl extends SMSNetCtrl {

    private static final String TAG = SmsPlaybackNetCtrl.class.getSimpleName();
    /**
     * Reply timeout in milliseconds passed to waitCmd, 12 s.
     */
    private static final int RESPONSE_WAIT_TIME = 12 * 1000;
    /**
     * mFrameData starts at two steps (32768 bytes) and grows by one step whenever a fragment would
     * overflow it.
     */
    private static final int INCREASE_STEP_LENGTH = 16384 ;  // 单次增长长度 16k
    /** 用接收帧音视频数据, 这里的目的是为了减少音视频数据的拷贝次数 */
    private byte[] mFrameData = new byte[INCREASE_STEP_LENGTH * 2];
    /** 当前帧已接收的数据长度 */
    private int mRecvFrameLen;
    /** 命令控制类, 用于命令的发送与等待命令响应 */
    private SMSNetCommand mCommand;

    /**
     * 构造函数
     */
    protected SmsPlaybackNetCtrl() {
        mnReadBufferLength = 8220;
    }

    /**
     * 启动流媒体回放
     *
     * @param address       服务器地址
     * @param nPort         流媒体服务端口
     * @param serialNo      设备名称
     * @param nChannel      通道号
     * @param nType         录像类型
     * @param startTime     开始时间
     * @param stopTime      结束时间
     * @param callback      数据回调函数
     *
     * @return 错误码
     */
    protected synchronized int play(String address, int nPort, String serialNo, int nChannel, int nType,
                                    Calendar startTime, Calendar stopTime, NetDataCallback callback) {
        // Starts as a connect error, becomes a timeout code once the request is sent, and becomes
        // 0 only on a SUCCESS reply.
        int nRet = NetParamDef.ERROR_CONNECT_FAILED;
        if(createTCPConnect(address, nPort) == false) {
            return nRet;
        }
        // Created once and reused by later play() calls; it must exist before the request goes
        // out, because handleRecvData delivers the reply to it.
        if (mCommand == null) {
            mCommand = new SMSNetCommand();
        }

        /*** 发送请求命令 ***/
        String strCmd = String.format(Locale.CHINA, "<TYPE>GetRcdFile</TYPE>" +
                        "<DVRName>%s</DVRName><ChnNo>%d</ChnNo><TriggerType>%d</TriggerType>" +
                        "<Year1>%d</Year1><Month1>%d</Month1><Day1>%d</Day1><Hour1>%d</Hour1><Minute1>%d</Minute1><Second1>%d</Second1>" +
                        "<Year2>%d</Year2><Month2>%d</Month2><Day2>%d</Day2><Hour2>%d</Hour2><Minute2>%d</Minute2><Second2>%d</Second2>",
                serialNo, nChannel, nType,
                startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH) + 1, startTime.get(Calendar.DATE),
                startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE), startTime.get(Calendar.SECOND),
                stopTime.get(Calendar.YEAR), stopTime.get(Calendar.MONTH) + 1, stopTime.get(Calendar.DATE),
                stopTime.get(Calendar.HOUR_OF_DAY), stopTime.get(Calendar.MINUTE), stopTime.get(Calendar.SECOND) );
        // Calendar.MONTH is zero-based, hence the +1 above; for 15 March the request carries
        // <Month1>3</Month1>. Both messages in this method use the same two type bytes.
        mCommand.createSendData((byte)0x11, (byte)0x09, strCmd);
        sendData(mCommand.getSendBuffer());
        nRet = NetParamDef.ERROR_RECV_TIMEOUT;
        if (mCommand.waitCmd(RESPONSE_WAIT_TIME) == true) {
            strCmd = mCommand.getResponseXML();
            // Any reply text containing SUCCESS counts as acceptance; other replies are only
            // logged, and the connection is closed below.
            if(strCmd.contains("SUCCESS")) {
                nRet = 0;
                // The callback is stored before ImOK is sent, so media the server sends in answer
                // already finds a receiver.
                mCallback = callback;

                /*** 通知服务器可以开始发送数据 ***/
                strCmd = "<TYPE>ImOK</TYPE>";
                mCommand.createSendData((byte)0x11, (byte)0x09, strCmd);
                sendData(mCommand.getSendBuffer());
            } else {
                Log.d(TAG, "流媒体回放结果： " + strCmd);
            }
        }
        // A timeout and a rejected request both close the connection, so a later play() starts
        // from a fresh connect.
        if (nRet != 0) {
            closeConnect();
        }
        return nRet;
    }

    /**
     * 停止流媒体回放
     */
    protected synchronized void stop() {
        // Clearing the callback first stops delivery, since the receive path reads mCallback once
        // per packet.
        mCallback = null;
        closeConnect();
        // Discards any half-built frame so the next session does not append to stale bytes.
        mRecvFrameLen = 0;
    }

    @Override
    protected int handleRecvData(byte[] dataBuffer, int nLength) {
        // Fewer bytes than one packet header: nothing is consumed and the whole length is returned
        // as remaining.
        if(nLength < 28) {
            return nLength;
        }
        int nOffset = 0;
        int nRemainLength = nLength;
        int nPacketLength;
        int nCmdDataLength ;
        ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
        // order(null) is not BIG_ENDIAN, so the header fields are read little-endian.
        buffer.order(null);

        while (nRemainLength >= 28) {
            // Each packet has a 28-byte header whose first int is the total packet length
            // including the header; the data type is at offset 6, the frame kind at 7, the
            // timestamp halves at 8 and 12, and the last-fragment flag at 25.
            nPacketLength = buffer.getInt(nOffset);
            if(nPacketLength < 28) { // 包长度非法
                // A length below the header size cannot be framed, so all buffered bytes are
                // dropped instead of being searched for the next packet.
                nRemainLength = 0;
                break;
            }
            if(nRemainLength < nPacketLength) { // 不足一包数据也不处理
                break;
            }
            nCmdDataLength = nPacketLength - 28;

            switch (buffer.get(nOffset + 6)) {
                case NetParamDef.SMS_DATATYPE_REAL_XML:
                    // The command object receives the packet's start offset and its payload
                    // length.
                    mCommand.setRecvData(dataBuffer, nOffset, nCmdDataLength);
                    break;
                case NetParamDef.SMS_DATA_TYPE_VOD_DATA:{
                        NetDataCallback.DataType type = NetDataCallback.DataType.DATA_TYPE_UNKNOWN;
                        NetDataCallback callback = mCallback;
                        switch(buffer.get(nOffset + 7)) {
                            // The three media cases fall through on purpose: each sets the type
                            // only if an earlier case has not, and all three share the
                            // fragment-gathering code below.
                            case NetParamDef.SMS_FRAME_TYPE_BP:
                                type  = NetDataCallback.DataType.DATA_TYPE_PFRAME;
                            case NetParamDef.SMS_FRAME_TYPE_I:
                                if(NetDataCallback.DataType.DATA_TYPE_UNKNOWN == type)
                                    type  = NetDataCallback.DataType.DATA_TYPE_IFRAME;
                            case NetParamDef.SMS_FRAME_TYPE_AUDIO:
                                if(NetDataCallback.DataType.DATA_TYPE_UNKNOWN == type)
                                    type  = NetDataCallback.DataType.DATA_TYPE_AUDIO;

                                // Grows by a single step and keeps the bytes already gathered;
                                // with 32768 bytes of capacity, 30000 gathered and a 5000-byte
                                // fragment, the new buffer is 49152 bytes.
                                if (mRecvFrameLen + nCmdDataLength > mFrameData.length) {
                                    byte[] frameBuffer = new byte[mFrameData.length + INCREASE_STEP_LENGTH];
                                    System.arraycopy(mFrameData, 0, frameBuffer, 0, mRecvFrameLen);
                                    mFrameData = frameBuffer;
                                }
                                System.arraycopy(dataBuffer, nOffset + 28, mFrameData, mRecvFrameLen, nCmdDataLength);

                                mRecvFrameLen += nCmdDataLength;
                                // Fragments pile up until the byte at header offset 25 equals 1;
                                // only then is the whole frame passed on and the length reset.
                                if(1 == buffer.get(nOffset + 25)) {  // 帧分片, 帧结尾标志，1=结尾，0=非结尾
                                    if(callback != null) {
                                        // 音视频时间戳是基于本地时区的时间
                                        int timeH = buffer.getInt(nOffset+8);
                                        int timeL = buffer.getInt(nOffset+12);
                                        long timestamp = NetDataTypeTransform.int2long(timeH, timeL);
                                        // Adds the default time zone's raw offset in milliseconds;
                                        // daylight saving is not included.
                                        timestamp += TimeZone.getDefault().getRawOffset();
                                        // The callback gets mFrameData itself, and that array is
                                        // reused for the next frame, so a receiver must copy
                                        // whatever it keeps.
                                        callback.onNetData(type, mFrameData, 0, mRecvFrameLen, timestamp);
                                    }
                                    // Reset even when there is no callback, so frames are dropped
                                    // rather than merged into the next one.
                                    mRecvFrameLen = 0;
                                }
                                break;
                            case NetParamDef.SMS_FRAME_TYPE_HEAD:
                                type  = NetDataCallback.DataType.DATA_TYPE_FILEHEAD;
                                // The payload byte at offset 32 is read below, so at least 33
                                // bytes are needed; a shorter header is skipped with no callback.
                                if(nCmdDataLength < 33) { // 文件头数据长度不足
                                    break;
                                }
                                // Builds a 64-byte header for the player: a text marker at 0,
                                // video format at 16, three shorts at 20 to 24, audio format at
                                // 28, an int at 32 and shorts at 36 and 38, each taken from ints
                                // in the device payload.
                                byte[] fileHead = new byte[64];
                                ByteBuffer bfFileHead = ByteBuffer.wrap(fileHead); // 返回的是数组缓冲区
                                bfFileHead.order(null);
                                bfFileHead.put("HBGKSTREAMMEDIA".getBytes());

                                int nPos = nOffset + 28;
                                int nTmpValue;

                                nTmpValue = PlaySDK.PLAY_VIDEO_FORMAT_H264;
                                // The single listed code and the default both give H264, so every
                                // input yields H264.
                                switch(buffer.get(nPos + 32)) {
                                    case 28:
                                        nTmpValue = PlaySDK.PLAY_VIDEO_FORMAT_H264;
                                        break;
                                }
                                bfFileHead.putInt(16, nTmpValue);

                                // Each device int is narrowed to a short, which keeps only its low
                                // 16 bits.
                                bfFileHead.putShort(20, (short) buffer.getInt(nPos));
                                bfFileHead.putShort(22, (short) buffer.getInt(nPos + 4));
                                bfFileHead.putShort(24, (short) buffer.getInt(nPos + 8));

                                nTmpValue = PlaySDK.PLAY_AUDIO_FORMAT_G711_ALAW;
                                // Audio codes not listed here fall back to G.711 A-law.
                                switch (buffer.getInt(nPos + 12)) {
                                    case 86017:
                                        nTmpValue = PlaySDK.PLAY_AUDIO_FORMAT_MP3;
                                        break;
                                    case 65543:
                                        nTmpValue = PlaySDK.PLAY_AUDIO_FORMAT_G711_ALAW;
                                        break;
                                }
                                bfFileHead.putInt(28, nTmpValue);

                                bfFileHead.putInt(32, buffer.getInt(nPos + 16));
                                // The order is crossed: payload offset 24 goes to header offset
                                // 36, and payload offset 20 goes to 38.
                                bfFileHead.putShort(36, (short) buffer.getInt(nPos + 24));
                                bfFileHead.putShort(38, (short) buffer.getInt(nPos + 20));
                                if(callback != null) {
                                    // The built header is passed with timestamp 0.
                                    callback.onNetData(type, fileHead, 0, 64, 0);
                                }

                                break;
                        }
                    }
                    break;
            }

            nOffset += nPacketLength;
            nRemainLength -= nPacketLength;
        }

        // Moves the unconsumed bytes to the start of dataBuffer, so the returned count describes
        // bytes that begin at index 0.
        if(nRemainLength > 0) {
            buffer.position(nOffset);
            buffer.compact();
        }
        return nRemainLength;
    }
}
