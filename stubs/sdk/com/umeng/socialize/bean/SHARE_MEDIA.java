/*
 * Stand-in for the Umeng social SDK's SHARE_MEDIA (com.umeng.socialize.bean, a vendor jar):
 * the platforms; the app signs in with QQ only.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ
}
