/*
 * Describes how a combined multi-channel picture is split into rectangles on a 0 to 10000
 * coordinate scale, and which channel fills each rectangle. One of the two package-private
 * parseParam overloads fills mbEnable, mVideoSize and mVideoChannel. One builds a layout from a
 * channel count; the other reads the regions from a larger binary block. getChannelByPoint then
 * maps a point on that scale back to a zero-based channel. The two arrays are parallel and indexed
 * together.
 */
package com.belsalin.netsdk;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public class ZeroChannelConfig {
	ZeroChannelConfig(){
	}
	
	public boolean isEnableZeroChannel(){
		return mbEnable;
	}
	
	public boolean isSupportSubStream(){
		return mbSupportSubStream;
	}
	
	public Rect[] getAllVideoSize(){
		return mVideoSize;
	}
	
	public byte[] getVideoBelongstoChannel(){
		return mVideoChannel;
	}
	
	/**
	 * Returns the zero-based channel of the first region whose Rect.contains accepts the point, so
	 * right and bottom edges are excluded. In the six-channel layout, (7000, 2000) falls in the
	 * second rectangle, whose channel byte 2 yields 1. A point outside every region gives -1, as
	 * does a config with no arrays or a padding cell holding channel byte 0.
	 */
	public int getChannelByPoint(int x, int y){
		int nRet = -1;
		
		if(null != mVideoSize && null != mVideoChannel){
			for(int i = 0; i < mVideoSize.length; ++i){
				if(mVideoSize[i].contains(x, y)){
					nRet = mVideoChannel[i]-1;
					return nRet;
				}
			}
		}
		
		return nRet;
	}
	
	/**
	 * Builds a layout from a channel count. Byte 0 must be nonzero and every byte from index 4 up
	 * to 4 + nChannelCount - 1 must be nonzero, or no layout is built. The first two returns leave
	 * earlier state untouched; a zero entry clears mbEnable but keeps any regions built before.
	 */
	void parseParam(byte[] param, int nChannelCount){
		if(null == param || param.length < 4 || nChannelCount > param.length - 4) return;
		if(0 == param[0]) return;
		
        mbEnable = true;
        for(int i = 0; i < nChannelCount; ++i)
        {
            if(0 == param[i + 4])
            {
                mbEnable = false;
                break;
            }
        }

        if(!mbEnable) return;

        // Six channels get one large region covering the top-left two thirds and five small ones
        // along the right and bottom edges; neighbours are one unit apart, as with 6667 and 6668.
        if(6 == nChannelCount)//6路时使用一大五小的固定布局
        {
            final Rect[] videoRect = {
            		new Rect(0, 0, 6667, 6667), 
                    new Rect(6668, 0, 10000, 3333), 
                    new Rect(6668, 3334, 10000, 6667), 
                    new Rect(0, 6668, 3333, 10000),
                    new Rect(3334, 6668, 6667, 10000), 
                    new Rect(6668, 6668, 10000, 10000)
                    };

            final byte[] videoChannel = {1, 2, 3, 4, 5, 6};
            mVideoChannel = videoChannel;
            mVideoSize = videoRect;
        }
        else
        {
        	// Any other count gets a square grid large enough for every channel. For 5 channels
        	// the side is ceil(sqrt(5)) = 3, giving 9 cells of 3333 units each, and cells 5 to 8
        	// get channel 0.
        	int nVideoCountBase = (int)Math.ceil(Math.sqrt(nChannelCount));
        	int nVideoCount = nVideoCountBase * nVideoCountBase;
        	int nPerVideoSize = 10000 / nVideoCountBase;
        	
            mVideoSize = new Rect[nVideoCount];
            mVideoChannel = new byte[nVideoCount];
            
            int nIndex=0;
            for(int i = 0; i < nVideoCountBase; ++i)
            {
                for(int j = 0; j < nVideoCountBase; ++j)
                {
                    if(nIndex < nChannelCount)
                    {
                        mVideoChannel[nIndex] = (byte)(nIndex + 1);
                    }
                    else
                    {
                        mVideoChannel[nIndex] = 0;  //0表示该区域没有视频图像
                    }

                    mVideoSize[nIndex] = new Rect();
                    // Adding i and j leaves a one-unit gap between neighbouring cells; row 1,
                    // column 2 of the 3 by 3 grid becomes top 3334, bottom 6666, left 6668, right
                    // 9999.
                    mVideoSize[nIndex].top = i * nPerVideoSize + i;
                    mVideoSize[nIndex].bottom = (i + 1) * nPerVideoSize;
                    mVideoSize[nIndex].left = j * nPerVideoSize + j;
                    mVideoSize[nIndex].right = (j + 1) * nPerVideoSize;

                    if(mVideoSize[nIndex].bottom > 10000)
                    {
                        mVideoSize[nIndex].bottom = 10000;
                    }

                    if(mVideoSize[nIndex].right > 10000)
                    {
                        mVideoSize[nIndex].right = 10000;
                    }

                    ++nIndex;
                }
            }
        }
	}
	
	/**
	 * Reads a fixed block of at least 1180 bytes: a nonzero int at offset 0 enables the layout,
	 * the byte at 155 is the region count, channel bytes start at 4, and each region is four
	 * shorts starting at 156.
	 */
	void parseParam(byte[] param){
		if(null == param || param.length < 1180){
			return;
		}
		
		ByteBuffer wrinfo = ByteBuffer.wrap(param);
        wrinfo.order(null);
        
        mbEnable = 0!=wrinfo.getInt();
        if(!mbEnable){
        	return;
        }
        
        final byte nVideoCount = param[155];
        // The count is a signed byte, so values of 128 and above read as negative and, like 0,
        // return with the arrays unchanged while mbEnable stays true.
        if(nVideoCount <= 0){
        	return;
        }
        mVideoChannel = new byte[nVideoCount];
        mVideoSize = new Rect[nVideoCount];
        
        int nOffset = 156;
        for (byte i = 0; i < nVideoCount; ++i) {
            mVideoChannel[i] = param[i + 4];
            mVideoSize[i] = new Rect();

            mVideoSize[i].left = wrinfo.getShort(nOffset); nOffset += 2;
            mVideoSize[i].top = wrinfo.getShort(nOffset); nOffset += 2;
            // The stored values are width and height, turned here into edges: left 100 with width
            // 5000 gives right 5100. Each region takes 8 bytes, so region k starts at 156 + 8k.
            mVideoSize[i].right = wrinfo.getShort(nOffset) + mVideoSize[i].left; nOffset += 2;
            mVideoSize[i].bottom = wrinfo.getShort(nOffset) + mVideoSize[i].top; nOffset += 2;
        }
	}
	
	void setSupportSubStream(boolean bSupport){
		mbSupportSubStream = bSupport;
	}
	
	boolean mbEnable;
	boolean mbSupportSubStream;
	Rect[] mVideoSize;
	byte[] mVideoChannel;
	
}
