/*
 * Holds one recording's metadata decoded from a 16-byte record: start time at offset 0, stop time
 * at 4, file size at 8, then channel, file type and stream type bytes at 12 to 14. Getters expose
 * the parsed fields, and modifyStopTime() lets a caller replace the stop time.
 */
package com.belsalin.netsdk;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class RecordFileParam {
	protected Calendar 		mStartTime;
	protected Calendar			mStopTime;
    protected byte 		mStreamType;
    protected long 				mFileSize;
    protected byte 		mChannelIndex;
    protected byte 		mFileType;
    
    protected RecordFileParam() {}
    
    protected RecordFileParam(byte[] data, int start) {
    	assert data != null;
    	
    	try {
	    	// Throws when fewer than 16 bytes follow start; the exception is caught, which leaves
	    	// the times null and the numbers zero.
	    	ByteBuffer byteBuffer = ByteBuffer.wrap(data, start, 16);
	    	byteBuffer.order(null);
	    	
	    	mStartTime = NetDataTypeTransform.byteArray2Calender(data, start);
	    	mStopTime = NetDataTypeTransform.byteArray2Calender(data, start + 4);
	    	
	    	((Buffer) byteBuffer).position(start + 8);
	    	// The size is an unsigned int, widened so that values of 2^31 or more stay positive.
	    	mFileSize = byteBuffer.getInt() & 0xFFFFFFFFL;
	    	mChannelIndex = byteBuffer.get();
	    	mFileType = byteBuffer.get();
	    	mStreamType = byteBuffer.get();
    	} catch(IndexOutOfBoundsException e) {
    		e.printStackTrace();
    	} catch(BufferUnderflowException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * 获取文件的开始时间
     */
    public Calendar getStartTime() {
    	return mStartTime;
    }
    
    /**
     * 获取文件结束时间
     */
    public Calendar getStopTime() {
    	return mStopTime;
    }
    
    /**
     * 获取录像文件类型
     */
    public byte getFileType() {
    	return mFileType;
    }
    
    /**
     * 获取录像文件通道
     */
    public byte getChannel() {
    	return mChannelIndex;
    }
    
    /**
     * 获取录像的码流类型
     */
    public byte getStreamType() {
    	return mStreamType;
    }
    
    /**
     * 获取文件大小
     */
    public long getFileSize() {
    	return mFileSize;
    }
	
	public void modifyStopTime(Calendar stopTime) {
		// A null argument is ignored, and the parsed stop time is kept.
		if(stopTime != null) {
			mStopTime = stopTime;
		}
	}
}
