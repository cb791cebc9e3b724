/*
 * Holds one request/reply exchange. createSendData lays out a 16-byte header and payload in a
 * reusable buffer, and the caller then blocks in waitCmd. Another thread completes the exchange
 * through setRecvData or aborts it through cancelWait. Both of these set the flags before
 * notifying on this object's monitor. waitCmd checks mbWaitSuccess under that same monitor, so a
 * reply that lands before the wait makes it return at once.
 */
package com.belsalin.netsdk;

import java.nio.ByteBuffer;

/**
 * 网络库内部类，用于构建网络命令数据包
 * 此SDK为Android版本
 * 
 */
public class NetCommand {
	
	private byte[] mUserId;
	private short  mCommandValue; //网络命令数据，不同命令取值不同
	private boolean mbWaitForResponse; //是否在等待响应
	private byte[] mSendBuffer; //要发送的数据包
	private boolean mbWaitSuccess; //等待返回是否成功
	private byte[] mDataBuffer; //返回的数据包
	private short  mnResult; //返回的数据包的返回值
	private short  mnErrorCode; //返回的数据包的错误代码
	
	void createSendData(byte[] userId, short cmdSend, byte[] cmdData)
	{
		mCommandValue = cmdSend;
		mbWaitForResponse = true;
		mbWaitSuccess = false;
		
		// The length field is a 16-bit short, so the payload must stay within 32767 bytes.
		short nDataLen = (short) ((null == cmdData) ? 0 : cmdData.length);
		// The buffer is reused only when the total size is unchanged, so a later call of equal
		// size overwrites an array already handed out by getCommandBuffer.
		if (mSendBuffer == null || nDataLen + NetParamDef.CMD_HEAD_LENGTH != mSendBuffer.length)
			mSendBuffer = new byte[nDataLen + NetParamDef.CMD_HEAD_LENGTH];
	
		ByteBuffer buf = ByteBuffer.wrap(mSendBuffer);
		buf.order(null);
		// Header layout: flag in bytes 0-3, userId from byte 4 (four bytes keep the layout),
		// command at 8, payload length at 10, payload from byte 16.
		buf.putInt(NetParamDef.CMD_HEAD_FLAG);
		buf.put(userId);
		buf.putShort(cmdSend);
		buf.putShort(nDataLen);
		if (nDataLen > 0)
		{
			buf.position(NetParamDef.CMD_HEAD_LENGTH);
			buf.put(cmdData);
		}
	}
	
	boolean waitCmd(long millis)
	{
		try
		{
			synchronized (this)
			{
				if (!mbWaitSuccess)
					wait(millis);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return mbWaitSuccess;
	}
	void cancelWait()
	{
		mbWaitForResponse = false;
		mbWaitSuccess = false;
		synchronized (this)
		{
			notify();
		}
	}
	void setRecvData(byte[] data, int nOffset, short nLength)
	{
		mbWaitForResponse = false;
		// nLength is the payload length only, so data must hold nOffset + 16 + nLength bytes.
		ByteBuffer buf = ByteBuffer.wrap(data, nOffset, nLength + NetParamDef.CMD_HEAD_LENGTH);
		buf.order(null);
		// The user id is taken only from the first reply and kept for later ones.
		if (mUserId == null)
		{
			mUserId = new byte[4];
			System.arraycopy(data, nOffset + 4, mUserId, 0, 4);
		}
		// Absolute reads count from the start of the array, not from nOffset's position, so these
		// read header bytes 12 and 14 of this reply.
		mnResult = buf.getShort(nOffset + 12);
		mnErrorCode = buf.getShort(nOffset + 14);
		
		if (nLength != 0)
		{
			// mDataBuffer grows but never shrinks, so after a short reply it can be longer than
			// nLength and hold bytes from an earlier reply.
			if (mDataBuffer == null || nLength > mDataBuffer.length)
				mDataBuffer = new byte[nLength];
			System.arraycopy(data, nOffset + NetParamDef.CMD_HEAD_LENGTH, mDataBuffer, 0, nLength);
		}
		
		mbWaitSuccess = true;
		synchronized (this)
		{
			notify();
		}
	}
	
	short getCommandValue() {return mCommandValue;}
	short getResult() { return mnResult;}
	short getErrorCode() { return mnErrorCode;}
	byte[] getCommandBuffer() { return mSendBuffer;}
	byte[] getData() { return mDataBuffer;}
	byte[] getUserId() { return mUserId;}
	boolean isWaitForResponse() { return mbWaitForResponse;}
}
