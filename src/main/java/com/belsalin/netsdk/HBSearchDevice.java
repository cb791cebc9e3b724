/*
 * Discovers devices on the local network by broadcasting one 25-byte UDP probe and collecting
 * replies until a receive times out. searchDevice builds and sends the probe. It then hands each
 * datagram to parseSearchData, which checks the reply header and a marker byte and reads the
 * serial, IPv4 address, port and name from fixed offsets into an HBSearchedDeviceInfo. A reply
 * whose serial or address has already been seen is dropped, so the returned list holds one entry
 * per device.
 */
package com.belsalin.netsdk;

import com.brimeza.maziviewer.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HBSearchDevice {
	
	static final String TAG = HBSearchDevice.class.getSimpleName();
	
	static final String BROADCAST_ADDRESS = "255.255.255.255";
	/**
	 * Used both as the local bind port and as the default destination port, so the probe and the
	 * replies share one port number.
	 */
	static final int LISTEN_PORT = 27156;
	static final int UDP_RECEIVE_TIMEOUT = 3000; //ms
	/**
	 * Every probe starts with these 17 bytes, and parseSearchData rejects any reply whose first 17
	 * bytes differ.
	 */
	static final byte[] HB_UDP_HEAD = { 0x48, 0x42, 0x6E, 0x65, 0x54, 0x61, 0x75, 0x74, 0x4F, 0x66, 
										0x38, 0x69, 0x6E, 0x44, 0x70, 0x5F, 0x40 }; // "HBneTautOf8inDp_@"
	
	/**
	 * Static synchronized, so only one search runs at a time in this JVM. If the socket cannot be
	 * bound or the send fails, the outer catch returns an empty list.
	 */
	public static synchronized List<HBSearchedDeviceInfo> searchDevice() {
		List<HBSearchedDeviceInfo> searchedList = new ArrayList<HBSearchedDeviceInfo>();
		
		DatagramSocket  udpSocket = null;
		
		try {
			udpSocket = new DatagramSocket(LISTEN_PORT); 
			udpSocket.setBroadcast(true);
	
			// The 3000 ms limit applies to each receive call, so the search ends only after 3 s
			// pass with no datagram at all.
			udpSocket.setSoTimeout(UDP_RECEIVE_TIMEOUT);
					
			ByteBuffer SendData = ByteBuffer.allocate(25);
			SendData.order(null);	
			SendData.put(HB_UDP_HEAD);
			// Absolute put at index 24 of the 25-byte buffer, which leaves bytes 17 to 23 zero.
			SendData.put(24, (byte)0xA8);
			 
		    // The destination defaults to the limited broadcast address and LISTEN_PORT, and the
		    // system properties hbsearch.host and hbsearch.port override them.
		    DatagramPacket packet = new DatagramPacket(
						SendData.array(), SendData.array().length, 
						InetAddress.getByName(System.getProperty("hbsearch.host", BROADCAST_ADDRESS)), Integer.getInteger("hbsearch.port", LISTEN_PORT));
		    
		    udpSocket.send(packet);
		    		    
		    // Replies longer than 89 bytes are cut to 89 on receive, which is all that
		    // parseSearchData reads.
		    byte[] recvData = new byte[89];
		    DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);
		    boolean bExit = false;
		    // receive replies until the socket times out
		    while (true) {
	             if (bExit) break; 
				 try {
					udpSocket.receive(recvPacket);
					
					// only the bytes of this reply: a short one must not reuse the previous reply's tail
					HBSearchedDeviceInfo info = parseSearchData(Arrays.copyOf(recvData, recvPacket.getLength()));
					if (info != null) {
						boolean bExist = false;
						for (HBSearchedDeviceInfo addedInfo: searchedList) {
							// A device counts as found if either its serial or its IP matches, so
							// two devices sharing one address keep only the first reply.
							if (addedInfo.serialNo.equals(info.serialNo) || addedInfo.ip.equals(info.ip)) {
								bExist = true;
								break;
							}
						}
						
						if (!bExist) {
							searchedList.add(info);
							Log.v(TAG, "扫描到局域网设备：" + info.name + "(sn=" + info.serialNo + "), address=" + 
								info.ip + ":" + info.port);
						}
					}
				 } 
				 catch (Exception e) {
					e.printStackTrace();
					// Any exception ends the loop, including the receive timeout, and the list
					// collected so far is returned.
					bExit = true;
				 }
		    }
		    
		    
		} catch (Exception e) {
			e.printStackTrace();
			
		} 
		finally {
		    if (udpSocket != null) 
		    	udpSocket.close();
		}
		
		return searchedList;
	}
	
	static HBSearchedDeviceInfo parseSearchData(byte[] resultData) {
		// Shorter datagrams are rejected here, including the 25-byte probe itself if it comes back
		// on the shared port.
		if (resultData == null || resultData.length < 89) 
			return null;
				
		ByteBuffer data = ByteBuffer.wrap(resultData,0,HB_UDP_HEAD.length);		
		ByteBuffer tmpByteBuffer = ByteBuffer.wrap(HB_UDP_HEAD);
		if ( tmpByteBuffer.compareTo(data)!= 0) 
			return null;
		
		// Byte 24 must be 0x8A, which is -118 as a signed byte; the probe carried 0xA8 there.
		if(-118 != resultData[24]) 
			return null;
		
		HBSearchedDeviceInfo info = new HBSearchedDeviceInfo();
		
		ByteBuffer packetData = ByteBuffer.wrap(resultData);
		packetData.order(null);
		
		//device sn
		info.serialNo = String.format("%02x%02x%02x%02x", resultData[27], resultData[28], resultData[29], resultData[30]);
		
		//ip
		short[] ipByte = new short[4];		
		for(int i=0; i<ipByte.length; i++) 
			ipByte[i] = (short)(resultData[31+i] & 0xff);	    	
		info.ip = String.format("%d.%d.%d.%d", ipByte[3], ipByte[2], ipByte[1], ipByte[0]);
		
		//port
		info.port = packetData.getShort(39) & 0xFFFF; 
		
		//name
		int nameLength = 0;
		// The name field spans bytes 41 to 72 and ends at the first zero, so it is at most 32
		// bytes long.
		for (int i=41; i<=72; i++) {
			if (resultData[i] == 0) 
				break;
			
			nameLength++;				
		}
		
		try {
			info.name = new String (resultData, 41, nameLength, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return info;
	}
}
