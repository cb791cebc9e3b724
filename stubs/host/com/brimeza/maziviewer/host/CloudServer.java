/*
 * Stand-in for the YDT cloud at api.ydtcloud.example, a server that can't be had here.
 * It answers every act that com.belsalin.ydtsdk.YdtNetSDK sends (GET /ci/?act=...), over HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443, and keeps its whole state in memory: rand codes per
 * sid, accounts, verification codes (made at random and printed on System.out; nothing is sent),
 * access tokens, the device registry, the demo list and the relay that act5273848 names.
 * Runs point the name at 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts and trust the key store
 * (system property "cloud.keystore", default target/cloud.p12, PKCS12, password "changeit").
 */
package com.brimeza.maziviewer.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The cloud replacement. {@link #start()} binds both ports once per JVM class loader; the other
 * public methods set up what the starter and the tests need (accounts, devices, relay).
 */
public class CloudServer {
	private static final String TAG = "CloudServer";

	private static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";
	private static final String RANDCODE_PREFIX = "YDT-RANDCODE";	// 12 chars, skipped by the client
	private static final int SID_LENGTH = 10;
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	// result codes (com.belsalin.ydtsdk.YdtSdkErrorCode)
	private static final int OK = 0;
	private static final int ERR_ACCOUNT_NOT_EXIST = -1001;
	private static final int ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED = -1009;
	private static final int ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED = -1010;
	private static final int ERR_ACCOUNT_NAME_DISMATCH_PASSWORD = -1017;
	private static final int ERR_DEVICE_NOT_FIND = -2001;
	private static final int ERR_DEVICE_HAS_OWNER = -2013;
	private static final int ERR_DEVICE_NOT_OPERATED_BY_OWNER = -2019;
	private static final int ERR_SMS_NOT_FIND_HOST = -3001;
	private static final int ERR_AUTHCODE_NOT_FIND_AUTHCODE = -4001;
	private static final int ERR_AUTHCODE_DISMATCH = -4003;
	private static final int ERR_AUTHCODE_WRONG_ADDRESS_TYPE = -4004;
	private static final int ERR_ACCESS_INVALID_TOKEN = -5001;
	private static final int ERR_ACCESS_ILLEGAL_PARAM = -5003;

	private static CloudServer sInstance;

	private HttpServer mHttpServer;
	private HttpsServer mHttpsServer;
	private ExecutorService mExecutor;

	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, String> mRandCodes = new HashMap<String, String>();		// sid -> rand code
	private final Map<String, PendingCode> mPendingCodes = new HashMap<String, PendingCode>();	// sid -> code
	private final Map<String, String> mLastCodes = new HashMap<String, String>();		// address (lower case) -> code
	private final Map<String, CloudAccount> mAccounts = new LinkedHashMap<String, CloudAccount>();	// uid -> account
	private final Map<String, String> mTokens = new HashMap<String, String>();			// token -> uid
	private final Map<String, CloudDevice> mDevices = new LinkedHashMap<String, CloudDevice>();	// svrid -> device
	private final List<String> mDemoIds = new ArrayList<String>();
	private final Map<String, String> mSchemes = new ConcurrentHashMap<String, String>();	// act -> "http" or "https"
	private boolean mRandCodesRefused;
	private String mRelayIp = "";
	private int mRelayPort;
	private int mNextUid = 10001;
	private int mNextDeviceId = 20001;

	private static final class CloudAccount {
		String uid;
		String name = "";
		String mobile = "";
		String email = "";
		String nickname = "";
		String password;		// null: no usable password yet (registered, not set)
		String qqOpenId = "";
	}

	private static final class CloudDevice {
		String svrid;
		String sn;
		String name = "";
		int channels;
		String user = "";
		String password = "";
		String domain = "";
		int domainPort;
		String vnType = "";
		String vnIp = "";
		int vnPort;
		String owner;			// uid, null when unbound
		boolean relayOnline;
		String city = "";		// the group the app screens devices by
	}

	private static final class PendingCode {
		String address;
		String code;
	}

	private CloudServer() {
	}

	/** Starts the server (both ports) if it is not running, and returns the running instance. */
	public static synchronized CloudServer start() {
		if (sInstance == null) {
			CloudServer server = new CloudServer();
			try {
				server.open();
			} catch (Exception e) {
				server.close();
				throw new IllegalStateException("cloud server could not start: " + e, e);
			}
			sInstance = server;
		}
		return sInstance;
	}

	/** Stops both listeners; a later start() begins with empty state. */
	public void stop() {
		synchronized (CloudServer.class) {
			close();
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}

	private void open() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		};

		mHttpServer = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
		mHttpServer.createContext("/", handler);
		mHttpServer.setExecutor(mExecutor);

		mHttpsServer = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
		mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
		mHttpsServer.createContext("/", handler);
		mHttpsServer.setExecutor(mExecutor);

		// The servers' dispatcher threads take the daemon flag of the thread that starts them, so
		// they are started from a daemon thread and never keep the JVM alive.
		final Exception[] failure = new Exception[1];
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mHttpServer.start();
					mHttpsServer.start();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		}, TAG + "-start");
		starter.setDaemon(true);
		starter.start();
		starter.join();
		if (failure[0] != null) {
			throw failure[0];
		}
		System.out.println("[cloud] listening on http://127.0.0.1:80 and https://127.0.0.1:443");
	}

	private void close() {
		if (mHttpServer != null) {
			mHttpServer.stop(0);
		}
		if (mHttpsServer != null) {
			mHttpsServer.stop(0);
		}
		if (mExecutor != null) {
			mExecutor.shutdownNow();
		}
	}

	private static SSLContext createSslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("cloud.keystore", "target/cloud.p12"))) {
			keyStore.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keyStore, STORE_PASSWORD);
		return new SSLContext(new TlsChoice(kmf.getKeyManagers()), Security.getProvider("SunJSSE"), "TLS") {
		};
	}

	/*
	 * A test host may put Conscrypt first among the JVM's providers, and may do so after the server
	 * has started (Robolectric does, per sandbox). The JDK's own TLS then fails its handshakes (its
	 * crypto look-ups get Conscrypt's parts), so each connection takes Conscrypt's TLS while that is
	 * installed, and SunJSSE otherwise.
	 */
	private static final class TlsChoice extends SSLContextSpi {
		private final KeyManager[] mKeyManagers;
		private final Map<Provider, SSLContext> mContexts = new HashMap<Provider, SSLContext>();

		TlsChoice(KeyManager[] keyManagers) {
			mKeyManagers = keyManagers;
		}

		private synchronized SSLContext current() {
			Provider provider = Security.getProvider("Conscrypt");
			if (provider == null) {
				provider = Security.getProvider("SunJSSE");
			}
			SSLContext context = mContexts.get(provider);
			if (context == null) {
				try {
					context = SSLContext.getInstance("TLS", provider);
					context.init(mKeyManagers, null, new SecureRandom());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				mContexts.put(provider, context);
			}
			return context;
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return current().getSocketFactory();
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return current().getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return current().createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return current().createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return current().getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return current().getClientSessionContext();
		}

		@Override
		protected SSLParameters engineGetDefaultSSLParameters() {
			return current().getDefaultSSLParameters();
		}

		@Override
		protected SSLParameters engineGetSupportedSSLParameters() {
			return current().getSupportedSSLParameters();
		}
	}

	// ---------------------------------------------------------------- set-up API (starter, tests)

	/** Creates an account; empty strings mean "none". Returns its uid. */
	public synchronized String addAccount(String name, String mobile, String email, String password) {
		CloudAccount account = new CloudAccount();
		account.name = nz(name);
		account.mobile = nz(mobile);
		account.email = nz(email);
		account.password = password;
		for (String key : new String[] { account.name, account.mobile, account.email }) {
			if (!key.isEmpty() && findAccount(key) != null) {
				throw new IllegalArgumentException("account name/mobile/e-mail already taken: " + key);
			}
		}
		return insertAccount(account);
	}

	/**
	 * Registers a device (or updates the record with that SN) and returns its svrid.
	 * domain "" means the device has no domain address.
	 */
	public synchronized String registerDevice(String sn, String name, int channels, String user,
			String password, String domain, int domainPort) {
		CloudDevice device = findDeviceBySn(sn);
		if (device == null) {
			device = insertDevice(sn);
		}
		device.name = nz(name);
		device.channels = channels;
		device.user = nz(user);
		device.password = nz(password);
		device.domain = nz(domain);
		device.domainPort = device.domain.isEmpty() ? 0 : domainPort;
		return device.svrid;
	}

	/** Makes uid the owner of the device with that SN. */
	public synchronized void bindDevice(String uid, String sn) {
		if (!mAccounts.containsKey(uid)) {
			throw new IllegalArgumentException("unknown uid " + uid);
		}
		requireDevice(sn).owner = uid;
	}

	/** The device is reached through the VVEYE P2P tunnel (vntype "VV", svrip = id, svrport). */
	public synchronized void setDeviceVV(String sn, String vvId, int vvPort) {
		CloudDevice device = requireDevice(sn);
		device.vnType = "VV";
		device.vnIp = nz(vvId);
		device.vnPort = vvPort;
	}

	/** The city of the device with that SN (dvccity; the app's screening groups). */
	public synchronized void setDeviceCity(String sn, String city) {
		requireDevice(sn).city = nz(city);
	}

	/** The stream-media relay that act5273848 names. */
	public synchronized void setRelay(String ip, int port) {
		mRelayIp = nz(ip);
		mRelayPort = port;
	}

	/** Whether the device is online at the relay (act5273848 DeviceStatus 0, else 1). */
	public synchronized void setRelayOnline(String sn, boolean online) {
		requireDevice(sn).relayOnline = online;
	}

	/** Adds the registered device with that SN to the demo (public) list. */
	public synchronized void addDemoDevice(String sn) {
		CloudDevice device = requireDevice(sn);
		if (!mDemoIds.contains(device.svrid)) {
			mDemoIds.add(device.svrid);
		}
	}

	/** The last verification code printed for that address (as a user reads it), or null. */
	public synchronized String lastVerificationCode(String address) {
		return address == null ? null : mLastCodes.get(address.toLowerCase(Locale.US));
	}

	/** The scheme ("http" or "https") the act last came over, or null if it never came. */
	public String lastScheme(String act) {
		return mSchemes.get(act);
	}

	/** While refused, act0000 answers its bare error code (a short body) instead of a rand code. */
	public synchronized void setRandCodesRefused(boolean refused) {
		mRandCodesRefused = refused;
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		String body;
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String act = nz(query.get("act"));
		mSchemes.put(act, exchange instanceof HttpsExchange ? "https" : "http");
		try {
			body = answer(act, query);
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = result(-1500);
		}
		System.out.println("[cloud] " + exchange.getRequestURI().getPath() + " " + act + " -> "
				+ (act.equals("act0000") ? "rand code" : codeOf(body)));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				act.equals("act0000") ? "text/plain; charset=UTF-8" : "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String codeOf(String body) {
		int begin = body.indexOf("<Code1>");
		int end = body.indexOf("</Code1>");
		return (begin >= 0 && end > begin) ? body.substring(begin + 7, end) : "?";
	}

	// Values are form-decoded ('+' is a space), the exact inverse of the client's URLEncoder.
	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) {
			return query;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			key = percentDecode(key);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (Exception e) {
				value = percentDecode(value);
			}
			if (!query.containsKey(key)) {
				query.put(key, value);
			}
		}
		return query;
	}

	// %XX becomes the byte XX (UTF-8 overall); anything else, '+' included, stays as it is.
	private static String percentDecode(String s) {
		if (s.indexOf('%') < 0) {
			return s;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < in.length; i++) {
			if (in[i] == '%' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
				out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
				i += 2;
			} else {
				out.write(in[i]);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte b) {
		return Character.digit((char) b, 16);
	}

	// ---------------------------------------------------------------- acts

	private synchronized String answer(String act, Map<String, String> q) {
		switch (act) {
		case "act0000":
			return mRandCodesRefused ? Integer.toString(ERR_ACCESS_ILLEGAL_PARAM) : newRandCode();
		case "act4875325111":
			return loginByName(q);
		case "act7364728":
			return loginByQQ(q);
		case "act827343":
			return logout(q);
		case "act987346":
			return accountInfo(q);
		case "act235647":
			return sendVerificationCode(q);
		case "act7482831":
			return registerCheck(q);
		case "act4798214":
			return findPasswordCheck(q);
		case "act265328":
			return setPassword(q);
		case "act265329":
			return modifyPassword(q);
		case "act8340921":
			return setNickname(q);
		case "act3875983":
			return listOwnDevices(q);
		case "act9324723":
			return addDeviceById(q);
		case "act8374382":
			return addDeviceByDomain(q);
		case "act9084732":
			return modifyDevice(q);
		case "act387492":
			return deleteDevice(q);
		case "act276843":
			return deviceBySn(q);
		case "act43759823":
			return demoDevices();
		case "act5273848":
			return relayOf(q);
		default:
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
	}

	private String newRandCode() {
		String code;
		do {
			byte[] bytes = new byte[16];
			mRandom.nextBytes(bytes);
			code = toHex(bytes);
		} while (mRandCodes.containsKey(code.substring(0, SID_LENGTH)));
		mRandCodes.put(code.substring(0, SID_LENGTH), code);
		return RANDCODE_PREFIX + code;
	}

	// authcode = md5hex(md5hex(key) + rand code), the rand code being the one issued for sid
	private boolean authcodeValid(Map<String, String> q) {
		String randCode = mRandCodes.get(nz(q.get("sid")));
		if (randCode == null) {
			return false;
		}
		String expected = md5Hex(md5Hex(ENCRYPT_KEY) + randCode);
		return expected.equalsIgnoreCase(nz(q.get("authcode")));
	}

	// the uid/token pair must belong to a live login
	private boolean tokenValid(Map<String, String> q) {
		String uid = nz(q.get("uid"));
		return !uid.isEmpty() && uid.equals(mTokens.get(nz(q.get("token"))))
				&& mAccounts.containsKey(uid);
	}

	private String issueToken(String uid) {
		String token;
		do {
			byte[] bytes = new byte[16];
			mRandom.nextBytes(bytes);
			token = toHex(bytes);
		} while (mTokens.containsKey(token));
		mTokens.put(token, uid);
		return token;
	}

	private String loginByName(Map<String, String> q) {
		if (!authcodeValid(q)) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		CloudAccount account = findAccount(nz(q.get("uname")));
		if (account == null) {
			return result(ERR_ACCOUNT_NOT_EXIST);
		}
		if (account.password == null || !account.password.equals(nz(q.get("upwd")))) {
			return result(ERR_ACCOUNT_NAME_DISMATCH_PASSWORD);
		}
		return userXml(account, issueToken(account.uid), true);
	}

	private String loginByQQ(Map<String, String> q) {
		if (!authcodeValid(q)) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		String openId = nz(q.get("qq_openid"));
		if (openId.isEmpty()) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		CloudAccount account = null;
		for (CloudAccount a : mAccounts.values()) {
			if (openId.equals(a.qqOpenId)) {
				account = a;
				break;
			}
		}
		if (account == null) {
			// first sight of this QQ user: the account is made for it
			account = new CloudAccount();
			account.qqOpenId = openId;
			account.nickname = nz(q.get("qq_nickname"));
			insertAccount(account);
		}
		return userXml(account, issueToken(account.uid), true);
	}

	private String logout(Map<String, String> q) {
		if (tokenValid(q)) {
			mTokens.remove(nz(q.get("token")));
		}
		return result(OK);
	}

	private String accountInfo(Map<String, String> q) {
		if (!authcodeValid(q)) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		CloudAccount account = findAccount(nz(q.get("uname")));
		if (account == null) {
			return result(ERR_ACCOUNT_NOT_EXIST);
		}
		return userXml(account, null, true);
	}

	private String sendVerificationCode(Map<String, String> q) {
		String address = nz(q.get("mobile"));
		String sid = nz(q.get("sid"));
		int sendTo;
		if (address.contains("@")) {
			sendTo = 2;
		} else if (!address.isEmpty() && address.matches("[0-9]+")) {
			sendTo = 1;
		} else {
			return result(ERR_AUTHCODE_WRONG_ADDRESS_TYPE);
		}
		if (sid.isEmpty()) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		PendingCode pending = new PendingCode();
		pending.address = address;
		pending.code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
		mPendingCodes.put(sid, pending);
		mLastCodes.put(address.toLowerCase(Locale.US), pending.code);
		System.out.println("[cloud] verification code for " + address + ": " + pending.code);
		return "<Response><Code1>0</Code1><Sendto>" + sendTo + "</Sendto></Response>";
	}

	// checks the code sent under sid for that address; 0 when it matches
	private int checkVerificationCode(Map<String, String> q) {
		PendingCode pending = mPendingCodes.get(nz(q.get("sid")));
		if (pending == null || !pending.address.equalsIgnoreCase(nz(q.get("mobile")))) {
			return ERR_AUTHCODE_NOT_FIND_AUTHCODE;
		}
		if (!pending.code.equals(nz(q.get("vcode")))) {
			return ERR_AUTHCODE_DISMATCH;
		}
		return OK;
	}

	private String registerCheck(Map<String, String> q) {
		int error = checkVerificationCode(q);
		if (error != OK) {
			return result(error);
		}
		String address = nz(q.get("mobile"));
		boolean email = address.contains("@");
		if (findAccount(address) != null) {
			return result(email ? ERR_ACCOUNT_EMAIL_ALREADY_REGISTERED : ERR_ACCOUNT_MOBILE_ALREADY_REGISTERED);
		}
		mPendingCodes.remove(nz(q.get("sid")));
		// the address is the login name; the password is set by act265328 right after
		CloudAccount account = new CloudAccount();
		account.name = address;
		if (email) {
			account.email = address;
		} else {
			account.mobile = address;
		}
		insertAccount(account);
		return userXml(account, issueToken(account.uid), false);
	}

	private String findPasswordCheck(Map<String, String> q) {
		int error = checkVerificationCode(q);
		if (error != OK) {
			return result(error);
		}
		CloudAccount account = findAccount(nz(q.get("mobile")));
		if (account == null) {
			return result(ERR_ACCOUNT_NOT_EXIST);
		}
		mPendingCodes.remove(nz(q.get("sid")));
		return userXml(account, issueToken(account.uid), false);
	}

	private String setPassword(Map<String, String> q) {
		if (!tokenValid(q)) {
			return result(ERR_ACCESS_INVALID_TOKEN);
		}
		String password = nz(q.get("upwd"));
		if (password.isEmpty()) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		mAccounts.get(q.get("uid")).password = password;
		return result(OK);
	}

	private String modifyPassword(Map<String, String> q) {
		if (!tokenValid(q)) {
			return result(ERR_ACCESS_INVALID_TOKEN);
		}
		CloudAccount account = mAccounts.get(q.get("uid"));
		String newPassword = nz(q.get("newpwd"));
		if (account.password == null || !account.password.equals(nz(q.get("oldpwd")))) {
			return result(ERR_ACCOUNT_NAME_DISMATCH_PASSWORD);
		}
		if (newPassword.isEmpty()) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		account.password = newPassword;
		return result(OK);
	}

	private String setNickname(Map<String, String> q) {
		if (!tokenValid(q)) {
			return result(ERR_ACCESS_INVALID_TOKEN);
		}
		mAccounts.get(q.get("uid")).nickname = nz(q.get("nickname"));
		return result(OK);
	}

	private String listOwnDevices(Map<String, String> q) {
		if (!tokenValid(q)) {
			return result(ERR_ACCESS_INVALID_TOKEN);
		}
		String uid = q.get("uid");
		StringBuilder sb = new StringBuilder("<Response><Code1>0</Code1><devices>");
		for (CloudDevice device : mDevices.values()) {
			if (uid.equals(device.owner)) {
				appendDevice(sb, device, true);
			}
		}
		return sb.append("</devices></Response>").toString();
	}

	private String addDeviceById(Map<String, String> q) {
		if (!tokenValid(q)) {
			return result(ERR_ACCESS_INVALID_TOKEN);
		}
		CloudDevice device = mDevices.get(nz(q.get("dvcid")));
		if (device == null) {
			return result(ERR_DEVICE_NOT_FIND);
		}
		String uid = q.get("uid");
		if (device.owner != null && !device.owner.equals(uid)) {
			return result(ERR_DEVICE_HAS_OWNER);
		}
		device.owner = uid;
		updateDevice(device, q.get("dvcname"), q.get("dvcu"), q.get("dvcp"), q.get("dvcchns"));
		return result(OK);
	}

	private String addDeviceByDomain(Map<String, String> q) {
		if (!tokenValid(q)) {
			return result(ERR_ACCESS_INVALID_TOKEN);
		}
		String sn = nz(q.get("dvcsn"));
		if (sn.isEmpty()) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		String uid = q.get("uid");
		CloudDevice device = findDeviceBySn(sn);
		if (device != null && device.owner != null && !device.owner.equals(uid)) {
			return result(ERR_DEVICE_HAS_OWNER);
		}
		if (device == null) {
			device = insertDevice(sn);
		}
		device.owner = uid;
		updateDevice(device, q.get("dvcname"), q.get("ddnsacnt"), q.get("ddnspwd"), q.get("dvcchns"));
		String domain = nz(q.get("ddnsdm"));
		if (!domain.isEmpty()) {
			device.domain = domain;
			device.domainPort = toInt(q.get("ddnsport"), device.domainPort);
		}
		return result(OK);
	}

	private String modifyDevice(Map<String, String> q) {
		if (!tokenValid(q)) {
			return result(ERR_ACCESS_INVALID_TOKEN);
		}
		CloudDevice device = mDevices.get(nz(q.get("dvcid")));
		if (device == null) {
			return result(ERR_DEVICE_NOT_FIND);
		}
		if (!q.get("uid").equals(device.owner)) {
			return result(ERR_DEVICE_NOT_OPERATED_BY_OWNER);
		}
		updateDevice(device, q.get("dvcname"), q.get("dvcu"), q.get("dvcp"), null);
		return result(OK);
	}

	private String deleteDevice(Map<String, String> q) {
		if (!tokenValid(q)) {
			return result(ERR_ACCESS_INVALID_TOKEN);
		}
		CloudDevice device = mDevices.get(nz(q.get("dvcid")));
		if (device == null) {
			return result(ERR_DEVICE_NOT_FIND);
		}
		if (!q.get("uid").equals(device.owner)) {
			return result(ERR_DEVICE_NOT_OPERATED_BY_OWNER);
		}
		device.owner = null;
		return result(OK);
	}

	private String deviceBySn(Map<String, String> q) {
		if (!authcodeValid(q)) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		CloudDevice device = findDeviceBySn(nz(q.get("dvcsn")));
		if (device == null) {
			return result(ERR_DEVICE_NOT_FIND);
		}
		// asked without a login: the record without the device's credentials
		StringBuilder sb = new StringBuilder("<Response><Code1>0</Code1><devices>");
		appendDevice(sb, device, false);
		return sb.append("</devices></Response>").toString();
	}

	private String demoDevices() {
		StringBuilder sb = new StringBuilder("<Response><Code1>0</Code1><devices>");
		for (String svrid : mDemoIds) {
			appendDevice(sb, mDevices.get(svrid), true);
		}
		return sb.append("</devices></Response>").toString();
	}

	private String relayOf(Map<String, String> q) {
		if (!authcodeValid(q)) {
			return result(ERR_ACCESS_ILLEGAL_PARAM);
		}
		CloudDevice device = mDevices.get(nz(q.get("dvcid")));
		if (device == null) {
			return result(ERR_DEVICE_NOT_FIND);
		}
		if (mRelayIp.isEmpty() || mRelayPort <= 0) {
			return result(ERR_SMS_NOT_FIND_HOST);
		}
		return "<Response><Code1>0</Code1><ServerIP>" + xml(mRelayIp) + "</ServerIP><ServerPort>"
				+ mRelayPort + "</ServerPort><DeviceStatus>" + (device.relayOnline ? 0 : 1)
				+ "</DeviceStatus></Response>";
	}

	// ---------------------------------------------------------------- state helpers

	private String insertAccount(CloudAccount account) {
		account.uid = Integer.toString(mNextUid++);
		mAccounts.put(account.uid, account);
		return account.uid;
	}

	private CloudDevice insertDevice(String sn) {
		CloudDevice device = new CloudDevice();
		device.svrid = Integer.toString(mNextDeviceId++);
		device.sn = sn;
		mDevices.put(device.svrid, device);
		return device;
	}

	// user name, mobile or e-mail, ignoring case
	private CloudAccount findAccount(String key) {
		if (key.isEmpty()) {
			return null;
		}
		for (CloudAccount account : mAccounts.values()) {
			if (key.equalsIgnoreCase(account.name) || key.equalsIgnoreCase(account.mobile)
					|| key.equalsIgnoreCase(account.email)) {
				return account;
			}
		}
		return null;
	}

	private CloudDevice findDeviceBySn(String sn) {
		if (sn == null || sn.isEmpty()) {
			return null;
		}
		for (CloudDevice device : mDevices.values()) {
			if (sn.equalsIgnoreCase(device.sn)) {
				return device;
			}
		}
		return null;
	}

	private CloudDevice requireDevice(String sn) {
		CloudDevice device = findDeviceBySn(sn);
		if (device == null) {
			throw new IllegalArgumentException("no device registered with SN " + sn);
		}
		return device;
	}

	// empty or missing values leave the field as it is
	private static void updateDevice(CloudDevice device, String name, String user, String password,
			String channels) {
		if (name != null && !name.isEmpty()) {
			device.name = name;
		}
		if (user != null && !user.isEmpty()) {
			device.user = user;
		}
		if (password != null && !password.isEmpty()) {
			device.password = password;
		}
		int count = toInt(channels, 0);
		if (count > 0) {
			device.channels = count;
		}
	}

	// ---------------------------------------------------------------- XML

	private static String result(int code) {
		return "<Response><Code1>" + code + "</Code1></Response>";
	}

	private static String userXml(CloudAccount account, String token, boolean withNickname) {
		StringBuilder sb = new StringBuilder("<Response><Code1>0</Code1>");
		sb.append("<UserID>").append(xml(account.uid)).append("</UserID>");
		if (token != null) {
			sb.append("<AccessToken>").append(token).append("</AccessToken>");
		}
		sb.append("<UserName>").append(xml(account.name)).append("</UserName>");
		sb.append("<Mobile>").append(xml(account.mobile)).append("</Mobile>");
		sb.append("<Email>").append(xml(account.email)).append("</Email>");
		if (withNickname) {
			sb.append("<NickName>").append(xml(account.nickname)).append("</NickName>");
		}
		return sb.append("</Response>").toString();
	}

	// the shape parseDeviceInfo reads (apiver 9)
	private void appendDevice(StringBuilder sb, CloudDevice d, boolean withCredentials) {
		sb.append("<device>");
		tag(sb, "svrid", d.svrid);
		tag(sb, "dvcidstr", d.sn);
		tag(sb, "depart", d.name);
		tag(sb, "svrchns", Integer.toString(d.channels));
		tag(sb, "vntype", d.vnType);
		tag(sb, "svrip", d.vnIp);
		tag(sb, "svrport", Integer.toString(d.vnPort));
		if (withCredentials) {
			tag(sb, "svruser", d.user);
			tag(sb, "svrpwd", d.password);
		}
		tag(sb, "domain", d.domain);
		tag(sb, "fvport", Integer.toString(d.domainPort));
		tag(sb, "streamip", mRelayIp);
		tag(sb, "streamport", Integer.toString(mRelayPort));
		tag(sb, "dvcprovince", "");
		tag(sb, "dvccity", d.city);
		tag(sb, "dvclx", "");
		tag(sb, "dvcly", "");
		sb.append("</device>");
	}

	private static void tag(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(xml(value)).append("</").append(name).append('>');
	}

	// escapes markup; anything beyond ASCII goes as a character reference, so the body stays ASCII
	// (the client decodes it with the platform charset)
	private static String xml(String s) {
		StringBuilder sb = new StringBuilder();
		s.codePoints().forEach(c -> {
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c > 126) {
				sb.append("&#").append(c).append(';');
			} else {
				sb.appendCodePoint(c);
			}
		});
		return sb.toString();
	}

	// ---------------------------------------------------------------- small helpers

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(nz(s).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String md5Hex(String s) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
