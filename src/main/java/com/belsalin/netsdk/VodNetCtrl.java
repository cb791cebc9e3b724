/*
 * Drives on-demand playback of recordings over a binary command protocol with 16-byte headers and
 * forwards the resulting stream to a NetDataCallback. play() connects and sends a start request
 * with channel, stream type and time range, then waits up to 12 s on the shared mCommand. On
 * success it keeps the on-demand id from the reply and asks for the first frame through
 * requestData(). handleRecvData() first scans for the start reply and hands it to mCommand, then
 * forwards media, tracking frames split across reads with mnLastLackLength and sending one file
 * header per session. stop() sends a stop command carrying the id and resets this state; pause()
 * and replay() only toggle mbPause while connected.
 */
package com.belsalin.netsdk;

import android.content.Context;

import com.brimeza.maziviewer.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 录像点播控制类
 */
public class VodNetCtrl extends BaseNetControl {
    private final String TAG = "VodNetCtrl";
    protected final int RESPONSE_WAIT_TIME = 12 * 1000;
    /** 命令控制类, 用于命令的发送与等待命令响应 */
    protected volatile NetCommand mCommand = new NetCommand();
    /** 用于响应录像点播命令时的点播ID */
    protected int mnVodId;
    /** 设备鉴权ID */
    protected byte[] mLoginId;
    /** 普通文件的文件头 */
    protected byte[] fileHead;
    /** 标识是否成功接收到命令响应包 */
    protected boolean mbResponse;
    /** 上一帧音视频数据尚未接收的长度 */
    protected int mnLastLackLength;
    /** 标识是否已经回调了文件头信息 */
    protected boolean mbHandleFileHead ;
    /** 设备类型 */
    protected NetParamDef.DeviceType mDeviceType;
    private Context mContext;

    /**
     * 构造函数
     *
     * @param context      应用管理器
     * @param deviceType   设备类型
     */
    protected VodNetCtrl(Context context, NetParamDef.DeviceType deviceType) {
        mContext = context;
        mDeviceType = deviceType;
        // The value is in nanoseconds: 30 s.
        mnNoDataThreshold = 30 * 1000000000L;

        // DVR and IPC devices get a 64-byte local header with a text marker at its start and zeros
        // after it; other types get none, and for NVR devices handleRecvData never sends the local
        // header.
        if(NetParamDef.DeviceType.DEV_TYPE_DVR == deviceType) {
            fileHead = new byte[64];

            byte[] fileHead7000t = "HBGK7000T".getBytes();
            System.arraycopy(fileHead7000t, 0, fileHead, 0, fileHead7000t.length);
        } else  if(NetParamDef.DeviceType.DEV_TYPE_IPC == deviceType) {
            fileHead = new byte[64];
            byte[] fileHeadIpc = "HBGKSTREAMV30".getBytes();
            System.arraycopy(fileHeadIpc, 0, fileHead, 0, fileHeadIpc.length);
        }

        // Starts paused; in this class only replay() clears the flag.
        mbPause = true;
    }

    protected byte[] getStopData() {
        return null;
    }

    protected byte getProtocalVersion() {
        return 2;
    }

    /**
     * 启动录像点播
     *
     * @param address       服务器地址
     * @param nPort         端口
     * @param nChannelIndex 通道号
     * @param nStreamType   码流类型
     * @param loginId       用户鉴权ID
     * @param nStartTime    点播开始时间
     * @param nStopTime     点播结束时间
     * @param callback      数据回调函数
     *
     * @return  错误码
     */
    protected synchronized int play(String address, int nPort, byte nChannelIndex, byte nStreamType, byte[] loginId,
                                    int nStartTime, int nStopTime, NetDataCallback callback) {
        /*** 1. 创建tcp 连接 ***/
        mLoginId = loginId;
        short nRet = NetParamDef.ERROR_CONNECT_FAILED;
        if(createTCPConnect(address, nPort) == false) {
            return nRet;
        }

        /*** 2. 发送请求命令 ***/
        byte[] data = new byte[84];
        // 84-byte request body: channel at 0, the fixed byte 0xFF at 1, short 1 at 2, start and
        // stop times at 4 and 8, stream type at 68, zeros elsewhere.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(null);
        buffer.put(nChannelIndex);
        buffer.put((byte) 0xFF);
        buffer.putShort((short) 1);
        buffer.putInt(nStartTime);
        buffer.putInt(nStopTime);
        buffer.put(68, nStreamType);
        mCommand.createSendData(loginId, NetParamDef.CMD_VOD_START, data);

        long timeNow = System.nanoTime();
        // Cleared before sending so handleRecvData looks for this request's reply instead of
        // treating incoming bytes as media.
        mbResponse = false;
        sendData(mCommand.getCommandBuffer());
        nRet = NetParamDef.ERROR_RECV_TIMEOUT;
        if (mCommand.waitCmd(RESPONSE_WAIT_TIME) == true) {
            // A result of 0 means the device refused, and its error code is returned; any other
            // result counts as success.
            if (mCommand.getResult() == 0) {
                nRet = mCommand.getErrorCode();
            } else {
                nRet = 0;
                mCallback = callback;

                /*** 解析录像点播ID ***/
                data = mCommand.getData();
                buffer = ByteBuffer.wrap(data);
                buffer.order(null);
                // The on-demand id is the first int of the reply data, and later data and stop
                // commands quote it; right after this, one frame is requested from the start time
                // in non-continuous mode.
                mnVodId = buffer.getInt();

                /*** 3. 请求录像点播数据 ***/
                requestData(0, nStartTime, 1, 0);
            }
        }

        // The elapsed time covers both the send and the wait, converted from nanoseconds to
        // milliseconds.
        Log.d(TAG, "点播处理结果：" + nRet + ", 耗时=" + (System.nanoTime() - timeNow) / 1000000 + "ms");
        if (nRet != 0) {
            closeConnect();
        }

        return nRet;
    }

    /**
     * 控制录像点播数据速度
     *
     * @param nContinuous   是否连续请求
     * @param nStartTime    开始时间
     * @param nFrameCounts  帧数
     * @param nFrameType    帧类型
     */
    protected synchronized void requestData(int nContinuous, int nStartTime, int nFrameCounts, int nFrameType) {
        if(isConnected() == true) {
            // 36-byte body: id, continuous flag, start time, frame count and frame type as ints in
            // the first 20 bytes, with zeros after them.
            byte[] data = new byte[36];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(null);
            buffer.putInt(mnVodId);
            buffer.putInt(nContinuous);
            buffer.putInt(nStartTime);
            buffer.putInt(nFrameCounts);
            buffer.putInt(nFrameType);
            // A separate command object is built for each data request, which leaves mCommand and
            // the reply it holds untouched.
            NetCommand command = new NetCommand();
            command.createSendData(mLoginId, NetParamDef.CMD_VOD_SENDDATA, data);
            sendData(command.getCommandBuffer());
        }
    }

    /**
     * 停止录像点播
     */
    protected synchronized void stop() {
        // When not connected, nothing is sent and the session flags keep their values.
        if(isConnected() == true) {
            // The callback is cleared before the stop command so no more data is forwarded.
            mCallback = null;

            // 20-byte stop body that holds only the on-demand id.
            byte[] data = new byte[20];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(null);
            buffer.putInt(mnVodId);
            mCommand.createSendData(mLoginId, NetParamDef.CMD_VOD_STOP, data);
            sendData(mCommand.getCommandBuffer());
            closeConnect();

            // Reset so the next play() scans for a fresh reply, sends the file header again and
            // starts with no frame tail pending.
            mbHandleFileHead = false;
            mbResponse = false;
            mnLastLackLength = 0;
        }
    }

    /**
     * 暂停录像点播
     *
     * @param cmdData 暂停命令数据(未使用)
     *
     * @return true=成功, false=失败
     */
    protected synchronized boolean pause(byte[] cmdData) {
        // cmdData is ignored; only the local flag changes, and the call fails only when not
        // connected.
        boolean result = true;
        if(isConnected() == true) {
            mbPause = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 恢复录像点播
     *
     * @param cmdData 恢复命令数据(未使用)
     *
     * @return true=成功, false=失败
     */
    protected synchronized boolean replay(byte[] cmdData) {
        // Like pause(), this changes only the local flag and ignores cmdData.
        boolean result = false;
        if(isConnected() == true) {
            mbPause = false;
            result = true;
        }
        return result;
    }

    @Override
    protected int handleRecvData(byte[] dataBuffer, int nLength) {
        int nOffset = 0;
        int nRemainLength = nLength;
        ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
        buffer.order(null);
        short nCmdDataLength ;
        // First phase: until the start reply has been seen, the bytes are searched for its header;
        // the second phase below treats whatever follows as stream data.
        if(mbResponse == false) {
            while (nRemainLength >= 16) {
                // Header layout: marker int at 0, command short at 8, data length short at 10, 16
                // bytes in all. When the marker is missing, the scan moves on one byte at a time.
                if (NetParamDef.CMD_HEAD_FLAG != buffer.getInt(nOffset)) {
                    nOffset++;
                    nRemainLength--;
                    continue;
                }
                // A header for some other command is skipped by 4 bytes, just past its marker.
                if (NetParamDef.CMD_VOD_START != buffer.getShort(nOffset + 8)) {
                    nOffset += 4;
                    nRemainLength -= 4;
                    continue;
                }
                nCmdDataLength = buffer.getShort(nOffset + 10);
                // A negative short length, meaning a raw value above 32767, aborts: buffered bytes
                // are dropped and the wait in play() is released through cancelWait.
                if(nCmdDataLength < 0) { // 命令数据长度非法
                    nRemainLength = 0;
                    mCommand.cancelWait();
                    if(mContext != null) {
                        byte[] cmdHead = new byte[16];
                        System.arraycopy(dataBuffer, nOffset, cmdHead, 0, 16);
                        StringBuilder message = new StringBuilder("vod 设备型号： ");
                        message.append(mDeviceType);
                        message.append("命令头： ");
                        message.append(Arrays.toString(cmdHead));
                    }
                    break;
                }
                if(nRemainLength < (nCmdDataLength + 16)) { // 数据不足一个完成的命令响应包
                    break;
                }
                mbResponse = true;
                // Handing the reply to mCommand ends the wait in play(); mbResponse then stays
                // true for the rest of the session, so later headers are parsed as stream packets.
                mCommand.setRecvData(dataBuffer, nOffset, nCmdDataLength);
                nOffset += (nCmdDataLength + 16);
                nRemainLength -= (nCmdDataLength + 16);
                break;
            }
        }
        if(mbResponse == true && nRemainLength > 0) {
            NetDataCallback callback = mCallback;
            int nPacketSize = 0;

            // 判断是否有上次处理未完成的音视频数据帧
            if(mnLastLackLength > 0) {
                if(nRemainLength > mnLastLackLength) {
                    nPacketSize = mnLastLackLength;
                } else {
                    nPacketSize = nRemainLength;
                }
                if(callback != null) {
                    callback.onNetData(NetDataCallback.DataType.DATA_TYPE_AVDATA, dataBuffer, nOffset, nPacketSize, 0);
                }

                nOffset += nPacketSize;
                nRemainLength -= nPacketSize;
                mnLastLackLength -= nPacketSize;
            }

            while(nRemainLength >= 16) {
                // By default everything left is forwarded as media; this covers bytes with no
                // header marker and headers with an unknown command.
                nPacketSize = nRemainLength;
                if(NetParamDef.CMD_HEAD_FLAG == buffer.getInt(nOffset)) {
                    short cmd = buffer.getShort(nOffset + 8);
                    nCmdDataLength = buffer.getShort(nOffset + 10);
                    if(nCmdDataLength < 0) { // 命令数据长度非法
                        nRemainLength = 0;
                        break;
                    }
                    // Command 192 carries the device's own file header; it is forwarded once per
                    // session, and because it sets the flag, the local header is not sent.
                    if(192 == cmd){ // 文件头数据包
                        if(nRemainLength < (nCmdDataLength + 16)) { // 数据不足一个完成的命令响应包
                            break;
                        } else {
                            if(callback != null && mbHandleFileHead == false) {
                                mbHandleFileHead = true;
                                callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD, dataBuffer, nOffset + 16, nCmdDataLength, 0);
                            }

                            nOffset += (16 + nCmdDataLength);
                            nRemainLength -= (16 + nCmdDataLength);
                            nPacketSize = 0;
                        }
                    } else if (NetParamDef.CMD_VOD_SENDDATA == cmd){ // 音视频数据包头
                        if(nRemainLength < (nCmdDataLength + 16)) { // 数据不足一个完成的命令响应包
                            break;
                        } else {
                            nOffset += (16 + nCmdDataLength);
                            nRemainLength -= (16 + nCmdDataLength);
                            // The last int of the command data gives the size of the media body
                            // that follows; a size of 5000 with 3000 bytes left forwards 3000 now
                            // and records 2000 as missing.
                            nPacketSize = buffer.getInt(nOffset - 4);
                            if(nPacketSize > nRemainLength) {
                                mnLastLackLength = nPacketSize - nRemainLength;
                                nPacketSize = nRemainLength;
                            }
                        }
                    } else if(NetParamDef.CMD_VOD_STOP == cmd) { // 文件结束命令
                        if(nRemainLength < (nCmdDataLength + 16)) { // 数据不足一个完成的命令响应包
                            break;
                        } else {    // 数据接收完成
                            // A stop packet ends the stream, and everything still buffered counts
                            // as consumed.
                            nOffset = nLength;
                            nRemainLength = 0;
                            nPacketSize = 0;
                        }
                    }
                }
                if(callback != null) {
                    // The local header goes out ahead of the first media bytes, only if no device
                    // header came first, and never for NVR devices.
                    if(mbHandleFileHead == false && mDeviceType != NetParamDef.DeviceType.DEV_TYPE_NVR) { // NVR设备不回调本地文件头
                        mbHandleFileHead = true;
                        callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD, fileHead, 0, 64, 0);
                    }
                    if(nPacketSize > 0) {
                        callback.onNetData(NetDataCallback.DataType.DATA_TYPE_AVDATA, dataBuffer, nOffset, nPacketSize, 0);
                    }
                }
                if(nPacketSize > 0) { // 无回调时数据同样丢弃
                    nRemainLength -= nPacketSize;
                    nOffset += nPacketSize;
                }
            }
        }
        // Fewer than 16 bytes or an incomplete packet are left over; they are moved to the front
        // of dataBuffer for the next read.
        if(nRemainLength > 0) {
            buffer.position(nOffset);
            buffer.compact();
        }
        return nRemainLength;
    }
}
