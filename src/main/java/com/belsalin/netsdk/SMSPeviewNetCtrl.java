/*
 * Streams live media for one channel over its own TCP connection. play sends a StartStream XML
 * command, waits for a reply that contains SUCCESS, then stores the callback and answers ImOK;
 * stop clears the callback and closes the connection. handleRecvData splits incoming bytes into
 * packets with 28-byte headers, hands XML replies to the SMSNetCommand that play waits on, and
 * gathers media slices in mFrameData until a last-slice marker arrives, then passes the whole
 * frame to the callback. A stream header packet is rebuilt into a 64-byte header instead. play,
 * stop and controlPTZ are synchronized with one another.
 */
package com.belsalin.netsdk;

import com.belsalin.playsdk.PlaySDK;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.TimeZone;

public class SMSPeviewNetCtrl extends BaseNetControl
{
	private static final int RESPONSE_WAIT_TIME=12000;
	/**
	 * The smallest amount by which mFrameData grows when a frame does not fit.
	 */
	private static final int INCREASE_STEP_LENGTH=16*1024;
    /**
     * Bytes of the current frame gathered so far. It is reset after each complete frame and on
     * stop.
     */
    private int mRecvFrameLen;
	private boolean mbPlaying;
	private SMSNetCommand mCommand;
	/**
	 * Starts at 32 KB and is only ever replaced by a larger array.
	 */
	private byte[] mFrameData=new byte[32*1024];
    protected SMSPeviewNetCtrl()
    {
    	// 8220 equals a 28-byte header plus 8192 bytes.
    	mnReadBufferLength=8220;
    }
    
    protected synchronized int play(String strAddress, int nPort, String strSerialNo, int nChannelIndex, int nStreamType, NetDataCallback callback)
    {
    	if(strSerialNo==null||strSerialNo.length()==0)
    		return NetParamDef.ERROR_WRONG_PARAMETER;
    	
    	if(!createTCPConnect(strAddress, nPort))
    		return NetParamDef.ERROR_CONNECT_FAILED;
    	
    	if(mCommand==null) mCommand=new SMSNetCommand();
    	String strCmd=String.format(Locale.CHINA,
    			"<TYPE>StartStream</TYPE><DVRName>%s</DVRName><ChnNo>%d</ChnNo>"+
    			"<StreamType>%d</StreamType><TType>1</TType>",
    			strSerialNo, nChannelIndex, nStreamType);
    	mCommand.createSendData((byte)12, (byte)9, strCmd);
    	sendData(mCommand.getSendBuffer());
    	
    	// -105 is returned both on timeout and when the reply lacks SUCCESS, and in both cases the
    	// connection is closed below.
    	int nResult=-105;
    	if(mCommand.waitCmd(RESPONSE_WAIT_TIME))
    	{
    		String strResult=mCommand.getResponseXML();
    		if(strResult.contains("SUCCESS"))
    		{
    			mbPlaying=true;
    			mCallback=callback;
    			nResult=0;
    			// The ImOK acknowledgement is sent without waiting for a reply.
    			strCmd="<TYPE>ImOK</TYPE>";
    			mCommand.createSendData((byte)12, (byte)9, strCmd);
            	sendData(mCommand.getSendBuffer());
    		}
    	}
    	if(nResult!=0)
    	{
    		mbPlaying=false;
    		closeConnect();
    	}
    	return nResult;
    }
    
    protected synchronized void stop()
    {
    	mCallback=null;
    	mbPlaying=false;
    	closeConnect();
    	mRecvFrameLen=0;
    }
    
    protected synchronized boolean controlPTZ(String strAction, int nSpeed)
    {
    	// PTZ needs an active stream, since it is sent over the preview connection. mCommand
    	// exists once play has run.
    	if(!mbPlaying||strAction==null||strAction.length()==0)
    		return false;
    	
    	String strCmd;
    	// -1 leaves out the speed field.
    	if(-1==nSpeed)
    	{
    		strCmd=String.format("<TYPE>PTZ</TYPE><PtzID>%s</PtzID>",strAction);
    	}else
    	{
    		strCmd=String.format(Locale.CHINA,
    			"<TYPE>PTZ</TYPE><PtzID>%s</PtzID>"+
    			"<Speed_Pos_AssNo>%d</Speed_Pos_AssNo>", strAction, nSpeed);
    	}
    	mCommand.createSendData((byte)12, (byte)9, strCmd);
    	sendData(mCommand.getSendBuffer());
    	return true;
    }
    
	@Override
	protected int handleRecvData(byte[] dataBuffer, int nLength)
	{
		if(nLength<28) return nLength;
		
		int nStart=0;
		int nBufferLen=nLength;
		ByteBuffer buffer=ByteBuffer.wrap(dataBuffer, 0, nLength);
		// a null order leaves the buffer little-endian
		buffer.order(null);
		while(nBufferLen>=28)
		{
			int nPacketLen=buffer.getInt(nStart);
			if(nPacketLen<28)
			{
				// corrupt packet length: discard everything received
				nBufferLen=0;
				break;
			}
			
			if(nBufferLen<nPacketLen) break;
			int nCurPacketDataLen=nPacketLen-28;
			// Byte 6 selects either an XML reply or media data. Other packet types are skipped.
			switch(buffer.get(nStart+6))
			{
				case NetParamDef.SMS_DATATYPE_REAL_XML:
					mCommand.setRecvData(dataBuffer, nStart, nCurPacketDataLen);
					break;
				case NetParamDef.SMS_DATATYPE_MEDIA_DATA:
					NetDataCallback.DataType dataType=NetDataCallback.DataType.DATA_TYPE_UNKNOWN;
					// The callback is read once into a local, so a stop that clears mCallback
					// cannot null it between the check and the call.
					NetDataCallback callback=mCallback;
					// frame type: 0-P, 1-I, 2-file head, 4-audio
					switch(buffer.get(nStart+7))
					{
						// These cases fall through. Each one sets the type only if it is still
						// unknown, and then all of them share the append code below.
						case NetParamDef.SMS_FRAME_TYPE_BP:
							dataType=NetDataCallback.DataType.DATA_TYPE_PFRAME;
						case NetParamDef.SMS_FRAME_TYPE_I:
							if(NetDataCallback.DataType.DATA_TYPE_UNKNOWN==dataType)
								dataType=NetDataCallback.DataType.DATA_TYPE_IFRAME;
						case NetParamDef.SMS_FRAME_TYPE_AUDIO:
							if(NetDataCallback.DataType.DATA_TYPE_UNKNOWN==dataType)
								dataType=NetDataCallback.DataType.DATA_TYPE_AUDIO;
							
							if((mRecvFrameLen+nCurPacketDataLen)>mFrameData.length)
							{
								// e.g. with a 32768-byte buffer holding 30000 bytes and a
								// 5000-byte slice arriving, 35000 bytes are needed, so the new
								// length is max(49152, 35000) = 49152.
								int nNewLength=Math.max(mFrameData.length+INCREASE_STEP_LENGTH, mRecvFrameLen+nCurPacketDataLen);
								byte[] frameBuffer=new byte[nNewLength];
								System.arraycopy(mFrameData, 0, frameBuffer, 0, mRecvFrameLen);
								mFrameData=frameBuffer;
							}
							
							// The payload starts right after the 28-byte header.
							System.arraycopy(dataBuffer, nStart+28, mFrameData, mRecvFrameLen, nCurPacketDataLen);
							mRecvFrameLen+=nCurPacketDataLen;
							// 1 marks the last slice of a frame
							if(1==buffer.get(nStart+25))
							{
								if(null!=callback)
								{
									int timeH=buffer.getInt(nStart+8);
									int timeL=buffer.getInt(nStart+12);
									long timestamp=NetDataTypeTransform.int2long(timeH, timeL);
									// Adds the default zone's raw offset, which excludes daylight
									// saving, to the 64-bit time built from the ints at offsets 8
									// and 12.
									timestamp+=TimeZone.getDefault().getRawOffset();
									// mFrameData is reused for the next frame, so its contents
									// hold only for the length of this call.
									callback.onNetData(dataType, mFrameData, 0, mRecvFrameLen, timestamp);
								}
								mRecvFrameLen=0;
							}
							break;
						case NetParamDef.SMS_FRAME_TYPE_HEAD:
							dataType=NetDataCallback.DataType.DATA_TYPE_FILEHEAD;
							// The header goes straight to the callback and leaves the frame being
							// gathered untouched.
							byte[] fileHead=new byte[64];
							ByteBuffer bfFileHead=ByteBuffer.wrap(fileHead);
							bfFileHead.order(null);
							bfFileHead.put("HBGKSTREAMMEDIA".getBytes());
							int nPosition=nStart+28;
							int nVideoFormat;
							switch(buffer.get(nPosition+32))
							{
								case 28:
									nVideoFormat=PlaySDK.PLAY_VIDEO_FORMAT_H264;
									break;
								default:
									nVideoFormat=PlaySDK.PLAY_VIDEO_FORMAT_H264;
									break;
							}
							bfFileHead.putInt(16, nVideoFormat);
							// Device ints are narrowed to shorts, keeping only their low 16 bits.
							bfFileHead.putShort(20, (short)buffer.getInt(nPosition+0));
							bfFileHead.putShort(22, (short)buffer.getInt(nPosition+4));
							bfFileHead.putShort(24, (short)buffer.getInt(nPosition+8));
							int nAudioForamt;
							switch(buffer.getInt(nPosition+12))
							{
								case 65543:
									nAudioForamt=PlaySDK.PLAY_AUDIO_FORMAT_G711_ALAW;
									break;
								case 86017:
									nAudioForamt=PlaySDK.PLAY_AUDIO_FORMAT_MP3;
									break;
								default:
									nAudioForamt=PlaySDK.PLAY_AUDIO_FORMAT_G711_ALAW;
									break;
							}
							bfFileHead.putInt(28, nAudioForamt);
							bfFileHead.putInt(32, buffer.getInt(nPosition+16));
							// Payload offsets 24 and 20 land at header offsets 36 and 38, in
							// reversed order.
							bfFileHead.putShort(36, (short)buffer.getInt(nPosition+24));
							bfFileHead.putShort(38, (short)buffer.getInt(nPosition+20));
							if(callback!=null)
								callback.onNetData(NetDataCallback.DataType.DATA_TYPE_FILEHEAD, fileHead, 0, fileHead.length, 0);
							break;
						default:
							break;
					}
					break;
				default:
					break;
				
			}
			nBufferLen-=nPacketLen;
			nStart+=nPacketLen;
		}
		if(nBufferLen>0)
		{
			// As in the XML-only path, the leftover partial packet is moved to the front of
			// dataBuffer, and its length is returned.
			buffer.position(nStart);
        	buffer.compact();
		}
		return nBufferLen;
	}
}
