package com.belsalin.ydtsdk;

/**
 * 流媒体转发服务器信息
 */
public final class YdtSmsServerInfo {
	/**
	 * Stays ERR_UNKNOWN until a result is filled in. deviceStatus 0 means the device is online at
	 * the relay; the default -1 makes a reply without DeviceStatus count as offline.
	 */
	public int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
	/**
	 * These stay empty and 0 until a result fills them, so readers never see null.
	 */
	public String smsServerIp = "";
	public int smsPort = 0;
	public int deviceStatus = -1;

	public YdtSmsServerInfo() {
	}

}
