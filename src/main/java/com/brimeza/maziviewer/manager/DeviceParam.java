/*
 * Package-private set of connection parameters for one device, where networkType records the
 * route: LAN, VVEYE, domain or SMS server. Unlike DeviceInfo, its ports start at 0, and it adds
 * VVEYE, SMS, type, version, order and location fields.
 */
package com.brimeza.maziviewer.manager;

final class DeviceParam {

	static final int NETWORK_UNKNOWN = 0;			//未知状态
	static final int NETWORK_LAN 	 = 1;			//LAN网络连接
	static final int NETWORK_VVEYE   = 2;			//VVEYE方式连接
	static final int NETWORK_DOMAIN  = 3;			//DOMAIN方式连接
	static final int NETWORK_SMS     = 100;			//SMS服务器方式连接
	/**
	 * Starts as NETWORK_UNKNOWN; nothing in this class sets another value.
	 */
	int networkType = NETWORK_UNKNOWN;
	
	String deviceSn = "";
	String deviceId = "";
	String deviceType = "";
	String deviceVersionName = "";
	String deviceName = "";
	int channelCount = 0;
	int deviceOrder = 0;
	String userName = "admin";
	String userPassword = "888888";
	String lanIp = "";
	int lanPort = 0;
	String vveyeId = "";
	int vveyeLocalPort = 0;
	int vveyeRemotePort = 0;
	String domain = "";
	int domainPort = 0;
	String smsIp = "";
	int smsPort = 0;
	String city = "";
	String longitude = "";
	String latitude = "";
}
