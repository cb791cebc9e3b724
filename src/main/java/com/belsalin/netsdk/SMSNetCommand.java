/*
 * Builds and tracks one request/response exchange of GB2312 XML messages. createSendData() lays
 * out a 28-byte header plus the XML body and resets the wait state. The sender transmits
 * getSendBuffer(), and waitCmd() blocks until a receiving thread calls setRecvData() with the
 * reply or cancelWait() gives up. The reply XML and its length are then read through the getters.
 */
package com.belsalin.netsdk;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SMSNetCommand {
	private int mnDataLength;
	private boolean mbWaitSuccess;
	private byte[] mSendBuffer;
	private byte mWaitCmdType;
	private String mResponseXML;
	private static final String charsetName = "GB2312";
	
	protected void createSendData(byte flag, byte waitCmd, String xml) {
		mnDataLength = 0;
		mbWaitSuccess = false;
		mWaitCmdType = waitCmd;
		mResponseXML = "";  
		byte[] xmlBuffer = null;
		try {
			if(xml != null) {
				xmlBuffer = xml.getBytes(charsetName);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Example: 100 encoded bytes give 128; null XML or a failed encoding sends just the
		// header.
		int length = xmlBuffer == null?28:xmlBuffer.length + 28; //总长度：28字节头 + 数据体
		// The buffer is reused when the length matches; only the same header positions and the
		// body are ever written, so the other header bytes stay zero.
		if(mSendBuffer == null || length != mSendBuffer.length) {
			mSendBuffer = new byte[length];
		}
		
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(mSendBuffer);
		byteBuffer.order(null);
		byteBuffer.putInt(length);  //包长度
		byteBuffer.put(( byte ) 0);
		byteBuffer.put(( byte ) 9);
		byteBuffer.put(flag);
		byteBuffer.put(24 , ( byte ) 1);
		byteBuffer.put(25 , ( byte ) 1);
		if(length > 28) {
			((Buffer) byteBuffer).position(28); // 数据体紧跟在28字节头之后
			byteBuffer.put(xmlBuffer);
		}
	}
	

	protected boolean waitCmd(long timeout) {
		try {
			synchronized (this) {
				// Waiting is skipped if the reply already arrived, since setRecvData() sets the
				// flag before notifying; a timeout of 0 waits with no limit.
				if (!mbWaitSuccess)
					wait(timeout);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mbWaitSuccess;
	}
	
	public void cancelWait() {
		// Clearing the flag before notifying makes the woken waitCmd() return false.
		mbWaitSuccess = false;
		synchronized (this) {
			notify();
		}
	}
	
	public void setRecvData(byte[] byteRecv, int start, int length) {
		mnDataLength = length;
		if(mnDataLength != 0) {
			try {
				// The XML starts after the 28-byte header; a zero length keeps the empty string
				// set by createSendData().
				mResponseXML = new String(byteRecv, start + 28, length, charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} 
		mbWaitSuccess = true;
		synchronized (this) {
			notify();
		}
	}
	
	protected byte[] getSendBuffer() {
		return mSendBuffer;
	}
	
	protected byte getWaitCommandType() {
		
		return  mWaitCmdType;
	}
	
	protected int getDataLength() {
		return mnDataLength;
	}
	
	protected String getResponseXML() {
		return mResponseXML;
	}
}
