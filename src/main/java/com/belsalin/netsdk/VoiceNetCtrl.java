/*
 * Runs a voice-talk session. play() connects, sends a start command with no body and waits up to
 * 12 s on mCommand; on success it marks the session as talking and stores the callback.
 * handleRecvData() first scans for the 16-byte start reply and passes only its header to mCommand.
 * After that every received byte is forwarded as audio/video data, preceded once per session by a
 * 64-byte local file header. stop() closes the link and clears the session flags so the next
 * play() scans for a new reply.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;

/**
 * 语音对讲控制类
 */

public class VoiceNetCtrl extends BaseNetControl {

    private static final int RESPONSE_WAIT_TIME = 12 * 1000;
    /** 普通文件的文件头 */
    private static final byte[] fileHead = new byte[64];
    /** 命令控制类, 用于命令的发送与等待命令响应 */
    private NetCommand mCommand;
    /** 标识是否成功接收到命令响应包 */
    private boolean mbResponse;
    /** 标识是否正在进行语音对讲 */
    private boolean mbTalking;
    /** 标识是否已经回调了文件头信息 */
    private boolean mbHandleFileHead ;


    /**
     * 构造函数
     */
    protected VoiceNetCtrl() {
        // fileHead is static and shared by every instance; each constructor writes the same marker
        // at its start, and the rest of the array stays zero.
        byte[] fileHeadIpc = "HBGKSTREAMV30".getBytes();
        System.arraycopy(fileHeadIpc, 0, fileHead, 0, fileHeadIpc.length);
    }

    /**
     * 启动语音对讲
     *
     * @param address       服务器地址
     * @param nPort         端口
     * @param loginId       用户鉴权ID
     * @param callback      数据回调函数
     *
     * @return 错误码
     */
    protected synchronized int play(String address, int nPort, byte[] loginId, NetDataCallback callback) {
         // Cleared before connecting so the receive path looks for this session's reply.
         mbResponse = false;
        /*** 1. 创建tcp 连接 ***/
        short nRet = NetParamDef.ERROR_CONNECT_FAILED;
        if(createTCPConnect(address, nPort) == false) {
            return nRet;
        }

        /*** 2. 发送请求命令 ***/
        if (mCommand == null) {
            mCommand = new NetCommand();
        }

        mCommand.createSendData(loginId, NetParamDef.CMD_VOICE_START, null);
        sendData(mCommand.getCommandBuffer());

        nRet = NetParamDef.ERROR_RECV_TIMEOUT;
        if (mCommand.waitCmd(RESPONSE_WAIT_TIME) == true) {
            // A result of 0 is a refusal and returns the device's error code; any other result
            // starts the talk session.
            if (mCommand.getResult() == 0) {
                nRet = mCommand.getErrorCode();
            } else {
                nRet = 0;
                mbTalking = true;
                mCallback = callback;
            }
        }
        if (nRet != 0) {
            closeConnect();
        }

        return nRet;
    }

    /**
     * 判断是否正在语音对讲
     *
     * @return true=正在语音对讲, false=没有启动语音对讲
     */
    protected boolean isTalking() {
        // Reads the flag without synchronization.
        return mbTalking;
    }

    /**
     * 停止语音对讲
     */
    protected synchronized void stop() {
        closeConnect();
        mCallback = null;
        mbTalking = false;
        mbResponse = false;
        mbHandleFileHead = false;
    }

    @Override
    protected int handleRecvData(byte[] dataBuffer, int nLength) {
        // Below one header length, nothing is consumed.
        if(nLength < 16) {
            return nLength;
        }
        int nOffset = 0;
        int nRemainLength = nLength;

        ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
        buffer.order(null);
        if(mbResponse == false) {
            while (nRemainLength >= 16) {
                if (NetParamDef.CMD_HEAD_FLAG != buffer.getInt(nOffset)) {
                    nOffset++;
                    nRemainLength--;
                    continue;
                }
                if (NetParamDef.CMD_VOICE_START != buffer.getShort(nOffset + 8)) {
                    nOffset += 4;
                    nRemainLength -= 4;
                    continue;
                }

                mbResponse = true;
                // Only the header is handed over, with data length 0; any bytes after it are
                // treated as stream data below.
                mCommand.setRecvData(dataBuffer, nOffset, (short) 0);
                nOffset += 16;
                nRemainLength -= 16;
                break;
            }
        }
        if(mbResponse == true && nRemainLength > 0) {
            NetDataCallback callback = mCallback;
            if(callback != null) {
                if (mbHandleFileHead == false) {
                    mbHandleFileHead = true;
                    callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD, fileHead, 0, 64, 0);
                }
                callback.onNetData(NetDataCallback.DataType.DATA_TYPE_AVDATA, dataBuffer, nOffset, nRemainLength, 0);
            }
            // All stream bytes count as consumed, so data that arrives while there is no callback
            // is dropped instead of being kept.
            nRemainLength = 0;
        }
        return nRemainLength;
    }
}
