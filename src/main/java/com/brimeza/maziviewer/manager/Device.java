/*
 * Keeps one video device's connection and settings for its owning Account. loginDevice and the
 * periodic OnDeviceTimer both go through performLoginDevice and login(), which try the LAN
 * address, then a vveye port mapping, then the domain, then the sms relay, and store the path that
 * worked in mDeviceParam.networkType; rename, credential changes and logout later branch on that
 * value. A successful login reads device metadata through mHbNet and builds the Channel list and
 * optional ZeroChannel, which mLockChannel guards. A disconnect from the net layer logs out and
 * marks the device disconnected, and the still-running timer retries later. State changes reach a
 * single OnConnectionStateCallback, and login results are sent as analytics events through
 * MobclickAgent.
 */
package com.brimeza.maziviewer.manager;

import android.content.Context;

import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.netsdk.HBNetCtrl;
import com.belsalin.netsdk.SMSNetCtrl;
import com.belsalin.netsdk.ZeroChannelConfig;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtSmsServerInfo;
import com.brimeza.maziviewer.util.Log;
import com.umeng.analytics.MobclickAgent;
import com.vveye.T2u;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import junit.framework.Assert;

/**
 * @description 设备对象，包括局域网、外网、域名、转发
 */
public final class Device {
    /**
     * Log tag for every message from this class and its inner classes.
     */
    static final String TAG = Device.class.getSimpleName();

    /**
     * Only CONNECTED counts as online in isOnline(); CONNECTING and DISCONNECTED both count as
     * offline.
     */
    public static final int DEVICE_STATE_DISCONNECTED = 0;           // 设备断开连接
    public static final int DEVICE_STATE_CONNECTED = 1;              // 设备连接成功
    public static final int DEVICE_STATE_CONNECTING = -1;            // 设备正在连接

    /**
     * A single listener is kept, so setConnectionStateCallback replaces any earlier one rather
     * than adding to it.
     */
    public interface OnConnectionStateCallback {
        public void onConnectionStateChanged(int state, Object tag);
    }
    /**
     * Holds one of the three DEVICE_STATE_ values and is written only through
     * notifyConnectionStateChanged, which skips a write of the same value.
     */
    int mConnectionState = DEVICE_STATE_DISCONNECTED;
    OnConnectionStateCallback mConnectionStateCallback = null;
    /**
     * The tag is held weakly, so once the caller drops it the callback receives null as its tag.
     */
    WeakReference<Object> mConnectionStateCallbackTag = new WeakReference<Object>(null);

    //连接时间
    private long endTime;
    /**
     * Scratch timestamps in milliseconds shared by login() and performLoginDevice(); loginTime is
     * endTime minus startTime and becomes the duration sent with a success event.
     */
    private long startTime;
    private long loginTime;
    /**
     * Last failure code already reported by performLoginDevice; it starts at 0, which no failure
     * has, so the first failure is always reported and an identical repeat is not.
     */
    private int mLoginError;

    /**
     * 所属的用户账号：弱引用
     */
    final WeakReference<Account> mParentAccount;

    /**
     * 设备的基本信息
     */
    final DeviceParam mDeviceParam;

    /**
     * 所属设备的网络对象：包括局域网、远程连接、域名连接
     */
    final HBNetCtrl mHbNet = new HBNetCtrl();

    /**
     * 媒体协议的对象
     */
    final SMSNetCtrl mSmsNet = new SMSNetCtrl();
    /**
     * Cleared after a failed YdtNetSDK.getSmsServer lookup; nothing in this class sets it back, so
     * later loginSms calls skip the relay path.
     */
    boolean mContinueGetSms = true;

    /**
     * 所属设备的双向语音对象
     */
    final VoiceTalkback mTalkback = new VoiceTalkback(this);

    /**
     * 所有通道对象（包括零通道）
     */
    final Lock mLockChannel = new ReentrantLock();                                                  // 通道锁
    /**
     * Filled in onLoginSuccessfully with channels numbered from 0; every access to this list in
     * this class holds mLockChannel.
     */
    final List<Channel> mChannelList = new ArrayList<Channel>();                                    // 通道列表
    /**
     * Created only when the device has more than one channel and its zero-channel config is
     * enabled; stays null otherwise.
     */
    ZeroChannel mZeroChannel = null;                                                                // 零通道

    //监测设备是否在线
    final Lock mLockFuture = new ReentrantLock();                                                   // 定时器Future锁
    /**
     * Handle of the periodic OnDeviceTimer task; loginDevice and logoutDevice read and replace it
     * only under mLockFuture, so at most one timer is kept here.
     */
    ScheduledFuture<?> mDeviceFuture = null;                                                        // 设备的定时器
    /**
     * Set from System.nanoTime() at the start of every performLoginDevice call, even when it
     * returns early; onReconnect measures the retry interval from it.
     */
    long mLastConnectTime = 0L;                                                                     // 上一次连接的时间戳（纳秒）
    /**
     * -101 is the offline code used elsewhere in this class; performLogoutDevice resets it to this
     * value and each login attempt overwrites it with its result.
     */
    int mLastLoginError = -101;                                                                     // 上一次登录失败的原因

    /**
     * 构造函数
     */
    Device(Account parent, DeviceParam deviceParam) {
        // Both arguments are required; junit's Assert throws AssertionFailedError on null, so a
        // Device cannot be built without an account and parameters.
        Assert.assertNotNull(parent);
        // Held weakly so the device does not keep its Account alive; methods below call get() and
        // use the result directly, so they rely on the account still being reachable.
        mParentAccount = new WeakReference<Account>(parent);

        Assert.assertNotNull(deviceParam);
        mDeviceParam = deviceParam;

        // 设置网络参数
        mHbNet.setContext(mParentAccount.get().mContext);
    }

    /**
     * 可能处于低内存的处理：请求释放部分资源以降低内存占用
     */
    void onTrimMemory(int level) {
        // Holding mLockChannel keeps the channel list and zero channel from changing while each is
        // asked to release memory at the given level.
        mLockChannel.lock();
        try {
            if (mZeroChannel != null) {
                mZeroChannel.onTrimMemory(level);
            }
            for (Channel channel : mChannelList) {
                if (channel != null) {
                    channel.onTrimMemory(level);
                }
            }
        } finally {
            mLockChannel.unlock();
        }
    }

    /**
     * 设置连接状态回调
     */
    public void setConnectionStateCallback(OnConnectionStateCallback callback, Object tag) {
        // Passing a null callback stops notifications; the tag is wrapped in a new weak reference
        // on every call.
        mConnectionStateCallback = callback;
        mConnectionStateCallbackTag = new WeakReference<Object>(tag);
    }

    /**
     * Synchronized like the login and logout methods, so state changes are serialized; the
     * callback runs on the thread that made the change while this object's monitor is held.
     * Example: CONNECTING then CONNECTED fires twice, but a second CONNECTED fires nothing.
     */
    synchronized void notifyConnectionStateChanged(int newState) {
        if (mConnectionState != newState) {
            mConnectionState = newState;

            Object tag = mConnectionStateCallbackTag.get();
            OnConnectionStateCallback callback = mConnectionStateCallback;
            if (callback != null) {
                callback.onConnectionStateChanged(mConnectionState, tag);
            }
        }
    }

    /**
     * A device that is still CONNECTING reads as offline here, so setName rejects it with -101 and
     * setUser skips the device-side change.
     */
    boolean isOnline() {
        return DEVICE_STATE_CONNECTED == mConnectionState;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * 获取设备所属的用户账户
     */
    public Account getParentAccount() {
        // May return null once the account has been collected, since only a weak reference is
        // kept.
        return mParentAccount.get();
    }

    /**
     * 获取最后一次登录错误代码
     */
    public int getLastLoginError() {
        // -101 before the first attempt finishes and after every logout; otherwise the code of the
        // latest login(), for example -104 after a serial number mismatch.
        return mLastLoginError;
    }

    /**
     * 获取设备的序列号
     */
    public String getDeviceSn() {
        // When no serial was stored, it is filled from the device on the first successful LAN,
        // vveye or domain login.
        return mDeviceParam.deviceSn;
    }

    /**
     * 获取设备的类型
     */
    public String getDeviceType() {
        // Type and firmware version are read from the device only after a LAN, vveye or domain
        // login; an sms login leaves the stored values as they were.
        return mDeviceParam.deviceType;
    }

    /**
     * 获取设备固件版本号
     */
    public String getDeviceVersionName() {
        return mDeviceParam.deviceVersionName;
    }

    /**
     * 获取设备地址
     */
    public String getDeviceLocation() {
        return mDeviceParam.city;
    }

    /**
     * 设置设备的名称，在后台线程中异步执行
     */
    public void setName(final String name, final SetNameCallback callback, final Object tag) {
        try {
            // performSetName runs on the shared pool so the caller is not blocked by network
            // calls, and the callback fires on a pool thread. If execute throws, the exception is
            // only printed and the callback is never called.
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performSetName(name, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks run in a fixed order and the first match ends the call: null name -5, empty name -7,
     * device not online -101, unchanged name 0. Every exit, including these, reports through the
     * callback when one is given.
     */
    synchronized void performSetName(final String name, final SetNameCallback callback, final Object tag) {
        int error = 0;
        if (null == name) {
            error = -5;                                                                             //无效的参数
            if (null != callback) {
                callback.onSetName(error, tag);
            }
            return;
        } else if (name.isEmpty()) {
            error = -7;                                                                             // 待操作的对象为空
            if (null != callback) {
                callback.onSetName(error, tag);
            }
            return;
        } else if (!isOnline()) {
            error = -101;                                                                           // 设备离线
            if (null != callback) {
                callback.onSetName(error, tag);
            }
            return;
        } else if (mDeviceParam.deviceName.equals(name)) {
            error = 0;                                                                              // 没有变化
            if (null != callback) {
                callback.onSetName(error, tag);
            }
            return;
        }

        // Renaming works only over the mHbNet connection; a device reached through the sms relay,
        // or of any other type, gets -2.
        switch (mDeviceParam.networkType) {
            case DeviceParam.NETWORK_LAN:
            case DeviceParam.NETWORK_VVEYE:
            case DeviceParam.NETWORK_DOMAIN:
                // The device is renamed first; if it refuses, break leaves error at -1 and neither
                // the cloud record nor mDeviceParam is changed. After a success
                // mHbNet.refreshFlash() is called before the cloud step.
                if (mHbNet.setDeviceName(name)) {
                    error = 0;
                    mHbNet.refreshFlash();
                } else {
                    error = -1;
                    break;
                }

                // 修改云端的别名
                final Account account = mParentAccount.get();
                final AccountInfo accountInfo = account.getCurrentAccount();
                // Local LAN accounts have no cloud record, so only the device is renamed; other
                // accounts also update the cloud alias, sending the stored credentials and domain
                // port with it.
                if (!accountInfo.isLocalLanAccount()) {
                    error = account.mYdtSdk.modifyDevice(mDeviceParam.deviceId, name,
                            mDeviceParam.userName, mDeviceParam.userPassword,
                            mDeviceParam.domainPort);
                    // A cloud failure is logged and forced back to 0, so the new name is still
                    // stored in mDeviceParam because the device itself already accepted it.
                    if (error != 0) {
                        Log.w(TAG, "YdtNetSDK.modifyDevice()失败，error=" + error);
                        error = 0;      // 忽略云端失败问题
                    }
                }

                if (0 == error) {
                    mDeviceParam.deviceName = name;
                }
                break;
            case DeviceParam.NETWORK_SMS:
                error = -2;                          // 未实现的功能
                break;
            default:
                error = -2;                          // 未实现的功能
                break;
        }

        if (null != callback) {
            callback.onSetName(error, tag);
        }
    }

    public interface SetNameCallback {
        public void onSetName(int error, Object tag);
    }

    /**
     * deviceName is filled after login and falls back to the serial number when empty, so a null
     * value here means it was never set; the assert then throws.
     */
    public String getName() {
        Assert.assertNotNull(mDeviceParam.deviceName);
        return mDeviceParam.deviceName;
    }

    /**
     * 修改设备的用户名和密码
     */
    public void setUser(final String userName, final String userPassword,
                        final SetUserCallback callback, final Object tag) {
        try {
            // Same pattern as setName: the work runs on the pool and the callback fires there; an
            // exception from execute is only printed.
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    performSetUser(userName, userPassword, callback, tag);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validation: any null argument -5, any empty argument -7, both values unchanged 0. Unlike
     * renaming, an offline device is not rejected: the device is changed only when online, while
     * the cloud record can still be changed.
     */
    synchronized void performSetUser(final String userName, final String userPassword,
                                     final SetUserCallback callback, final Object tag) {
        int error = 0;
        if (null == userName || null == userPassword) {
            error = -5;                                                                            //无效的参数
            if (null != callback) {
                callback.onSetUser(error, tag);
            }
            return;
        }
        if (userName.isEmpty() || userPassword.isEmpty()) {
            error = -7;                                                                            // 待操作的对象为空
            if (null != callback) {
                callback.onSetUser(error, tag);
            }
            return;
        }

        if (mDeviceParam.userName.equals(userName)
                && mDeviceParam.userPassword.equals(userPassword)) {
            error = 0;                                                                             // 没有变化
            if (null != callback) {
                callback.onSetUser(error, tag);
            }
            return;
        }

        switch (mDeviceParam.networkType) {
            case DeviceParam.NETWORK_LAN:
            case DeviceParam.NETWORK_VVEYE:
            case DeviceParam.NETWORK_DOMAIN:
                // tryModify records whether any target, device or cloud, was actually attempted;
                // without it an offline device on a local account would report 0 although nothing
                // changed.
                boolean tryModify = false;

                // Device side first: a refusal sets -1, which also blocks the cloud step below.
                if (isOnline()) {
                    tryModify = true;
                    if (mHbNet.setDevicePassword(userName, userPassword)) {
                        error = 0;
                    } else {
                        error = -1;
                    }
                }

                final Account account = mParentAccount.get();
                final AccountInfo accountInfo = account.getCurrentAccount();
                // The cloud step runs only when the device step succeeded or was skipped while
                // offline. Example: an offline device on a cloud account reaches this line with
                // error 0 and tryModify false, so only the cloud record is changed and, if that
                // succeeds, the new credentials are stored.
                if (!accountInfo.isLocalLanAccount() && error == 0) {
                    tryModify = true;
                    error = account.mYdtSdk.modifyDevice(mDeviceParam.deviceId,
                            mDeviceParam.deviceName, userName, userPassword, mDeviceParam.domainPort);
                    // If the cloud refuses, the device is set back to the old credentials still
                    // held in mDeviceParam so device and cloud keep the same values, and the cloud
                    // error is returned.
                    if (error != 0) {
                        // 云端修改失败，恢复设备上原来的用户名和密码
                        if (isOnline()) {
                            mHbNet.setDevicePassword(mDeviceParam.userName, mDeviceParam.userPassword);
                        }
                    }
                }

                // Trace for an offline device on a local LAN account: neither step runs, tryModify
                // stays false and the 0 becomes -2. New credentials reach mDeviceParam only when
                // at least one step ran and every step that ran succeeded.
                if (tryModify) {
                    if (0 == error) {
                        mDeviceParam.userName = userName;
                        mDeviceParam.userPassword = userPassword;
                    }
                } else if (error == 0) {
                    error = -2;                       // 未实现的功能
                }
                break;
            case DeviceParam.NETWORK_SMS:
                error = -2;                       // 未实现的功能
                break;
            default:
                error = -2;                       // 未实现的功能
                break;
        }

        if (null != callback) {
            callback.onSetUser(error, tag);
        }
    }

    public interface SetUserCallback {
        public void onSetUser(int error, Object tag);
    }

    public String getUserName() {
        // Returns the credentials last accepted by setUser or those the device was created with;
        // the assert throws on null.
        Assert.assertNotNull(mDeviceParam.userName);
        return mDeviceParam.userName;
    }

    public String getUserPassword() {
        Assert.assertNotNull(mDeviceParam.userPassword);
        return mDeviceParam.userPassword;
    }

    /**
     * 获取设备下所有的通道列表
     */
    public List<Channel> getAllChannels() {
        // Returns a copy taken under mLockChannel, so the caller can iterate it without the lock
        // while a login adds channels; the Channel objects themselves are shared, not copied.
        List<Channel> returnedList = new ArrayList<Channel>();
        mLockChannel.lock();
        try {
            returnedList.addAll(mChannelList);
        } finally {
            mLockChannel.unlock();
        }
        return returnedList;
    }

    /**
     * 获取设备的零通道
     */
    public Channel getZeroChannel() {
        // Null until a login finds an enabled zero channel on a device with more than one channel.
        return mZeroChannel;
    }

    /**
     * 获取设备的排序信息
     */
    public int getOrder() {
        return mDeviceParam.deviceOrder;
    }

    /**
     * 设置设备的排序信息，并保存到数据库
     */
    public void setOrder(int order) {
        // The order is changed in memory first, then the whole device record is written under the
        // current account's name, not only the order.
        mDeviceParam.deviceOrder = order;

        final Account parentAccount = mParentAccount.get();
        final AccountInfo accountInfo = parentAccount.getCurrentAccount();
        // Every stored field is copied from mDeviceParam, so name or credential changes already
        // applied in memory are saved together with the order.
        final DB_DEVICE_INFO dbDeviceInfo = new DB_DEVICE_INFO();

        dbDeviceInfo.account_name = accountInfo.accountName;
        dbDeviceInfo.device_sn = mDeviceParam.deviceSn;
        dbDeviceInfo.device_id = mDeviceParam.deviceId;
        dbDeviceInfo.device_name = mDeviceParam.deviceName;
        dbDeviceInfo.channel_count = mDeviceParam.channelCount;
        dbDeviceInfo.device_order = mDeviceParam.deviceOrder;
        dbDeviceInfo.device_user_name = mDeviceParam.userName;
        dbDeviceInfo.device_user_password = mDeviceParam.userPassword;
        dbDeviceInfo.lan_ip = mDeviceParam.lanIp;
        dbDeviceInfo.lan_port = mDeviceParam.lanPort;
        dbDeviceInfo.vveye_id = mDeviceParam.vveyeId;
        dbDeviceInfo.vveye_remote_port = mDeviceParam.vveyeRemotePort;
        dbDeviceInfo.domain = mDeviceParam.domain;
        dbDeviceInfo.domain_port = mDeviceParam.domainPort;
        dbDeviceInfo.sms_ip = mDeviceParam.smsIp;
        dbDeviceInfo.sms_port = mDeviceParam.smsPort;
        dbDeviceInfo.city = mDeviceParam.city;
        dbDeviceInfo.longitude = mDeviceParam.longitude;
        dbDeviceInfo.latitude = mDeviceParam.latitude;
        // The database write happens on the caller's thread, unlike setName and setUser, which use
        // the pool.
        parentAccount.mDbManager.setDeviceInfo(dbDeviceInfo, false);
    }

// ====================================  登录与注销  ================================================

    /**
     * 尝试登录设备，可同步或在新的线程中异步登录。
     */
    int loginDevice(final boolean add, boolean asynchronous) {
        // Returns -7 when there are no parameters, -4 at once in asynchronous mode because the
        // result is not yet known, and the performLoginDevice result in synchronous mode.
        int error = 0;

        do {
            if (null == mDeviceParam) {
                error = -7;                                            // 待操作的对象为空
                break;
            }
            if (asynchronous) {                                         // 异步操作
                error = -4;                                            // 有任务在执行

                // Asynchronous path: the timer is started after the attempt whatever its result,
                // so a failed first login is retried by OnDeviceTimer; an existing timer is kept.
                // scheduleWithFixedDelay waits DEVICE_PERIOD, 500 ms, after each run ends before
                // the next one.
                Account.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // 尝试登录设备
                        performLoginDevice(add);

                        // 在本身设备的定时器
                        mLockFuture.lock();
                        try {
                            if (mDeviceFuture == null) {
                                mDeviceFuture = Account.getTimerPool().scheduleWithFixedDelay(
                                        new OnDeviceTimer(), DEVICE_PERIOD, DEVICE_PERIOD,
                                        TimeUnit.MILLISECONDS);
                            }
                        } finally {
                            mLockFuture.unlock();
                        }
                    }
                });
            } else {                                                    // 同步操作
                // 先取消设备的定时操作
                mLockFuture.lock();
                // The synchronous path cancels any timer first so OnDeviceTimer does not start its
                // own login around this one; cancel(false) lets a run already in progress finish.
                try {
                    if (mDeviceFuture != null) {
                        mDeviceFuture.cancel(false);
                        mDeviceFuture = null;
                    }
                } finally {
                    mLockFuture.unlock();
                }

                // 尝试登录
                error = performLoginDevice(add);

                // 在本身设备的定时器
                mLockFuture.lock();
                try {
                    // Here the timer is started only after a successful login, so a failed
                    // synchronous login leaves the device without automatic retries until a later
                    // loginDevice call.
                    if (error == 0 && mDeviceFuture == null) {
                        mDeviceFuture = Account.getTimerPool().scheduleWithFixedDelay(
                                new OnDeviceTimer(), DEVICE_PERIOD, DEVICE_PERIOD,
                                TimeUnit.MILLISECONDS);
                    }
                } finally {
                    mLockFuture.unlock();
                }
            }
        } while (false);
        return error;
    }

    /**
     * 执行单个设备的登录
     */
    synchronized int performLoginDevice(boolean add) {
        // Returns 0 without trying when the state is not DISCONNECTED, so a connected or
        // connecting device is left alone; only the attempt timestamp below changes.
        int error = 0;
        // Recorded before the state check, so OnDeviceTimer waits another RECONNECT_PERIOD from
        // now even when no attempt is made.
        mLastConnectTime = System.nanoTime();

        final Account parentAccount = mParentAccount.get();
        final Context context = parentAccount.mContext;

        do {
            if (DEVICE_STATE_DISCONNECTED != mConnectionState) {
                break;
            }

            // 正在连接
            notifyConnectionStateChanged(DEVICE_STATE_CONNECTING);

            // 尝试登录设备
            startTime = System.currentTimeMillis();
            // login() tries each path in turn; its result becomes both the return value and
            // mLastLoginError.
            mLastLoginError = login(add);
            endTime = System.currentTimeMillis();
            loginTime = endTime - startTime;
            error = mLastLoginError;
            // The readable name from UniformError is what the String overload of umCount sends.
            String errorMessage = UniformError.getErrorName(mLastLoginError);
            //设备登录连接
            if (mLastLoginError == 0) {
                // A success is reported with the network type login() stored and the elapsed
                // milliseconds; a failure is reported only when its code differs from the last
                // reported failure. Example: -113 then -113 sends one event, -113 then -110 sends
                // two.
                switch (mDeviceParam.networkType) {
                    case DeviceParam.NETWORK_LAN:
                        umCount(context, errorMessage, "LAN", loginTime);
                        break;
                    case DeviceParam.NETWORK_VVEYE:
                        umCount(context, errorMessage, "VVEYE", loginTime);
                        break;
                    case DeviceParam.NETWORK_DOMAIN:
                        umCount(context, errorMessage, "DOMAIN", loginTime);
                        break;
                    case DeviceParam.NETWORK_SMS:
                        umCount(context, errorMessage, "SMS", loginTime);
                        break;
                }
            } else {
                if (mLastLoginError != mLoginError) {
                    mLoginError = mLastLoginError;
                    umCount(context, errorMessage, "", 0);
                }
            }
            // Channels are built before CONNECTED is announced, so a listener reacting to
            // CONNECTED already finds them in getAllChannels().
            if (0 == mLastLoginError) {
                onLoginSuccessfully();
                notifyConnectionStateChanged(DEVICE_STATE_CONNECTED);
                break;
            }

            // 连接断开
            Device.this.notifyConnectionStateChanged(DEVICE_STATE_DISCONNECTED);
        } while (false);

        return error;
    }

    /**
     * 尝试登录。同步操作。
     */
    synchronized int login(boolean add) {
        // Attempt order: LAN; vveye when LAN failed; domain when both failed; sms relay when all
        // failed and add is false. A -152 or -212 from any path ends the chain at once with that
        // code.
        int error = 0;
        // -2 is also what loginVveye returns when no vveye id or port is stored, so after the
        // chain -2 here means that path was not usable.
        int errorVveye = -2;
        final Account parentAccount = mParentAccount.get();
        final Context context = parentAccount.mContext;

        // 尝试局域网登录
        startTime = System.currentTimeMillis();
        error = loginLan();
        endTime = System.currentTimeMillis();
        loginTime = endTime - startTime;
        if (0 == error) {
            umCount(context, error, "WLAN", loginTime);
        }
        if (-152 == error || -212 == error) {                                   // 这两种错误不再尝试其它方式登录
            umCount(context, error, "", 0);
            return error;
        }

        // 尝试威威登录
        if (0 != error) {
            startTime = System.currentTimeMillis();
            errorVveye = loginVveye();
            endTime = System.currentTimeMillis();
            loginTime = endTime - startTime;
            if (0 == errorVveye) {
                umCount(context, errorVveye, "VV", loginTime);
            }
            if (-152 == errorVveye || -212 == errorVveye) {
                umCount(context, errorVveye, "", 0);
                error = errorVveye;
                return error;
            }
        }

        // 尝试域名登录
        if (0 != error && 0 != errorVveye) {
            // Trace when vveye succeeds: error still holds the LAN failure but errorVveye is 0, so
            // domain and sms are skipped and the step near the end copies 0 into error.
            startTime = System.currentTimeMillis();
            error = loginDomain();
            endTime = System.currentTimeMillis();
            loginTime = endTime - startTime;
            if (0 == error) {
                umCount(context, error, "Domain", loginTime);
            }
            if (-152 == error || -212 == error) {
                umCount(context, error, "", 0);
                return error;
            }
        }

        // 尝试转发登录
        if (!add && 0 != error && 0 != errorVveye) {
            // With add set, only LAN, vveye and domain are tried.
            startTime = System.currentTimeMillis();
            error = loginSms();
            endTime = System.currentTimeMillis();
            loginTime = endTime - startTime;
            if (0 == error) {
                umCount(context, error, "Sms", loginTime);
            }
            if (-152 == error || -212 == error) {
                umCount(context, error, "", 0);
                return error;
            }
        }

        // 尝试过威威登录，则以威威的结果为准
        if (0 != error && -2 != errorVveye) {
            // Example: LAN fails, vveye returns -113, domain has no data and returns -2; error
            // becomes -113, because a vveye result that was actually produced replaces later
            // failures.
            error = errorVveye;
        }

        if (0 == error) {                                                       // 登录成功
            do {
                // After a LAN, vveye or domain success, the stored serial must match the device:
                // an empty stored serial is filled from it, a different one (compared ignoring
                // case) logs out and returns -104.
                switch (mDeviceParam.networkType) {
                    case DeviceParam.NETWORK_LAN:
                    case DeviceParam.NETWORK_VVEYE:
                    case DeviceParam.NETWORK_DOMAIN:
                        final String deviceSn = mHbNet.getSerialNo();
                        if (mDeviceParam.deviceSn.isEmpty()) {                  // 系统的序列号为空，更新它
                            mDeviceParam.deviceSn = deviceSn;
                        } else {                                                // 系统的序列号不为空，进行比较判断
                            if (!mDeviceParam.deviceSn.equalsIgnoreCase(deviceSn)) {
                                logout();
                                error = -104;                                   // 无效的设备序列号

                                umCount(context, error, "", 0);
                                Log.w(TAG, "设备" + mDeviceParam.deviceSn + "实际的序列号是：" + deviceSn + ", error=" + error);
                            }
                        }
                        break;
                    // The relay path has no serial check here; loginSms already gave the stored
                    // serial to the relay login.
                    case DeviceParam.NETWORK_SMS:
                        break;
                    default:
                        // Any other network type counts as failure -1.
                        error = -1;
                        umCount(context, error, "", 0);
                        break;
                }

                if (0 != error) {                                               // 登录失败
                    break;
                }

                Log.i(TAG, "设备" + mDeviceParam.deviceSn + "登录成功");
            } while (false);
        } else {
            // An overall failure is reported once more without a type, in addition to any per-path
            // event above.
            umCount(context, error, "", 0);
        }
        return error;
    }

    /**
     * 局域网登录
     */
    int loginLan() {
        // -2 means no LAN address or port is stored; otherwise the net SDK code is mapped to this
        // app's uniform codes. Each login passes a new OnDeviceDisconnect, so a later drop
        // triggers performLogoutDevice.
        int error = -2;

        do {
            if (mDeviceParam.lanIp.isEmpty() || 0 == mDeviceParam.lanPort) {
                break;
            }

            int netError = mHbNet.login(mDeviceParam.userName, mDeviceParam.userPassword,
                    mDeviceParam.lanIp, mDeviceParam.lanPort, new OnDeviceDisconnect());
            error = UniformError.mapNetsdkError(netError);
            if (0 == error) {
                // networkType changes only on success, so after a failure it keeps the value from
                // the last successful path.
                mDeviceParam.networkType = DeviceParam.NETWORK_LAN;
            }

            Log.d(TAG, "局域网IP登录设备" + mDeviceParam.deviceSn + ": "
                    + (mDeviceParam.lanIp.isEmpty() ? "null" : mDeviceParam.lanIp)
                    + ":" + mDeviceParam.lanPort + ", error=" + error);
        } while (false);
        return error;
    }

    /**
     * 威威登录：如果在元数据保存有威威内码，即可进行威威登录
     *
     * @return 0, 成功; 其它值, 失败
     */
    int loginVveye() {
        int error = -2;

        do {
            // -2 when no vveye id or remote port is stored, which login() reads as this path not
            // having been tried.
            if (mDeviceParam.vveyeId.isEmpty() || 0 == mDeviceParam.vveyeRemotePort) {
                break;
            }

            // Stage durations in nanoseconds stay 0 for stages that did not run, so the timing log
            // shows 0ms for them.
            long addPortV3Duration = 0, portStatusDuration = 0, loginDuration = 0;
            long beginTime = System.nanoTime();

            // 尝试等待威威初始化完成
            error = -110;
            for (int i = 0; i < 3; ++i) {                                                           // 尝试3次，每次100ms
                if (1 == T2u.Status()) {
                    error = 0;
                    break;
                }
                // An InterruptedException is only printed and the loop goes on, so interruption
                // does not shorten any of these waits.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            long statusDuration = System.nanoTime() - beginTime;

            // 尝试加威威
            String localIp = "127.0.0.1";                                                           // 本地回路地址
            if (0 == error) {
                beginTime = System.nanoTime();
                error = -112;
                for (int retry = 0; retry < 3; ++retry) {
                    // The returned local port is stored in vveyeLocalPort at once; a value of 0 or
                    // less means no mapping and another try after 100 ms. Ports are cast to char,
                    // Java's unsigned 16-bit type, so values 0 to 65535 pass unchanged, e.g. 8000
                    // stays 8000.
                    mDeviceParam.vveyeLocalPort = T2u.AddPortV3(mDeviceParam.vveyeId,
                            "", localIp, (char) mDeviceParam.vveyeRemotePort, (char) 0);
                    if (mDeviceParam.vveyeLocalPort <= 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        error = 0;
                        break;
                    }
                }
                addPortV3Duration = System.nanoTime() - beginTime;
            }

            // 等待威威的端口正常打开
            if (0 == error) {
                beginTime = System.nanoTime();
                error = -113;
                for (int i = 0; i < 10; ++i) {                                                      // 尝试10次，每次1000ms
                    // PortStatus returns 1 once the mapped port is usable; until then this stage
                    // can take up to 10 s, the longest wait of the whole login.
                    if (1 == T2u.PortStatus((char) mDeviceParam.vveyeLocalPort)) {
                        error = 0;
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                portStatusDuration = System.nanoTime() - beginTime;
            }

            // 威威准备完成，尝试登录
            if (0 == error) {
                beginTime = System.nanoTime();

                // The login goes to the loopback address and the mapped local port, not to an
                // address of the device.
                int netError = mHbNet.login(mDeviceParam.userName, mDeviceParam.userPassword,
                        localIp, mDeviceParam.vveyeLocalPort, new OnDeviceDisconnect());
                error = UniformError.mapNetsdkError(netError);
                if (0 == error) {
                    mDeviceParam.networkType = DeviceParam.NETWORK_VVEYE;
                }

                loginDuration = System.nanoTime() - beginTime;
            }

            // On any failure after a mapping was made, the mapping is removed and the port reset
            // to 0, so logout() does not try to remove it again.
            if (0 != error) {
                if (mDeviceParam.vveyeLocalPort > 0) {
                    T2u.DelPort((char) mDeviceParam.vveyeLocalPort);
                    mDeviceParam.vveyeLocalPort = 0;
                }
            }

            Log.d(TAG, "威威登录设备" + mDeviceParam.deviceSn + ": "
                    + (mDeviceParam.vveyeId.isEmpty() ? "null" : mDeviceParam.vveyeId)
                    + ":" + mDeviceParam.vveyeRemotePort
                    + " ==> 127.0.0.1:" + mDeviceParam.vveyeLocalPort + ", error=" + error);
            // Durations are converted from nanoseconds to milliseconds by dividing by 1,000,000,
            // e.g. 1,250,000,000 ns is logged as 1250ms.
            Log.d(TAG, "威威登录设备" + mDeviceParam.deviceSn
                    + ": T2u.Status()=" + statusDuration / 1000000L + "ms"
                    + ", T2u.AddPortV3()=" + addPortV3Duration / 1000000L + "ms"
                    + ", T2u.PortStatus()=" + portStatusDuration / 1000000L + "ms"
                    + ", HBNetCtrl.login()=" + loginDuration / 1000000L + "ms");
        } while (false);
        return error;
    }

    /**
     * 域名登录
     */
    int loginDomain() {
        // Same shape as loginLan, using the stored domain and domainPort; -2 when either is
        // missing.
        int error = -2;
        do {
            if (mDeviceParam.domain.isEmpty() || 0 == mDeviceParam.domainPort) {
                break;
            }

            int netError = mHbNet.login(mDeviceParam.userName, mDeviceParam.userPassword,
                    mDeviceParam.domain, mDeviceParam.domainPort, new OnDeviceDisconnect());
            error = UniformError.mapNetsdkError(netError);
            if (0 == error) {
                mDeviceParam.networkType = DeviceParam.NETWORK_DOMAIN;
            }

            Log.d(TAG, "域名登录设备" + mDeviceParam.deviceSn + ": "
                    + (mDeviceParam.domain.isEmpty() ? "null" : mDeviceParam.domain)
                    + ":" + mDeviceParam.domainPort + ", error=" + error);
        } while (false);
        return error;
    }

    /**
     * 转发登录
     */
    int loginSms() {
        int error = -2;

        do {
            // Local LAN accounts do not use the relay and get -2.
            if (mParentAccount.get().mCurrentAccount.isLocalLanAccount()) {         // 本地账户不支持转发登录
                error = -2;
                break;
            }
            if (!mContinueGetSms) {
                break;
            }
            // Both values are needed: the device id to look up the relay server, the serial to log
            // in on it.
            if (mDeviceParam.deviceSn.isEmpty() || mDeviceParam.deviceId.isEmpty()) {
                break;
            }

            // The lookup error is returned as the cloud gave it, not mapped through UniformError.
            YdtSmsServerInfo info = YdtNetSDK.getSmsServer(mDeviceParam.deviceId);
            error = info.nErrorCode;
            if (0 != error) {
                mContinueGetSms = false;
                Log.w(TAG, "YdtNetSDK.getSmsServer()失败，error=" + error);
            } else {
                // -101 stays when the cloud reports a deviceStatus other than 0, so the relay
                // login runs only for status 0; the relay address and port are stored either way.
                error = -101;

                mDeviceParam.smsIp = info.smsServerIp;
                mDeviceParam.smsPort = info.smsPort;

                if (0 == info.deviceStatus) {
                    int netError = mSmsNet.login(mDeviceParam.smsIp, mDeviceParam.smsPort,
                            mDeviceParam.deviceSn, mDeviceParam.channelCount);
                    error = UniformError.mapNetsdkError(netError);
                }
                if (0 == error) {
                    mDeviceParam.networkType = DeviceParam.NETWORK_SMS;
                }
            }

            Log.d(TAG, "流媒体登录设备" + mDeviceParam.deviceSn + ": "
                    + mDeviceParam.smsIp + ":" + mDeviceParam.smsPort + ", error=" + error);
        } while (false);
        return error;
    }

    /**
     * 设备登录成功后，回调处理此事件。
     */
    synchronized void onLoginSuccessfully() {
        // Only LAN, vveye and domain logins read name, model, firmware, channel count and channel
        // names from the device; after an sms login these keep whatever mDeviceParam already held.
        do {
            String[] channelNames = null;
            ZeroChannelConfig zeroChannelConfig = null;

            switch (mDeviceParam.networkType) {
                case DeviceParam.NETWORK_LAN:                                                         //LAN登录成功
                case DeviceParam.NETWORK_VVEYE:                                                         //VVEYE登录成功
                case DeviceParam.NETWORK_DOMAIN:                                                         //DOMAIN登录成功
                    mDeviceParam.deviceName = mHbNet.getDeviceName();
                    mDeviceParam.deviceType = mHbNet.getDeviceMode();
                    mDeviceParam.deviceVersionName = mHbNet.getSoftwareVersion();
                    mDeviceParam.channelCount = mHbNet.getChannelCount();
                    channelNames = mHbNet.getAllChannelName();

                    // The zero-channel setup is read only when there is more than one channel, so
                    // a single-channel device gets no ZeroChannel.
                    if (mDeviceParam.channelCount > 1) {
                        zeroChannelConfig = mHbNet.getZeroChannelParam();
                    }
                    break;
                case DeviceParam.NETWORK_SMS:
                    break;
                default:
                    break;
            }

            // 设备名称为空，将序列号设置为设备名称
            if (mDeviceParam.deviceName.isEmpty()) {
                mDeviceParam.deviceName = mDeviceParam.deviceSn;
            }

            // 创建设备下的通道列表
            mLockChannel.lock();
            try {
                // Channels are created only while the list is empty, so reconnects keep the same
                // Channel objects and a different channel count on a later login does not change
                // the list. Names fill the first channelNames.length channels; the rest keep
                // Channel's own default.
                if (mChannelList.isEmpty()) {
                    for (int i = 0; i < mDeviceParam.channelCount; ++i) {
                        Channel channel = new Channel(this, i);
                        if (null != channelNames && i < channelNames.length) {
                            channel.mChannelName = channelNames[i];
                        }
                        mChannelList.add(channel);
                    }
                }
                if (null != zeroChannelConfig && zeroChannelConfig.isEnableZeroChannel()) {
                    // The zero channel is likewise created at most once, with the channel count
                    // and config seen at that moment.
                    if (null == mZeroChannel) {
                        mZeroChannel = new ZeroChannel(this, mDeviceParam.channelCount,
                                zeroChannelConfig);
                    }
                }
            } finally {
                mLockChannel.unlock();
            }
        } while (false);
    }


    /**
     * 尝试注销设备，在后台线程中异步执行
     */
    int logoutDevice(final boolean destroy) {
        // 先取消设备的定时操作
        mLockFuture.lock();
        // The timer is cancelled before the logout is queued, so OnDeviceTimer does not log the
        // device back in afterwards; the method returns 0 before the logout has run.
        try {
            if (mDeviceFuture != null) {
                mDeviceFuture.cancel(false);
                mDeviceFuture = null;
            }
        } finally {
            mLockFuture.unlock();
        }

        // 尝试注销
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                performLogoutDevice();

                // onDestroy runs on the same pool task after the logout, so resources are released
                // only once the connection is closed.
                if (destroy) {
                    onDestroy();
                }
            }
        });
        return 0;
    }

    /**
     * 执行设备的注销
     */
    synchronized int performLogoutDevice() {
        // Used both for explicit logout and for disconnect events; it leaves the timer running, so
        // after a disconnect OnDeviceTimer logs in again once RECONNECT_PERIOD has passed since
        // the last attempt.
        int error = 0;

        logout();

        mLastLoginError = -101;                                                     // 设备已经离线
        notifyConnectionStateChanged(DEVICE_STATE_DISCONNECTED);
        return error;
    }

    /**
     * 退出登录，释放资源
     */
    synchronized void logout() {
        // 停止对讲
        mTalkback.stopTalkback();

        // 停止所有播放
        mLockChannel.lock();
        // Talkback and playback on every channel are stopped before the network session is closed
        // below.
        try {
            if (null != mZeroChannel) {
                mZeroChannel.stopAll();
            }

            for (Channel channel : mChannelList) {
                if (null != channel) {
                    channel.stopAll();
                }
            }
        } finally {
            mLockChannel.unlock();
        }

        // 注销
        switch (mDeviceParam.networkType) {
            case DeviceParam.NETWORK_LAN:
            case DeviceParam.NETWORK_VVEYE:
            case DeviceParam.NETWORK_DOMAIN:
                // Only mHbNet sessions are closed here, and any port mapping left by loginVveye is
                // removed too; an sms session gets no call in this method.
                mHbNet.logout();
                if (mDeviceParam.vveyeLocalPort > 0) {
                    T2u.DelPort((char) mDeviceParam.vveyeLocalPort);
                    mDeviceParam.vveyeLocalPort = 0;
                }
                break;
            case DeviceParam.NETWORK_SMS:
                break;
            default:
                break;
        }

        Log.d(TAG, "注销设备" + mDeviceParam.deviceSn);
    }

    /**
     * 销毁所有对象
     */
    synchronized void onDestroy() {
        // Releases talkback and channel resources but leaves the objects in mChannelList; reached
        // through logoutDevice with destroy set, after the logout.
        mTalkback.onDestroy();

        mLockChannel.lock();
        try {
            if (null != mZeroChannel) {
                mZeroChannel.onDestroy();
            }
            for (Channel channel : mChannelList) {
                if (null != channel) {
                    channel.onDestroy();
                }
            }
        } finally {
            mLockChannel.unlock();
        }
    }

    /**
     * 设备定时器的周期（毫秒）
     */
    static final int DEVICE_PERIOD = 500;
    /**
     * 15 * 1000 * 1000 is 15,000,000 and fits an int; multiplying by 1000L makes the product a
     * long, 15,000,000,000 ns, which is 15 s.
     */
    static final long RECONNECT_PERIOD = 15 * 1000 * 1000 * 1000L;                                  // 距上次连接多久后重新尝试（纳秒）

    /**
     * 在后台线程中执行
     */
    class OnDeviceTimer implements Runnable {
        /**
         * The reconnect runs on this timer thread, so a slow login delays the video dispatch of
         * the same run and the start of the next run.
         */
        @Override
        public void run() {
            // 重新登录
            onReconnect();

            // 注入帧数据到视频解码器中
            onDispatchVideoCommand();
        }

        void onReconnect() {
            // Example: last attempt at time t, check at t + 15.2 s passes and calls
            // performLoginDevice, which does nothing unless the state is DISCONNECTED but still
            // resets mLastConnectTime to now.
            if (mLastConnectTime + RECONNECT_PERIOD < System.nanoTime()) {
                // 尝试登录
                performLoginDevice(false);
            }
        }

        void onDispatchVideoCommand() {
            // 零通道
            mLockChannel.lock();
            try {
                if (null != mZeroChannel) {
                    // Each channel with a pending video command gets its own pool task; the lock
                    // covers only the scheduling, while dispatchVideo runs later on a pool thread.
                    if (mZeroChannel.hasVideoCommand()) {
                        Account.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                mZeroChannel.dispatchVideo();
                            }
                        });
                    }
                }

                for (Channel channel : mChannelList) {
                    if (channel.hasVideoCommand()) {
                        Account.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                channel.dispatchVideo();
                            }
                        });
                    }
                }
            } finally {
                mLockChannel.unlock();
            }
        }
    }

    /**
     * Passed to every mHbNet.login call; data callbacks are ignored and only the disconnect event
     * is used.
     */
    class OnDeviceDisconnect implements BaseNetControl.NetDataCallback {
        @Override
        public void onNetData(BaseNetControl.NetDataCallback.DataType type, byte[] data,
                              int nOffset, int nValidLength, long nTimestamp) {
            // 什么也不做
        }

        @Override
        public void onDisconnected() {
            try {
                // The logout is posted to the pool instead of run here, so the net layer's
                // callback returns at once instead of waiting for this object's monitor while a
                // login or logout holds it.
                Account.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "设备" + mDeviceParam.deviceSn + "离线");
                        performLogoutDevice();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

// ====================================  对讲  ======================================================

    /**
     * 开始对讲
     */
    public void startTalkback(StartTalkbackCallback callback, Object tag) {
        // Talkback is also stopped by logout(), stopAll() and stopTalkback(), and released by
        // onDestroy().
        mTalkback.startTalkback(callback, tag);
    }
    public interface StartTalkbackCallback {
        public void onStartTalkback(int error, Object tag);
    }

    /**
     * 判断是否正在进行对讲
     */
    public boolean isTalkbacking() {
        return mTalkback.isTalking();
    }

    /**
     * 停止对讲
     */
    public void stopTalkback() {
        mTalkback.stopTalkback();
    }

// ====================================  视频参数  ==================================================

    public void restoreDefaultVideoParam() {
        // Applies to the regular channels only; the zero channel is not included.
        mLockChannel.lock();
        try {
            for (Channel channel : mChannelList) {
                if (null != channel) {
                    channel.restoreDefaultVideoParam();
                }
            }
        } finally {
            mLockChannel.unlock();
        }
    }

// ====================================  视频控制  ===============
    public void stopAll() {
        // Unlike logout(), this keeps the device logged in and stops only talkback and video;
        // channels get stopVideo rather than stopAll.
        stopTalkback();

        mLockChannel.lock();
        try {
            if (null != mZeroChannel) {
                mZeroChannel.stopVideo();
            }

            for (Channel channel : mChannelList) {
                if (null != channel) {
                    channel.stopVideo();
                }
            }
        } finally {
            mLockChannel.unlock();
        }
    }

// ******************************** UI使用 ****************************************

    /**
     * 友盟统计错误代码
     */
    public void umCount(Context context, int error, String type, long times) {
        // Sends event "realview_device_login" with the numeric code as text. A non-empty type adds
        // login_type and sends times, cast to int, as the event value; an empty type sends only
        // the code, which is how failures are reported.
        if (!"".equals(type)) {
            Map<String, String> map_ekv = new HashMap<String, String>();
            map_ekv.put("login_type", type);
            map_ekv.put("login_error", error + "");
            MobclickAgent.onEventValue(context, "realview_device_login", map_ekv, (int) times);
        } else {
            Map<String, String> map_ekv = new HashMap<String, String>();
            map_ekv.put("login_error", error + "");
            MobclickAgent.onEvent(context, "realview_device_login", map_ekv);
        }
    }

    /**
     * Same layout as the int overload but under event "device_login_type" with the readable name
     * from UniformError.getErrorName; performLoginDevice uses this one and login() the numeric
     * one, so one attempt can send events under both names.
     */
    public void umCount(Context context, String error, String type, long times) {
        if (!"".equals(type)) {
            Map<String, String> map_ekv = new HashMap<String, String>();
            map_ekv.put("login_type", type);
            map_ekv.put("login_error", error);
            MobclickAgent.onEventValue(context, "device_login_type", map_ekv, (int) times);
        } else {
            Map<String, String> map_ekv = new HashMap<String, String>();
            map_ekv.put("login_error", error);
            MobclickAgent.onEvent(context, "device_login_type", map_ekv);
        }
    }
}
