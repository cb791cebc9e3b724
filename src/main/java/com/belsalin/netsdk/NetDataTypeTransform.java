/*
 * Static helpers for the device wire format. They convert between little-endian byte arrays and
 * int, short or long values, and between strings and zero-terminated byte fields, using GBK when
 * no charset is given. They also pack a Calendar into a 32-bit bit-field timestamp and unpack it
 * again, and cut a substring out from between two marker strings.
 */
package com.belsalin.netsdk;

import com.brimeza.maziviewer.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class NetDataTypeTransform {
	
	//memory(byte) -> java data type
	public static int ByteArray2Int(byte[] bArr, int nOffset)
	{
		// -1 doubles as the "too short" result, so it cannot be told apart from a stored value of
		// -1.
		if (bArr.length < nOffset + 4)
			return -1;
		
		// Little-endian: bytes 78 56 34 12 give 0x12345678.
		return 	(bArr[nOffset + 3] & 0xff) << 24
			  | (bArr[nOffset + 2] & 0xff) << 16
			  | (bArr[nOffset + 1] & 0xff) << 8
			  | (bArr[nOffset + 0] & 0xff);
	}
	
	public static long int2long(int nhigh, int nlow)
	{
		// Masking nlow stops sign extension: nlow = -1 fills only the low 32 bits, giving
		// 0x00000000FFFFFFFF when nhigh is 0.
		return      (nlow & 0xffffffffL) |  (((long)nhigh << 32) & 0xffffffff00000000L);
	}
	
	public static short ByteArray2short(byte[] bArr, int nOffset)
	{
		if (bArr.length < nOffset + 2)
			return -1;
		
		return  (short)((bArr[nOffset + 1] & 0xff) << 8
					  | (bArr[nOffset + 0] & 0xff));
	}
	
	public final static String coding = "GB2312";
	public static byte[] String2ByteArray(String str, String charsetName)
	{
		byte[] temp = null;
		if(str != null)
		{
			try 
			{
				// Returns null when str is null or the charset is not supported.
				temp = str.getBytes(charsetName == null ? "GBK" : charsetName); 
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}
		return temp; 
	}
	public static String ByteArray2String(byte[] valArr, int nOffset, int nLength, String charsetName)
	{
		// Returns null when the range runs past the array, when the field starts with a zero, or
		// when the charset fails; otherwise it decodes up to the first zero.
		if(nOffset + nLength <= valArr.length)
		{
			String result = null;
			
			int nValidCounts = 0;
			int nEnd = nOffset + nLength;
			for (int i=nOffset; i<nEnd; i++)
			{
				if (valArr[i] == 0)
					break;
				
				nValidCounts++;
			}
			
			if (nValidCounts > 0)
			{
				try 
				{
					if (charsetName == null)
						charsetName = "GBK";
					result = new String(valArr, nOffset, nValidCounts, charsetName); 
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
			}
			
			return result;
		}
		else
		{
			return null;
		}
	}
	
	
	public static byte[] Int2ByteArray(int n)
	{		
		byte[] b = new byte[4];
		b[3] = (byte) ((n>>24) & 0xff);
		b[2] = (byte) ((n>>16) & 0xff);
		b[1] = (byte) ((n>>8) & 0xff);
		b[0] = (byte) (n & 0xff);
		return b;
	}
	
	public static byte [] short2ByteArray(short n)
	{
		byte [] b = new byte [2];
		b[1] = (byte)((n >> 8) & 0xff);
		b[0] = (byte) (n & 0xff);
		return b;
	}
	public static Calendar int2Calendar(int  times)
	{
		return null;
	}
	
	public static int calendar2Int(Calendar time)
	{		
		int result = 0;
		byte[] tmpTime = new byte[4];

		if(time != null)	
		{
			// Bit layout of the result: second in bits 0-5, minute 6-11, hour 12-16, day 17-21,
			// month 22-25, year minus 2000 in 26-31, so only years 2000 to 2063 fit.
			byte year = (byte) (time.get(Calendar.YEAR) - 2000);
			byte month = (byte)(time.get(Calendar.MONTH) + 1);
			byte day = (byte)time.get(Calendar.DAY_OF_MONTH);
			byte hour = (byte)time.get(Calendar.HOUR_OF_DAY);  
			byte minute = (byte)time.get(Calendar.MINUTE); 
			byte second = (byte)time.get(Calendar.SECOND); 
			
			Log.v("playback", "year: " + year + ", month: " + month + 
					", day: " + day + ", hour: " + hour + ", minu: " + minute + 
					", sencond: " + second);
			
			// Worked example: 2023-03-15 10:30:45 gives bytes AD A7 DE 5C, read little-endian as
			// 0x5CDEA7AD. A null time gives 0.
			tmpTime[0] = (byte) (((minute & 0x03) << 6) | (second & 0x3f));
			tmpTime[1] = (byte) (((hour & 0x0f) << 4) | ((minute & 0x3c) >> 2));
			tmpTime[2] = (byte) (((month & 0x03) << 6) | ((day & 0x1f) << 1) | ((hour & 0x10) >> 4));
			tmpTime[3] = (byte) ((year << 2) | ((month & 0x0c) >> 2));
			
			ByteBuffer buf = ByteBuffer.wrap(tmpTime);
			buf.order(null);
			result = buf.getInt();	
		}
		
		return result;
	}
	
	public static Calendar byteArray2Calender(byte [] time, int nOffset)
	{
		Calendar calenderTime = null;
		
		if(time != null && nOffset + 4 <= time.length)
		{
			// Reverses calendar2Int: 0x5CDEA7AD stored as AD A7 DE 5C reads back as 2023-03-15
			// 10:30:45.
			int second = time[nOffset + 0] & 0x3f;
			int minute = ((time[nOffset + 0] & 0xC0) >> 6) | ((time[nOffset + 1] & 0x0F) << 2);
			int hour = ((time[nOffset + 1] & 0xF0) >> 4) | ((time[nOffset + 2] & 0x01) << 4);
			int day = ((time[nOffset + 2] & 0x3E) >> 1);
			int month = ((time[nOffset + 2] & 0xC0) >> 6) | ((time[nOffset + 3] & 0x03)<< 2);
			int year = (time[nOffset + 3] & 0xFC) >> 2;
			
			Log.v("playback", "byteArray2Calender year: " + year + ", month: " + month + 
					", day: " + day + ", hour: " + hour + ", minu: " + minute + 
					", sencond: " + second);
			
			calenderTime = Calendar.getInstance();
			
			// Calendar months count from 0, hence month - 1; milliseconds are cleared so equal
			// timestamps compare equal.
			calenderTime.set(year + 2000, month - 1, day, hour, minute, second);
			calenderTime.set(Calendar.MILLISECOND, 0);
		}
		
		
		return calenderTime;
	}
	
	
	protected static String getValueOfKey(String xmlRet ,String startkey,  String endKey)
	{
	     String result = null;
	     if(xmlRet != null && startkey != null && endKey != null && xmlRet.contains(startkey) && xmlRet.contains(endKey))     
	     {
	          // Only the first occurrence of each key counts, and endKey must first appear after
	          // startkey ends. For example ("<a>5</a>", "<a>", "</a>") gives "5".
	          int st = xmlRet.indexOf(startkey);
	          int et = xmlRet.indexOf(endKey);
	          result = xmlRet.substring(st + startkey.length(), et);
	     }

	     return result;
	}
	public static int getValidCharacterCounts(byte[] buffer, int nOffset, int nLength)
	{
		int nUpperLimit = nOffset + nLength;
		// Returns 0 both when the range runs past the buffer and when the field starts with a
		// zero.
		if (buffer.length < nUpperLimit)
			return 0;
		
		int nCounts = 0;
		for (int i=nOffset; i<nUpperLimit; i++)
		{
			if (buffer[i] == 0)
				break;
			
			nCounts++;
		}
		
		return nCounts;
	}
}
