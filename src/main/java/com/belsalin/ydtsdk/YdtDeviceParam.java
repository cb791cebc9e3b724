/*
 * Plain field holder describing one device; strings default to empty and ints to zero.
 */
package com.belsalin.ydtsdk;

/**
 * 单个设备信息
 */
public final class YdtDeviceParam {
	public String devId = "";
	public String devName = "";
	public String devSN = "";
	public int devChannelCount;
	public String devNetType = "";
	public String devVNIp = "";
	public int devVNPort;
	public String devUser = "";
	public String devPassword = "";
	public String devDomain = "";
	public int devDomainPort;
	/**
	 * Unlike the other strings, streamIp has no initializer, so it starts null.
	 */
	public String streamIp;
	public int streamPort;
	public String province = "";
	public String city = "";
	public String longitude = "";	// 经度
	public String latitude = "";	// 纬度

	public YdtDeviceParam() {
	}
}
