/*
 * Main screen with three tabs (video, device, me), each a fragment declared in the layout and
 * switched by hiding and showing inside one transaction. A RadioGroup holds the selected tab:
 * bottom TabItem clicks call check on it, its change listener runs onTabCheckedChanged, and
 * title-bar clicks are routed to the fragment of the checked tab. On creation it also registers an
 * update listener that opens a download dialog when a newer version is reported.
 * getFeedbackPushStatus syncs the feedback conversation to drive a red dot on the me tab.
 */
package com.brimeza.maziviewer.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.fragment.MainDeviceFragment;
import com.brimeza.maziviewer.fragment.MainMeFragment;
import com.brimeza.maziviewer.fragment.MainVideoFragment;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.TabItem;
import com.brimeza.maziviewer.widget.TitleView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 主界面.
 */
public class MainActivity extends BaseActivity {
    static final String TAG = MainActivity.class.getSimpleName();

    /** 视频页面标志. */
    static final int TAB_VIDEO = 0;
    /** 设备页面标志. */
    static final int TAB_DEVICE = 1;
    /** 我的页面标志. */
    static final int TAB_ME = 2;
    /**
     * Static flag read by the feedback sync callback to decide whether to hide the red dot; this
     * class only clears it, in onPause.
     */
    public static boolean isShowFeedback = false;

    /** 头部视图. */
    TitleView mTitleView = null;
    /** 主页面Fragment. */
    MainVideoFragment mVideoFragment = null;
    MainDeviceFragment mDeviceFragment = null;
    MainMeFragment mMeFragment = null;
    /** 底部标签. */
    TabItem mTabVideo = null;
    TabItem mTabDevice = null;
    TabItem mTabMe = null;
    RadioGroup mMainTab = null;
    private Conversation mComversation;

    private ConfirmDialog mUpdateDlg;
    /** 更新信息. */
    public UpdateResponse updateInfo;
    /**
     * Starts at 1, the code the update listener treats as no update, and becomes 0 only when an
     * update is reported.
     */
    public int updateStatus = 1;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
        setContentView(R.layout.activity_main);
        // The default feedback conversation is fetched once here and later synced by
        // getFeedbackPushStatus.
        mComversation = new FeedbackAgent(MainActivity.this).getDefaultConversation();
        updateListener();
        init();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    @Override
    protected void onPause () {
        // Cleared on every pause, so later feedback syncs treat the feedback view as not showing
        // until something sets it again.
        isShowFeedback = false;
        super.onPause();
        Log.v(TAG, "onPause");
    }

    @Override
    protected void onResume () {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    boolean needReinit () {
        // Unlike the base rule there is no LoadingActivity exemption, and a logged-out current
        // account also counts, so resuming after logout sends the user to the loading screen.
        return !mAccount.isInit() || !mAccount.getCurrentAccount().isLogined();
    }

    @Override
    public void onBackPressed () {
        /** 返回到桌面而不是执行返回上一界面操作. */
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The activity is not finished, so reopening the app resumes it with its current tab.
        startActivity(intent);
    }

    @Override
    public boolean hasFragment () {
        // Returning true makes the base class skip activity-level page tracking for this screen.
        return true;
    }

    /**
     * 初始化.
     */
    void init () {
        // 头部视图初始化
        mTitleView = (TitleView) findViewById(R.id.title_view);
        // 头部视图左侧点击监听器
        mTitleView.mLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                onClickTitleLeft();
            }
        });
        // 头部视图右侧点击监听器
        mTitleView.mRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                onClickTitleRight();
            }
        });
        // 头部视图中间底部左侧点击监听器（一列显示）
        mTitleView.mCenterBottomLeftText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                onClickTitleCenterBottomLeft();
            }
        });
        // 头部视图中间底部右侧点击监听器(两列显示)
        mTitleView.mCenterBottomRightText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                onClickTitleCenterBottomRight();
            }
        });

        FragmentManager fragmentMgr = getFragmentManager(); // Fragment管理
        // The fragments are looked up by id in the inflated layout, so init must run after
        // setContentView.
        mVideoFragment = (MainVideoFragment) fragmentMgr.findFragmentById(R.id.video_fragment); // 视频
        mDeviceFragment = (MainDeviceFragment) fragmentMgr.findFragmentById(R.id.device_fragment); // 设备
        mMeFragment = (MainMeFragment) fragmentMgr.findFragmentById(R.id.me_fragment); // 我的
        FragmentTransaction fragmentTran = fragmentMgr.beginTransaction();
        // All three fragments start hidden; the check of TAB_VIDEO further down fires the change
        // listener, which shows the video fragment.
        fragmentTran.hide(mVideoFragment);
        fragmentTran.hide(mDeviceFragment);
        fragmentTran.hide(mMeFragment);
        fragmentTran.commit();

        // 底部选项卡初始化
        mMainTab = (RadioGroup) findViewById(R.id.main_tab);
        mMainTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged (RadioGroup group, int checkedId) {
                onTabCheckedChanged(checkedId);
            }
        });
        // The dimension is rounded down to whole pixels and used for both sides, so every tab icon
        // is square.
        int imageWidth = (int) getResources().getDimension(R.dimen.image_small); // 标签图片宽度
        int imageHeight = imageWidth; // 标签图片高度（保持宽高一致）
        // 视频
        mTabVideo = (TabItem) findViewById(R.id.tab_video);
        mTabVideo.mImage.setImageResource(R.drawable.tab_video);
        ViewGroup.LayoutParams imageLP = mTabVideo.mImage.getLayoutParams(); // 图片布局参数
        imageLP.width = imageWidth;
        imageLP.height = imageHeight;
        mTabVideo.mImage.setLayoutParams(imageLP);
        mTabVideo.mText.setText(R.string.video);
        mTabVideo.mRedOval.setVisibility(View.GONE); // 隐藏新功能提示
        mTabVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View view) {
                // Tapping the tab that is already selected scrolls its list to the top instead;
                // otherwise the tab is checked, which runs onTabCheckedChanged.
                if (TAB_VIDEO == mMainTab.getCheckedRadioButtonId()) {
                    mVideoFragment.onScrollToTop(); // 当前选中的是视频标签，立即滚动到顶部
                }
                else
                    mMainTab.check(TAB_VIDEO);
            }
        });
        // 设备
        mTabDevice = (TabItem) findViewById(R.id.tab_device);
        mTabDevice.mImage.setImageResource(R.drawable.tab_device);
        imageLP = mTabDevice.mImage.getLayoutParams(); // 图片布局参数
        imageLP.width = imageWidth;
        imageLP.height = imageHeight;
        mTabDevice.mImage.setLayoutParams(imageLP);
        mTabDevice.mText.setText(R.string.device);
        mTabDevice.mRedOval.setVisibility(View.GONE); // 隐藏新功能提示
        mTabDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View view) {
                if (TAB_DEVICE == mMainTab.getCheckedRadioButtonId()) {
                    mDeviceFragment.onScrollToTop(); // 当前选中的是设备标签，立即滚动到顶部
                }
                else
                    mMainTab.check(TAB_DEVICE);
            }
        });
        // 我的
        mTabMe = (TabItem) findViewById(R.id.tab_me);
        mTabMe.mImage.setImageResource(R.drawable.tab_me);

        imageLP = mTabMe.mImage.getLayoutParams(); // 图片布局参数
        imageLP.width = imageWidth;
        imageLP.height = imageHeight;
        mTabMe.mImage.setLayoutParams(imageLP);
        mTabMe.mText.setText(R.string.me);
        mTabMe.mRedOval.setVisibility(View.GONE); // 隐藏新功能提示
        mTabMe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View view) {
                // The me tab has no scroll-to-top branch; checking an id that is already checked
                // leaves RadioGroup unchanged and fires no listener.
                mMainTab.check(TAB_ME);
            }
        });

        // This check must come before the column restore below, because
        // onClickTitleCenterBottomLeft and Right act only while the checked id is TAB_VIDEO.
        mMainTab.check(TAB_VIDEO);// 选中视频页
        // 初始化视频显示样式（根据用户选择的样式）
        int columnCount = mReadSP.getInt(getResources().getString(R.string.listview_column_count), 1);
        if (1 == columnCount) {
            onClickTitleCenterBottomLeft(); // 单列
        }
        else {
            onClickTitleCenterBottomRight(); // 两列
        }
    }

    /**
     * 处理头部左侧标签被点击事件.
     */
    void onClickTitleLeft () {
        // Only the device tab reacts; on the video and me tabs the left side is hidden by
        // onTabCheckedChanged.
        switch (mMainTab.getCheckedRadioButtonId()) {
            case TAB_VIDEO:
                break;
            case TAB_DEVICE:
                mDeviceFragment.onClickTitleLeft();
                break;
        }
    }

    /**
     * 处理头部右侧标签被点击事件.
     */
    void onClickTitleRight () {
        // Delegates to the fragment of the checked tab; an id outside the three constants does
        // nothing.
        switch (mMainTab.getCheckedRadioButtonId()) {
            case TAB_VIDEO:
                mVideoFragment.onClickTitleRight();
                break;
            case TAB_DEVICE:
                mDeviceFragment.onClickTitleRight();
                break;
            case TAB_ME:
                mMeFragment.onClickTitleRight();
                break;
        }
    }

    /**
     * 处理头部中间底部左侧标签被点击事件.
     */
    void onClickTitleCenterBottomLeft () {
        switch (mMainTab.getCheckedRadioButtonId()) {
            case TAB_VIDEO:
                mVideoFragment.onClickTitleCenterLeft();
                // Single-column mode leaves the left label unselected and the right one selected;
                // the two-column handler sets the opposite pair.
                mTitleView.mCenterBottomLeftText.setSelected(false); // 选中标签风格
                mTitleView.mCenterBottomRightText.setSelected(true);
                // The choice is stored as 1 and applied at once so that init restores it on the
                // next start.
                mWriteSP.putInt(getResources().getString(R.string.listview_column_count), 1);
                mWriteSP.apply();
                break;
        }
    }

    /**
     * 处理头部中间底部右侧标签被点击事件.
     */
    void onClickTitleCenterBottomRight () {
        switch (mMainTab.getCheckedRadioButtonId()) {
            case TAB_VIDEO:
                mVideoFragment.onClickTitleCenterRight();
                mTitleView.mCenterBottomLeftText.setSelected(true); // 选中标签风格
                mTitleView.mCenterBottomRightText.setSelected(false);
                mWriteSP.putInt(getResources().getString(R.string.listview_column_count), 2);
                mWriteSP.apply();
                break;
        }
    }

    /**
     * 处理底部标签被切换时的消息.
     */
    void onTabCheckedChanged (int checkedId) {
        // Each change uses one transaction that shows the chosen fragment and hides the other two,
        // and the title bar is rebuilt for that tab.
        FragmentTransaction fragmentTran = getFragmentManager().beginTransaction();
        switch (checkedId) {
            case TAB_VIDEO: {
                // 头部视图显示视频标题
                mTitleView.mCenter.setVisibility(View.VISIBLE); // 中间视图
                mTitleView.mCenterTitle.setVisibility(View.GONE); // 中间视图里的中间标题
                mTitleView.mCenterBottom.setVisibility(View.VISIBLE); // 中间视图里的底部
                mTitleView.mCenterBottomLeftText.setText(R.string.column_1); // 中间视图里的底部左侧
                mTitleView.mCenterBottomImage.setImageResource(R.drawable.column_switch);
                mTitleView.mCenterBottomRightText.setText(R.string.column_2); // 中间视图里的底部右侧
                mTitleView.mLeft.setVisibility(View.GONE); // 左侧
                mTitleView.mRight.setVisibility(View.VISIBLE); // 右侧
                mTitleView.mRightImage.setVisibility(View.VISIBLE);
                mTitleView.mRightImage.setImageResource(R.drawable.title_add);
                mTitleView.mRightText0.setVisibility(View.GONE); // 第一个标签
                mTitleView.mRightText1.setVisibility(View.GONE); // 第二个标签
                // 切换到视频显示界面
                fragmentTran.show(mVideoFragment);
                fragmentTran.hide(mDeviceFragment);
                fragmentTran.hide(mMeFragment);
                fragmentTran.commit();
                // 选择视频标签
                mTabVideo.setSelected(true);
                mTabDevice.setSelected(false);
                mTabMe.setSelected(false);
                break;
            }
            case TAB_DEVICE: {
                // 头部视图显示设备标题
                mTitleView.mCenter.setVisibility(View.VISIBLE); // 中间视图
                mTitleView.mCenterTitle.setVisibility(View.VISIBLE); // 中间视图里的中间标题
                mTitleView.mCenterTitle.setText(R.string.device);
                mTitleView.mCenterBottom.setVisibility(View.GONE); // 中间视图里的底部
                mTitleView.mLeft.setVisibility(View.VISIBLE); // 左侧
                mTitleView.mLeftImage.setVisibility(View.GONE);
                mTitleView.mLeftText0.setVisibility(View.VISIBLE); // 第一个标签
                mTitleView.mLeftText0.setText(R.string.manage);
                // The manage label set just above is hidden again when isDeviceEmpty reports true
                // and stays visible otherwise.
                if (mAccount.isDeviceEmpty()) {
                    mTitleView.mLeftText0.setVisibility(View.GONE);
                }
                else {
                    mTitleView.mLeftText0.setVisibility(View.VISIBLE);
                }
                mTitleView.mLeftText1.setVisibility(View.GONE); // 第二个标签
                mTitleView.mRight.setVisibility(View.VISIBLE); // 右侧
                mTitleView.mRightImage.setVisibility(View.VISIBLE);
                mTitleView.mRightImage.setImageResource(R.drawable.title_add);
                mTitleView.mRightText0.setVisibility(View.GONE); // 第一个标签
                mTitleView.mRightText1.setVisibility(View.GONE); // 第二个标签
                // 切换到设备显示界面
                fragmentTran.hide(mVideoFragment);
                fragmentTran.show(mDeviceFragment);
                fragmentTran.hide(mMeFragment);
                fragmentTran.commit();
                // 选择设备标签
                mTabVideo.setSelected(false);
                mTabDevice.setSelected(true);
                mTabMe.setSelected(false);
                break;
            }

            case TAB_ME: {
                // 头部视图显示我的标题
                mTitleView.mCenter.setVisibility(View.VISIBLE); // 中间视图
                mTitleView.mCenterTitle.setVisibility(View.VISIBLE); // 中间视图里的中间标题
                mTitleView.mCenterTitle.setText(R.string.me);
                mTitleView.mCenterBottom.setVisibility(View.GONE); // 中间视图里的底部
                mTitleView.mLeft.setVisibility(View.GONE); // 左侧
                // Only the center and left side are changed; the right side keeps the visibility
                // set by the previous tab, which the video and device cases both leave visible,
                // and just gets the settings icon.
                mTitleView.mRightImage.setImageResource(R.drawable.title_setting_selector);
                // 切换到我的显示界面
                fragmentTran.hide(mVideoFragment);
                fragmentTran.hide(mDeviceFragment);
                fragmentTran.show(mMeFragment);
                fragmentTran.commit();
                // 选择我的标签
                mTabVideo.setSelected(false);
                mTabDevice.setSelected(false);
                mTabMe.setSelected(true);
                break;
            }
        }
    }

    /**
     * 检测版本
     */
    public void updateListener () {
        // The automatic popup is turned off so this activity shows its own dialog from the
        // listener instead.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned (int updateStatus, UpdateResponse updateInfo) {
                // Status 0 stores the response and shows the me tab red dot before opening the
                // dialog; status 1 hides the dot; any other status is ignored.
                switch (updateStatus) {
                    case 0: // has update
                        MainActivity.this.updateStatus = updateStatus;
                        MainActivity.this.updateInfo = new UpdateResponse(null);
                        MainActivity.this.updateInfo = updateInfo;
                        mTabMe.mRedOval.setVisibility(View.VISIBLE);// 首次进入有更新的提示
                        startUpdate();// 开始更新
                        break;
                    case 1: // has no update
                        mTabMe.mRedOval.setVisibility(View.GONE);// 没有更新，提示隐藏
                        break;
                }
            }
        });
        // 友盟自动更新
        UmengUpdateAgent.update(this);

    }

    /**
     * 获取版本信息
     */
    public UpdateResponse getUpdateInfo () {
        // Null until the listener has reported an update.
        return this.updateInfo;
    }

    /**
     * 获取更新的状态
     */
    public int getUpdateStatus () {
        return this.updateStatus;
    }

    // 开始更新
    public void startUpdate () {
        // A new dialog is built on each call and replaces mUpdateDlg; it cannot be dismissed by
        // back or an outside touch, so one of its two buttons must be used.
        mUpdateDlg = new ConfirmDialog(this);
        mUpdateDlg.mButton1.setText(R.string.updata_dialog_dismiss);
        mUpdateDlg.mButton2.setText(R.string.updata_dialog_commit);
        mUpdateDlg.mDatePicker.setVisibility(View.GONE);
        mUpdateDlg.mTimePicker.setVisibility(View.GONE);
        mUpdateDlg.mTitle.setText(R.string.updata_version_title);
        mUpdateDlg.mText1.setText(getResources().getString(R.string.update_text1)
                + MainActivity.this.updateInfo.version);
        DecimalFormat df = new DecimalFormat("#.00");
        // target_size is parsed as a double and divided by 1024 twice: "3145728" gives 3.0, shown
        // as "3.00M". With pattern "#.00" a value under 1, e.g. "524288", prints ".50M"; a
        // non-numeric size throws NumberFormatException.
        String formatSize = df.format((Double.parseDouble(MainActivity.this.updateInfo.target_size)
                / 1024 / 1024));
        mUpdateDlg.mText2.setText(getResources().getString(R.string.update_text2) + formatSize
                + "M");
        mUpdateDlg.setCanceledOnTouchOutside(false);// 点击周围不能消失
        mUpdateDlg.setCancelable(false);// 按返回键不能取消
        // 取消下载
        mUpdateDlg.mButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                mUpdateDlg.dismiss();
            }
        });
        // 开始下载
        mUpdateDlg.mButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {
                // The download uses the response stored by the update listener, then the dialog
                // closes.
                UmengUpdateAgent.startDownload(MainActivity.this, MainActivity.this.updateInfo);
                mUpdateDlg.dismiss();
            }
        });
        mUpdateDlg.show();
    }

    /**
     * Syncs the default conversation and sets the second red dot on the me tab from the developer
     * replies the sync returns.
     */
    public void getFeedbackPushStatus () {

        mComversation.sync(new SyncListener() {
            @Override
            public void onSendUserReply (List<Reply> list) {

            }

            @Override
            public void onReceiveDevReply (List<Reply> list) {

                // With no feedback flag set, any developer reply shows the dot and sets the flag;
                // with no replies the dot is hidden and the flag cleared only while isShowFeedback
                // is true. Once the flag is set, the dot follows isShowFeedback alone, hidden when
                // true and shown when false, and the flag is left unchanged.
                if (!mAccount.isHasFeedBackStatus()) {
                    // 有开发者回复，更新小红点为true,反馈页面再为false
                    if (list.size() > 0) {
                        mTabMe.mRedOval2.setVisibility(View.VISIBLE);
                        mAccount.setHasFeedBackStatus(true);
                    }
                    else if (isShowFeedback) {
                        mTabMe.mRedOval2.setVisibility(View.GONE);
                        mAccount.setHasFeedBackStatus(false);
                    }
                }
                else {
                    if (isShowFeedback) {
                        mTabMe.mRedOval2.setVisibility(View.GONE);
                    }
                    else {
                        mTabMe.mRedOval2.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

}
