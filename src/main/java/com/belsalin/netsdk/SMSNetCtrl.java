/*
 * Drives a recorder that is reached through a gateway and named by its serial number. Login only
 * checks and stores the address, port, serial number and channel count, and sizes one preview slot
 * and one playback slot per channel, so it must come first. Preview, playback and PTZ calls create
 * the per-channel controller on first use and delegate to it. Record search uses this object's own
 * TCP connection: it sends an XML query framed by SMSNetCommand, waits for the reply that
 * handleRecvData hands to that same command object, parses the XML into RecordFileParam entries
 * and closes the connection.
 */
package com.belsalin.netsdk;

import android.util.Xml;

import com.brimeza.maziviewer.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// 数码录像机  名为SMS(StreamMediaServer)的网络操作实现类
public class SMSNetCtrl extends BaseNetControl implements RealPlay
{
	private static final String TAG=SMSNetCtrl.class.getSimpleName();
	protected static final int RESPONSE_WAIT_TIME=12000;
	private String mSerialNo; //录像机序列号
	private String mHostAddress; //IP或域名
	private int mnHostPort; //端口号
	private int mnChannelCount; //通道数
	private SMSPeviewNetCtrl[] mPreview; 
    private SmsPlaybackNetCtrl[] mPlayback;
    private SMSNetCommand mCommand;
    
    /**
     * Returns 0, or ERROR_WRONG_PARAMETER for an empty address or serial number, a port outside
     * 1..65535 or a channel count below 1. No connection is made here.
     */
    public int login(String strGatewayAddress, int nGatewayPort, String strSerialNo, int nChannelCount)
    {
    	if(strGatewayAddress==null
    		||strGatewayAddress.isEmpty()
    		||0>=nGatewayPort||65535<nGatewayPort
    		||strSerialNo==null||strSerialNo.isEmpty()
    		||0>=nChannelCount)
    		return NetParamDef.ERROR_WRONG_PARAMETER;
    	
    	mHostAddress=strGatewayAddress;
    	mnHostPort=nGatewayPort;
    	mSerialNo=strSerialNo;
    	// The arrays are rebuilt only on the first login or when the channel count changes, which
    	// drops the references to any earlier per-channel controllers. With the same count, the
    	// existing controllers are kept and reused.
    	if(mPreview==null||nChannelCount!=mnChannelCount)
    	{
    		mPreview=new SMSPeviewNetCtrl[nChannelCount];
        	mPlayback=new SmsPlaybackNetCtrl[nChannelCount];
    	}
    	mnChannelCount=nChannelCount;
    	return 0;
    }
    
    @Override
    public int startPreview(int nChannelIndex, int nStreamType, NetDataCallback callback)
    {
    	if(mPreview==null||nChannelIndex<0||nChannelIndex>=mnChannelCount)
    		return NetParamDef.ERROR_WRONG_PARAMETER;
    	
    	if(mPreview[nChannelIndex]==null)
    		mPreview[nChannelIndex]=new SMSPeviewNetCtrl();
    	
    	// Each channel keeps its own controller with its own connection, so several channels can
    	// stream at the same time.
    	return mPreview[nChannelIndex].play(mHostAddress, mnHostPort, mSerialNo, nChannelIndex, nStreamType, callback);
    }
    
    @Override
    public void stopPreview(int nChannelIndex)
    {
    	if(nChannelIndex<0||nChannelIndex>=mnChannelCount)
    		return;
    	if(mPreview!=null&&mPreview[nChannelIndex]!=null)
    		mPreview[nChannelIndex].stop();
    }
    
    public int startPlayback(int nChannel, Calendar StartTime, Calendar StopTime, NetDataCallback callback)
    {
    	if(nChannel<0||nChannel>=mnChannelCount)
    		return NetParamDef.ERROR_WRONG_PARAMETER;
    	
    	if(mPlayback[nChannel]==null)
    		mPlayback[nChannel]=new SmsPlaybackNetCtrl();
    	
    	// Playback always asks for stream type 0, and the channel's controller is reused across
    	// calls.
    	return mPlayback[nChannel].play(mHostAddress, mnHostPort, mSerialNo, 
    			nChannel, 0, StartTime, StopTime, callback);
    }
    
    public void stopPlayback(int nChannel)
    {
    	if(nChannel<0||nChannel>=mnChannelCount)
    		return;
    	
    	if(mPlayback[nChannel]!=null)
    		mPlayback[nChannel].stop();
    }
    
    @Override
    public boolean controlPTZ(int nChannel, NetParamDef.PTZAction action, int nSpeed, int nPreset)
    {
    	if(nChannel<0||nChannel>=mnChannelCount)
    	{
    		return false;
    	}else{
    		if(mPreview!=null&&mPreview[nChannel]!=null)
    		{
    			// Scales the caller's speed down and adds one, e.g. 0 gives 1, 36 gives 1, 37
    			// gives 2 and 255 gives 7. A non-zero preset replaces the speed entirely, and a
    			// preset of -1 makes the preview controller send the command with no speed field.
    			nSpeed=(nSpeed/37)+1;
    			if(nPreset!=0) nSpeed=nPreset;
    			// This works only while the channel has a preview controller, because PTZ commands
    			// travel over the preview connection.
    			return mPreview[nChannel].controlPTZ(action.getAction(), nSpeed);
    		}else{
    			return false;
    		}
    	}
    }
    
    /**
     * Returns null when the channel is out of range, the connection fails or no reply arrives in
     * time. Otherwise it returns a list, which is empty if the reply holds no Slice elements and
     * holds the records read so far if parsing fails midway.
     */
    public List<RecordFileParam> findRecordFile(int nChannel, int nFileType, Calendar startTime)
    {
    	if(nChannel<0||nChannel>=mnChannelCount)
    		return null;
    	
    	if(!createTCPConnect(mHostAddress, mnHostPort))
    		return null;
    	
    	if(mCommand==null) mCommand=new SMSNetCommand();
    	
    	// map the requested file type flag to the device's trigger type
    	int nDVRFileType=0;
    	// Bit flags 1, 2, 4 and 8 become device types 1 to 4. 255 and any other value, including
    	// combined flags such as 3, become 0.
    	switch(nFileType)
    	{
    		case 1:
    			nDVRFileType=1;
    			break;
    		case 2:
    			nDVRFileType=2;
    			break;
    		case 4:
    			nDVRFileType=3;
    			break;
    		case 8:
    			nDVRFileType=4;
    			break;
    		case 255:
    			nDVRFileType=0;
    			break;
    		default:
    			nDVRFileType=0;
    			break;
    	};
    	int nYear1=startTime.get(Calendar.YEAR);
    	// Calendar months start at 0, so one is added to send the month number.
    	int nMonth1=startTime.get(Calendar.MONTH)+1;
    	int nDay1=startTime.get(Calendar.DAY_OF_MONTH);
    	int nHour1=startTime.get(Calendar.HOUR_OF_DAY);
    	int nMiniute1=startTime.get(Calendar.MINUTE);
    	int nSecond1=startTime.get(Calendar.SECOND);
    	
    	// The search window runs from the given time to 23:59:59 of the same day, e.g. a start of
    	// 08:30:00 queries 08:30:00 through 23:59:59.
    	String strCmd=String.format(Locale.CHINA,
    			"<TYPE>GetRcdFileTime</TYPE><DVRName>%s</DVRName><ChnNo>%d</ChnNo>"+
    			"<TriggerType>%d</TriggerType>"+
    			"<Year1>%d</Year1><Month1>%d</Month1><Day1>%d</Day1><Hour1>%d</Hour1><Minute1>%d</Minute1><Second1>%d</Second1>"+
    			"<Year2>%d</Year2><Month2>%d</Month2><Day2>%d</Day2><Hour2>%d</Hour2><Minute2>%d</Minute2><Second2>%d</Second2>",
    			mSerialNo, nChannel, nDVRFileType, 
    			nYear1, nMonth1, nDay1, nHour1, nMiniute1, nSecond1,
    			nYear1, nMonth1, nDay1, 23, 59, 59);
    	mCommand.createSendData((byte)9, (byte)9, strCmd);
    	sendData(mCommand.getSendBuffer());
    	List<RecordFileParam> listRecord=null;
    	// waitCmd blocks for up to RESPONSE_WAIT_TIME while the receive path fills the command's
    	// response. On timeout the list stays null.
    	if(mCommand.waitCmd(RESPONSE_WAIT_TIME))
    	{
    		String strResponse=mCommand.getResponseXML();
    		try 
    		{
    			// The reply is encoded and then parsed with the same GB2312 charset, so the parser
    			// reads the bytes the way they were written.
    			InputStream xmlStream=new ByteArrayInputStream(strResponse.getBytes("GB2312"));
    			XmlPullParser xmlParser=Xml.newPullParser();
    			xmlParser.setInput(xmlStream, "GB2312");
    			RecordFileParam record=null;
    			int nEventType=xmlParser.getEventType();
    			while(XmlPullParser.END_DOCUMENT!=nEventType)
    			{
    				switch(nEventType)
    				{
	    				case XmlPullParser.START_DOCUMENT:
	    					// The list is created at the first parser event, so a reply without
	    					// slices still yields an empty list rather than null.
	    					listRecord=new ArrayList<RecordFileParam>();
	    					break;
	    				case XmlPullParser.START_TAG:
	    					if("Result".equals(xmlParser.getName()))
	    					{
	    						Log.d(TAG, "录像文件总数： "+xmlParser.nextText());
	    					}else if("Slice".equals(xmlParser.getName()))
	    					{
	    						// Each Slice opens a new record, and the Start, End and Trigger
	    						// elements that follow write into it.
	    						record=new RecordFileParam();
	    						record.mChannelIndex=(byte)nChannel;
	    					}else if("Start".equals(xmlParser.getName()))
	    					{
								String strTime=xmlParser.nextText();
								record.mStartTime=stringToCalendar(strTime);
	    					}else if("End".equals(xmlParser.getName()))
	    					{
								String strTime=xmlParser.nextText();
								record.mStopTime=stringToCalendar(strTime);
	    					}else if("Trigger".equals(xmlParser.getName()))
	    					{
	    						// Device trigger types map back to the caller's flags: 1 to 1, 2
	    						// to 2, 3 to 4 and 4 to 8. 0 and any other value become -1.
	    						int nDVRType=Integer.parseInt(xmlParser.nextText());
	    						switch(nDVRType)
	    						{
		    						case 1:
		    							record.mFileType=1;
		    							break;
		    						case 2:
		    							record.mFileType=2;
		    							break;
		    						case 3:
		    							record.mFileType=4;
		    							break;
		    						case 4:
		    							record.mFileType=8;
		    							break;
		    						case 0:
		    						default:
		    							record.mFileType=-1;
		    							break;
	    						}
	    					}
	    					break;
	    				case XmlPullParser.END_TAG:
	    					if("Slice".equals(xmlParser.getName()))
	    					{
	    						// A record joins the list only when its closing Slice tag is
	    						// reached.
	    						listRecord.add(record);
	    						record=null;
	    					}
	    					break;
	    				default:
	    					break;
    				}
    				nEventType=xmlParser.next();
    			}
    		} catch (UnsupportedEncodingException e) 
    		{
				e.printStackTrace();
			} catch (XmlPullParserException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
    	// Reached on every path after a successful connect, including timeout and parse failure.
    	closeConnect();
    	return listRecord;
    }
    
    // parses a time of the form "yyyy-MM-dd HH:mm:ss"
    private Calendar stringToCalendar(String strTime)
    {
    	Calendar calender=null;
    	try
    	{
    		// Fields are read at fixed offsets and the separators are never checked, e.g. the year
    		// comes from characters 0-3, the month from 5-6 and the seconds from 17-18.
    		int nYear=Integer.parseInt(strTime.substring(0, 4));
    		int nMonth=Integer.parseInt(strTime.substring(5, 7));
    		int nDay=Integer.parseInt(strTime.substring(8, 10));
    		int nHour=Integer.parseInt(strTime.substring(11, 13));
    		int nMiniute=Integer.parseInt(strTime.substring(14, 16));
    		int nSecond=Integer.parseInt(strTime.substring(17, 19));
    		calender=Calendar.getInstance();
    		calender.set(nYear, nMonth-1, nDay, nHour, nMiniute, nSecond);
    		// Milliseconds are cleared so the result does not carry the current time's
    		// milliseconds left over from getInstance.
    		calender.set(Calendar.MILLISECOND, 0);
    	}catch(NumberFormatException ex)
    	{
    		// A non-numeric field leaves the result null.
    		ex.printStackTrace();
    	}
    	return calender;
    }
    
    @Override
	protected int handleRecvData(byte[] dataBuffer, int nLength)
	{
		// Fewer bytes than one 28-byte header are all kept for the next read.
		if(nLength<28) return nLength;
		
		int nStart=0;
		int nBufferLen=nLength;
		ByteBuffer buffer=ByteBuffer.wrap(dataBuffer, 0, nLength);
		// a null order leaves the buffer little-endian
		buffer.order(null);
		while(nBufferLen>=28)
		{
			// The length at offset 0 covers the whole packet, including its 28-byte header.
			int nPacketLen=buffer.getInt(nStart);
			if(nPacketLen<28)
			{
				// corrupt packet length: discard everything received
				nBufferLen=0;
				break;
			}
			// An incomplete packet stops the loop and is kept.
			if(nBufferLen<nPacketLen) break;
			// Only packets whose type byte at offset 6 matches the command type being waited for
			// go to the command, which receives the packet's start offset and its payload length.
			// Other packets are skipped.
			if(mCommand.getWaitCommandType()==buffer.get(nStart+6))
				mCommand.setRecvData(dataBuffer, nStart, nPacketLen-28);
			
			nBufferLen-=nPacketLen;
			nStart+=nPacketLen;
		}
		if(nBufferLen>0)
		{
			// compact copies the bytes from nStart up to nLength to index 0 of dataBuffer, e.g.
			// 100 bytes holding one 60-byte packet leaves 40 bytes moved to the front, and 40 is
			// returned.
			buffer.position(nStart);
        	buffer.compact();
		}
		return nBufferLen;
	}
}
