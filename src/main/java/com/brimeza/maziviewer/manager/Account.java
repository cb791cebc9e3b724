/*
 * Holds the app-wide session: one shared instance keeps the signed-in account, the live Device
 * objects, a cached LAN search result, a public device list and a per-app traffic meter. Most
 * public calls queue a synchronized perform* method on a cached thread pool and answer through a
 * callback, so those jobs run one at a time on the Account monitor. mLockDeviceList guards the
 * device and LAN lists, and mLockNetworkStatsList guards the traffic samples. init must finish
 * before anything that reaches the database manager it creates. The usual order is init,
 * loginAccount, refreshCurrentAccount, device add and delete, then pause or logout.
 */
package com.brimeza.maziviewer.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.text.format.Time;
import android.util.LruCache;

import com.belsalin.netsdk.HBSearchDevice;
import com.belsalin.netsdk.HBSearchedDeviceInfo;
import com.belsalin.ydtsdk.YdtDeviceInfo;
import com.belsalin.ydtsdk.YdtDeviceParam;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtUserInfo;
import com.brimeza.maziviewer.util.Log;
import com.umeng.analytics.MobclickAgent;
import com.vveye.T2u;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

public class Account
{
	final static String TAG = Account.class.getSimpleName();

	/**
	 * Traffic is sampled every 2000 ms and only the last 5 samples are kept, so speeds are
	 * averaged over up to four intervals, about 8 seconds.
	 */
	static final int NETWORK_STATS_PERIOD = 2000, NETWORK_STATS_LIST_SIZE = 5;
	
	/**
	 * Sort selectors for getAllAccounts and getDevices; any value other than the two ordered ones
	 * leaves the list in its source order.
	 */
	public static final int ORDER_BY_NONE = 0;
	public static final int ORDER_BY_DESCENDING = 1;
	public static final int ORDER_BY_ASCENDING = 2;

	/**
	 * Cached pool that runs every queued perform* call; the threads are reused when idle, so each
	 * async request gets a thread without waiting on the others.
	 */
	final static ExecutorService smThreadPool = Executors.newCachedThreadPool();
	/**
	 * Shared scheduled pool with 16 core threads; it runs the traffic sampler and is handed to
	 * other classes through getTimerPool.
	 */
	final static ScheduledExecutorService smTimerPool = Executors.newScheduledThreadPool(16);

	/**
	 * Plain flag with a getter and setter; nothing in this class reads it.
	 */
	public boolean hasFeedBackStatus = false;

	private Account(){}

	public boolean isHasFeedBackStatus(){
		return(hasFeedBackStatus);
	}
	public void setHasFeedBackStatus(boolean hasFeedBackStatus){
		this.hasFeedBackStatus = hasFeedBackStatus;
	}

	/**
	 * Created lazily on the first getInstance call and then reused for the life of the process.
	 */
	static Account smInstance = null;
	public static Account getInstance(){
		if(smInstance == null){
			smInstance = new Account();
		}
		return(smInstance);
	}
	public static ExecutorService getThreadPool(){
		return(smThreadPool);
	}
	public static ScheduledExecutorService getTimerPool(){
		return(smTimerPool);
	}
	
	/**
	 * Forwards a memory-trim level to each device while holding the device-list lock, skipping
	 * null entries.
	 */
	public void onTrimMemory(int level){
		mLockDeviceList.lock(); try{
			for(Device device: mDeviceList){
				if(device != null){
					device.onTrimMemory(level);
				}
			}
		} finally {mLockDeviceList.unlock();}
	}

	
	Context mContext = null;
	DatabaseManager mDbManager = null;
	/**
	 * Picture bytes keyed by string; sizeOf returns the array length, so the cache limit set in
	 * performInit is counted in bytes, not entries.
	 */
	LruCache<String, byte[]> mPictureCache = null;
	
	/**
	 * Set only after every step of performInit succeeds; a false value lets a later init retry the
	 * steps that are still missing.
	 */
	boolean mInit = false;
	public boolean isInit(){
		return(mInit);
	}
	
	public interface InitCallback{
		public void onInit(int error, Object tag);
	}
	/**
	 * Runs performInit on the pool and returns at once; the callback fires on a pool thread, not
	 * on the caller's thread.
	 */
	public void init(final Context context, final InitCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performInit(context, callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Synchronized, so two init requests run one after the other and the second sees mInit already
	 * true and just reports success. Each resource is built only while its field is still null, so
	 * a retry after an exception resumes at the step that failed. The callback gets -5 for a null
	 * context, 0 on success and -6 when an exception left mInit false.
	 */
	synchronized void performInit(Context context, InitCallback callback, Object tag){
		if(context == null){
			if(callback != null){
				callback.onInit(-5, tag);
			}
		}else{
			if(!mInit){
				long nanoTime = System.nanoTime();
				try{
					if(mContext == null){
						// The application context is kept instead of the caller's context, so the
						// singleton does not hold an activity alive.
						mContext = context.getApplicationContext();
						Log.v(TAG, mContext.toString());
					}
					if(mDbManager == null){
						mDbManager = new DatabaseManager(mContext);
						Log.v(TAG, "创建数据库" + mDbManager.toString());
					}
					if(mPictureCache == null){
						ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
						int appMemoryClass = activityManager.getMemoryClass();
						// The memory class is in megabytes, so this budget is one thirty-second of
						// it in bytes: 64 MB gives 64 × 1024 × 32 = 2,097,152 bytes (2 MB).
						int cacheByte = appMemoryClass * 1024 * 32;
						mPictureCache = new LruCache<String, byte[]>(cacheByte){
							@Override
							protected int sizeOf(String key, byte[] value){
								return(value.length);
							}
						};
						Log.v(TAG, "APP内存限制" + appMemoryClass + "MB，图像缓冲限制" + cacheByte + " bytes");
					}
					if(!mInit){
						T2u.Init("nat.vveye.net", '\u1f40', "");
						Log.v(TAG, "初始化VVEYE");
					}
					if(mLanDeviceList == null){
						// The first LAN search blocks here. The filtering job queued next calls a
						// synchronized method, so it starts only after performInit returns and
						// releases the monitor.
						mLanDeviceList = HBSearchDevice.searchDevice();
						try{smThreadPool.execute(new Runnable(){@Override public void run(){
							performSearchLocalDevice(false, null, null);
						}});}catch(Exception e){e.printStackTrace();}
					}
					// Fills mPublicDeviceList before login. The call returns -2 without loading
					// when the current account is a LAN account.
					performSearchPublicDevice(true, null, null);
					mInit = true;
					Log.v(TAG, "初始化完成，用时" + ((System.nanoTime() - nanoTime) / 1000000) + "ms");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(callback != null){
				callback.onInit(mInit ? 0 : -6, tag);
			}
		}
	}

	/**
	 * Rebuilds AccountInfo objects from the stored account rows. lastLoginTime is parsed from the
	 * string that performLoginAccount saves with format2445. Descending puts the most recent login
	 * first. Needs mDbManager, so init must have succeeded.
	 */
	public List<AccountInfo> getAllAccounts(int accountOrderSort){
		List<DB_ACCOUNT_INFO> dbAccountList = mDbManager.getAccountInfo();
		List<AccountInfo> accountList = new ArrayList<AccountInfo>();
		for(DB_ACCOUNT_INFO obj: dbAccountList){
			AccountInfo accountInfo = new AccountInfo();
			accountInfo.accountName = obj.account_name;
			accountInfo.accountPassword = obj.account_password;
			accountInfo.accountType = obj.account_type;
			accountInfo.lastLoginTime.parse(obj.last_login_time);
			accountList.add(accountInfo);
		}
		switch(accountOrderSort){
		case ORDER_BY_DESCENDING:
			Collections.sort(accountList, new Comparator<AccountInfo>(){
				@Override public int compare(AccountInfo lhs, AccountInfo rhs){
					return(Time.compare(rhs.lastLoginTime, lhs.lastLoginTime));
				}
			});
			break;
		case ORDER_BY_ASCENDING:
			Collections.sort(accountList, new Comparator<AccountInfo>(){
				@Override public int compare(AccountInfo lhs, AccountInfo rhs){
					return(Time.compare(lhs.lastLoginTime, rhs.lastLoginTime));
				}
			});
			break;
		}//switch
		return(accountList);
	}
	/**
	 * Removes the account's device rows first and then the account row. setAccountInfo gets true
	 * and an object holding only the name, the form this class uses to drop an account. Returns -5
	 * for null input and 0 otherwise.
	 */
	public int deleteLocalAccount(AccountInfo accountInfo){
		int error = -5;
		if(accountInfo != null){
			mDbManager.deleteAllDeviceInAccount(accountInfo.accountName);
			DB_ACCOUNT_INFO dbAccountInfo = new DB_ACCOUNT_INFO();
			dbAccountInfo.account_name = accountInfo.accountName;
			mDbManager.setAccountInfo(dbAccountInfo, true);				
			error = 0;
		}
		return(error);
	}

	public interface LoginAccountCallback{
		public void onLoginAccount(int error, AccountInfo accountInfo, Object tag);
	}
	/**
	 * Queues performLoginAccount on the pool; the result comes back through the callback on a pool
	 * thread.
	 */
	public void loginAccount(final AccountInfo accountInfo, final LoginAccountCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performLoginAccount(accountInfo, callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Refuses with -154 while mCurrentAccount is already logged in, so logoutAccount must run
	 * between two logins. On success the credentials are copied into mCurrentAccount, the login
	 * time is set to now and saved, and the analytics profile is signed in. The callback then
	 * receives mCurrentAccount itself rather than a copy.
	 */
	synchronized void performLoginAccount(AccountInfo accountInfo, LoginAccountCallback callback, Object tag){
		if(accountInfo == null){
			if(callback != null){
				callback.onLoginAccount(-5, null, tag);
			}
		}else if(mCurrentAccount.isLogined()){
			if(callback != null){
				callback.onLoginAccount(-154, null, tag);
			}
		}else{
			int error;
			error = loginAccount(accountInfo);
			if(error == 0){
				mCurrentAccount.accountName = accountInfo.accountName;
				mCurrentAccount.accountPassword = accountInfo.accountPassword;
				mCurrentAccount.accountType = accountInfo.accountType;
				mCurrentAccount.logined = accountInfo.logined;
				mCurrentAccount.lastLoginTime.setToNow();
				DB_ACCOUNT_INFO dbAccountInfo = new DB_ACCOUNT_INFO();
				dbAccountInfo.account_name = mCurrentAccount.accountName;
				dbAccountInfo.account_password = mCurrentAccount.accountPassword;
				dbAccountInfo.account_type = mCurrentAccount.accountType;
				dbAccountInfo.last_login_time = mCurrentAccount.lastLoginTime.format2445();
				mDbManager.setAccountInfo(dbAccountInfo, false);
				onUmengAccount(mCurrentAccount.accountType, mCurrentAccount.accountName);
			}

			if(callback != null){
				callback.onLoginAccount(error, error == 0 ? mCurrentAccount : null, tag);
			}
		}
	}
	/**
	 * Returns 0 and sets logined on success. Type 1 accepts the two built-in names without a
	 * database check. Any other local name is matched exactly against the stored rows: -150 if no
	 * row has the name, -152 if the first row with that name has a different password. Types 2 and
	 * 3 return the SDK's error code. Types 4 and 5 leave the starting -1, and unknown types give
	 * -2.
	 */
	int loginAccount(AccountInfo accountInfo){
		int error = -1;
		switch(accountInfo.accountType){
		case 1://local account
			if(	accountInfo.accountName.equals("LOCAL_GUEST_ACCOUNT@HBYDT") ||
				accountInfo.accountName.equals("LOCAL_LAN_ACCOUNT@HBYDT")){
				accountInfo.logined = true;
				error = 0;
			}else{
				error = -150;
				List<DB_ACCOUNT_INFO> dbAccountList = mDbManager.getAccountInfo();
				for(DB_ACCOUNT_INFO dbAccountInfo: dbAccountList){
					if(accountInfo.accountName.equals(dbAccountInfo.account_name)){
						if(accountInfo.accountPassword.equals(dbAccountInfo.account_password)){
							accountInfo.logined = true;
							error = 0;
						}else{
							error = -152;
						}
						break;
					}
				}
			}
			break;
		case 2:{//YDT account
			YdtUserInfo userInfo = mYdtSdk.loginByYdtAccount(accountInfo.accountName, accountInfo.accountPassword);
			error = userInfo.nErrorCode;
			if(error == 0){
				accountInfo.logined = true;
			}else{
				Log.w(TAG, "YdtNetSDK.loginByYdtAccount失败, error=" + error);
			}
			}break;
		case 3:{//QQ account
			YdtUserInfo userInfo = mYdtSdk.loginYdtByQQ(accountInfo.accountName, accountInfo.accountPassword);
			error = userInfo.nErrorCode;
			if(error == 0){
				accountInfo.logined = true;
			}else{
				Log.w(TAG, "YdtNetSDK.loginYdtByQQ失败, error=" + error);
			}
			}break;
		case 4:
		case 5:
			break;
		default:
			accountInfo.logined = false;
			error = -2;
			break;
		}
		return(error);
	}
	/**
	 * Maps the account type to the label the analytics profile sign-in uses; the same type numbers
	 * as loginAccount.
	 */
	void onUmengAccount(int accountType, String accountName){
		switch(accountType){
		case 1:
			MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_LOCAL", accountName);
			break;
		case 2:
			MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_HB_YDT", accountName);
			break;
		case 3:
			MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_TENCENT_QQ", accountName);
			break;
		case 4:
			MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_TENCENT_WECHAT", accountName);
			break;
		case 5:
			MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_SINA_WEIBO", accountName);
			break;
		default:
			MobclickAgent.onProfileSignIn("ACCOUNT_TYPE_UNKNOWN", accountName);
			break;
		}
	}
	
	/**
	 * Loads the account's stored devices into returnList after clearing it. An empty stored name
	 * falls back to the serial number. updateDeviceLanIp then replaces the stored LAN address with
	 * a fresh LAN search hit when the serial numbers match. Returns -5 if either argument is null.
	 */
	int loadDeviceParamFromLocal(AccountInfo accountInfo, List<DeviceParam> returnList){
		int error = -5;
		if(accountInfo != null && returnList != null){
			returnList.clear();
			List<DB_DEVICE_INFO> dbDeviceList = mDbManager.getDeviceInfo(accountInfo.accountName);
			for(DB_DEVICE_INFO obj: dbDeviceList){
				DeviceParam deviceParam = new DeviceParam();
				deviceParam.deviceSn = obj.device_sn;
				deviceParam.deviceId = obj.device_id;
				if(obj.device_name.isEmpty()){
					deviceParam.deviceName = deviceParam.deviceSn;
				}else{
					deviceParam.deviceName = obj.device_name;
				}
				deviceParam.channelCount = obj.channel_count;
				deviceParam.deviceOrder = obj.device_order;
				deviceParam.userName = obj.device_user_name;
				deviceParam.userPassword = obj.device_user_password;
				deviceParam.lanIp = obj.lan_ip;
				deviceParam.lanPort = obj.lan_port;
				deviceParam.vveyeId = obj.vveye_id;
				deviceParam.vveyeRemotePort = obj.vveye_remote_port;
				deviceParam.domain = obj.domain;
				deviceParam.domainPort = obj.domain_port;
				deviceParam.smsIp = obj.sms_ip;
				deviceParam.smsPort = obj.sms_port;
				deviceParam.city = obj.city;
				deviceParam.longitude = obj.longitude;
				deviceParam.latitude = obj.latitude;				
				updateDeviceLanIp(deviceParam);
				returnList.add(deviceParam);
			}
			error = 0;
		}
		return(error);
	}
	/**
	 * Needs a prior cloud login on mYdtSdk, since it asks the SDK for the devices bound to the
	 * logged-in user. The vveye id and port are copied only for the "VV" network type. Returns the
	 * SDK error code; on failure the list stays empty.
	 */
	int loadDeviceParamFromYdt(AccountInfo accountInfo, List<DeviceParam> returnList){
		int error = -5;
		if(accountInfo != null && returnList != null){
			returnList.clear();
			YdtDeviceInfo deviceInfo = mYdtSdk.getDevicesBelongsToAccount();
			error = deviceInfo.nErrorCode;
			if(error == 0){
				if(deviceInfo.deviceList != null){
					for(YdtDeviceParam param: deviceInfo.deviceList){
						DeviceParam deviceParam = new DeviceParam();
						deviceParam.deviceSn = param.devSN;
						deviceParam.deviceId = param.devId;
						if(param.devName.isEmpty()){
							deviceParam.deviceName = deviceParam.deviceSn;
						}else{
							deviceParam.deviceName = param.devName;
						}
						deviceParam.channelCount = param.devChannelCount;
						deviceParam.userName = param.devUser;
						deviceParam.userPassword = param.devPassword;
						if(param.devNetType.equals("VV")){
							deviceParam.vveyeId = param.devVNIp;
							deviceParam.vveyeRemotePort = param.devVNPort;
						}
						deviceParam.domain = param.devDomain;
						deviceParam.domainPort = param.devDomainPort;
						deviceParam.city = param.city;
						deviceParam.longitude = param.longitude;
						deviceParam.latitude = param.latitude;
						returnList.add(deviceParam);
					}
				}
			}else{
				Log.w(TAG, "YdtNetSDK.getDevicesBelongsToAccount()失败，error=" + error);
			}
		}
		return(error);
	}
	/**
	 * The static getDemoDevices call needs no login. These entries get no vveye, domain or LAN
	 * data, and an empty name is kept as it is, not replaced by the serial number.
	 */
	int loadPublicDeviceParamFromYdt(List<DeviceParam> returnList){
		int error = -5;
		if(returnList != null){
			returnList.clear();
			YdtDeviceInfo deviceInfo = YdtNetSDK.getDemoDevices();
			error = deviceInfo.nErrorCode;
			if(error == 0){
				if(deviceInfo.deviceList != null){
					for(YdtDeviceParam param: deviceInfo.deviceList){
						DeviceParam deviceParam = new DeviceParam();
						deviceParam.deviceSn = param.devSN;
						deviceParam.deviceId = param.devId;
						deviceParam.deviceName = param.devName;
						deviceParam.channelCount = param.devChannelCount;
						deviceParam.userName = param.devUser;
						deviceParam.userPassword = param.devPassword;
						deviceParam.city = param.city;
						deviceParam.longitude = param.longitude;
						deviceParam.latitude = param.latitude;
						returnList.add(deviceParam);
					}
				}
			}else{
				Log.w(TAG, "YdtNetSDK.getDemoDevices()失败，error=" + error);
			}
		}
		return(error);
	}
	/**
	 * Type 1 reads only the database. Cloud types build the list in three steps. First the
	 * account's own server devices. Then the public devices whose serial number also appears in
	 * the local rows (compared case-insensitively), so a public device stays on the list once it
	 * has been saved under this account. Finally each entry takes deviceOrder, lanIp and lanPort
	 * from its matching local row. The first nonzero error stops the chain and is returned.
	 */
	int loadDeviceParam(AccountInfo accountInfo, List<DeviceParam> returnList){
		int error = -5;
		if(accountInfo != null && returnList != null){
			returnList.clear();
			switch(accountInfo.accountType){
			case 1:
				error = loadDeviceParamFromLocal(accountInfo, returnList);
				break;
			case 2:
			case 3:
			case 4:
			case 5:{
				List<DeviceParam> publicList = new ArrayList<DeviceParam>();
				List<DeviceParam> localList = new ArrayList<DeviceParam>();
				error = loadDeviceParamFromYdt(accountInfo, returnList);
				if(error == 0){
					error = loadPublicDeviceParamFromYdt(publicList);
					if(error == 0){
						error = loadDeviceParamFromLocal(accountInfo, localList);
					}
				}
				if(error == 0){
					for(DeviceParam publicDeviceParam: publicList){
						for(DeviceParam localDeviceParam: localList){
							if(publicDeviceParam.deviceSn.equalsIgnoreCase(localDeviceParam.deviceSn)){
								returnList.add(publicDeviceParam);
								break;
							}
						}
					}				
					for(DeviceParam deviceParam: returnList){
						for(DeviceParam localDeviceParam: localList){
							if(deviceParam.deviceSn.equalsIgnoreCase(localDeviceParam.deviceSn)){
								deviceParam.deviceOrder = localDeviceParam.deviceOrder;
								deviceParam.lanIp = localDeviceParam.lanIp;
								deviceParam.lanPort = localDeviceParam.lanPort;
								break;
							}
						}
					}
				}
				}break;
			default:
				error = -2;
				break;
			}//switch
		}
		return(error);
	}
	/**
	 * Only runs for a non-empty serial number and takes the device-list lock, which also guards
	 * mLanDeviceList. The first case-insensitive serial match supplies the IP and port; with no
	 * match the existing values stay.
	 */
	void updateDeviceLanIp(DeviceParam deviceParam){
		if(deviceParam != null && 
			deviceParam.deviceSn != null && 
			!deviceParam.deviceSn.isEmpty()){
			mLockDeviceList.lock(); try{
				if(mLanDeviceList != null){
					for(HBSearchedDeviceInfo device: mLanDeviceList){
						if(deviceParam.deviceSn.equalsIgnoreCase(device.serialNo)){
							deviceParam.lanIp = device.ip;
							deviceParam.lanPort = device.port;
							break;
						}
					}
				}
			} finally {mLockDeviceList.unlock();}
		}
	}

	public interface LogoutAccountCallback{
		public void onLogoutAccount(int error, Object tag);
	}
	/**
	 * Queues performLogoutAccount on the pool; the callback always receives 0.
	 */
	public void logoutAccount(final LogoutAccountCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performLogoutAccount(callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Logs out and removes every device under the lock, then logs out the account and signs off
	 * the analytics profile. The filtered LAN list is dropped because filterLocalDevice's result
	 * depends on the account type, so the next search rebuilds it for the next account.
	 */
	synchronized void performLogoutAccount(LogoutAccountCallback callback, Object tag){
		mLockDeviceList.lock(); try{
			Iterator<Device> iter = mDeviceList.iterator();
			while(iter.hasNext()){
				Device device = iter.next();
				device.logoutDevice(true);
				iter.remove();
			}
			Assert.assertTrue(mDeviceList.isEmpty());
		} finally {mLockDeviceList.unlock();}

		logoutAccount(mCurrentAccount);
		MobclickAgent.onProfileSignOff();
		mFilteredLanDeviceList = null;
		if(callback != null){
			callback.onLogoutAccount(0, tag);
		}
	}
	/**
	 * A server logout failure is only logged and still returns 0. reset runs for every account
	 * type, so mCurrentAccount is cleared even when -2 is returned for an unknown type.
	 */
	int logoutAccount(AccountInfo accountInfo){
		int error;
		switch(accountInfo.accountType){
		case 1:
			error = 0;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			error = mYdtSdk.logoutYdt();
			if(error != 0){
				Log.w(TAG, "YdtNetSDK.logoutYdt()失败，error=" + error);
			}
			error = 0;
			break;
		default:
			error = -2;
			break;
		}
		accountInfo.reset();
		return(error);
	}
	
	/**
	 * One SDK session object shared by login, device loading, add, delete and logout for cloud
	 * account types.
	 */
	final YdtNetSDK mYdtSdk = new YdtNetSDK();
	/**
	 * The single signed-in account, final so callers holding the reference from getCurrentAccount
	 * see every later login and logout.
	 */
	final AccountInfo mCurrentAccount = new AccountInfo();
	public AccountInfo getCurrentAccount(){
		return(mCurrentAccount);
	}

	public interface RefreshCurrentAccountCallback{
		public void onReRefreshCurrentAccount(int error, Object tag);
	}
	public void refreshCurrentAccount(final RefreshCurrentAccountCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performRefreshCurrentAccount(callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Starts the traffic sampler if it is not running. It then loads the account devices, plus the
	 * public list unless this is a LAN account, and reconciles them with the live devices under
	 * the lock. Either load failing ends the call with that error before any live device is
	 * touched.
	 */
	synchronized void performRefreshCurrentAccount(RefreshCurrentAccountCallback callback, Object tag){
		if(mNetworkStatsFuture == null){
			mNetworkStatsFuture = smTimerPool.scheduleWithFixedDelay(new OnNetworkStatsTimer(), 
				0, NETWORK_STATS_PERIOD, TimeUnit.MILLISECONDS);
		}

		// Matched entries are removed from this list as devices are found, so what remains
		// afterwards is only the new devices.
		List<DeviceParam> accountDeviceParamList = new ArrayList<DeviceParam>();
		int error = loadDeviceParam(mCurrentAccount, accountDeviceParamList);
		if(error != 0){
			if(callback != null){
				callback.onReRefreshCurrentAccount(error, tag);
			}
			return;
		}
		List<DeviceParam> publicDeviceParamList = new ArrayList<DeviceParam>();
		if(!mCurrentAccount.isLocalLanAccount()){
			error = loadPublicDeviceParamFromYdt(publicDeviceParamList);
			if(error != 0){
				if(callback != null){
					callback.onReRefreshCurrentAccount(error, tag);
				}
				return;
			}
		}

		mLockDeviceList.lock(); try{
			Iterator<Device> iterDevice = mDeviceList.iterator();
			while(iterDevice.hasNext()){
				Device device = iterDevice.next();
				boolean foundDevice = false;

				// Account entries are checked first and refresh credentials, connection routes and
				// location. Name, channel count and LAN address on the live device are left
				// unchanged.
				Iterator<DeviceParam> iterDeviceParam = accountDeviceParamList.iterator();
				while(iterDeviceParam.hasNext() && !foundDevice){
					DeviceParam deviceParam = iterDeviceParam.next();
					if(device.mDeviceParam.deviceSn.equalsIgnoreCase(deviceParam.deviceSn)){
						foundDevice = true;
						device.mDeviceParam.deviceId = deviceParam.deviceId;
						device.mDeviceParam.userName = deviceParam.userName;
						device.mDeviceParam.userPassword = deviceParam.userPassword;
						device.mDeviceParam.vveyeId = deviceParam.vveyeId;
						device.mDeviceParam.vveyeRemotePort = deviceParam.vveyeRemotePort;
						device.mDeviceParam.domain = deviceParam.domain;
						device.mDeviceParam.domainPort = deviceParam.domainPort;
						device.mDeviceParam.city = deviceParam.city;
						device.mDeviceParam.longitude = deviceParam.longitude;
						device.mDeviceParam.latitude = deviceParam.latitude;
						device.mContinueGetSms = true;
						if(!device.isOnline()){
							device.loginDevice(false, true);
						}
						iterDeviceParam.remove();
					}
				}

				// Reached only when no account entry matched. A public entry updates just the id
				// and location, because the public list carries no credentials or routes.
				Iterator<DeviceParam> iterPublicDeviceParam = publicDeviceParamList.iterator();
				while(iterPublicDeviceParam.hasNext() && !foundDevice){
					DeviceParam deviceParam = iterPublicDeviceParam.next();
					if(device.mDeviceParam.deviceSn.equalsIgnoreCase(deviceParam.deviceSn)){
						foundDevice = true;
						device.mDeviceParam.deviceId = deviceParam.deviceId;
						device.mDeviceParam.city = deviceParam.city;
						device.mDeviceParam.longitude = deviceParam.longitude;
						device.mDeviceParam.latitude = deviceParam.latitude;
						device.mContinueGetSms = true;						
						if(!device.isOnline()){
							device.loginDevice(false, true);
						}
						iterPublicDeviceParam.remove();
					}
				}

				// A live device found in neither list is no longer part of the account, so it is
				// logged out and dropped.
				if(!foundDevice){
					device.logoutDevice(true);
					iterDevice.remove();
				}
			}

			Iterator<DeviceParam> iterDeviceParam = accountDeviceParamList.iterator();
			while(iterDeviceParam.hasNext()){
				DeviceParam deviceParam = iterDeviceParam.next();
				// Entries with both serial and id empty cannot identify a device, so they are
				// discarded instead of becoming Device objects.
				if(deviceParam.deviceSn.isEmpty() && deviceParam.deviceId.isEmpty()){
					;
				}else{
					Device device = new Device(this, deviceParam);
					device.loginDevice(false, true);
					mDeviceList.add(device);
				}
				iterDeviceParam.remove();
			}
			// Each pass removes its entry, so the list must be empty here whether the entry was
			// added or skipped.
			Assert.assertTrue(accountDeviceParamList.isEmpty());

			// The account's rows are rewritten from scratch from the reconciled list, so the
			// database matches mDeviceList exactly. An empty name is stored as the serial number.
			mDbManager.deleteAllDeviceInAccount(mCurrentAccount.accountName);
			for(Device device: mDeviceList){
				DB_DEVICE_INFO obj = new DB_DEVICE_INFO();
				obj.account_name = mCurrentAccount.accountName;
				obj.device_sn = device.mDeviceParam.deviceSn;
				obj.device_id = device.mDeviceParam.deviceId;
				obj.device_name = device.mDeviceParam.deviceName.isEmpty() ? device.mDeviceParam.deviceSn : device.mDeviceParam.deviceName;
				obj.channel_count = device.mDeviceParam.channelCount;
				obj.device_order = device.mDeviceParam.deviceOrder;
				obj.device_user_name = device.mDeviceParam.userName;
				obj.device_user_password = device.mDeviceParam.userPassword;
				obj.lan_ip = device.mDeviceParam.lanIp;
				obj.lan_port = device.mDeviceParam.lanPort;
				obj.vveye_id = device.mDeviceParam.vveyeId;
				obj.vveye_remote_port = device.mDeviceParam.vveyeRemotePort;
				obj.domain = device.mDeviceParam.domain;
				obj.domain_port = device.mDeviceParam.domainPort;
				obj.sms_ip = device.mDeviceParam.smsIp;
				obj.sms_port = device.mDeviceParam.smsPort;
				obj.city = device.mDeviceParam.city;
				obj.longitude = device.mDeviceParam.longitude;
				obj.latitude = device.mDeviceParam.latitude;
				mDbManager.setDeviceInfo(obj, false);
			}
			Log.i(TAG, "刷新账户（" + mCurrentAccount.accountName + "）下的" + mDeviceList.size() + "个设备");
			error = 0;
		} finally {mLockDeviceList.unlock();}
		
		if(callback != null){
			callback.onReRefreshCurrentAccount(error, tag);
		}		
	}
	
	public interface PauseCurrentAccountCallback{
		public void onPauseCurrentAccount(int error, Object tag);
	}
	public void pauseCurrentAccount(final PauseCurrentAccountCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performPauseCurrentAccount(callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Logs out each device but keeps it in the list. A later refresh finds these devices not
	 * online and logs them in again. The traffic sampler is stopped, and
	 * performRefreshCurrentAccount starts it again.
	 */
	synchronized void performPauseCurrentAccount(PauseCurrentAccountCallback callback, Object tag){
		mLockDeviceList.lock(); try{
			for(Device device: mDeviceList){
				device.logoutDevice(false);
			}
			Log.i(TAG, "暂停账户（" + mCurrentAccount.accountName + "）下的" + mDeviceList.size() + "个设备");
		} finally {mLockDeviceList.unlock();}
	
		if(mNetworkStatsFuture != null){
			mNetworkStatsFuture.cancel(false);
			mNetworkStatsFuture = null;
		}
		if(callback != null){
			callback.onPauseCurrentAccount(0, tag);
		}
	}
	
	public interface AddDeviceCallback{
		public void onAddDevice(int error, Device device, Object tag);
	}
	public void addDevice(final DeviceInfo deviceInfo, final AddDeviceCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performAddDevice(deviceInfo, callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Returns -5 for null input and -103 for a serial number already in the list. For non-LAN
	 * accounts with a serial number, the server record, when found, overrides the name, id,
	 * channel count and routes. A -2001 lookup still proceeds if the device has a usable LAN IP
	 * and port or a usable domain and port. The callback gets the Device only when the final error
	 * is 0.
	 */
	synchronized void performAddDevice(DeviceInfo deviceInfo, AddDeviceCallback callback, Object tag){
		if(deviceInfo == null){
			if(callback != null){
				callback.onAddDevice(-5, null, tag);
			}
			return;
		}
		if(findDeviceBySn(deviceInfo.deviceSn) != null){
			if(callback != null){
				callback.onAddDevice(-103, null, tag);
			}
			return;
		}

		int error;
		DeviceParam deviceParam = new DeviceParam();
		deviceParam.deviceSn = deviceInfo.deviceSn;
		deviceParam.deviceName = deviceInfo.deviceName;
		deviceParam.userName = deviceInfo.userName;
		deviceParam.userPassword = deviceInfo.userPassword;
		deviceParam.lanIp = deviceInfo.lanIp;
		deviceParam.lanPort = deviceInfo.lanPort;
		deviceParam.domain = deviceInfo.domain;
		deviceParam.domainPort = deviceInfo.domainPort;
		boolean verifiedDeviceSnInYdtServer = false;
		if(!mCurrentAccount.isLocalLanAccount() && !deviceParam.deviceSn.isEmpty()){
			YdtDeviceInfo ydtDeviceInfo = YdtNetSDK.getSpecifiedDeviceWithoutLogin(deviceParam.deviceSn);
			error = ydtDeviceInfo.nErrorCode;
			if(error == 0){
				verifiedDeviceSnInYdtServer = true;
				if(ydtDeviceInfo.deviceList != null && !ydtDeviceInfo.deviceList.isEmpty()){
					YdtDeviceParam ydtDeviceParam = ydtDeviceInfo.deviceList.get(0);
					deviceParam.deviceId = ydtDeviceParam.devId;
					deviceParam.deviceName = ydtDeviceParam.devName;					
					deviceParam.channelCount = ydtDeviceParam.devChannelCount;
					if(ydtDeviceParam.devNetType.equals("VV")){
						deviceParam.vveyeId = ydtDeviceParam.devVNIp;
						deviceParam.vveyeRemotePort = ydtDeviceParam.devVNPort;
					}
					deviceParam.domain = ydtDeviceParam.devDomain;
					deviceParam.domainPort = ydtDeviceParam.devDomainPort;
					deviceParam.city = ydtDeviceParam.city;
					deviceParam.longitude = ydtDeviceParam.longitude;
					deviceParam.latitude = ydtDeviceParam.latitude;
				}
			}else{
				//-2001: device not registered on the server
				if(-2001 == error && 
					(!(deviceParam.lanIp.isEmpty() || deviceParam.lanPort == 0) || 
					!(deviceParam.domain.isEmpty() || deviceParam.domainPort == 0))){
					//本地网络或域名互联网
				}else{
					if(callback != null){
						callback.onAddDevice(error, null, tag);
					}
					Log.w(TAG, "YdtNetSDK.getSpecifiedDeviceWithoutLogin()失败，error=" + error);
					return;
				}
			}//else
		}
		Device device = new Device(this, deviceParam);
		// Logs in directly before anything is stored, so a device that cannot be reached is never
		// registered or saved.
		error = device.loginDevice(true, false);
		if(error == 0){
			// Checked a second time after login, when the device's serial number is used as known
			// after connecting, which may be empty before login.
			if(findDeviceBySn(device.mDeviceParam.deviceSn) != null){
				error = -103;
				Log.w(TAG, "设备" + device.mDeviceParam.deviceSn + "已被添加");
			}
			// A device added before its serial was verified is looked up again. Here -2001 counts
			// as success, and only the id is taken from the server reply.
			if(error == 0 && !mCurrentAccount.isLocalLanAccount() && !verifiedDeviceSnInYdtServer){
				YdtDeviceInfo ydtDeviceInfo = YdtNetSDK.getSpecifiedDeviceWithoutLogin(deviceParam.deviceSn);
				error = ydtDeviceInfo.nErrorCode;
				if(error != 0 && -2001 != error){
					Log.w(TAG, "YdtNetSDK.getSpecifiedDeviceWithoutLogin()失败，error=" + error);					
				}else{
					if(ydtDeviceInfo.deviceList != null && !ydtDeviceInfo.deviceList.isEmpty()){
						YdtDeviceParam ydtDeviceParam = ydtDeviceInfo.deviceList.get(0);
						if(ydtDeviceParam != null){
							device.mDeviceParam.deviceId = ydtDeviceParam.devId;
						}
					}
					error = 0;
				}
			}//if
			if(error == 0){
				switch(mCurrentAccount.accountType){
				case 1:
					break;
				case 2:
				case 3:
				case 4:
				case 5:
					// Domain-routed devices are registered with the server by domain and port, and
					// all others by device id.
					if(DeviceParam.NETWORK_DOMAIN == device.mDeviceParam.networkType){
						error = mYdtSdk.addDeviceByDomain(
							device.mDeviceParam.deviceSn, device.mDeviceParam.deviceName, 
							device.mDeviceParam.userName, device.mDeviceParam.userPassword, 
							device.mDeviceParam.domain, device.mDeviceParam.domainPort, 
							device.mDeviceParam.channelCount);
						if(error != 0){
							Log.w(TAG, "YdtNetSDK.addDeviceByDomain()失败，error=" + error);
						}
					}else{
						error = mYdtSdk.addDeviceBySN(
							device.mDeviceParam.deviceId, device.mDeviceParam.deviceName, 
							device.mDeviceParam.userName, device.mDeviceParam.userPassword, 
							device.mDeviceParam.channelCount);
						if(error != 0){
							Log.w(TAG, "YdtNetSDK.addDeviceBySN()失败，error=" + error);						
						}
					}
					break;
				default:
					error = -2;
					break;
				}//switch
			}//if
			// Saved to the database and the live list only after the server registration
			// succeeded. On any later failure the logged-in device is logged out and thrown away.
			if(error == 0){
				DB_DEVICE_INFO obj = new DB_DEVICE_INFO();
				obj.account_name = mCurrentAccount.accountName;
				obj.device_sn = device.mDeviceParam.deviceSn;
				obj.device_id = device.mDeviceParam.deviceId;
				obj.device_name = device.mDeviceParam.deviceName;
				obj.channel_count = device.mDeviceParam.channelCount;
				obj.device_order = device.mDeviceParam.deviceOrder;
				obj.device_user_name = device.mDeviceParam.userName;
				obj.device_user_password = device.mDeviceParam.userPassword;
				obj.lan_ip = device.mDeviceParam.lanIp;
				obj.lan_port = device.mDeviceParam.lanPort;
				obj.vveye_id = device.mDeviceParam.vveyeId;
				obj.vveye_remote_port = device.mDeviceParam.vveyeRemotePort;
				obj.domain = device.mDeviceParam.domain;
				obj.domain_port = device.mDeviceParam.domainPort;
				obj.sms_ip = device.mDeviceParam.smsIp;
				obj.sms_port = device.mDeviceParam.smsPort;
				obj.city = device.mDeviceParam.city;
				obj.longitude = device.mDeviceParam.longitude;
				obj.latitude = device.mDeviceParam.latitude;
				mDbManager.setDeviceInfo(obj, false);
				mLockDeviceList.lock(); try{
					mDeviceList.add(device);
				} finally {mLockDeviceList.unlock();}
			}else{//if
				device.logoutDevice(true);
			}
		}//if
		if(callback != null){
			callback.onAddDevice(error, error == 0 ? device : null, tag);
		}		
	}
	/**
	 * Queues performAddPublicDevice; duplicate and null checks match performAddDevice.
	 */
	public void addPublicDevice(final DeviceInfo deviceInfo, final AddDeviceCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performAddPublicDevice(deviceInfo, callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Unlike performAddDevice there is no server check and no wait for login. The login is
	 * requested with the same flags refresh uses, and the device is saved and listed at once, so
	 * the callback always reports 0 once the input checks pass. The saved row is what later lets
	 * loadDeviceParam keep this public device for cloud accounts.
	 */
	synchronized void performAddPublicDevice(DeviceInfo deviceInfo, AddDeviceCallback callback, Object tag){
		if(deviceInfo == null){
			if(callback != null){
				callback.onAddDevice(-5, null, tag);
			}
			return;
		}		
		if(findDeviceBySn(deviceInfo.deviceSn) != null){
			if(callback != null){
				callback.onAddDevice(-103, null, tag);
			}
			return;
		}

		DeviceParam deviceParam = new DeviceParam();
		deviceParam.deviceSn = deviceInfo.deviceSn;
		deviceParam.deviceId = deviceInfo.deviceId;
		deviceParam.deviceName = deviceInfo.deviceName;
		deviceParam.channelCount = deviceInfo.channelCount;
		Device device = new Device(this, deviceParam);
		device.loginDevice(false, true);
		DB_DEVICE_INFO obj = new DB_DEVICE_INFO();
		obj.account_name = mCurrentAccount.accountName;
		obj.device_sn = device.mDeviceParam.deviceSn;
		obj.device_id = device.mDeviceParam.deviceId;
		obj.device_name = device.mDeviceParam.deviceName;
		obj.channel_count = device.mDeviceParam.channelCount;
		obj.device_order = device.mDeviceParam.deviceOrder;
		obj.device_user_name = device.mDeviceParam.userName;
		obj.device_user_password = device.mDeviceParam.userPassword;
		obj.lan_ip = device.mDeviceParam.lanIp;
		obj.lan_port = device.mDeviceParam.lanPort;
		obj.vveye_id = device.mDeviceParam.vveyeId;
		obj.vveye_remote_port = device.mDeviceParam.vveyeRemotePort;
		obj.domain = device.mDeviceParam.domain;
		obj.domain_port = device.mDeviceParam.domainPort;
		obj.sms_ip = device.mDeviceParam.smsIp;
		obj.sms_port = device.mDeviceParam.smsPort;
		obj.city = device.mDeviceParam.city;
		obj.longitude = device.mDeviceParam.longitude;
		obj.latitude = device.mDeviceParam.latitude;
		mDbManager.setDeviceInfo(obj, false);
		mLockDeviceList.lock(); try{
			mDeviceList.add(device);
		} finally {mLockDeviceList.unlock();}
		if(callback != null){
			callback.onAddDevice(0, device, tag);
		}		
	}
	
	/**
	 * Returns null for a null or empty serial, otherwise the first live device whose serial number
	 * matches ignoring case.
	 */
	public Device findDeviceBySn(String deviceSn){
		Device targetDevice = null;
		if(deviceSn != null && !deviceSn.isEmpty()){
			mLockDeviceList.lock(); try{
				for(Device device: mDeviceList){
					if(deviceSn.equalsIgnoreCase(device.mDeviceParam.deviceSn)){
						targetDevice = device;
						break;
					}
				}
			} finally {mLockDeviceList.unlock();}
		}
		return(targetDevice);
	}
	
	public interface DeleteDeviceCallback{
		public void onDeleteDevice(int error, Object tag);
	}	
	public void deleteDevice(final Device device, final DeleteDeviceCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performDeleteDevice(device, callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Local and unknown account types skip the server. The server errors named below still let the
	 * local removal go ahead. The database row is removed by passing true with only the account
	 * name and serial number set.
	 */
	synchronized void performDeleteDevice(Device device, DeleteDeviceCallback callback, Object tag){
		if(device == null){
			if(callback != null){
				callback.onDeleteDevice(-5, tag);
			}
			return;
		}

		int error;
		switch(mCurrentAccount.accountType){
		case 1:
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			error = mYdtSdk.deleteDevice(device.mDeviceParam.deviceId);
			if(error != 0){
				Log.w(TAG, "YdtNetSDK.deleteDevice()失败，error=" + error);
				//-2001 not on the server, -2019 not this user's (a public device): neither comes back
				//with a refresh, so those are removed here; on any other failure the device stays
				if(-2001 != error && -2019 != error){
					if(callback != null){
						callback.onDeleteDevice(error, tag);
					}
					return;
				}
			}
			break;
		default:
			break;
		}//switch
		device.logoutDevice(true); 
		mLockDeviceList.lock(); try{
			mDeviceList.remove(device);
		} finally {mLockDeviceList.unlock();}		
		DB_DEVICE_INFO obj = new DB_DEVICE_INFO();
		obj.account_name = mCurrentAccount.accountName;
		obj.device_sn = device.mDeviceParam.deviceSn;
		mDbManager.setDeviceInfo(obj, true);
		if(callback != null){
			callback.onDeleteDevice(0, tag);
		}
	}

	public boolean isDeviceEmpty(){
		boolean isEmpty = true;
		mLockDeviceList.lock(); try{
			isEmpty = mDeviceList.isEmpty();
		} finally {mLockDeviceList.unlock();}
		return(isEmpty);
	}
	/**
	 * Live devices for the current account; every read or change goes through mLockDeviceList.
	 */
	final List<Device> mDeviceList = new ArrayList<Device>();
	/**
	 * Reentrant, so methods such as updateDeviceLanIp can lock it again while a caller already
	 * holds it.
	 */
	final ReentrantLock mLockDeviceList = new ReentrantLock();
	/**
	 * Copies the list under the lock and sorts the copy outside it. With a group filter set,
	 * devices with an empty city are always kept and others only if their city is in the filter.
	 * Order is by deviceOrder: with orders 3 and 7, descending gives 7 then 3.
	 */
	public List<Device> getDevices(int deviceOrderSort){
		List<Device> deviceList = new ArrayList<Device>();
		mLockDeviceList.lock(); try{
			if(mGroupFilter == null){
				deviceList.addAll(mDeviceList);
			}else{
				for(Device device: mDeviceList){
					if(device.mDeviceParam.city.isEmpty()){
						deviceList.add(device);
					}else if(mGroupFilter.contains(device.mDeviceParam.city)){
						deviceList.add(device);
					}
				}
			}
		} finally {mLockDeviceList.unlock();}
		switch(deviceOrderSort){
		case ORDER_BY_DESCENDING:
			Collections.sort(deviceList, new Comparator<Device>(){
				@Override public int compare(Device lhs, Device rhs){
					return(rhs.mDeviceParam.deviceOrder - lhs.mDeviceParam.deviceOrder);
				}
			});
			break;
		case ORDER_BY_ASCENDING:
			Collections.sort(deviceList, new Comparator<Device>(){
				@Override public int compare(Device lhs, Device rhs){
					return(lhs.mDeviceParam.deviceOrder - rhs.mDeviceParam.deviceOrder);
				}
			});
			break;
		}//switch
		return(deviceList);
	}
	/**
	 * Collects the distinct non-empty city values of the live devices; these are the names that
	 * setGroupFilter expects.
	 */
	public Set<String> getAllGroups(){
		Set<String> groupSet = new HashSet<String>();
		mLockDeviceList.lock(); try{
			for(Device device: mDeviceList){
				if(!device.mDeviceParam.city.isEmpty()){
					try{
						groupSet.add(device.mDeviceParam.city);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		} finally {mLockDeviceList.unlock();}
		return(groupSet);	
	}
	Set<String> mGroupFilter = null;
	/**
	 * Keeps the caller's set itself; null turns filtering off in getDevices.
	 */
	public void setGroupFilter(Set<String> groupFilter){
		mGroupFilter = groupFilter;
		if(mGroupFilter == null){
			Log.v(TAG, "没有设置分组过滤器");
		}else{
			Log.v(TAG, "设置分组过滤器：" + mGroupFilter.toString());
		}
	}
	/**
	 * Returns a copy, so a caller changing the result does not change the active filter.
	 */
	public Set<String> getGroupFilter(){
		Set<String> groupFilter = null;
		if(mGroupFilter == null){
			groupFilter = null;
		}else{
			groupFilter = new HashSet<String>();
			groupFilter.addAll(mGroupFilter);
		}
		return(groupFilter);
	}
	
	public interface SearchDeviceCallback{
		public void onSearchDeviceCallback(int error, List<DeviceInfo> deviceList, Object tag);
	}
	public void searchLocalDevice(final boolean forceSearch, final SearchDeviceCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performSearchLocalDevice(forceSearch, callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * A forced search blocks on a new LAN scan, swaps it in under the lock and drops the filtered
	 * cache. Otherwise the cached filtered list is reused. If no scan has produced a list yet, the
	 * filter returns null and the cache stays null, so the next call tries again. The callback
	 * receives the cached list itself.
	 */
	synchronized void performSearchLocalDevice(boolean forceSearch, SearchDeviceCallback callback, Object tag){
		if(forceSearch){
			List<HBSearchedDeviceInfo> lanDeviceList = HBSearchDevice.searchDevice();
			mLockDeviceList.lock(); try{
				mLanDeviceList = lanDeviceList;
				mFilteredLanDeviceList = null;
			} finally {mLockDeviceList.unlock();}
		}
		if(mFilteredLanDeviceList == null){
			mFilteredLanDeviceList = filterLocalDevice();
		}
		if(callback != null){
			callback.onSearchDeviceCallback(0, mFilteredLanDeviceList, tag);
		}
	}
	
	List<HBSearchedDeviceInfo> mLanDeviceList = null;
	List<DeviceInfo> mFilteredLanDeviceList = null;
	/**
	 * Copies the scan under the lock so the per-device server lookups run without holding it. For
	 * non-LAN accounts each serial is checked on the server and any nonzero result, -2001
	 * included, removes the entry. LAN accounts keep every scanned device.
	 */
	List<DeviceInfo> filterLocalDevice(){
		List<DeviceInfo> filteredLanDeviceList = null;
		if(mLanDeviceList != null){
			List<HBSearchedDeviceInfo> tempLanDeviceList = new ArrayList<HBSearchedDeviceInfo>();
			mLockDeviceList.lock(); try{
				tempLanDeviceList.addAll(mLanDeviceList);
			} finally {mLockDeviceList.unlock();}
			// The do-while(false) lets the LAN-account case break out and skip the server
			// filtering.
			do{
				if(mCurrentAccount.isLocalLanAccount()){
					break;//直接准备使用
				}
				Iterator<HBSearchedDeviceInfo> iterLanDevice = tempLanDeviceList.iterator();
				while(iterLanDevice.hasNext()){
					HBSearchedDeviceInfo lanDeviceInfo = iterLanDevice.next();
					YdtDeviceInfo ydtDeviceInfo = YdtNetSDK.getSpecifiedDeviceWithoutLogin(lanDeviceInfo.serialNo);
					int error = ydtDeviceInfo.nErrorCode;
					if(error != 0){
						iterLanDevice.remove();
					}
				}
			}while(false);
			
			filteredLanDeviceList = new ArrayList<DeviceInfo>();
			Iterator<HBSearchedDeviceInfo> iterLanDevice = tempLanDeviceList.iterator();
			while(iterLanDevice.hasNext()){
				HBSearchedDeviceInfo lanDeviceInfo = iterLanDevice.next();
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.deviceSn = lanDeviceInfo.serialNo;
				deviceInfo.deviceName = lanDeviceInfo.name;
				deviceInfo.lanIp = lanDeviceInfo.ip;
				deviceInfo.lanPort = lanDeviceInfo.port;
				filteredLanDeviceList.add(deviceInfo);
			}//while
		}
		return(filteredLanDeviceList);
	}
	
	public void searchPublicDevice(final boolean forceSearch, final SearchDeviceCallback callback, final Object tag){
		try{smThreadPool.execute(new Runnable(){@Override public void run(){
			performSearchPublicDevice(forceSearch, callback, tag);
		}});}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * LAN accounts get -2 and a null list. A forced search clears the list before loading, so a
	 * failed load leaves it empty and passes the error on. Without forcing, the list from the last
	 * load is returned with error 0.
	 */
	synchronized void performSearchPublicDevice(boolean forceSearch, SearchDeviceCallback callback, Object tag){
		if(mCurrentAccount.isLocalLanAccount()){
			if(callback != null){
				callback.onSearchDeviceCallback(-2, null, tag);
			}
			return;
		}
		
		int error = 0;
		if(forceSearch){			
			mPublicDeviceList.clear();
			List<DeviceParam> publicDeviceParamList = new ArrayList<DeviceParam>();
			error = loadPublicDeviceParamFromYdt(publicDeviceParamList);
			if(error == 0){
				for(DeviceParam deviceParam: publicDeviceParamList){
					DeviceInfo deviceInfo = new DeviceInfo();
					deviceInfo.deviceSn = deviceParam.deviceSn;
					deviceInfo.deviceId = deviceParam.deviceId;
					deviceInfo.deviceName = deviceParam.deviceName;
					deviceInfo.channelCount = deviceParam.channelCount;
					mPublicDeviceList.add(deviceInfo);
				}
			}
		}
		if(callback != null){
			callback.onSearchDeviceCallback(error, mPublicDeviceList, tag);
		}
	}	
	/**
	 * Shared public device list filled at init and by forced searches; callbacks receive this
	 * object directly.
	 */
	final List<DeviceInfo> mPublicDeviceList = new ArrayList<DeviceInfo>();
	
	public static interface NetworkStatsCallback{
		public void onNetworkStats(double txSpeed, double rxSpeed);
	}
	/**
	 * One sample: a System.nanoTime timestamp and the app's cumulative sent and received byte
	 * counts.
	 */
	class NetworkStats{
		long timeStamp, txBytes, rxBytes;
	}
	final List<NetworkStats> mNetworkStatsList = new ArrayList<NetworkStats>();
	/**
	 * Each run appends a new sample. Once five are held, the oldest sample object is removed and
	 * reused, so the list works as a five-slot window. The callback runs while the lock is held;
	 * the speed getters lock again, which the reentrant lock allows.
	 */
	class OnNetworkStatsTimer implements Runnable{
		@Override public void run(){
			NetworkStats stats;
			mLockNetworkStatsList.lock(); try{
				if(mNetworkStatsList.size() < NETWORK_STATS_LIST_SIZE){
					stats = new NetworkStats();
				}else{
					stats = mNetworkStatsList.remove(0);
				}
				stats.txBytes = TrafficStats.getUidTxBytes(mUid);
				stats.rxBytes = TrafficStats.getUidRxBytes(mUid);
				stats.timeStamp = System.nanoTime();
				mNetworkStatsList.add(stats);
				NetworkStatsCallback callback = mNetworkStatsCallback;
				if(callback != null){
					callback.onNetworkStats(getNetworkTxSpeed(), getNetworkRxSpeed());
				}
			} finally {mLockNetworkStatsList.unlock();}
		}
	}
	/**
	 * Non-null while sampling runs; refresh starts it with a fixed delay, so the 2000 ms counts
	 * from the end of one run to the start of the next.
	 */
	ScheduledFuture<?> mNetworkStatsFuture = null;
	/**
	 * The process uid, used so TrafficStats reports only this app's traffic.
	 */
	final int mUid = android.os.Process.myUid();
	final ReentrantLock mLockNetworkStatsList = new ReentrantLock();
	
	/**
	 * Average upload speed in bytes per second between the oldest and newest sample. Example:
	 * 1,000,000 bytes rising to 1,400,000 over 8,000,000,000 ns gives 400,000 / 8 = 50,000.
	 * Returns 0 with fewer than two samples, a falling counter or no time elapsed.
	 */
	public double getNetworkTxSpeed(){
		double speed = 0.0;
		mLockNetworkStatsList.lock(); try{
			int listSize = mNetworkStatsList.size();
			if(listSize >= 2){
				NetworkStats firstStats = mNetworkStatsList.get(0), lastStats = mNetworkStatsList.get(listSize - 1);
				if(lastStats.txBytes >= firstStats.txBytes && lastStats.timeStamp > firstStats.timeStamp){
					speed = (lastStats.txBytes - firstStats.txBytes) / (((double)(lastStats.timeStamp - firstStats.timeStamp)) / 1000000000);
				}
			}
		} finally {mLockNetworkStatsList.unlock();}
		return(speed);
	}
	/**
	 * Same window and rules as getNetworkTxSpeed, applied to received bytes.
	 */
	public double getNetworkRxSpeed(){
		double speed = 0.0;
		mLockNetworkStatsList.lock(); try{
			int listSize = mNetworkStatsList.size();
			if(listSize >= 2){
				NetworkStats firstStats = mNetworkStatsList.get(0), lastStats = mNetworkStatsList.get(listSize - 1);
				if(lastStats.rxBytes >= firstStats.rxBytes && lastStats.timeStamp > firstStats.timeStamp){
					speed = (lastStats.rxBytes - firstStats.rxBytes) / (((double)(lastStats.timeStamp - firstStats.timeStamp)) / 1000000000);
				}
			}
		} finally {mLockNetworkStatsList.unlock();}
		return(speed);
	}
	NetworkStatsCallback mNetworkStatsCallback = null;
	/**
	 * The callback runs on a timer-pool thread every sampling period while sampling is active;
	 * null stops the reports.
	 */
	public void setNetworkStatsCallback(NetworkStatsCallback callback){
		mNetworkStatsCallback = callback;
	}
	/**
	 * Latest cumulative bytes sent by this app, or 0 before the first sample.
	 */
	public long getNetworkTxBytes(){
		long networkTxBytes = 0;
		mLockNetworkStatsList.lock(); try{
			int listSize = mNetworkStatsList.size();
			if(listSize >= 1){
				NetworkStats lastStats = mNetworkStatsList.get(listSize - 1);
				networkTxBytes = lastStats.txBytes;
			}
		} finally {mLockNetworkStatsList.unlock();}
		return(networkTxBytes);
	}
	/**
	 * Latest cumulative bytes received by this app, or 0 before the first sample.
	 */
	public long getNetworkRxBytes(){
		long networkRxBytes = 0;
		mLockNetworkStatsList.lock(); try{
			int listSize = mNetworkStatsList.size();
			if(listSize >= 1){
				NetworkStats lastStats = mNetworkStatsList.get(listSize - 1);
				networkRxBytes = lastStats.rxBytes;
			}
		} finally {mLockNetworkStatsList.unlock();}
		return(networkRxBytes);
	}
}//Account
