/*
 * Pairs an error code, initially ERR_UNKNOWN, with a device list left null.
 */
package com.belsalin.ydtsdk;

import java.util.List;

/**
 * 设备信息
 */
public final class YdtDeviceInfo {
	public int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
	public List<YdtDeviceParam> deviceList;	// 设备列表

	public YdtDeviceInfo() {
	}
}
