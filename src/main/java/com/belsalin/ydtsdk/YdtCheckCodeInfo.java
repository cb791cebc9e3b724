/*
 * Holds a check-code result; nErrorCode starts as ERR_UNKNOWN and strings start empty.
 */
package com.belsalin.ydtsdk;

/**
 * 验证码信息
 */
public final class YdtCheckCodeInfo {
	public int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
	public String address;
	public String sid;
	public int nRecvAddrType = 0;

	public YdtCheckCodeInfo() {
		address = "";
		sid = "";
	}
}
