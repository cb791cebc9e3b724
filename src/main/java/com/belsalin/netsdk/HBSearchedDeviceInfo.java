/*
 * Plain holder for one device found by searchDevice, filled in by parseSearchData.
 */
package com.belsalin.netsdk;

public final class HBSearchedDeviceInfo {
	public String serialNo;
	public String ip;
	public int port;	
	public String name;
}
