/*
 * Plain data holder with package-private fields and no behaviour; the lan, vveye, domain and sms
 * groups each pair an address or id with a port.
 */
package com.brimeza.maziviewer.manager;

/**
 * DEVICE_INFO 表的一行；NULL 列保留这里的默认值（字符串为空串，不为null）
 */
class DB_DEVICE_INFO {
	String account_name = "";
	String device_sn = "";
	String device_id = "";
	String device_name = "";
	int channel_count = 0;
	int device_order = 0;
	String device_user_name = "";
	String device_user_password = "";
	String lan_ip = "";
	int lan_port = 0;
	String vveye_id = "";
	int vveye_remote_port = 0;
	String domain = "";
	int domain_port = 0;
	String sms_ip = "";
	int sms_port = 0;
	String city = "";
	String longitude = "";
	String latitude = "";

	public DB_DEVICE_INFO() {
	}
}
