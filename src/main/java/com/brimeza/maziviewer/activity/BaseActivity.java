/*
 * Shared base for the app's activities. On creation it opens the private preferences file, keeps
 * one reader and one editor for subclasses, and starts the push agent. Each resume reports the
 * page to the analytics agent and calls onReinit, which sends the user to LoadingActivity when the
 * account manager is not initialised. onDestroy applies edits still pending on the editor.
 * Subclasses change this behaviour through needReinit and hasFragment.
 */
package com.brimeza.maziviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.login.LoadingActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.util.Log;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 所有Activity的基类.
 */
public class BaseActivity extends Activity {
    /** 匹配email. */
    public static final String REGEX_EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
    /** 匹配手机号. */
    public static final String REGEX_MOBILE = "^((13[0-9])|(14[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$";
    /** 用户名：6-20位数字、字母、'_'或'-'组成，首字符只能是字母. */
    public static final String REGEX_ACCOUNT_NAME = "^[a-zA-Z][a-zA-Z0-9_-]{5,19}$";
    /** 账户管理对象. */
    public final Account mAccount = Account.getInstance();
    /** 读取本地SharedPreferences对象. */
    public SharedPreferences mReadSP = null;
    /** 写入SharedPreferences对象. */
    public SharedPreferences.Editor mWriteSP = null;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReadSP = getSharedPreferences(getResources().getString(R.string.shared_preferences_name), MODE_PRIVATE);
        // One editor is created per activity and reused by subclasses; its edits are written when
        // apply is called, at the latest in onDestroy.
        mWriteSP = mReadSP.edit();
        // 启动推送
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        mWriteSP.apply();
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Activities that return true from hasFragment skip page start and end tracking under
        // their class name.
        if (!hasFragment()) {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume () {
        super.onResume();
        if (!hasFragment()) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
        }
        MobclickAgent.onResume(this);
        onReinit();
    }

    /**
     * 返回是否需要重新初始化.
     * @return - false：不需要 - true：需要
     */
    boolean needReinit () {
        // LoadingActivity is exempt because it is the redirect target and would otherwise restart
        // itself on every resume.
        return (!mAccount.isInit() && !(this instanceof LoadingActivity));
    }

    /**
     * 当账户管理对象被销毁时重新初始化账户管理对象.
     */
    void onReinit () {
        if (needReinit()) {
            Log.w(getClass().getSimpleName(), "账户管理对象被销毁，需要重新初始化");
            /* 重新跳转到启动画面 */
            Intent intent = new Intent(BaseActivity.this, LoadingActivity.class);
            startActivity(intent);
            // Finishing removes this activity, so back does not return to it after the redirect.
            finish();
        }
    }

    /**
     * 当前Activity是否有Fragment标志函数.
     */
    public boolean hasFragment () {
        return false;
    }
}
