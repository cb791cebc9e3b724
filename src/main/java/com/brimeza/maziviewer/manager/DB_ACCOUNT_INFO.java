package com.brimeza.maziviewer.manager;

/**
 * ACCOUNT_INFO 表的一行；NULL 列保留这里的默认值
 */
class DB_ACCOUNT_INFO {
	String account_name = "";
	String account_password = "";
	/**
	 * 0 is the same type AccountInfo.reset leaves, and is none of types 1 to 5.
	 */
	int account_type = 0;
	/** Time.format2445() form; the default stays parseable by Time.parse. */
	String last_login_time = "19700101T000000";

	public DB_ACCOUNT_INFO() {
	}
}
