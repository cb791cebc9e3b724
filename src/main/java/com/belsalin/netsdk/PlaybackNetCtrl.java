/*
 * Drives playback of recorded video over TCP. play() connects, sends a start request with channel,
 * time range and stream type, then waits for the reply and keeps the returned playback id.
 * getStopData(), pause() and replay() write that id into their payloads. handleRecvData() receives
 * raw bytes: it first scans for the start reply and passes it to the command object so the waiting
 * play() can finish, then forwards everything after it to the callback, a file head first and then
 * audio/video data. stop() resets the response and file-head flags so the next play() parses from
 * scratch.
 */
package com.belsalin.netsdk;

import android.content.Context;

import com.brimeza.maziviewer.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PlaybackNetCtrl extends VodNetCtrl{
	private static final String TAG = PlaybackNetCtrl.class.getSimpleName();
	private Context mContext = null;
    
	protected PlaybackNetCtrl(Context context, NetParamDef.DeviceType deviceType)
    {
        super(context, deviceType);
    }
	
	/**
	 * 开始回放
	 * @param streamType  码流类型
	 * @param callback  数据回调
	 */
		
	protected synchronized int play(String ip, int port, byte channelIndex, byte nStreamType, byte[] loginId, int nStartTime, int nStopTime, BaseNetControl.NetDataCallback callback) {
		// Returns 0 on success, a connect or timeout code, or the code reported by the command;
		// the do/while(false) lets the connect failure break out to the single return.
		short errorCode = 0;
		// Cleared before connecting so handleRecvData() looks for a fresh start reply instead of
		// treating bytes as stream data.
		mbResponse = false;
		do {
			if(!createTCPConnect(ip, port)) {
	    		errorCode = NetParamDef.ERROR_CONNECT_FAILED;
	    		break;
	    	}
			// Payload is channel (1), 0xFF (1), start time (4), stop time (4) and stream type (1),
			// which fills 11 of the 12 bytes and leaves the last one zero.
			byte[] data = new byte[12];
			ByteBuffer 	byteBuffer = ByteBuffer.wrap(data);
	    	byteBuffer.order(null);
			
			byteBuffer.put(channelIndex);
			byteBuffer.put(( byte ) 0xFF);
			byteBuffer.putInt(nStartTime);
			byteBuffer.putInt(nStopTime);
			byteBuffer.put(nStreamType);
			mCommand.createSendData(loginId, NetParamDef.CMD_PLAYBACK_START, data);
			long startTime = System.nanoTime();
			sendData(mCommand.getCommandBuffer());
			// Stays the timeout code unless waitCmd() sees the reply that handleRecvData() passes
			// to setRecvData().
			errorCode = NetParamDef.ERROR_RECV_TIMEOUT;
			if(mCommand.waitCmd(RESPONSE_WAIT_TIME)) {
				// A nonzero result means the request was accepted; only then is the callback
				// installed and the playback id read from the first four reply bytes.
				if(mCommand.getResult() != 0) {
					errorCode = 0;
					mCallback = callback;
					data = mCommand.getData();
					byteBuffer = ByteBuffer.wrap(data);
			    	byteBuffer.order(null);
					mnVodId = byteBuffer.getInt();
				} else {
					errorCode = mCommand.getErrorCode();
				}
			}
			Log.d(TAG, "回放结果：" + errorCode + ", 耗时：" + (System.nanoTime() - startTime)/1000000 + "ms");
			// Any failure after connecting, including a timeout, tears the session down through
			// stop().
			if(errorCode != 0) {
				stop();
			}
		} while(false);
    	return errorCode;
	}

	
	
	protected synchronized void requestData(int nType, int nStartTime, int nStopTime, int nPosTime) {}
	
	/**
	 * 停止回放
	 */
	
	protected synchronized void stop() {
		closeConnect();
		mbHandleFileHead = false;
		mbResponse = false;
		mCallback = null;
    }
	
	@Override
	protected byte getProtocalVersion() {
		return ( byte ) 1;
	}
	
	@Override
	protected byte[] getStopData() {
		byte[] data = new byte[4];
    	ByteBuffer byteBuffer = ByteBuffer.wrap(data);
    	byteBuffer.order(null);
    	byteBuffer.putInt(mnVodId);
    	return data;
	}
	
	@Override
	protected synchronized boolean pause(byte[] optData) {
		boolean result = false;
		if(isConnected() && optData != null && 8 == optData.length) {
			ByteBuffer bytebuffer = ByteBuffer.wrap(optData);
			bytebuffer.order(null);
			bytebuffer.putInt(mnVodId);
			bytebuffer.put(( byte ) 0x01);
			result = true;
			mbPause = true;
		}
		return result;
	}

	@Override
	protected synchronized boolean replay(byte[] optData) {
		boolean result = false;
		if(isConnected() && optData != null && 8 == optData.length) {
			ByteBuffer bytebuffer = ByteBuffer.wrap(optData);
			bytebuffer.order(null);
			bytebuffer.putInt(mnVodId);
			bytebuffer.put(( byte ) 0x00);
			result = true;
			mbPause = false;
		}
		return result;
	}
	
	
	@Override
	protected int handleRecvData(byte[] byteOld, int nLength) {
		int pos = 0;
    	int length = nLength;
    	ByteBuffer byteBuffer = ByteBuffer.wrap(byteOld, 0, length);
		byteBuffer.order(null);
		if(!mbResponse) {
			// Needs at least a 16-byte header: a flag int at offset 0, a command short at 8 and a
			// payload length short at 10. Bytes are skipped one at a time until the flag matches,
			// and a header for another command is skipped by four.
			while(length >= 16) {	
	    		if (NetParamDef.CMD_HEAD_FLAG != byteBuffer.getInt(pos)) {
	    			++pos;
	    			--length;
	    			continue;
	    		}

				if ( NetParamDef.CMD_PLAYBACK_START != byteBuffer.getShort( pos + 8 ) ){ 
					pos += 4;
					length -= 4;
					continue;
				}

	    		short cmdLength = byteBuffer.getShort(pos + 10);
	    		// A negative length cannot be parsed, so the whole buffer is dropped and play() is
	    		// released from its wait without success.
	    		if(cmdLength < 0) {
	    			length = 0;
	    			mCommand.cancelWait();
	    			if(mContext != null) {
	    				byte[] head = new byte[16];
			    		System.arraycopy(byteOld, pos,  head, 0, 16);// 拷贝命令头
			    		StringBuilder b = new StringBuilder();
			    			b.append("playback 设备型号： ");
			    			b.append(mDeviceType);
			    			b.append("命令头： ");
			    			b.append(Arrays.toString(head));
	    			}
		    		break;
	    		}
	    		// Incomplete reply: it is left for the next call, which gets the same bytes back
	    		// at the start of the buffer.
	    		if(cmdLength + 16 > length) {
	    			break;
	    		}
	    		mbResponse = true;
	    		mCommand.setRecvData(byteOld, pos, cmdLength);
				Log.e("Vod", "playback version1 result is " + mCommand.getResult());	    		
	    		// Example: a reply header at pos 3 with cmdLength 20 in a 100-byte read advances
	    		// pos to 39 and leaves 61 bytes, which fall through to the data branch below.
	    		pos += cmdLength + 16;
	    		length -= cmdLength + 16;
	    		break;
			}
		}
		
		if(mbResponse && length > 0) {
			BaseNetControl.NetDataCallback callback = mCallback;
			// NVR streams carry their own file head as a command-192 packet; other devices get the
			// fixed 64-byte fileHead instead.
			if(NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType) {
				if(length < 16) {   //剩余数据<16  剩余数据移到缓冲区开头 等待下次数据填充后处理
		    		((Buffer) byteBuffer).position(pos);
					byteBuffer.compact(); 
					
					return length;
				}
				if(NetParamDef.CMD_HEAD_FLAG == byteBuffer.getInt(pos) && 192 == byteBuffer.getShort(pos + 8)) {
					
					short headDataLen = byteBuffer.getShort(pos + 10);
					// A negative head length returns 0, so no bytes are reported as kept.
					if(headDataLen < 0) {
						return 0;
					}
					
					if(length < headDataLen + 16) {    //剩余数据<(16 + headDataLen)  直到大于才处理
						((Buffer) byteBuffer).position(pos);
						byteBuffer.compact(); 		
						
						return length;    
					}

					// The file head is forwarded only once per session; later 192 packets are
					// stepped over without a callback.
					if(!mbHandleFileHead && callback != null) {
						mbHandleFileHead = true;
						callback.onNetData(BaseNetControl.NetDataCallback.DataType.DATA_TYPE_FILEHEAD, byteOld, pos + 16, headDataLen, 0);
					}

					pos += (16+headDataLen);    //16字节的命令头 + headDataLen的数据
					length -= (16+headDataLen);   // length-剩余数据
				}
			}
			if(callback != null) {
				if(!mbHandleFileHead) {
					if(mDeviceType != NetParamDef.DeviceType.DEV_TYPE_NVR) {
						mbHandleFileHead = true;
						callback.onNetData(BaseNetControl.NetDataCallback.DataType.DATA_TYPE_FILEHEAD, fileHead, 0, 64, 0);
					}
				}
				// All remaining bytes, even partial frames, go out as AV data, and nothing is
				// kept.
				if(length > 0) {
					callback.onNetData(BaseNetControl.NetDataCallback.DataType.DATA_TYPE_AVDATA, byteOld, pos, length, 0);
				}
			}
			length = 0;
		}
		
		// The return value is the count of unconsumed bytes, which compact() moves to the array
		// start so the next read appends after them.
		if(length > 0) {
			((Buffer) byteBuffer).position(pos);
			byteBuffer.compact(); 
		}
		return length;
	}
}
