package com.brimeza.maziviewer.manager;

import android.text.format.Time;

/**
 * 用户账户信息：当前登录的账户或本地保存的账户
 * <p>Account types: 1 local (guest, LAN or named local), 2 YDT cloud, 3 QQ, 4 WeChat, 5 Sina Weibo.
 * String fields are never null.</p>
 */
public class AccountInfo {
	static final String LOCAL_LAN_ACCOUNT = "LOCAL_LAN_ACCOUNT@HBYDT";

	public String accountName = "";
	public String accountPassword = "";
	public int accountType = 0;
	boolean logined = false;
	final Time lastLoginTime = new Time();

	public AccountInfo() {
	}

	public AccountInfo(String accountName, String accountPassword, int accountType) {
		this.accountName = accountName;
		this.accountPassword = accountPassword;
		this.accountType = accountType;
	}

	public boolean isLogined() {
		return logined;
	}

	/**
	 * 局域网账户：不访问云端（公共设备、云端序列号校验、转发登录、云端改名都被跳过）
	 */
	public boolean isLocalLanAccount() {
		// Both the type and the reserved name must match. A type-1 account under another name
		// still uses the cloud.
		return 1 == accountType && LOCAL_LAN_ACCOUNT.equals(accountName);
	}

	/**
	 * 注销时清空账户信息
	 */
	void reset() {
		accountName = "";
		accountPassword = "";
		accountType = 0;
		logined = false;
		// The time goes back to the epoch, so no earlier login time survives a logout.
		lastLoginTime.set(0L);
	}
}
