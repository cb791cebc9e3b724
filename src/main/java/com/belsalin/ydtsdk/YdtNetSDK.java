/*
 * Wraps a cloud web API for account login, registration, password and nickname changes, and device
 * list management. Each call fills a GET URL template with String.format, fetches the body, and
 * reads fields from the XML reply with a pull parser. Calls made before login first fetch a rand
 * code, derive a check code by double MD5, and cut a session ID from it. Login calls store the
 * user ID, token, account name and password in instance fields. Later account and device calls
 * send that ID and token, and on the invalid-token code they call relogin, which replays the
 * stored login before retrying.
 */
package com.belsalin.ydtsdk;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Xml;

import com.brimeza.maziviewer.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance holds one session in its fields. The static methods touch no instance state and can
 * be called before any login.
 */
public class YdtNetSDK {
	private static final String TAG = YdtNetSDK.class.getSimpleName();
	
	/**
	 * Sent as the appkey query value in every URL template below, including the rand code request.
	 */
	private static final String APP_KEY = "YOUR_APP_KEY";
	/**
	 * Stored in nAccountType. It selects which login relogin replays, and the unknown value makes
	 * relogin refuse to run.
	 */
	private static final byte ACCOUNT_TYPE_UNKNOWN = 0;
	private static final byte ACCOUNT_TYPE_YDT = 1;
	private static final byte ACCOUNT_TYPE_QQ = 2;

	/**
	 * Both timeouts are in milliseconds and are applied to every request by getHttpResponse and
	 * getResponse.
	 */
	private static final int CONNECTION_TIME_OUT = 5000;
	private static final int RECEIVE_TIME_OUT = 12000;
	/**
	 * Number of leading characters of the rand code reply that are dropped; the rest is the rand
	 * code. For example, a 30 character reply gives an 18 character rand code.
	 */
	private static final int RANDCODE_BEGIN_POSITION = 12;
	/**
	 * Hashed once more with the rand code in getCheckCode; the result travels as the authcode
	 * parameter.
	 */
	private static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";

	private static final String YDT_SERVER_ADDRESS = "http://api.ydtcloud.example";
	private static final String YDT_SERVER_ADDRESS_HTTPS = "https://api.ydtcloud.example";
	/**
	 * Each %s or %d is filled by String.format in the order of the arguments, and parameters
	 * without a placeholder are sent empty. This plain http request is fetched through
	 * getHttpResponse.
	 */
	private static final String URL_GET_RANDCODE = "http://api.ydtcloud.example/ci/?act=act0000"
			+ "&appkey=%s" + "&cicode=";
	/**
	 * Used by getSmsServer through getHttpResponse. authcode takes the check code and sid takes
	 * the first ten characters of the same rand code.
	 */
	private static final String URL_GET_STREAMSERVER_WITHOUT_LOGIN = "http://api.ydtcloud.example/ci/?act=act5273848"
			+ "&appkey=%s"
			+ "&dvcid=%s"
			+ "&hostip="
			+ "&hostport="
			+ "&authcode=%s"
			+ "&hfhaoid="
			+ "&cicode=" + "&sid=%s";
	/**
	 * uname and upwd arrive already passed through encodeParam, so the password travels
	 * URL-encoded in the query string.
	 */
	private static final String URL_LOGIN_BY_YDT = "https://api.ydtcloud.example/ci/?act=act4875325111"
			+ "&appkey=%s" + "&uname=%s" + "&upwd=%s" + "&authcode=%s"
			+ "&hfhaoid=" + "&cicode=" + "&sid=%s";
	/**
	 * qq_openid is inserted as given, while the nickname is URL-encoded by loginYdtByQQ before
	 * formatting.
	 */
	private static final String URL_LOGIN_BY_QQ = "https://api.ydtcloud.example/ci/?act=act7364728"
			+ "&appkey=%s" + "&qq_openid=%s" + "&qq_nickname=%s"
			+ "&authcode=%s" + "&hfhaoid=" + "&cicode=" + "&sid=%s";
	/**
	 * Filled from the stored userId and token, so it has meaning only after a successful login.
	 */
	private static final String URL_LOGOUT = "https://api.ydtcloud.example/ci/?act=act827343"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s";
	/**
	 * Carries no authcode. Only the session ID cut from a fresh rand code goes with the mobile
	 * value, and that ID must be sent again with the received code.
	 */
	private static final String URL_GET_MESSAGE_CHECKCODE = "http://api.ydtcloud.example/ci/?act=act235647"
			+ "&appkey=%s" + "&mobile=%s" + "&cicode=" + "&sid=%s";
	/**
	 * vcode is the code the user received, and sid must be the session ID that getMessageCheckCode
	 * returned for the same address.
	 */
	private static final String URL_REGISTER_CHECK_AND_LOGIN = "https://api.ydtcloud.example/ci/?act=act7482831"
			+ "&appkey=%s"
			+ "&mobile=%s"
			+ "&vcode=%s"
			+ "&cicode="
			+ "&sid=%s";
	/**
	 * Sent with the stored session. The new password replaces accountPassword only after the
	 * server answers 0.
	 */
	private static final String URL_SET_PASSWORD = "https://api.ydtcloud.example/ci/?act=act265328"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s" + "&upwd=%s";

	/**
	 * Lookup by account name, using a check code and session ID like the other requests made
	 * without a login.
	 */
	private static final String URL_GET_PHONEMUNBER_BY_ACCOUNTNAME = "https://api.ydtcloud.example/ci/?act=act987346"
			+ "&appkey=%s"
			+ "&uname=%s"
			+ "&authcode=%s"
			+ "&hfhaoid="
			+ "&cicode=" + "&sid=%s";
	/**
	 * Same parameters as the register request, but it completes a password recovery instead of
	 * creating an account.
	 */
	private static final String URL_FINDPASSWORD_CHECK_AND_LOGIN = "https://api.ydtcloud.example/ci/?act=act4798214"
			+ "&appkey=%s"
			+ "&mobile=%s"
			+ "&vcode=%s"
			+ "&cicode="
			+ "&sid=%s";
	/**
	 * The nickname is URL-encoded by setNickname before it is placed in the query.
	 */
	private static final String URL_SET_NICKNAME = "https://api.ydtcloud.example/ci/?act=act8340921"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s" + "&nickname=%s";
	/**
	 * An https template that modifyAccountPassword fetches through getHttpResponse. This works
	 * because HttpsURLConnection extends HttpURLConnection.
	 */
	private static final String URL_MODIFY_PASSWORD = "https://api.ydtcloud.example/ci/?act=act265329"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s" + "&oldpwd=%s"
			+ "&newpwd=%s";
	/**
	 * The last value is an integer placeholder, filled with API_VERSION under Locale.CHINA.
	 */
	private static final String URL_GET_DEVICES_BELONGS_TO_ACCOUNT = "https://api.ydtcloud.example/ci/?act=act3875983"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s" + "&apiver=%d";
	/**
	 * Nine placeholders. dvcmpt is always filled with an empty string and dvcchns with the channel
	 * count as decimal text.
	 */
	private static final String URL_ADD_DEVICE_BY_SN = "https://api.ydtcloud.example/ci/?act=act9324723"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s" + "&dvcid=%s"
			+ "&dvcname=%s" + "&dvcu=%s" + "&dvcp=%s" + "&dvcmpt=%s"
			+ "&dvcchns=%s";
	/**
	 * Ten placeholders. The domain, user and password go through encodeParam, and the port and
	 * channel count are decimal strings.
	 */
	private static final String URL_ADD_DEVICE_BY_DOMAIN = "https://api.ydtcloud.example/ci/?act=act8374382"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s" + "&dvcsn=%s"
			+ "&dvcname=%s" + "&ddnsdm=%s" + "&ddnsacnt=%s" + "&ddnspwd=%s"
			+ "&ddnsport=%s" + "&dvcchns=%s";
	/**
	 * Eight placeholders, with the same empty dvcmpt value as the add-by-serial request.
	 */
	private static final String URL_MODIFY_DEVICE = "https://api.ydtcloud.example/ci/?act=act9084732"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s" + "&dvcid=%s"
			+ "&dvcname=%s" + "&dvcu=%s" + "&dvcp=%s" + "&dvcmpt=%s";
	/**
	 * dvcid is inserted without encoding.
	 */
	private static final String URL_DELETE_DEVICE = "https://api.ydtcloud.example/ci/?act=act387492"
			+ "&appkey=%s" + "&uid=%s" + "&token=%s" + "&dvcid=%s";
	/**
	 * Needs no session. The caller supplies a check code, a session ID and the API version.
	 */
	private static final String URL_GET_DEVICE_WITHOUT_LOGIN = "https://api.ydtcloud.example/ci/?act=act276843"
			+ "&appkey=%s"
			+ "&dvcsn=%s"
			+ "&authcode=%s"
			+ "&hfhaoid="
			+ "&cicode=" + "&sid=%s" + "&apiver=%d";
	/**
	 * Needs only the app key and the API version, so getDemoDevices skips the rand code step.
	 */
	private static final String URL_GET_DEMO_DEVICE = "https://api.ydtcloud.example/ci/?act=act43759823"
			+ "&appkey=%s" + "&apiver=%d";

	/**
	 * Length of the session ID cut from the start of a rand code. getRandCode rejects replies too
	 * short to hold one.
	 */
	private static final int SID_LENGTH = 10;
	/**
	 * Hexadecimal 9, written as the decimal text 9 by the %d placeholders.
	 */
	private static final int API_VERSION = 0x09;

	/**
	 * Set from the UserID tag of a login reply. The empty string means no session, and most
	 * account and device calls check for it before sending.
	 */
	private String userId;
	/**
	 * Set from the AccessToken tag. relogin replaces it when the server reports it invalid.
	 */
	private String token;
	private String accountName;
	/**
	 * Replayed by relogin. For ACCOUNT_TYPE_QQ it holds the open ID, and after
	 * registerCheckAndLogin it holds the user name until setPassword or modifyAccountPassword
	 * succeeds.
	 */
	private String accountPassword;
	private byte nAccountType;

	/**
	 * Empty strings rather than null let the isEmpty checks in the other methods run without a
	 * null check.
	 */
	public YdtNetSDK() {
		userId = "";
		token = "";
		accountName = "";
		accountPassword = "";
		nAccountType = ACCOUNT_TYPE_UNKNOWN;
	}

	public YdtUserInfo loginByYdtAccount(String strAccountName,
			String strAccountPassword) {
		// The returned object carries the outcome in nErrorCode. Profile fields are filled only
		// from tags present in the reply.
		YdtUserInfo userInfo = new YdtUserInfo();
		if ((null == strAccountName) || strAccountName.isEmpty()
				|| (null == strAccountPassword)
				|| strAccountPassword.isEmpty()) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return userInfo;
		}

		// null covers both a failed request and a reply too short to hold a rand code, and both
		// are reported as a network error.
		String strRandCode = getRandCode();
		if (null == strRandCode) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			return userInfo;
		}

		// The rand code feeds both values. The check code is its hash with the key, and the
		// session ID is its first ten characters, for example the first 10 of an 18 character rand
		// code.
		String strCheckCode = getCheckCode(strRandCode);

		String strSessionID = strRandCode.substring(0, SID_LENGTH);

		String strUrl = String.format(URL_LOGIN_BY_YDT,
				APP_KEY, encodeParam(strAccountName), encodeParam(strAccountPassword), strCheckCode,
				strSessionID);
		try {
			String strResponse = getResponse(strUrl);
			// This default stays when the body is null or when no Code1 tag appears in the reply.
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_ACCOUNT_UNKNOWN;
			if (null == strResponse) {
				return userInfo;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the next() call at the bottom of the loop moves on to the following element.
					if ("Code1".equals(pullInfo.getName())) {
						try {
							userInfo.nErrorCode = Integer.parseInt(pullInfo
									.nextText());
							// The account is remembered for relogin only on code 0. A failed login
							// leaves any earlier stored account in place.
							if (0 == userInfo.nErrorCode) {
								this.nAccountType = ACCOUNT_TYPE_YDT;
								this.accountName = strAccountName;
								this.accountPassword = strAccountPassword;
							}
						} catch (NumberFormatException e) {
							// Returns at once, so tags after Code1 are not read. Values from tags
							// already seen stay in the fields.
							userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
							return userInfo;
						}
					} else if ("UserID".equals(pullInfo.getName())) {
						// UserID and AccessToken are written to the instance whatever Code1 says.
						// Later device and account calls will use them.
						this.userId = pullInfo.nextText();
						userInfo.userId = this.userId;
					} else if ("AccessToken".equals(pullInfo.getName())) {
						this.token = pullInfo.nextText();
					} else if ("UserName".equals(pullInfo.getName())) {
						userInfo.userName = pullInfo.nextText();
					} else if ("Mobile".equals(pullInfo.getName())) {
						userInfo.phoneNumber = pullInfo.nextText();
					} else if ("Email".equals(pullInfo.getName())) {
						userInfo.email = pullInfo.nextText();
					} else if ("NickName".equals(pullInfo.getName())) {
						userInfo.nickName = pullInfo.nextText();
					}
					break;
				default:
					break;
				}

				nEvent = pullInfo.next();
			}

		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		} catch (IOException e) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		}

		return userInfo;
	}

	/**
	 * Follows the same rand code, check code and session steps as the account login. On success it
	 * stores the open ID as the password, so relogin can pass it back as the second argument.
	 */
	public YdtUserInfo loginYdtByQQ(String strQQName, String strQQOpenID) {
		YdtUserInfo userInfo = new YdtUserInfo();
		if (null == strQQName || strQQName.isEmpty() || null == strQQOpenID
				|| strQQOpenID.isEmpty()) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return userInfo;
		}

		String strRandCode = getRandCode();
		if (null == strRandCode) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			return userInfo;
		}

		String strCheckCode = getCheckCode(strRandCode);

		String strEncQQName = strQQName;
		try {
			// If UTF-8 encoding fails, the raw name is sent instead.
			strEncQQName = URLEncoder.encode(strQQName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String strSessionID = strRandCode.substring(0, SID_LENGTH);

		String strUrl = String.format(URL_LOGIN_BY_QQ,
				APP_KEY, strQQOpenID, strEncQQName, strCheckCode, strSessionID);
		try {
			String strResponse = getResponse(strUrl);
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_ACCOUNT_UNKNOWN;
			if (null == strResponse) {
				return userInfo;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							// Unlike the account login, an unreadable Code1 does not return early;
							// parsing continues and later tags still update userId and token.
							userInfo.nErrorCode = Integer.parseInt(pullInfo
									.nextText());
							// Only this login also fills userName, taken from the argument instead
							// of the reply.
							if (0 == userInfo.nErrorCode) {
								this.nAccountType = ACCOUNT_TYPE_QQ;
								this.accountName = strQQName;
								this.accountPassword = strQQOpenID;
								userInfo.userName = strQQName;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：Code字段异常");
							userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
					} else if ("UserID".equals(pullInfo.getName())) {
						this.userId = pullInfo.nextText();
						userInfo.userId = this.userId;
					} else if ("AccessToken".equals(pullInfo.getName())) {
						this.token = pullInfo.nextText();
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		} catch (IOException e) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		}

		return userInfo;
	}

	/**
	 * Does nothing when there is no session. Otherwise the server reply and any network failure
	 * are ignored, and the local state is cleared either way. The result is always 0.
	 */
	public int logoutYdt() {
		if (!userId.isEmpty() && !token.isEmpty()) {
			String strUrl = String.format(URL_LOGOUT,
					APP_KEY, userId, token);
			try {
				getResponse(strUrl);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.userId = "";
			this.token = "";
			this.accountName = "";
			this.accountPassword = "";
			this.nAccountType = ACCOUNT_TYPE_UNKNOWN;
		}
		return 0;
	}

	public YdtDeviceInfo getDevicesBelongsToAccount() {
		YdtDeviceInfo deviceInfo = new YdtDeviceInfo();
		// Stays ERR_UNKNOWN when the request returns no body or an empty body, because
		// parseDeviceInfo ignores empty input.
		deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if (userId.isEmpty() || token.isEmpty()) {
			deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return deviceInfo;
		}

		String strUrl = String
				.format(Locale.CHINA, URL_GET_DEVICES_BELONGS_TO_ACCOUNT,
						APP_KEY, userId, token, API_VERSION);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return deviceInfo;
			}

			// Fills deviceList and nErrorCode from the reply. A malformed reply sets
			// ERR_PARSE_XML_FAILED.
			parseDeviceInfo(strResponse, deviceInfo);

			switch (deviceInfo.nErrorCode) {
			// After a successful relogin the whole call runs again and its result replaces this
			// one. The cycle ends only when the server stops returning this code or relogin fails;
			// a failed relogin leaves the invalid-token code as the result.
			case YdtSdkErrorCode.ERR_ACCESS_INVALID_TOKEN:
				// session expired: log in again and retry
				if (0 == relogin()) {
					deviceInfo = getDevicesBelongsToAccount();
				}
				break;
			case 0:
				deviceInfo.nErrorCode = 0;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		}

		return deviceInfo;
	}

	/**
	 * A null deviceName is sent as an empty name. The serial number goes into the URL unencoded,
	 * and the channel count as decimal text.
	 */
	public int addDeviceBySN(String deviceSN, String deviceName,
			String deviceUser, String devicePasswd, int deviceChannelCount) {
		int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		// A session and a non-empty serial, user and password are required before any request is
		// sent.
		if (userId.isEmpty() || token.isEmpty() || null == deviceSN
				|| deviceSN.isEmpty() || null == deviceUser
				|| deviceUser.isEmpty() || null == devicePasswd
				|| devicePasswd.isEmpty()) {
			nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return nErrorCode;
		}

		String strEncDeviceName = "";
		if (null != deviceName) {
			try {
				strEncDeviceName = URLEncoder.encode(deviceName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Fills the dvcmpt placeholder with an empty value.
		String mediapara = "";
		String strDeviceChannelCount = Integer.toString(deviceChannelCount);

		String strUrl = String.format(URL_ADD_DEVICE_BY_SN, APP_KEY, userId,
				token, deviceSN, strEncDeviceName, encodeParam(deviceUser), encodeParam(devicePasswd),
				mediapara, strDeviceChannelCount);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return nErrorCode;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							nErrorCode = Integer.parseInt(pullInfo.nextText());
							switch (nErrorCode) {
							// relogin replaces userId and token before the retry, so the retried
							// URL carries the new session.
							case YdtSdkErrorCode.ERR_ACCESS_INVALID_TOKEN:
								if (0 == relogin()) {
									nErrorCode = addDeviceBySN(deviceSN,
											deviceName, deviceUser,
											devicePasswd, deviceChannelCount);
								}
								break;
							case 0:
								nErrorCode = 0;
								break;
							default:
								break;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：Code字段异常");
							return YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
						// Returns at the first Code1 tag. If no such tag appears, the loop runs to
						// the end of the document and ERR_UNKNOWN is returned.
						return nErrorCode;
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		} catch (IOException e) {
			nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		}

		return nErrorCode;
	}

	/**
	 * Same flow as addDeviceBySN, with the domain, port and channel count added. The two ints are
	 * sent as decimal text and are not range-checked.
	 */
	public int addDeviceByDomain(String deviceSN, String deviceName,
			String deviceUser, String devicePasswd, String deviceDomain,
			int nDomainPort, int nDeviceChannelCount) {
		int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if (userId.isEmpty() || token.isEmpty() || null == deviceSN
				|| deviceSN.isEmpty() || null == deviceUser
				|| deviceUser.isEmpty() || null == devicePasswd
				|| devicePasswd.isEmpty()) {
			nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return nErrorCode;
		}

		String strEncDeviceName = "";
		if (null != deviceName) {
			try {
				strEncDeviceName = URLEncoder.encode(deviceName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String strDdnsPort = Integer.toString(nDomainPort);
		String strDvcChns = Integer.toString(nDeviceChannelCount);

		// A null deviceDomain reaches encodeParam and is sent as the text null.
		String strUrl = String.format(URL_ADD_DEVICE_BY_DOMAIN, APP_KEY,
				userId, token, deviceSN, strEncDeviceName, encodeParam(deviceDomain),
				encodeParam(deviceUser), encodeParam(devicePasswd), strDdnsPort, strDvcChns);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return nErrorCode;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							nErrorCode = Integer.parseInt(pullInfo.nextText());
							switch (nErrorCode) {
							case YdtSdkErrorCode.ERR_ACCESS_INVALID_TOKEN:
								if (0 == relogin()) {
									nErrorCode = addDeviceByDomain(deviceSN,
											deviceName, deviceUser,
											devicePasswd, deviceDomain,
											nDomainPort, nDeviceChannelCount);
								}
								break;
							case 0:
								nErrorCode = 0;
								break;
							default:
								break;
							}
						} catch (NumberFormatException e) {
							// The full reply is logged when Code1 is not a number, and the parse
							// error code is returned.
							Log.d(TAG, "XML异常：" + strResponse);
							nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
						return nErrorCode;
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		} catch (IOException e) {
			nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		}

		return nErrorCode;
	}

	/**
	 * Only the session is checked here. devID is formatted as given, so null becomes the text null
	 * in the query.
	 */
	public int deleteDevice(String devID) {
		int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if (userId.isEmpty() || token.isEmpty()) {
			nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return nErrorCode;
		}

		String strUrl = String.format(URL_DELETE_DEVICE,
				APP_KEY, userId, token, devID);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return nErrorCode;
			}
			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							nErrorCode = Integer.parseInt(pullInfo.nextText());
							switch (nErrorCode) {
							case YdtSdkErrorCode.ERR_ACCESS_INVALID_TOKEN:
								if (0 == relogin()) {
									// Retries with the same ID after a successful relogin, using
									// the new token.
									nErrorCode = deleteDevice(devID);
								}
								break;
							case 0:
								nErrorCode = 0;
								break;
							default:
								break;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
						return nErrorCode;
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}
		} catch (XmlPullParserException e) {
			nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
			Log.d(TAG, "XML异常");
		} catch (IOException e) {
			nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		}

		return nErrorCode;
	}

	/**
	 * devUser is not checked, so a null value goes through encodeParam and is sent as the text
	 * null. nPort does not appear in the request.
	 */
	public int modifyDevice(String devID, String devName, String devUser,
			String devPasswd, int nPort) {
		int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if (userId.isEmpty() || token.isEmpty() || null == devID
				|| devID.isEmpty() || null == devPasswd || devPasswd.isEmpty()) {
			nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return nErrorCode;
		}

		String strEncDevName = "";
		if (null != devName) {
			try {
				strEncDevName = URLEncoder.encode(devName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String mediapara = "";

		// The dvcmpt placeholder again takes an empty string.
		String strUrl = String.format(URL_MODIFY_DEVICE, APP_KEY, userId,
				token, devID, strEncDevName, encodeParam(devUser), encodeParam(devPasswd), mediapara);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return nErrorCode;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							nErrorCode = Integer.parseInt(pullInfo.nextText());
							switch (nErrorCode) {
							case YdtSdkErrorCode.ERR_ACCESS_INVALID_TOKEN:
								if (0 == relogin()) {
									nErrorCode = modifyDevice(devID, devName,
											devUser, devPasswd, nPort);
								}
								break;
							case 0:
								nErrorCode = 0;
								break;
							default:
								break;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
						return nErrorCode;
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}

		} catch (IOException e) {
			nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}
		return nErrorCode;
	}

	/**
	 * Static and needs no login. It has no invalid-token branch, since no stored session is
	 * involved.
	 */
	public static YdtDeviceInfo getSpecifiedDeviceWithoutLogin(String deviceSN) {
		YdtDeviceInfo deviceInfo = new YdtDeviceInfo();
		deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if (null == deviceSN || deviceSN.isEmpty()) {
			deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return deviceInfo;
		}

		String strRandCode = getRandCode();
		if (null == strRandCode) {
			deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			return deviceInfo;
		}
		String strCheckCode = getCheckCode(strRandCode);

		String strSessionID = strRandCode.substring(0, SID_LENGTH);

		// Locale.CHINA applies only to the %d placeholder, which writes the API version as 9.
		String strUrl = String.format(
				Locale.CHINA,
				URL_GET_DEVICE_WITHOUT_LOGIN,
				APP_KEY, deviceSN, strCheckCode, strSessionID, API_VERSION);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return deviceInfo;
			}

			parseDeviceInfo(strResponse, deviceInfo);

		} catch (IOException e) {
			deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		}

		return deviceInfo;
	}

	/**
	 * Static lookup made without a login, sent over plain http through getHttpResponse. The port
	 * and status fields keep their defaults when their text is not a number.
	 */
	public static YdtSmsServerInfo getSmsServer(String deviceID) {
		YdtSmsServerInfo smsServerInfo = new YdtSmsServerInfo();
		smsServerInfo.nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if (null == deviceID || deviceID.isEmpty()) {
			smsServerInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return smsServerInfo;
		}

		String strRandCode = getRandCode();
		if (null == strRandCode) {
			smsServerInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			return smsServerInfo;
		}

		String strCheckCode = getCheckCode(strRandCode);

		String strSessionID = strRandCode.substring(0, SID_LENGTH);

		String strUrl = String.format(URL_GET_STREAMSERVER_WITHOUT_LOGIN,
				APP_KEY, deviceID, strCheckCode, strSessionID);
		try {
			String strResponse = getHttpResponse(strUrl);
			if (null == strResponse) {
				return smsServerInfo;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");
			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							// An unreadable Code1 maps to ERR_UNKNOWN here rather than to the
							// parse error code that the other methods use.
							smsServerInfo.nErrorCode = Integer
									.parseInt(pullInfo.nextText());
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							smsServerInfo.nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
						}
					} else if ("ServerIP".equals(pullInfo.getName())) {
						smsServerInfo.smsServerIp = pullInfo.nextText();
					} else if ("ServerPort".equals(pullInfo.getName())) {
						try {
							smsServerInfo.smsPort = Integer.parseInt(pullInfo
									.nextText());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if ("DeviceStatus".equals(pullInfo.getName())) {
						try {
							smsServerInfo.deviceStatus = Integer.parseInt(pullInfo
									.nextText());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}
		} catch (IOException e) {
			smsServerInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			smsServerInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}

		return smsServerInfo;
	}

	/**
	 * Needs neither login nor rand code. Only the app key and API version go into the request.
	 */
	public static YdtDeviceInfo getDemoDevices() {
		YdtDeviceInfo deviceInfo = new YdtDeviceInfo();
		deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;

		String strUrl = String.format(Locale.CHINA,
				URL_GET_DEMO_DEVICE, APP_KEY,
				API_VERSION);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return deviceInfo;
			}

			parseDeviceInfo(strResponse, deviceInfo);

		} catch (IOException e) {
			deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		}
		return deviceInfo;
	}

	/**
	 * Returns the session ID and address to the caller. They must be passed unchanged to
	 * registerCheckAndLogin or findPassowrdCheckAndLogin together with the received code.
	 */
	public YdtCheckCodeInfo getMessageCheckCode(String strAddress) {
		YdtCheckCodeInfo checkCodeInfo = new YdtCheckCodeInfo();
		if (null == strAddress || strAddress.isEmpty()) {
			checkCodeInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return checkCodeInfo;
		}

		String strRandCode = getRandCode();
		if (null == strRandCode) {
			checkCodeInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			return checkCodeInfo;
		}

		// No check code is computed here; the rand code is used only to cut the session ID.
		String strSessionID = strRandCode.substring(0, SID_LENGTH);
		checkCodeInfo.sid = strSessionID;
		checkCodeInfo.address = strAddress;

		String strUrl = String.format(URL_GET_MESSAGE_CHECKCODE, APP_KEY,
				encodeParam(strAddress), strSessionID);
		try {
			String strResponse = getHttpResponse(strUrl);
			if (null == strResponse) {
				return checkCodeInfo;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							checkCodeInfo.nErrorCode = Integer.parseInt(pullInfo
									.nextText());
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							checkCodeInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
					} else if ("Sendto".equals(pullInfo.getName())) {
						try {
							checkCodeInfo.nRecvAddrType = Integer.parseInt(pullInfo
									.nextText());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}

				nEvent = pullInfo.next();
			}
		} catch (IOException e) {
			checkCodeInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			checkCodeInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}

		return checkCodeInfo;
	}

	/**
	 * Completes registration with the session ID from getMessageCheckCode. On code 0 the instance
	 * becomes logged in with the returned user ID and token.
	 */
	public YdtUserInfo registerCheckAndLogin(String strUserName,
			String strCheckCode, String strSessionID) {
		YdtUserInfo userInfo = new YdtUserInfo();
		if ((null == strUserName) || strUserName.isEmpty()
				|| (null == strCheckCode) || strCheckCode.isEmpty()
				|| (null == strSessionID) || strSessionID.isEmpty()) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return userInfo;
		}

		String strUrl = String.format(URL_REGISTER_CHECK_AND_LOGIN, APP_KEY,
				encodeParam(strUserName), strCheckCode, strSessionID);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return userInfo;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));

			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					String strTagName = pullInfo.getName();
					if ("Code1".equals(strTagName)) {
						try {
							userInfo.nErrorCode = Integer.parseInt(pullInfo
									.nextText());
							if (0 == userInfo.nErrorCode) {
								this.nAccountType = ACCOUNT_TYPE_YDT;
								this.accountName = strUserName;
								// The user name also fills accountPassword, so until setPassword
								// succeeds, relogin would send the user name as the password.
								this.accountPassword = strUserName;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
					} else if ("UserID".equals(strTagName)) {
						this.userId = pullInfo.nextText();
						userInfo.userId = this.userId;
					} else if ("UserName".equals(strTagName)) {
						userInfo.userName = pullInfo.nextText();
					} else if ("Mobile".equals(pullInfo.getName())) {
						userInfo.phoneNumber = pullInfo.nextText();
					} else if ("Email".equals(pullInfo.getName())) {
						userInfo.email = pullInfo.nextText();
					} else if ("AccessToken".equals(strTagName)) {
						this.token = pullInfo.nextText();
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}

		} catch (IOException e) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}
		return userInfo;
	}

	/**
	 * Needs a session. On success the new password replaces accountPassword, so a later relogin
	 * uses it.
	 */
	public int setPassword(String strPassword) {
		int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if (userId.isEmpty() || token.isEmpty() || null == strPassword
				|| strPassword.isEmpty()) {
			nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return nErrorCode;
		}

		String strUrl = String.format(URL_SET_PASSWORD, APP_KEY, userId, token, encodeParam(strPassword));
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return nErrorCode;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));

			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							nErrorCode = Integer.parseInt(pullInfo.nextText());
							if (0 == nErrorCode) {
								accountPassword = strPassword;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							// Unlike most methods, an unreadable Code1 here yields ERR_UNKNOWN.
							nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
						}
						return nErrorCode;
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}

		} catch (IOException e) {
			nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XML异常");
			nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}

		return nErrorCode;
	}

	/**
	 * Static lookup that changes no session field. The user ID read from the reply goes only into
	 * the returned object.
	 */
	public static YdtUserInfo getAccountInfo(String strAccountName) {
		YdtUserInfo userInfo = new YdtUserInfo();
		if ((null == strAccountName) || strAccountName.isEmpty()) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return userInfo;
		}

		String strRandCode = getRandCode();
		if (null == strRandCode) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
			return userInfo;
		}

		String strCheckCode = getCheckCode(strRandCode);

		String strSessionID = strRandCode.substring(0, SID_LENGTH);

		String strUrl = String.format(URL_GET_PHONEMUNBER_BY_ACCOUNTNAME,
				APP_KEY, encodeParam(strAccountName), strCheckCode, strSessionID);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return userInfo;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));

			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					String strTagName = pullInfo.getName();
					if ("Code1".equals(strTagName)) {
						try {
							userInfo.nErrorCode = Integer.parseInt(pullInfo
									.nextText());
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
					} else if ("Mobile".equals(strTagName)) {
						userInfo.phoneNumber = pullInfo.nextText();
					} else if ("UserID".equals(strTagName)) {
						userInfo.userId = pullInfo.nextText();
					} else if ("UserName".equals(strTagName)) {
						userInfo.userName = pullInfo.nextText();
					} else if ("Email".equals(strTagName)) {
						userInfo.email = pullInfo.nextText();
					}else if ("NickName".equals(pullInfo.getName())) {
						userInfo.nickName = pullInfo.nextText();
					}
					break;
				default:
					break;
				}

				nEvent = pullInfo.next();
			}

		} catch (IOException e) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e1) {
			Log.d(TAG, "XML异常：" + e1.getClass().toString());
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}

		return userInfo;
	}

	/**
	 * On success the type and name are stored but accountPassword is left unchanged. After
	 * construction or logout it is empty, so relogin refuses until a password is set.
	 */
	public YdtUserInfo findPassowrdCheckAndLogin(String strUserName,
			String strCheckCode, String strSessionID) {
		YdtUserInfo userInfo = new YdtUserInfo();
		if ((null == strUserName) || strUserName.isEmpty()
				|| (null == strCheckCode) || strCheckCode.isEmpty()
				|| (null == strSessionID) || strSessionID.isEmpty()) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return userInfo;
		}

		String strUrl = String.format(Locale.CHINA,
				URL_FINDPASSWORD_CHECK_AND_LOGIN, APP_KEY, encodeParam(strUserName),
				strCheckCode, strSessionID);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return userInfo;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));

			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					String strTagName = pullInfo.getName();
					if ("Code1".equals(strTagName)) {
						try {
							userInfo.nErrorCode = Integer.parseInt(pullInfo
									.nextText());
							if (0 == userInfo.nErrorCode) {
								this.nAccountType = ACCOUNT_TYPE_YDT;
								this.accountName = strUserName;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
					} else if ("UserID".equals(strTagName)) {
						this.userId = pullInfo.nextText();
						userInfo.userId = this.userId;
					} else if ("UserName".equals(strTagName)) {
						userInfo.userName = pullInfo.nextText();
					} else if ("Mobile".equals(pullInfo.getName())) {
						userInfo.phoneNumber = pullInfo.nextText();
					} else if ("Email".equals(pullInfo.getName())) {
						userInfo.email = pullInfo.nextText();
					} else if ("AccessToken".equals(strTagName)) {
						this.token = pullInfo.nextText();
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}

		} catch (IOException e) {
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e1) {
			Log.d(TAG, "XML异常：" + e1.getClass().toString());
			userInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}
		return userInfo;
	}

	/**
	 * No session check is made here. Without a login, empty uid and token values are sent and the
	 * server's code is returned.
	 */
	public int setNickname(String strNickName) {
		int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if ((null == strNickName) || strNickName.isEmpty()) {
			nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return nErrorCode;
		}

		String strResNickName = strNickName;
		try {
			strResNickName = URLEncoder.encode(strNickName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String strUrl = String.format(URL_SET_NICKNAME,
				APP_KEY, userId, token, strResNickName);
		try {
			String strResponse = getResponse(strUrl);
			if (null == strResponse) {
				return nErrorCode;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));

			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							nErrorCode = Integer.parseInt(pullInfo.nextText());
							switch (nErrorCode) {
							case YdtSdkErrorCode.ERR_ACCESS_INVALID_TOKEN:
								if (0 == relogin()) {
									nErrorCode = setNickname(strNickName);
								}

								break;
							case 0:
								// Returns 0 at once on success. Every other readable code falls
								// through to the return below the switch.
								return 0;
							default:
								break;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							return YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
						return nErrorCode;
					}
					break;
				default:
					break;
				}
				nEvent = pullInfo.next();
			}

		} catch (IOException e) {
			nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e) {
			nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}

		return nErrorCode;
	}

	/**
	 * Sends both passwords through encodeParam. On success accountPassword takes the new value, so
	 * a later relogin uses it.
	 */
	public int modifyAccountPassword(String strOldPassword,
			String strNewPassword) {
		int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		if ((null == strOldPassword) || strOldPassword.isEmpty()
				|| (null == strNewPassword) || strNewPassword.isEmpty()) {
			nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return nErrorCode;
		}

		String strUrl = String.format(URL_MODIFY_PASSWORD, APP_KEY, userId,
				token, encodeParam(strOldPassword), encodeParam(strNewPassword));
		try {
			// The https template is fetched through getHttpResponse, unlike the other https calls.
			String strResponse = getHttpResponse(strUrl);
			if (null == strResponse) {
				return nErrorCode;
			}

			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						try {
							nErrorCode = Integer.parseInt(pullInfo.nextText());
							switch (nErrorCode) {
							case YdtSdkErrorCode.ERR_ACCESS_INVALID_TOKEN:
								if (0 == relogin()) {
									nErrorCode = modifyAccountPassword(
											strOldPassword, strNewPassword);
								}
								break;
							case 0:
								nErrorCode = 0;
								// Updated only on code 0, so relogin keeps using the old password
								// after any failure.
								accountPassword = strNewPassword;
								break;
							default:
								break;
							}
						} catch (NumberFormatException e) {
							Log.d(TAG, "XML异常：" + strResponse);
							return YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
						}
						return nErrorCode;
					}
					break;

				default:
					break;
				}
				nEvent = pullInfo.next();
			}

		} catch (IOException e) {
			nErrorCode = YdtSdkErrorCode.ERR_BAD_NETWORK;
		} catch (XmlPullParserException e) {
			nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}

		return nErrorCode;
	}


	private static String getRandCode() {
		// Returns null on a network failure or a short reply. Every caller maps that to
		// ERR_BAD_NETWORK.
		String strRandCode = null;
		try {
			String strUrl = String.format(URL_GET_RANDCODE, APP_KEY);

			String strResponse = getHttpResponse(strUrl);
			// a short body is an error, not a rand code the session ID can be cut from
			if (null == strResponse || strResponse.length() < RANDCODE_BEGIN_POSITION + SID_LENGTH) {
				return strRandCode;
			}
			strRandCode = strResponse.substring(RANDCODE_BEGIN_POSITION);
		} catch (IOException e) {
			Log.d(TAG, "XML异常：" + e.getClass().toString());
		}

		return strRandCode;
	}

	// check code = md5(md5(key) + rand code), both in lower case
	private static String getCheckCode(String strRandCode) {
		// Locale.US keeps the lowercasing independent of the device language, so the server and
		// the client compare the same text.
		String strEncryptKey = MD5Tools.getMD5ofStr(ENCRYPT_KEY).toLowerCase(
				Locale.US);
		String strCheckCode = MD5Tools.getMD5ofStr(strEncryptKey + strRandCode)
				.toLowerCase(Locale.US);

		return strCheckCode;
	}

	// a query value as the server reads it back: URL-encoded in UTF-8
	private static String encodeParam(String strValue) {
		try {
			// String.valueOf turns null into the text null rather than throwing. URLEncoder turns
			// spaces into plus signs, so a b&c becomes a+b%26c.
			return URLEncoder.encode(String.valueOf(strValue), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return strValue;
		}
	}

	/**
	 * Encrypts the given text with an RSA public key built from the decimal modulus and exponent
	 * below, using PKCS1 padding, and returns it as Base64. Any failure is printed and yields
	 * null.
	 */
	@SuppressLint("TrulyRandom")
	private static String handleEncryption(String strResource) {
		String strDst = null;
		try {
			String modulus = "151457486836674393493655402191617113852497376935631904085510712425843296304881012252944258143932574249947915799615842979849512605998448615177810686641321546068582034740117229423986191711724700963621887968663729335146966419985882301234027653310076225425800778802654183823616025291205327323161541371956921442811";
			String publicExponent = "65537";

			BigInteger modulusValue = new BigInteger(modulus);
			BigInteger exponentValue = new BigInteger(publicExponent);

			KeyFactory fact = KeyFactory.getInstance("RSA");
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulusValue, exponentValue);

			RSAPublicKey pubKey = (RSAPublicKey) fact.generatePublic(keySpec);

			Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");

			cipher.init(Cipher.ENCRYPT_MODE, pubKey);

			// getBytes with no argument uses the platform default charset. Base64.DEFAULT adds
			// line breaks to the encoded text.
			byte[] cipherData = cipher.doFinal(strResource.getBytes());
			strDst = Base64.encodeToString(cipherData, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strDst;
	}

	/**
	 * Sends a GET request and returns the body as text. It returns null for any status other than
	 * 200 or a zero content length. A SecurityException is rethrown as IOException, and other I/O
	 * errors propagate to the caller.
	 */
	private static String getHttpResponse(String strUrl) throws IOException {
		String strResponse = null;
		HttpURLConnection httpConn = null;
		try {
			// Removes every whitespace character from the URL before it is opened. The empty
			// matches of \s* add nothing, so a b plus a newline becomes ab.
			String regEx = "\\s*|\t|\r|\n";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(strUrl);
			strUrl = m.replaceAll("");
			URL url = new URL(strUrl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(CONNECTION_TIME_OUT);
			httpConn.setRequestMethod("GET");
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("Charsert", "UTF-8");
			httpConn.setDoInput(true);
			httpConn.setReadTimeout(RECEIVE_TIME_OUT);

			int nCode = httpConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == nCode) {
				int nCount = httpConn.getContentLength();
				if (0 != nCount) {	// -1: no length given, read to the end
					InputStream inputStream = httpConn.getInputStream();

					strResponse = InputStreamToString(inputStream);
				}
			}
		} catch (SecurityException se) {
			throw new IOException();
		} finally {
			// Disconnects in every case, including when an exception leaves the method.
			if (null != httpConn) {
				httpConn.disconnect();
			}
		}
		return strResponse;
	}

	/**
	 * Same as getHttpResponse except for the cast to HttpsURLConnection. Every caller passes an
	 * https template; an http URL would fail with a ClassCastException.
	 */
	private static String getResponse(String strUrl) throws IOException {
		String strResponse = null;
		HttpsURLConnection httpConn = null;
		try {
			String regEx = "\\s*|\t|\r|\n";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(strUrl);
			strUrl = m.replaceAll("");

			URL url = new URL(strUrl);
			httpConn = (HttpsURLConnection) url.openConnection();

			httpConn.setConnectTimeout(CONNECTION_TIME_OUT);
			httpConn.setRequestMethod("GET");
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("Charsert", "UTF-8");
			httpConn.setDoInput(true);
			httpConn.setReadTimeout(RECEIVE_TIME_OUT);

			int nCode = httpConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == nCode) {
				int nCount = httpConn.getContentLength();
				if (0 != nCount) {	// -1: no length given, read to the end
					InputStream inputStream = httpConn.getInputStream();
					strResponse = InputStreamToString(inputStream);
				}
			}
		} catch (SecurityException se) {
			throw new IOException();
		} finally {
			if (null != httpConn) {
				httpConn.disconnect();
			}
		}
		return strResponse;
	}

	/**
	 * Reads one byte at a time until the end of the stream. The bytes are decoded with the
	 * platform default charset.
	 */
	private static String InputStreamToString(InputStream inputStream) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int nReadLen = 0;
			while (-1 != (nReadLen = inputStream.read())) {
				byteArrayOutputStream.write(nReadLen);
			}

			return byteArrayOutputStream.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after a read error. Callers treat null the same as a missing body.
		return null;
	}

	/**
	 * Parses a device list reply into deviceInfo. It sets nErrorCode from Code1 and builds one
	 * YdtDeviceParam per device element.
	 */
	private static void parseDeviceInfo(String strResponse,
			YdtDeviceInfo deviceInfo) {
		// Null or empty input leaves deviceInfo untouched, so the caller's ERR_UNKNOWN default
		// remains.
		if (null == strResponse || strResponse.isEmpty() || null == deviceInfo) {
			return;
		}

		try {
			InputStream inputStream = new ByteArrayInputStream(
					strResponse.getBytes("UTF-8"));
			// Any exception in the loop, including a Code1 that is not a number, ends parsing with
			// ERR_PARSE_XML_FAILED.
			XmlPullParser pullInfo = Xml.newPullParser();
			pullInfo.setInput(inputStream, "UTF-8");

			YdtDeviceParam deviceParam = null;
			int nEvent = pullInfo.getEventType();
			while (XmlPullParser.END_DOCUMENT != nEvent) {
				switch (nEvent) {
				case XmlPullParser.START_TAG:
					if ("Code1".equals(pullInfo.getName())) {
						deviceInfo.nErrorCode = Integer.parseInt(pullInfo
								.nextText());
						if (0 != deviceInfo.nErrorCode) {
						}
					} else if ("device".equals(pullInfo.getName())) {
						// Starts a new entry. Child tags that appear outside a device element hit
						// a null deviceParam, and the resulting exception becomes the parse error
						// code.
						deviceParam = new YdtDeviceParam();
					} else if ("svrid".equals(pullInfo.getName())) {
						deviceParam.devId = pullInfo.nextText();
					} else if ("depart".equals(pullInfo.getName())) {
						deviceParam.devName = pullInfo.nextText();
					} else if ("svrip".equals(pullInfo.getName())) {
						deviceParam.devVNIp = pullInfo.nextText();
					} else if ("vntype".equals(pullInfo.getName())) {
						deviceParam.devNetType = pullInfo.nextText();
					} else if ("svruser".equals(pullInfo.getName())) {
						deviceParam.devUser = pullInfo.nextText();
						// An empty user name is replaced with admin before the entry is stored.
						if (deviceParam.devUser.isEmpty()) {
							deviceParam.devUser = "admin";
						}
					} else if ("svrpwd".equals(pullInfo.getName())) {
						deviceParam.devPassword = pullInfo.nextText();
						// An empty password is replaced with 888888 in the same way.
						if (deviceParam.devPassword.isEmpty()) {
							deviceParam.devPassword = "888888";
						}
					} else if ("svrchns".equals(pullInfo.getName())) {
						try {
							deviceParam.devChannelCount = Integer
									.parseInt(pullInfo.nextText());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if ("svrport".equals(pullInfo.getName())) {
						try {
							deviceParam.devVNPort = Integer.parseInt(pullInfo
									.nextText());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						// When the port is 0 after parsing, it becomes 8101. This holds whether
						// the text was 0 or parsing failed and left the field at 0.
						if (0 == deviceParam.devVNPort) {
							deviceParam.devVNPort = 8101;
						}

					} else if ("domain".equals(pullInfo.getName())) {
						deviceParam.devDomain = pullInfo.nextText();
					} else if ("fvport".equals(pullInfo.getName())) {
						try {
							deviceParam.devDomainPort = Integer
									.parseInt(pullInfo.nextText());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						if (0 == deviceParam.devDomainPort) {
							deviceParam.devDomainPort = 8101;
						}
					} else if ("streamip".equals(pullInfo.getName())) {
						deviceParam.streamIp = pullInfo.nextText();
					} else if ("streamport".equals(pullInfo.getName())) {
						try {
							deviceParam.streamPort = Integer.parseInt(pullInfo
									.nextText());
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					} else if ("dvcidstr".equals(pullInfo.getName())) {
						deviceParam.devSN = pullInfo.nextText();
					} else if ("dvcprovince".equals(pullInfo.getName())) {
						deviceParam.province = pullInfo.nextText();
					} else if ("dvccity".equals(pullInfo.getName())) {
						deviceParam.city = pullInfo.nextText();
					} else if ("dvclx".equals(pullInfo.getName())) {
						deviceParam.longitude = pullInfo.nextText();
					} else if ("dvcly".equals(pullInfo.getName())) {
						deviceParam.latitude = pullInfo.nextText();
					}

					break;
				// The parser's first event is START_DOCUMENT, so every parse replaces deviceList
				// with a new empty list before any device is added.
				case XmlPullParser.START_DOCUMENT:
					deviceInfo.deviceList = new ArrayList<YdtDeviceParam>();
					break;
				case XmlPullParser.END_TAG:
					// Only a closing device tag adds the entry to the list. An unclosed device
					// element is dropped.
					if ("device".equals(pullInfo.getName())) {
						deviceInfo.deviceList.add(deviceParam);
						deviceParam = null;
					}
					break;
				default:
					break;
				}

				nEvent = pullInfo.next();
			}
		} catch (Exception e) {
			deviceInfo.nErrorCode = YdtSdkErrorCode.ERR_PARSE_XML_FAILED;
		}
	}

	// logs in again with the stored account after the server reports an expired session
	private int relogin() {
		int nErrorCode = YdtSdkErrorCode.ERR_UNKNOWN;
		// Without a stored account type, name and password there is nothing to replay. Callers see
		// a nonzero code and keep the invalid-token result.
		if (ACCOUNT_TYPE_UNKNOWN == nAccountType || accountName.isEmpty()
				|| accountPassword.isEmpty()) {
			nErrorCode = YdtSdkErrorCode.ERR_INVALID_PARAMETER;
			return nErrorCode;
		}

		YdtUserInfo userInfo;
		// The public login methods run again, including a new rand code request. On success they
		// overwrite userId and token, which the caller's retry then uses.
		switch (nAccountType) {
		case ACCOUNT_TYPE_YDT:
			userInfo = loginByYdtAccount(accountName, accountPassword);
			nErrorCode = userInfo.nErrorCode;
			break;
		case ACCOUNT_TYPE_QQ:
			userInfo = loginYdtByQQ(accountName, accountPassword);
			nErrorCode = userInfo.nErrorCode;
			break;
		default:
			break;
		}

		return nErrorCode;
	}
}
