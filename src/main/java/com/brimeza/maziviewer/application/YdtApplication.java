/*
 * Tracks whether the app is in the foreground by counting started activities, and pauses the
 * current account once the app has stayed in the background for two minutes. onCreate sets up
 * logging and the analytics and push agents, then registers the callbacks that drive the counter.
 * When the count drops to zero, device video parameters are reset and a delayed pause task is
 * scheduled on the account timer pool. When the count rises back to one, that task is cancelled,
 * and if it has already run, the account is refreshed once.
 */
package com.brimeza.maziviewer.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belsalin.playsdk.PlaySDK;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.util.Log;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class YdtApplication extends Application
{
    static final String TAG = YdtApplication.class.getSimpleName();
    /**
     * Delay between the last activity stopping and the account pause: 120*1000 = 120000, passed
     * with TimeUnit.MILLISECONDS.
     */
    static final int PAUSE_ACCOUNT_THRESHOLD = 120*1000;    //120秒

    final Account mAccount = Account.getInstance();

    /**
     * Number of activities started and not yet stopped, so 0 means the app is in the background.
     * Work happens only on the moves from 0 to 1 and from 1 to 0.
     */
    final AtomicInteger mRefActivity = new AtomicInteger(0);
    /**
     * Pending pause task from the latest move to the background, or null when none is scheduled or
     * it was cancelled on return.
     */
    ScheduledFuture<?> mPauseAccountFuture = null;
    /**
     * Set only by the pause task; the next move to the foreground consumes it with a single
     * refresh. Both hold this application's lock.
     */
    boolean mNeedRefresh = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");

        Log.setFlag(31);
        Log.d(TAG, "加载libHBPlaySDK.so v" + PlaySDK.getVersion());

        //配置友盟推送
        setUmengConfiguration();

        // Registered in onCreate, before any activity starts, so the counter sees every start and
        // stop.
        registerActivityLifecycleCallbacks(new YdtActivityLifecycleCallbacks());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.v(TAG, "onTrimMemory level="+level);
        mAccount.onTrimMemory(level);
    }

    void setUmengConfiguration() {
        Log.v(TAG, getDeviceInfo(this));
        MobclickAgent.setCatchUncaughtExceptions(true);
        /* 对日志信息进行加密. */
        AnalyticsConfig.enableEncrypt(true);
        /* 禁止默认的页面统计方式，这样将不会再自动统计Activity. */
        MobclickAgent.openActivityDurationTrack(false);

        PushAgent pushAgent = PushAgent.getInstance(this);
        pushAgent.enable();
        String deviceToken = UmengRegistrar.getRegistrationId(this);
        Log.v(TAG, "deviceToken="+deviceToken);
        // 免打扰时间段：23:00:00——07:00:00
        pushAgent.setNoDisturbMode(23, 0, 7, 0);
    }

    /**
     * Builds a JSON string with the Wi-Fi MAC under "mac" and an identifier under "device_id".
     * Here it is used only for the log line above.
     */
    String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);
            // The identifier falls back in order: telephony device id, then the MAC, then the
            // secure ANDROID_ID setting. Each step runs only when the value before it is null or
            // empty.
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    class YdtActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
        @Override
        public void onActivityPaused(Activity activity) {}
        @Override
        public void onActivityResumed(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityStarted(Activity activity) {
            if (null == activity) {
                return;
            }
            // Only the first start after the count was zero counts as a move to the foreground.
            // Opening a second activity while one is visible goes from 1 to 2 and does nothing.
            if (1 == mRefActivity.incrementAndGet()) {
                //APP前台
                Log.i(TAG, "APP被切入前台");
                if (null != mPauseAccountFuture) {
                    // false lets a pause already in progress finish; it holds the lock below, so
                    // its mNeedRefresh is seen here and the account is refreshed.
                    mPauseAccountFuture.cancel(false);
                    mPauseAccountFuture = null;
                }
                // Example: back after 30 s, the task was cancelled before it ran and nothing is
                // refreshed. Back after 3 minutes, the pause has run and the flag is true, so
                // refreshCurrentAccount is called once and the flag is cleared.
                synchronized (YdtApplication.this) {
                    if (mNeedRefresh) {
                        mAccount.refreshCurrentAccount(null, null);
                        mNeedRefresh = false;
                    }
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (null == activity) {
                return;
            }
            // Reaching zero means the last visible activity stopped. When moving between
            // activities, the new one starts before the old one stops, so the count does not touch
            // zero then.
            if (0 == mRefActivity.decrementAndGet()) {
                //APP在后台
                List<Device> deviceList = mAccount.getDevices(0);
                for (Device device : deviceList) {
                    if (null == device) {
                        continue;
                    }
                    device.restoreDefaultVideoParam();
                }
                // Any earlier task is cancelled first, so at most one is pending and the field
                // always holds the latest one.
                if (null != mPauseAccountFuture) {
                    mPauseAccountFuture.cancel(false);
                    mPauseAccountFuture = null;
                }
                mPauseAccountFuture = Account.getTimerPool().schedule(new Runnable(){
                    @Override
                    public void run() {
                        synchronized (YdtApplication.this) {
                            // The count is checked again under the lock. If an activity started
                            // during the delay but the cancel came too late, the pause is skipped.
                            if (0 == mRefActivity.get()) {
                                //后台超过PAUSE_ACCOUNT_THRESHOLD，将暂停当前账户下的所有设备，当回到前台后，重新刷新账户
                                mAccount.pauseCurrentAccount(null, null);
                                mNeedRefresh = true;
                            }
                        }
                    }
                }, PAUSE_ACCOUNT_THRESHOLD, TimeUnit.MILLISECONDS);
                Log.i(TAG, "APP被切入后台，"+PAUSE_ACCOUNT_THRESHOLD+"ms后，将暂停账户下的所有设备");
            }
        }
    }
}
