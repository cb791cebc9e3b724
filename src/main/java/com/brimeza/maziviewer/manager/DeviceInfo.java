/*
 * Public device record that callers outside the package can fill in, defaulting to the admin user,
 * a preset password and port 8101 for both LAN and domain; channelCount is package-private, and
 * toString leaves out it and deviceId.
 */
package com.brimeza.maziviewer.manager;

public final class DeviceInfo {
	public String deviceSn = "";
	public String deviceId = "";
	public String deviceName = "";
	int channelCount = 0;
	public String userName = "admin";
	public String userPassword = "888888";
	public String lanIp = "";
	public int lanPort = 8101;
	public String domain = "";
	public int domainPort = 8101;

	@Override
	public String toString() {
		return "DeviceInfo [deviceSn=" + deviceSn + ", deviceName="
				+ deviceName + ", userName=" + userName + ", userPassword="
				+ userPassword + ", lanIp=" + lanIp + ", lanPort=" + lanPort
				+ ", domain=" + domain + ", domainPort=" + domainPort +"]";
	}
}
