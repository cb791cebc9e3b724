package com.brimeza.maziviewer.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Account;
import com.umeng.analytics.MobclickAgent;

/**
 * 所有Fragment的基类.
 * Gives the account object and the app's preferences (the same file as BaseActivity), and reports
 * its own page to analytics, since activities that host fragments leave that to them.
 */
public class BaseFragment extends Fragment {
    /** 账户管理对象. */
    public final Account mAccount = Account.getInstance();
    /** 读取本地SharedPreferences对象. */
    public SharedPreferences mReadSP = null;
    /** 写入SharedPreferences对象. */
    public SharedPreferences.Editor mWriteSP = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView and onResume, so subclasses may use them from there on.
        mReadSP = getActivity().getSharedPreferences(getResources().getString(R.string.shared_preferences_name), Activity.MODE_PRIVATE);
        // One editor is kept. Changes through mWriteSP reach the file only when a subclass calls
        // commit or apply.
        mWriteSP = mReadSP.edit();
    }

    @Override
    public void onResume () {
        super.onResume();
        // A hidden fragment (a tab not shown) is not a page the user sees.
        if (!isHidden()) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        // This mirrors onResume, so only a page that was started gets an end and the start/end
        // calls stay paired.
        if (!isHidden()) {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    @Override
    public void onHiddenChanged (boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tabs are switched with show/hide, which does not pause or resume the fragment, so the
        // page starts and ends here while the fragment is resumed.
        if (isResumed()) {
            if (hidden) {
                MobclickAgent.onPageEnd(getClass().getSimpleName());
            }
            else {
                MobclickAgent.onPageStart(getClass().getSimpleName());
            }
        }
    }
}
