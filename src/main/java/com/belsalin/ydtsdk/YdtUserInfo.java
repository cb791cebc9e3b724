/*
 * Holds user account fields plus an error code that starts as ERR_UNKNOWN; strings start empty.
 */
package com.belsalin.ydtsdk;

/**
 * 用户信息
 */
public final class YdtUserInfo {
	public int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
	public String userId = "";
	public String userName = "";
	public String email = "";
	public String phoneNumber = "";
	public String nickName = "";

	public YdtUserInfo() {
	}

}
