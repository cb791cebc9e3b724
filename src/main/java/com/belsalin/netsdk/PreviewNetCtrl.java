/*
 * Runs a live preview stream over TCP for one channel. play() connects, sends a realplay request
 * with channel and stream type, and waits for handleRecvData() to pass the matching reply to the
 * command object. After that reply, handleRecvData() forwards stream bytes to the callback, a file
 * head first and then audio/video data. getStopCmdData() builds the stop payload from the channel,
 * stream type and local port remembered here, and stop() clears the flags so a new play() starts
 * parsing from scratch.
 */
package com.belsalin.netsdk;

import android.content.Context;

import com.brimeza.maziviewer.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PreviewNetCtrl extends BaseNetControl{
    /**
     * Milliseconds that play() waits for the realplay reply.
     */
    private static final int RESPONSE_WAIT_TIME = 12000;
    private static final String TAG = "PreviewNetCtrl";
    private NetCommand mCommand = new NetCommand();
    private boolean mbResponse;
    private Context mContext;
    private NetParamDef.DeviceType mDeviceType;
	private byte mnChannelIndex;
	/**
	 * Set once the file head has been delivered, so the head is sent only once per session.
	 */
	private boolean mbHandleFileHead = false;
	/**
	 * Synthetic head for devices that send none; it stays null for NVR, whose head comes from the
	 * stream.
	 */
	private byte[] fileHead;
	private byte mnStreamType;
    
	protected PreviewNetCtrl(Context context, NetParamDef.DeviceType deviceType, int channelIndex) {
		mContext = context;
		mDeviceType = deviceType;
		mnChannelIndex = ( byte )channelIndex;
		// 30 s expressed in nanoseconds: 30 * 1000 * 1000000.
		mnNoDataThreshold = 30 * 1000 * 1000000L;
		if(NetParamDef.DeviceType.DEV_TYPE_DVR == deviceType) {
			 fileHead = new byte[64];
			 // Copies the tag's bytes into the start of a zeroed 64-byte block.
			 System.arraycopy("HBGK7000T".getBytes(), 0, fileHead, 0, "HBGK7000T".length());
		} else if(NetParamDef.DeviceType.DEV_TYPE_IPC == deviceType) {
			 fileHead = new byte[64];
			 System.arraycopy("HBGKSTREAMV30".getBytes(), 0, fileHead, 0, "HBGKSTREAMV30".length());
		}
	}
    
	protected synchronized int play(String ip, int port, byte stream_type, byte[] loginId, BaseNetControl.NetDataCallback callback) {
		int errorCode = 0;
		do {
			if(!createTCPConnect(ip, port)) {
	    		errorCode = NetParamDef.ERROR_CONNECT_FAILED;
	    		break;
	    	}
			mnStreamType = stream_type;
			// The 21-byte payload holds channel and stream type, followed by 19 zero bytes.
			byte[] data = new byte[21];
	        data[0] = mnChannelIndex;
	        data[1] = stream_type;
	        
	        long startTime = System.nanoTime();
	        mCommand.createSendData(loginId, NetParamDef.CMD_REALPLAY, data);
			// Reset right before sending so handleRecvData() looks for this request's reply.
			mbResponse = false;
			sendData(mCommand.getCommandBuffer());
			errorCode = NetParamDef.ERROR_RECV_TIMEOUT;
	        if(mCommand.waitCmd(RESPONSE_WAIT_TIME)) {
		        // A nonzero result is success; the callback is installed only then, so no stream
		        // data is delivered after a refused request.
		        if(mCommand.getResult() != 0) {
		        	errorCode = 0;
		        	mCallback = callback;
		        } else {
		        	errorCode = mCommand.getErrorCode();
		        }
	        }
	        Log.d(TAG, "通道" + mnChannelIndex + "预览处理结果：" + errorCode +
	        		", 耗时：" + (System.nanoTime() - startTime)/1000000 + "ms");
			// On failure only the connection is closed; the flags are reset by stop().
			if(errorCode != 0) { 
				closeConnect();
			}
		} while(false);
		
		return errorCode;
	}

	protected synchronized void stop() {
		closeConnect();
		mbHandleFileHead = false;
		mbResponse = false;
		mCallback = null;
    }

	protected byte[] getStopCmdData() {
		byte[] data = new byte[4];
		ByteBuffer byteBuffer = ByteBuffer.wrap(data);
		byteBuffer.order(null);
		// Layout is channel, stream type, then the local port as a short, keeping its low 16 bits.
		byteBuffer.put(mnChannelIndex);
		byteBuffer.put(mnStreamType);
		byteBuffer.putShort(( short ) mnLocalPort);
		return data;
	}

	@Override
	protected int handleRecvData(byte[] byteOld, int nLength) {
		int pos = 0;
    	int length = nLength;
    	ByteBuffer byteBuffer = ByteBuffer.wrap(byteOld, 0, length);
		byteBuffer.order(null);
		
		if(!mbResponse) {
			// Same 16-byte header scan as in playback: resync byte by byte on the flag, and skip
			// four bytes on a header for another command.
			while(length >= 16) {
	    		if (NetParamDef.CMD_HEAD_FLAG != byteBuffer.getInt(pos)) {
	    			++pos;
	    			--length;
	    			continue;
	    		}
	    		if ( NetParamDef.CMD_REALPLAY != byteBuffer.getShort( pos + 8 ) ) {
	    			pos += 4;
					length -= 4;
					continue;
	    		}
	    		
	    		short cmdLength = byteBuffer.getShort(pos + 10);
	    		// A negative length drops the buffer and wakes play() without success.
	    		if(cmdLength < 0) {
	    			length = 0;
	    			mCommand.cancelWait();
	    			if(mContext != null) {
	    				byte[] head = new byte[16];
			    		System.arraycopy(byteOld, pos,  head, 0, 16);// 拷贝命令头
			    		StringBuilder b = new StringBuilder();
			    			b.append("preview 设备型号： ");
			    			b.append(mDeviceType);
			    			b.append("命令头： ");
			    			b.append(Arrays.toString(head));
	    			}
		    		break;
	    		}
	    		// Example: a 100-byte read with a reply at pos 0 and cmdLength 20 consumes 36
	    		// bytes and leaves 64 for the stream branch; with only 30 bytes the loop breaks
	    		// and all 30 are kept.
	    		if(length >= cmdLength + 16) {
		    		mbResponse = true;
		    		mCommand.setRecvData(byteOld, pos, cmdLength);
			    	pos += cmdLength + 16;
			    	length -= cmdLength + 16;
			    	break;
				} else {
					break;
				}
			}
		}
		
		if(mbResponse && length > 0) {
			BaseNetControl.NetDataCallback callback = mCallback;
			     // 获取文件头
			if(NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType) {
				// Too short to hold a header, so the bytes are kept for the next call.
				if(length < 16) {   //剩余数据<16  剩余数据移到缓冲区开头 等待下次数据填充后处理
		    		((Buffer) byteBuffer).position(pos);
					byteBuffer.compact(); 
					
					return length;
				}
				if(NetParamDef.CMD_HEAD_FLAG == byteBuffer.getInt(pos) && 192 == byteBuffer.getShort(pos + 8)) {
					
					short headDataLen = byteBuffer.getShort(pos + 10);
					if(headDataLen < 0) {
						return 0;
					}
					
					if(length < headDataLen + 16) {    //剩余数据<(16 + headDataLen)  直到大于才处理
						((Buffer) byteBuffer).position(pos);
						byteBuffer.compact(); 
						
						return length;    
					}

					// The first command-192 payload becomes the file head.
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
				if(length > 0) {
					callback.onNetData(BaseNetControl.NetDataCallback.DataType.DATA_TYPE_AVDATA, byteOld, pos, length, 0);
				}
			}
			length = 0;
			// Everything was handed out, so nothing is compacted.
			pos = nLength;
		}
		
		if(length > 0) {
			((Buffer) byteBuffer).position(pos);
			byteBuffer.compact(); 
		}
		return length;
	}
}
