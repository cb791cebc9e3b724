/*
 * Runs a full-screen landscape video viewer for one device: a grid of channel views with overlay
 * menus that slide in and out. onCreate builds every view through init, reads the device serial,
 * channel, playback time and grid size from the starting intent, and hands them to setDeviceVideo,
 * which picks the device and starts live or recorded video on the chosen page. The bit mask
 * mMenuFlag records which menus are open and changes only in showMenu and hideMenu. Each touch on
 * a menu moves the deadline mHideMenuTime forward, and a periodic OnHideMenu task hides the first
 * two menu levels once that deadline has passed. Leaving by back press, or by turning to portrait
 * while unlocked, returns the current device, channel and grid to the caller; onPause stops the
 * device's streams and the hide task, and onResume restarts the task and the network stats feed.
 */
package com.brimeza.maziviewer.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.util.ScreenOrientation;
import com.brimeza.maziviewer.widget.BottomView;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.DeviceVideosView;
import com.brimeza.maziviewer.widget.NetworkStatsView;
import com.brimeza.maziviewer.widget.OperationView;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.brimeza.maziviewer.widget.PtzControlView;
import com.brimeza.maziviewer.widget.SingleVideoView;
import com.brimeza.maziviewer.widget.TabItem;
import com.brimeza.maziviewer.widget.TimeAxisView;
import com.brimeza.maziviewer.widget.TitleView;
import com.brimeza.maziviewer.widget.VerticalDeviceNameView;
import com.brimeza.maziviewer.widget.VideoTypeView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * mReadSP, mWriteSP and mAccount are not declared here, so they come from BaseActivity. Every
 * preference key is read from a string resource, so reads and writes of the same setting always
 * use the same key.
 */
public class ChannelsLandscapeActivity extends BaseActivity {
	
	/**
	 * Intent extra keys. onGetInitIntent reads them from the starting intent and onSetResultIntent
	 * writes the same keys into the result, so a caller can pass a returned result straight back
	 * in to reopen the same view.
	 */
	public static final String REQUEST_DEVICE_SN = "DeviceSn";
	
	public static final String REQUEST_CHANNEL_INDEX = "ChannelIndex";
	
	public static final String REQUEST_PLAYBACK_TIME = "PlaybackTime";
	
	public static final String REQUEST_ROW_COUNT = "RowCount";
	
	public static final String REQUEST_COLUMN_COUNT = "ColumnCount";
	
	/**
	 * The tab click handlers pass these values to RadioGroup.check, and onTabGridChanged receives
	 * them back as checkedId, mapping 0, 1 and 2 to grids of 1x1, 2x2 and 3x3.
	 */
	static final int TAB_GRID_1 = 0;
	
	static final int TAB_GRID_4 = 1;
	
	static final int TAB_GRID_9 = 2;

	static final String TAG = ChannelsLandscapeActivity.class.getSimpleName();
	
	/**
	 * One minute in milliseconds. A chosen start time must lie more than this far in the past to
	 * start playback; anything nearer, or in the future, gives live preview.
	 */
	static final long PREVIEW_VIDEO_TIME_THRESHOLD = 1000 * 60 * 1;
	
	/**
	 * The unit is nanoseconds, because it is added to System.nanoTime. 1000 * 1000000 =
	 * 1,000,000,000 still fits in an int, and the cast to long before multiplying by 9 gives
	 * 9,000,000,000 (9 seconds). The same product done entirely in int arithmetic would overflow.
	 */
	static final long HIDE_MENU_DELAY_TIME = (long)(1000 * 1000000) * 9;
	
	/**
	 * Milliseconds between two OnHideMenu checks, so menus disappear between 9 and about 11
	 * seconds after the last interaction.
	 */
	static final int HIDE_MENU_PERIOD = 2000;
	
	/**
	 * Each menu flag is a distinct power of two, so flags can be OR-ed into one argument. Each
	 * flag names one overlay view that showMenu and hideMenu handle.
	 */
	static final int MENU_FLAG_TITLE = 1;
	
	static final int MENU_FLAG_TAB_GRID = 4;
	
	static final int MENU_FLAG_BOTTOM = 2;
	
	static final int MENU_FLAG_DEVICE_NAME = 32;
	
	static final int MENU_FLAG_OPERATION = 16;
	
	static final int MENU_FLAG_PTZ_CONTROL = 256;
	
	static final int MENU_FLAG_NETWORK_STATS = 8;
		
	/**
	 * Level 1 is 1|4|2|8 = 15: the title bar, grid tabs, bottom bar and network stats. This is the
	 * set shown on start and when the user taps the video.
	 */
	static final int MENU_FLAG_LEVEL_1 = (MENU_FLAG_TITLE | MENU_FLAG_TAB_GRID | MENU_FLAG_BOTTOM | MENU_FLAG_NETWORK_STATS);
	
	static final int MENU_FLAG_VIDEO_TYPE = 64;
	
	/**
	 * Level 2 is 32|16|64 = 112: the device list, operation panel and video type panel. Each is
	 * opened from a level 1 control, which hides level 1 first.
	 */
	static final int MENU_FLAG_LEVEL_2 = (MENU_FLAG_DEVICE_NAME | MENU_FLAG_OPERATION  | MENU_FLAG_VIDEO_TYPE);
	
	/**
	 * Level 3 is the PTZ panel alone (256). A tap on the video, a grid resize and the auto-hide
	 * task never hide it. Only back, its own stop listener or a hideMenu call with this bit close
	 * it.
	 */
	static final int MENU_FLAG_LEVEL_3 = (MENU_FLAG_PTZ_CONTROL);
	
	/**
	 * All bits together: 15 | 112 | 256 = 383.
	 */
	static final int MENU_FLAG_ALL = (MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2 | MENU_FLAG_LEVEL_3);
	
	/**
	 * Reports rotations to the listener set in onCreate. It is enabled in onResume and disabled in
	 * onPause.
	 */
	ScreenOrientation mScreenOrientation;
	
	TitleView mTitleMenu;
	
	RadioGroup mTabGridGroup;
	
	TabItem mTabGrid1;
	
	TabItem mTabGrid4;
			
	TabItem mTabGrid9;
	
	DeviceVideosView mDeviceVideos;
	
	BottomView mBottomMenu;
	
	OperationView mOperationMenu;
	
	VerticalDeviceNameView mDeviceNameMenu;
	
	PtzControlView mPtzControlMenu;
	
	VideoTypeView mVideoTypeMenu;
	
	/**
	 * True while the screen is locked. In that state the grid tabs stay hidden, the grid view gets
	 * a reduced gesture mask, and turning to portrait does not close the activity.
	 */
	boolean mLockFlag = false;
	
	/**
	 * Holds the bits of the menus that showMenu has opened and hideMenu has not yet closed. The
	 * video tap handler reads it to choose between showing and hiding.
	 */
	int mMenuFlag = 0;
	
	/**
	 * A System.nanoTime deadline after which OnHideMenu hides levels 1 and 2. Every touch or
	 * action on a menu sets it to the current time plus HIDE_MENU_DELAY_TIME.
	 */
	long mHideMenuTime = 0;
	
	/**
	 * Handle of the periodic OnHideMenu task. It is null whenever no task is scheduled, which
	 * stops onResume from scheduling a second task next to a running one.
	 */
	ScheduledFuture<?> mHideMenuFuture;
	
	/**
	 * Plays the shutter sound when a snapshot is taken; it is released in onDestroy.
	 */
	MediaPlayer mSnapshotMediaPlayer;
	
	/**
	 * Progress dialog shown while talkback is starting. The talkback callback or onDestroy
	 * dismisses it and sets the field back to null.
	 */
	PromptDialog mPromptDlg;
	
	NetworkStatsView mNetworkStats;
		
    /**
     * requestWindowFeature must run before setContentView, or Android rejects it. init must run
     * before onGetInitIntent, because setDeviceVideo and showMenu use the views that init finds.
     * showMenu comes last so the title and bottom bar can test the device and grid that
     * onGetInitIntent has just set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
                
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        
        setContentView(R.layout.activity_channels_landscape);
        
        init();
                
        mScreenOrientation = new ScreenOrientation(this);
        // Only the two portrait orientations trigger an action; every other reading falls to the
        // default branch and is ignored.
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {

			@Override
			public void onScreenOrientation(int screenOrientation) {
				switch (screenOrientation) {
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					onScreenOrientationPortrait();
					break;

				default:
					break;
				}
			}
		});
                
        mSnapshotMediaPlayer = MediaPlayer.create(this, R.raw.snapshot);
        // Any exception from prepare is printed and then ignored. The snapshot handler checks the
        // player for null before it plays the sound.
        try {
			mSnapshotMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // 获取初始化设备信息  
        onGetInitIntent();
        
        // 显示第一层菜单
        showMenu(MENU_FLAG_LEVEL_1);
    }
    
    /**
     * The talkback prompt is dismissed before the window goes away. The time axis scale is then
     * saved, and the shutter player released, after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
    	if (mPromptDlg != null) {
			mPromptDlg.dismiss();
			mPromptDlg = null;
		}
    	super.onDestroy();
    	Log.v(TAG, "onDestroy");
    	
    	mPtzControlMenu.close();
    	
    	// Saved under the same key that initBottomMenu reads, so the next launch restores the time
    	// axis scale the user left.
    	mWriteSP.putInt(getResources().getString(R.string.time_axis_scale), mBottomMenu.mTimeAxisView.getTimeAxisScale());
    	mWriteSP.apply();
    
    	if (mSnapshotMediaPlayer != null) {
    		mSnapshotMediaPlayer.release();
    		mSnapshotMediaPlayer = null;
    	}
    }
    
    /**
     * Undoes onResume. It lets the screen turn off again, stops rotation tracking and the
     * auto-hide task, unbinds the bottom bar from its channel, and stops every stream of the
     * current device.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.v(TAG, "onPause");
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	mScreenOrientation.disable();
    	
    	if (mHideMenuFuture != null) {
    		// Passing false lets a run that is already in progress finish instead of interrupting
    		// it. Setting the field to null lets the next onResume schedule a new task.
    		mHideMenuFuture.cancel(false);
    		mHideMenuFuture = null;
    	}
    	// onResume sets the network stats callback again.
    	mAccount.setNetworkStatsCallback(null);
    	
    	mBottomMenu.setChannel(null);
    	
    	Device device = mDeviceVideos.getDevice();
    	if (device != null) {
    		device.stopAll();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.v(TAG, "onResume");
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	mScreenOrientation.enable();
    	
    	// 显示流量信息
    	onUpdateNetworkStats();
    	
    	if (mHideMenuFuture == null) {
    		// The first check runs 2 s after resume, then 2 s after each run ends. The task runs
    		// on the account's shared timer pool, not on the UI thread.
    		mHideMenuFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnHideMenu(), HIDE_MENU_PERIOD, HIDE_MENU_PERIOD, TimeUnit.MILLISECONDS);
    	}
    }
    
    @Override
    public void onBackPressed() {
    	// If the PTZ panel is open, back only closes it and the activity stays. Otherwise back
    	// reports the current view to the caller, detaches the device from the grid and leaves.
    	if (mPtzControlMenu.getVisibility() == View.VISIBLE) {
    		mPtzControlMenu.close();
    		hideMenu(MENU_FLAG_PTZ_CONTROL);
    	} else {
    		onSetResultIntent();
    		mDeviceVideos.setDevice(null);
    		super.onBackPressed();
    	}
	}

    /**
	 * 初始化
	 */
	void init() {
		// 视区
		initDeviceVideos();
		// 第一层菜单
		initTitleMenu();
		// The device list and the operation panel are set up inside initTitleMenu, and the video
		// type panel inside initBottomMenu, because the buttons that open them belong to those
		// bars.
		initTabGrid();
		initBottomMenu();
		initNetworkStats();
	}
	
	/**
	 * 设备分视窗视图初始化
	 */
	void initDeviceVideos() {
		// Applies the saved scale, video type and sound preferences to the grid view; the defaults
		// are original scale, type code 20 and sound on. It then registers the listener that keeps
		// the tabs, title, video messages and bottom bar in step with grid, device, connection and
		// channel changes.
		mDeviceVideos = (DeviceVideosView) findViewById(R.id.device_videos);
		int videoScale = mReadSP.getInt(getResources().getString(R.string.video_scale), SingleVideoView.VIDEO_SCALE_ORIGINAL); // 默认不全屏
		mDeviceVideos.setVideoScale(videoScale);
		int videoType = mReadSP.getInt(getResources().getString(R.string.video_type), 20);
		mDeviceVideos.setVideoType(videoType);
		boolean enableSound = mReadSP.getBoolean(getResources().getString(R.string.enable_sound), true);
		mDeviceVideos.setSound(enableSound);
		// GUESTURE_FLAG_ALL sets the low five gesture bits. The lock button clears and restores
		// bits 1 to 3 (mask 0xe), so bit 0 and bit 4 stay on while locked.
		mDeviceVideos.setGuestureFlag(DeviceVideosView.GUESTURE_FLAG_ALL);
		mDeviceVideos.setOnDeviceListener(new DeviceVideosView.OnDeviceListener() {
			
			@Override
			public void onGridSizeChanged(int newRowCount, int newColumnCount) {
				// Only the square grids of 1, 2 and 3 have a tab; any other size leaves the tab
				// selection as it was. Levels 1 and 2 are then hidden, so every resize closes
				// those menus.
				if (1 == newRowCount && 1 == newColumnCount) {
					mTabGrid1.setSelected(true);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
				} else if (2 == newRowCount && 2 == newColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(true);
					mTabGrid9.setSelected(false);
				} else if (3 == newRowCount && 3 == newColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(true);
				}
				hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
			}
			
			@Override
			public void onDeviceChanged(Device newDevice) {
				if (newDevice != null) {
					mTitleMenu.mLeftText0.setText(newDevice.getName());
				}
			}
			
			@Override
			public void onDeviceStateChanged(Device device, int newState) {
				switch (newState) {
				case Device.DEVICE_STATE_CONNECTING: // 连接中
				{
					SingleVideoView[] views = mDeviceVideos.getCurrentPageVideoViews();
					if (views != null) {
						for (SingleVideoView v : views) {
							if (v != null) {
								v.setVideoMessage(R.string.connecting);
							}
						}
					}
					break;
				}
				case Device.DEVICE_STATE_CONNECTED: // 已连接
				{
					// Setting the page the view is already on reloads that page, which restarts
					// its channels' video once the connection is up.
					int pageIndex = mDeviceVideos.getCurrentPage();
					mDeviceVideos.setCurrentPage(pageIndex);
					break;
				}
				case Device.DEVICE_STATE_DISCONNECTED: // 已断开
				{
					SingleVideoView[] views = mDeviceVideos.getCurrentPageVideoViews();
					if (views != null) {
						// One disconnection message is looked up once, and every view on the page
						// shows it over its default picture.
						String message = UniformError.getErrorMessage(ChannelsLandscapeActivity.this, UniformError.ERR_DEVICE_DISCONNECTED);
						for (SingleVideoView v : views) {
							if (v != null) {
								v.setVideoMessage(message);
								v.setVideoDefaultPicture(true);
							}
						}
					}
					break;
				}
				default :
					break;
				}
			}

			@Override
			public void onChannelChanged(Device device, Channel[] newChannels) {
				// The bottom bar drives a single channel only. A page with several channels
				// unbinds it, and a null array leaves the binding unchanged.
				if (newChannels != null) {
					if (1 == newChannels.length) {
						mBottomMenu.setChannel(newChannels[0]);
						mBottomMenu.updateState(null);
					} else {
						mBottomMenu.setChannel(null);
					}
				}
			}

			@Override
			public void onGuestureActionChanged(DeviceVideosView.GUESTURE_ACTION action) {
				switch (action) {
				case CLICK:
					// A tap opens level 1 only when no level 1 or level 2 bit is set. If any of
					// those bits is set (for example the device list alone, 32), the tap closes
					// both levels instead.
					if ((mMenuFlag & (MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2)) == 0) {
						showMenu(MENU_FLAG_LEVEL_1);
					} else {
						hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
					}
					break;

				default:
					break;
				}
			}
			
		});
	}
	
	/**
	 * 顶部标题栏
	 */
	void initTitleMenu() {
		// The left part of the title goes back. The two right labels swap level 1 for the device
		// list or the operation panel. The bar's touch listener returns true, so touches stop at
		// the bar and only push the hide deadline forward.
		Resources res = getResources();
		mTitleMenu = (TitleView) findViewById(R.id.title_view);
		mTitleMenu.mLeftImage.setImageResource(R.drawable.title_arrow_left3);
		ColorStateList textColor = res.getColorStateList(R.color.title_text_landscape);
		mTitleMenu.mLeftText0.setTextColor(textColor);
		mTitleMenu.mLeftText1.setVisibility(View.GONE);
		mTitleMenu.mCenter.setVisibility(View.GONE);
		mTitleMenu.mRightImage.setVisibility(View.GONE);
		mTitleMenu.mRightText0.setText(R.string.device);
		mTitleMenu.mRightText0.setTextColor(textColor);
		mTitleMenu.mRightText1.setText(R.string.operation);
		mTitleMenu.mRightText1.setTextColor(textColor);
		mTitleMenu.mLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleMenu.mRightText0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideMenu(MENU_FLAG_LEVEL_1);
				showMenu(MENU_FLAG_DEVICE_NAME);
			}
		});
		initDeviceNameMenu();
		mTitleMenu.mRightText1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideMenu(MENU_FLAG_LEVEL_1);
				showMenu(MENU_FLAG_OPERATION);
			}
		});
		initOperationMenu();
		mTitleMenu.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				return true;
			}
		});
		mTitleMenu.setVisibility(View.GONE);
	}
	
	/**
	 * 显示模式
	 */
	void initTabGrid() {
		// Every grid tab change also resets the hide deadline. All three tabs get the same square
		// image size from image_large, and each has its text and red mark hidden.
		mTabGridGroup = (RadioGroup)findViewById(R.id.tab_grid);
		mTabGridGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabGridChanged(checkedId);
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		int tabImageWidth = (int) getResources().getDimension(R.dimen.image_large);
		int tabImageHeight = (int) getResources().getDimension(R.dimen.image_large);
		mTabGrid1 = (TabItem) findViewById(R.id.grid_1);
		mTabGrid1.mImage.setImageResource(R.drawable.tab_grid_1_landscape);
		ViewGroup.LayoutParams params = mTabGrid1.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid1.mImage.setLayoutParams(params);
		mTabGrid1.mText.setVisibility(View.GONE);
		mTabGrid1.mRedOval.setVisibility(View.GONE);
		mTabGrid1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// clearCheck runs first so that check always reports a change, even when the user
				// clicks the tab that is already checked. The clear itself reports -1, which
				// onTabGridChanged passes through without changing the grid.
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_1);
			}
		});
		mTabGrid4 = (TabItem) findViewById(R.id.grid_4);
		mTabGrid4.mImage.setImageResource(R.drawable.tab_grid_4_landscape);
		params = mTabGrid4.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid4.mImage.setLayoutParams(params);
		mTabGrid4.mText.setVisibility(View.GONE);
		mTabGrid4.mRedOval.setVisibility(View.GONE);
		mTabGrid4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_4);
			}
		});
		mTabGrid9 = (TabItem) findViewById(R.id.grid_9);
		mTabGrid9.mImage.setImageResource(R.drawable.tab_grid_9_landscape);
		params = mTabGrid9.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabGrid9.mImage.setLayoutParams(params);
		mTabGrid9.mText.setVisibility(View.GONE);
		mTabGrid9.mRedOval.setVisibility(View.GONE);
		mTabGrid9.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mTabGridGroup.clearCheck();
				mTabGridGroup.check(TAB_GRID_9);
			}
		});
		mTabGridGroup.setVisibility(View.GONE);
	}

	/**
	 *  底部控制区
	 */
	void initBottomMenu() {
		// Binds the current time to the bar, then wires the date dialog, the live/playback button,
		// the lock, the video type label and the time axis. The bar starts hidden until showMenu
		// opens it for a single-channel 1x1 page.
		mBottomMenu = (BottomView) findViewById(R.id.bottom_menu);
		mBottomMenu.updateState(Calendar.getInstance());
		// 选择时间
		mBottomMenu.mDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog opens only when the bar is bound to a channel. It starts at the
				// channel's video timestamp, or at the current time when that timestamp is 0.
				// setMaxDate keeps dates after today out of reach.
				Channel channel = mBottomMenu.getChannel();
				if (channel != null) {
					final ConfirmDialog dlg = new ConfirmDialog(ChannelsLandscapeActivity.this);
					dlg.setCancelable(false);
					dlg.mTitle.setText(R.string.choose_record_date);
					dlg.mText1.setVisibility(View.GONE);
					dlg.mText2.setVisibility(View.GONE);
					Calendar initTime = Calendar.getInstance();
					long timestamp = channel.getVideoTimestamp();
					if (0 != timestamp) {
						initTime.setTimeInMillis(timestamp);
					}
					dlg.mDatePicker.init(initTime.get(Calendar.YEAR), initTime.get(Calendar.MONTH), initTime.get(Calendar.DATE), null);
					dlg.mDatePicker.setMaxDate(System.currentTimeMillis());
					dlg.mTimePicker.setCurrentHour(initTime.get(Calendar.HOUR_OF_DAY));
					dlg.mTimePicker.setCurrentMinute(initTime.get(Calendar.MINUTE));
					dlg.mButton1.setText(R.string.cancel);
					dlg.mButton1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dlg.dismiss();
						}
					});
					dlg.mButton2.setText(R.string.ok);
					dlg.mButton2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int year = dlg.mDatePicker.getYear();
							int month = dlg.mDatePicker.getMonth();
							int day = dlg.mDatePicker.getDayOfMonth();
							int hourOfDay = dlg.mTimePicker.getCurrentHour();
							int minute = dlg.mTimePicker.getCurrentMinute();
							dlg.dismiss();
							Calendar time = Calendar.getInstance();
							// Seconds are set to 0, so the chosen time has minute precision.
							time.set(year, month, day, hourOfDay, minute, 0);
							long currentTime = System.currentTimeMillis();
							// Example: if the time is now 12:00:30, picking 11:59 is 90 s back, so
							// video plays back from 11:59. Picking 12:00 is only 30 s back, within
							// the one-minute threshold, so the page shows live video. Any future
							// time also shows live video.
							if (time.getTimeInMillis() - currentTime < 0 && (currentTime - time.getTimeInMillis() > PREVIEW_VIDEO_TIME_THRESHOLD)) {
								mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage(), time.getTimeInMillis());
							} else {
								mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage());
							}
							mBottomMenu.updateState(time);
						}
					});
					dlg.show();
					mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				}
			}
		});
		// 预览/回放
		mBottomMenu.mPreviewPlayback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Channel channel = mBottomMenu.getChannel();
				// If the bound channel is not previewing live, the page is reloaded with no start
				// time, which returns it to live video. A channel that is already live is left
				// alone.
				if (channel != null && !channel.isVideoPreviewing()) {
					mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage());
				}
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			} 
		});
		// 锁定
		mBottomMenu.mLock.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Locking hides the grid tabs, and showMenu keeps them hidden while mLockFlag is
				// set; unlocking shows them again. Unlike the other bar controls, this toggle does
				// not move the hide deadline.
				mLockFlag = !mLockFlag;
				mBottomMenu.mLock.setSelected(mLockFlag);
				if (mLockFlag) {
					hideMenu(MENU_FLAG_TAB_GRID);
					int flag = mDeviceVideos.getGuestureFlag();
					flag &= ~0xe;
					mDeviceVideos.setGuestureFlag(flag);
					Toast.makeText(ChannelsLandscapeActivity.this, R.string.ui_locked, Toast.LENGTH_SHORT).show();
				} else {
					showMenu(MENU_FLAG_TAB_GRID);
					int flag = mDeviceVideos.getGuestureFlag();
					flag |= 0xe;
					mDeviceVideos.setGuestureFlag(flag);
					Toast.makeText(ChannelsLandscapeActivity.this, R.string.ui_unlocked, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Video type codes 10, 20 and 30 get the HD, balanced and smooth labels; any other stored
		// value gets the very smooth label. showMenu repeats this mapping whenever it reopens the
		// bar.
		int videoType = mReadSP.getInt(getResources().getString(R.string.video_type), 20);
		switch (videoType) {
		case 10:
			mBottomMenu.mVideoType.setText(R.string.video_type_hd);
			break;
		case 20:
			mBottomMenu.mVideoType.setText(R.string.video_type_balanced);
			break;
		case 30:
			mBottomMenu.mVideoType.setText(R.string.video_type_smooth);
			break;
		default:
			mBottomMenu.mVideoType.setText(R.string.video_type_very_smooth);
			break;
		}
		mBottomMenu.mVideoType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The video type panel replaces both levels. Because the bottom bar is hidden
				// here, its label is refreshed from the preference when level 1 next opens it.
				hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
				showMenu(MENU_FLAG_VIDEO_TYPE);
				
			}
		});
		initVideoTypeMenu();
		// 时间刻度尺的刻度
		int timeAxisScale = mReadSP.getInt(getResources().getString(R.string.time_axis_scale), 0);
		mBottomMenu.mTimeAxisView.setTimeAxisScale(timeAxisScale);
		mBottomMenu.mTimeAxisView.setTimeAxisListener(new TimeAxisView.TimeAxisListener() {
			
			@Override
			public void onUpdateVideoTime(Calendar time) {
				mBottomMenu.updateState(time);
			}
			
			@Override
			public void onStartChangeVideoTime(Calendar time) {
				mBottomMenu.updateState(time);
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
			
			@Override
			public void onChangingVideoTime(Calendar time) {
				mBottomMenu.updateState(time);
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}

			@Override
			public void onVideoTimeChanged(Calendar time) {
				// Called when the user finishes moving the axis. The bound channel is paused
				// first. The page then reloads as playback from the chosen time, or as live video,
				// by the same one-minute rule as the date dialog.
				Channel channel = mBottomMenu.getChannel();
				if (channel != null) {
					channel.pauseVideo();
				}
				long currentTime = System.currentTimeMillis();
				long startTime = time.getTimeInMillis();
				if (startTime < currentTime) {
					if (currentTime - startTime > PREVIEW_VIDEO_TIME_THRESHOLD) {
						mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage(), startTime);
					} else {
						mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage());
					}
				} else {
					mDeviceVideos.setCurrentPage(mDeviceVideos.getCurrentPage());
				}
				mBottomMenu.updateState(time);
			}
		});
		// Returning true keeps touches on the bar from reaching the video grid underneath; the
		// touch only pushes the hide deadline.
		mBottomMenu.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				return true;
			}
		});
		mBottomMenu.setVisibility(View.GONE);
	}
	
	/**
	 * 视频类型菜单 
	 */
	void initVideoTypeMenu() {
		// Each choice sends its code (10, 20 or 30) to the grid view, marks only itself as
		// selected, saves the code and pushes the deadline. The bottom bar's label is not changed
		// here.
		mVideoTypeMenu = (VideoTypeView) findViewById(R.id.video_type_menu);
		mVideoTypeMenu.mVideoTypeHD.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDeviceVideos.setVideoType(10);
				mVideoTypeMenu.mVideoTypeHD.setSelected(true);
				mVideoTypeMenu.mVideoTypeBalanced.setSelected(false);
				mVideoTypeMenu.mVideoTypeSmooth.setSelected(false);
				mWriteSP.putInt(getResources().getString(R.string.video_type), 10);
				mWriteSP.apply();
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		mVideoTypeMenu.mVideoTypeBalanced.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDeviceVideos.setVideoType(20);
				mVideoTypeMenu.mVideoTypeHD.setSelected(false);
				mVideoTypeMenu.mVideoTypeBalanced.setSelected(true);
				mVideoTypeMenu.mVideoTypeSmooth.setSelected(false);
				mWriteSP.putInt(getResources().getString(R.string.video_type), 20);
				mWriteSP.apply();
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		mVideoTypeMenu.mVideoTypeSmooth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDeviceVideos.setVideoType(30);
				mVideoTypeMenu.mVideoTypeHD.setSelected(false);
				mVideoTypeMenu.mVideoTypeBalanced.setSelected(false);
				mVideoTypeMenu.mVideoTypeSmooth.setSelected(true);
				mWriteSP.putInt(getResources().getString(R.string.video_type), 30);
				mWriteSP.apply();
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		mVideoTypeMenu.setVisibility(View.GONE);
	}
	
	/**
	 * 设备名称选择菜单
	 */
	void initDeviceNameMenu() {
		// The list uses the same descending order as setDeviceVideo, so its first entry is also
		// that method's fallback device. Picking a device keeps the current grid and passes
		// channel -1, no playback time and no delay. The first page then comes from
		// channelToPage(-1) or, if that page is invalid, from the zero channel or page 0.
		mDeviceNameMenu = (VerticalDeviceNameView) findViewById(R.id.device_name_menu);
		mDeviceNameMenu.setDeviceList(mAccount.getDevices(Account.ORDER_BY_DESCENDING));
		mDeviceNameMenu.setDeviceChangedListener(new VerticalDeviceNameView.OnDeviceChangedListener() {
			
			@Override
			public void OnDeviceChanged(String deviceSn) {
				mDeviceNameMenu.setSelectedDevice(deviceSn);
				setDeviceVideo(deviceSn, -1, 0, mDeviceVideos.getRowCount(), mDeviceVideos.getColumnCount(), 0);
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		mDeviceNameMenu.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				// Returning false lets the list still handle the touch itself; the listener only
				// pushes the deadline.
				return false;
			}
		});
		mDeviceNameMenu.setVisibility(View.GONE);
	}
	
	/**
	 * 操作菜单
	 */
	void initOperationMenu() {
		// The talkback, PTZ, snapshot, sound and scale buttons act on the device and page that
		// mDeviceVideos holds at the time of the click.
		mOperationMenu = (OperationView) findViewById(R.id.opration_menu);
		mOperationMenu.mTalkback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Device device = mDeviceVideos.getDevice();
				// A click during talkback stops it at once. Otherwise a prompt covers the wait,
				// and the result arrives through the callback.
				if (device.isTalkbacking()) {
					device.stopTalkback();
					mOperationMenu.mTalkback.setSelected(false);
					Toast.makeText(ChannelsLandscapeActivity.this, R.string.stop_talkback, Toast.LENGTH_SHORT).show();
				} else {
					mPromptDlg = PromptDialog.show(ChannelsLandscapeActivity.this, R.string.opening_talkback, false);
					device.startTalkback(new Device.StartTalkbackCallback() {

						@Override
						public void onStartTalkback(final int error, Object tag) {
							// post runs the result handling on the UI thread, whatever thread
							// calls back. Error 0 means talkback started; any other code is turned
							// into a message by UniformError.
							mOperationMenu.mTalkback.post(new Runnable() {
								
								@Override
								public void run() {
									if (mPromptDlg != null) {
										mPromptDlg.dismiss();
										mPromptDlg = null;
									}
									if (error == 0) {
										mOperationMenu.mTalkback.setSelected(true);
										Toast.makeText(ChannelsLandscapeActivity.this, R.string.start_talkback, Toast.LENGTH_SHORT).show();
									} else {
										String message = UniformError.getErrorMessage(ChannelsLandscapeActivity.this, error);
										Toast.makeText(ChannelsLandscapeActivity.this, message, Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}, null);
				}
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		// 云台控制
		mPtzControlMenu = (PtzControlView) findViewById(R.id.ptz_control_menu);
		mPtzControlMenu.setVisibility(View.GONE);
		mOperationMenu.mPtzControl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// PTZ needs exactly one non-null channel on the page and a start that returns
				// true. Only then is the stop listener set and the operation panel replaced by the
				// PTZ panel.
				Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
				if (channels != null && 1 == channels.length && channels[0] != null) {
					if (mPtzControlMenu.start(channels[0])) {
						mPtzControlMenu.setOnStopListener(new PtzControlView.OnStopListener() {
							
							@Override
							public void onStop(Channel channel) {
								hideMenu(MENU_FLAG_PTZ_CONTROL);
							}
						});
						
						mOperationMenu.mPtzControl.setSelected(true);
						hideMenu(MENU_FLAG_OPERATION);
						showMenu(MENU_FLAG_PTZ_CONTROL);
					}
				}
			}
		});

		// 抓拍
		mOperationMenu.mSnapshot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every channel on the page is tried. The success toast appears if at least one
				// file was written, and the failure toast only if none was. The button stays
				// selected for medium_duration milliseconds.
				Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
				if (channels != null) {
					mOperationMenu.mSnapshot.setSelected(true);
					mOperationMenu.mSnapshot.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mOperationMenu.mSnapshot.setSelected(false);
						}
					}, getResources().getInteger(R.integer.medium_duration));
					if (mSnapshotMediaPlayer != null) {
						mSnapshotMediaPlayer.start();
					}
					boolean snapshotOk = false;
					for (Channel channel : channels) {
						if (onSnapshot(channel)) {
							snapshotOk = true;
						}
					}
					if (snapshotOk) {
						Toast.makeText(ChannelsLandscapeActivity.this, R.string.save_snapshot_successfully, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ChannelsLandscapeActivity.this, R.string.save_snapshot_failed, Toast.LENGTH_LONG).show();
					}
				}
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		
		// 声音
		mOperationMenu.mSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new state is the stored preference inverted, not the button's state. It is
				// written back so the grid view, the button and the preference agree.
				boolean enableSound = mReadSP.getBoolean(getResources().getString(R.string.enable_sound), true);
				if (enableSound) {
					enableSound = false;
				} else {
					enableSound = true;
				}
				mDeviceVideos.setSound(enableSound);
				mOperationMenu.mSound.setSelected(enableSound);
				mWriteSP.putBoolean(getResources().getString(R.string.enable_sound), enableSound);
				mWriteSP.apply();
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});

		// 全屏/真实比例
		mOperationMenu.mFullScale.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Flips between original and full scale, starting from the stored value, and saves
				// the result the same way the sound toggle does.
				int videoScale = mReadSP.getInt(getResources().getString(R.string.video_scale), SingleVideoView.VIDEO_SCALE_ORIGINAL);
				if (SingleVideoView.VIDEO_SCALE_ORIGINAL == videoScale) {
					videoScale = SingleVideoView.VIDEO_SCALE_FULL;
					mOperationMenu.mFullScale.setSelected(true);
				} else {
					videoScale = SingleVideoView.VIDEO_SCALE_ORIGINAL;
					mOperationMenu.mFullScale.setSelected(false);
				}
				mDeviceVideos.setVideoScale(videoScale);
				mWriteSP.putInt(getResources().getString(R.string.video_scale), videoScale);
				mWriteSP.apply();
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
			}
		});
		mOperationMenu.setVisibility(View.GONE);
	}
	
	/**
	 * 截屏
	 */
	boolean onSnapshot(Channel channel) {
		// Writes one channel's current picture as a JPEG into a folder named after the app under
		// external storage, then asks the media scanner to index the file. It returns false for a
		// null channel, a folder that cannot be created, no picture data, or a write error.
		boolean result = false;
		if (channel != null) {
			String fileDir = getResources().getString(R.string.app_name);
			File dirPath = new File(Environment.getExternalStorageDirectory(), fileDir);
			if (dirPath.exists() || dirPath.mkdirs()) {
				byte[] pictureBuffer = channel.snapshot();
				if (pictureBuffer != null) {
					// The file name is the device serial, an underscore, this pattern and ".jpg".
					// Locale.US keeps the digits ASCII, and the millisecond field separates
					// snapshots taken within the same second.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);
					String fileName = channel.getParentDevice().getDeviceSn() + '_' + sdf.format(Calendar.getInstance().getTime()) + ".jpg";	
					File snapshotFile = new File(dirPath, fileName);
					try (FileOutputStream fos = new FileOutputStream(snapshotFile)) {
				        fos.write(pictureBuffer);
				        fos.flush();
					} catch (Exception e) {
						e.printStackTrace();
						return result;
					}
			        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(snapshotFile)));
			        result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * 网络流量
	 */
	void initNetworkStats() {
		// Shows the last known receive speed at once. Later speeds arrive through the callback
		// installed by onUpdateNetworkStats.
		mNetworkStats = (NetworkStatsView) findViewById(R.id.network_stats);
		mNetworkStats.setRxSpeed(mAccount.getNetworkRxSpeed());
		mNetworkStats.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
				return true;
			}
		});
		mNetworkStats.setVisibility(View.GONE);
	}
	
	/**
	 * 获取初始化数据
	 */
	void onGetInitIntent() {
    	// Missing extras give channel -1, no playback time and a 1x1 grid. A missing serial makes
    	// setDeviceVideo fall back to the first device. The first page load waits
    	// device_video_delayed_time milliseconds when that value is above 0.
    	Intent intent = getIntent();
		String deviceSn = intent.getStringExtra(REQUEST_DEVICE_SN);
		int channelIndex = intent.getIntExtra(REQUEST_CHANNEL_INDEX, -1);
		long playbackTime = intent.getLongExtra(REQUEST_PLAYBACK_TIME, 0);
		int rowCount = intent.getIntExtra(REQUEST_ROW_COUNT, 1);
		int columnCount = intent.getIntExtra(REQUEST_COLUMN_COUNT, 1);
		
		Log.v(TAG, "接收初始化参数：deviceSn=" + deviceSn + ", channelIndex=" + channelIndex + ", rowCount=" + rowCount + ", columnCount=" + columnCount + ", playbackTime=" + playbackTime);
		setDeviceVideo(deviceSn, channelIndex, playbackTime, rowCount, columnCount, getResources().getInteger(R.integer.device_video_delayed_time));
	}
	
	/**
	 * When the screen is locked, a rotation to portrait does nothing. When unlocked, it returns
	 * the same result as back and finishes.
	 */
	void onScreenOrientationPortrait() {
		if (!mLockFlag) {
			onSetResultIntent();
			mDeviceVideos.setDevice(null);
			finish();
		}
	}
	
	/**
	 * Without a device the result is still RESULT_OK but carries no extras. The channel index is
	 * left out when the current page's first slot is empty, so the caller's default applies.
	 */
	void onSetResultIntent() {
		Intent intent = new Intent();
		Device device = mDeviceVideos.getDevice();
		if (device != null) {
			intent.putExtra(REQUEST_DEVICE_SN, device.getDeviceSn());
			Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
			if (channels != null && channels.length > 0 && channels[0] != null) {
				intent.putExtra(REQUEST_CHANNEL_INDEX, channels[0].getIndex());
			}
			intent.putExtra(REQUEST_ROW_COUNT, mDeviceVideos.getRowCount());
			intent.putExtra(REQUEST_COLUMN_COUNT, mDeviceVideos.getColumnCount());
		}
		setResult(Activity.RESULT_OK, intent);
	}
	
	/**
	 * 改变分屏模式
	 */
	void onTabGridChanged(int checkedId) {
		// The first channel of the current page anchors the change: after the grid changes size,
		// the view jumps to the page that now holds that channel. A page with no channels, the -1
		// from clearCheck, or picking the size already shown changes nothing.
		int pageIndex = mDeviceVideos.getCurrentPage();
		Channel[] channels = mDeviceVideos.getPageChannels(pageIndex);
		if (channels != null && channels.length != 0 && channels[0] != null) {
			Channel channel = channels[0];
			int oldRowCount = mDeviceVideos.getRowCount();
			int oldColumnCount = mDeviceVideos.getColumnCount();
			switch (checkedId) {
			case TAB_GRID_1:
				mDeviceVideos.setGridSize(1, 1);
				break;
			case TAB_GRID_4:
				mDeviceVideos.setGridSize(2, 2);
				break;
			case TAB_GRID_9:
				mDeviceVideos.setGridSize(3, 3);
				break;
			default:
				break;
			}
			int newRowCount = mDeviceVideos.getRowCount();
			int newColumnCount = mDeviceVideos.getColumnCount();
			if (newRowCount != oldRowCount || newColumnCount != oldColumnCount) {
				pageIndex = mDeviceVideos.channelToPage(channel.getIndex());
				mDeviceVideos.setCurrentPage(pageIndex);
			}
		}
	}
	
	/**
	 * 刷新网络流量
	 */
	void onUpdateNetworkStats() {
		// Stats are on unless the preference says otherwise. This method sets visibility directly
		// without touching mMenuFlag; hideMenu still hides the view because it checks visibility,
		// not the bit.
		boolean enableNetworkStats = mReadSP.getBoolean(getResources().getString(R.string.enable_network_stats), true);
		if (enableNetworkStats) {
			mAccount.setNetworkStatsCallback(new Account.NetworkStatsCallback() {

				@Override
				public void onNetworkStats(double txSpeed, final double rxSpeed) {
					// Only the receive speed is shown; txSpeed is ignored. post applies the value
					// on the UI thread.
					mNetworkStats.post(new Runnable() {
						
						@Override
						public void run() {
							mNetworkStats.setRxSpeed(rxSpeed);
						}
					});
					
				}
			});
			mNetworkStats.setVisibility(View.VISIBLE);
		} else {
			mAccount.setNetworkStatsCallback(null);
			mNetworkStats.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置设备分屏和对应通道的视频播放
	 * @param deviceSn 设备SN
	 * @param channelIndex 通道项
	 * @param playbackTime 回放时间
	 * @param rowCount 分屏行数
	 * @param columnCount 分屏列数
	 * @param delayedTime 延时时间
	 */
	void setDeviceVideo(String deviceSn, int channelIndex, final long playbackTime, int rowCount, int columnCount, int delayedTime) {
		// Does nothing when the account has no devices. Otherwise it sets the device, then the
		// grid, then the page, in that order, because channelToPage and isValidePage depend on the
		// device and grid already set.
		Device selectedDevice = null;
		List<Device> deviceList = mAccount.getDevices(Account.ORDER_BY_DESCENDING);
		if (deviceList != null && !deviceList.isEmpty()) {
			for (Device device : deviceList) {
				// The match ignores case. A null serial never matches, so the first device in the
				// list is used.
				if (device.getDeviceSn().equalsIgnoreCase(deviceSn)) {
					selectedDevice = device;
					break;
				}
			}
			if (selectedDevice == null) {
				selectedDevice = deviceList.get(0); // 默认显示第一个设备
			}
			mDeviceVideos.setDevice(selectedDevice);
			mDeviceVideos.setGridSize(rowCount, columnCount);
			int pageIndex = mDeviceVideos.channelToPage(channelIndex);
			// If the page is invalid, the zero channel's index is used as the page index when the
			// device has a zero channel; otherwise page 0 is used.
			if (!mDeviceVideos.isValidePage(pageIndex)) {
				if (selectedDevice.getZeroChannel() == null) {
					pageIndex = 0;
				} else {
					pageIndex = selectedDevice.getZeroChannel().getIndex();
				}
			}
			final int delayedPageIndex = pageIndex;
			// Playback starts only on a 1x1 grid with a positive time. For example, a playback
			// time with a 2x2 grid still opens the page as live video.
			if (playbackTime > 0 && 1 == rowCount && 1 == columnCount) {
				if (delayedTime <= 0) {
					mDeviceVideos.setCurrentPage(pageIndex, playbackTime);
				} else {
					// delayedPageIndex is a final copy of pageIndex that the runnable can capture;
					// the post runs on the grid view's UI thread after the delay.
					mDeviceVideos.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mDeviceVideos.setCurrentPage(delayedPageIndex, playbackTime);
						}
					}, delayedTime);
				}
			} else {
				if (delayedTime <= 0) {
					mDeviceVideos.setCurrentPage(pageIndex);
				} else {
					mDeviceVideos.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mDeviceVideos.setCurrentPage(delayedPageIndex);
						}
					}, delayedTime);
				}
			}
		}
	}
	
	/**
	 * 显示进入菜单
	 */
	void showMenu(int flag) {
		// Pushes the hide deadline, then works out whether the grid is 1x1 and whether the current
		// page has exactly one channel slot. Each requested bit whose condition holds is added to
		// mMenuFlag, even if its view is already visible; its slide-in animation runs only when
		// the view was gone. Bits whose conditions fail stay clear. For example, showMenu(15) with
		// a device on a 2x2 grid while unlocked sets 1|4|8 = 13 and leaves out the bottom bar.
		mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
		Device device = mDeviceVideos.getDevice();
		boolean singleGridFlag = false;
		int gridRowCount = mDeviceVideos.getRowCount();
		int gridColumnCount = mDeviceVideos.getColumnCount();
		if (1 == gridRowCount && 1 == gridColumnCount) {
			singleGridFlag = true;
		}
		boolean singleChannelFlag = false;
		Channel singleChannel = null;
		Channel[] channels = mDeviceVideos.getPageChannels(mDeviceVideos.getCurrentPage());
		// singleChannelFlag means the page has exactly one slot; that slot may still be null,
		// which the bottom bar and sound checks test separately.
		if (channels != null && 1 == channels.length) {
			singleChannelFlag = true;
			singleChannel = channels[0];
		}
		if ((flag & MENU_FLAG_TITLE) != 0 && device != null) {
			if (mTitleMenu.getVisibility() == View.GONE) {
				mTitleMenu.mLeftText0.setText(device.getName());
				Animation slideInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
				mTitleMenu.startAnimation(slideInTop);
				mTitleMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_TITLE;
		}
		if ((flag & MENU_FLAG_TAB_GRID) != 0 && !mLockFlag) {
			if (mTabGridGroup.getVisibility() == View.GONE) {
				if (1 == gridRowCount && 1 == gridColumnCount) {
					mTabGrid1.setSelected(true);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(false);
				} else if (2 == gridRowCount && 2 == gridColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(true);
					mTabGrid9.setSelected(false);
				} else if (3 == gridRowCount && 3 == gridColumnCount) {
					mTabGrid1.setSelected(false);
					mTabGrid4.setSelected(false);
					mTabGrid9.setSelected(true);
				}
				Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				mTabGridGroup.startAnimation(slideInRight);
				mTabGridGroup.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_TAB_GRID;
		}
		if ((flag & MENU_FLAG_NETWORK_STATS) != 0) {
			if (mNetworkStats.getVisibility() == View.GONE) {
				Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
				mNetworkStats.startAnimation(slideInLeft);
				mNetworkStats.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_NETWORK_STATS;
		}
		if ((flag & MENU_FLAG_BOTTOM) != 0 && singleGridFlag && singleChannelFlag && singleChannel != null) {
			if (mBottomMenu.getVisibility() == View.GONE) {
				mBottomMenu.setChannel(singleChannel);
				mBottomMenu.updateState(null);
				int videoType = mReadSP.getInt(getResources().getString(R.string.video_type), 20);
				switch (videoType) {
				case 10:
					mBottomMenu.mVideoType.setText(R.string.video_type_hd);
					break;
				case 20:
					mBottomMenu.mVideoType.setText(R.string.video_type_balanced);
					break;
				case 30:
					mBottomMenu.mVideoType.setText(R.string.video_type_smooth);
					break;
				default:
					mBottomMenu.mVideoType.setText(R.string.video_type_very_smooth);
					break;
				}
				Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
				mBottomMenu.startAnimation(slideInBottom);
				mBottomMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_BOTTOM;
		}
		if ((flag & MENU_FLAG_OPERATION) != 0 && device != null) {
			if (mOperationMenu.getVisibility() == View.GONE) {
				// The talkback button mirrors the device's current talkback state each time the
				// panel opens.
				mOperationMenu.mTalkback.setSelected(device.isTalkbacking());
				// 云台控制
				if (singleGridFlag && singleChannelFlag 
						&& singleChannel != null && !singleChannel.isZeroChannel() 
						&& singleChannel.isVideoPreviewing()) {
					mOperationMenu.mPtzControl.setSelected(false);
					mOperationMenu.mPtzControl.setVisibility(View.VISIBLE);
				} else {
					mOperationMenu.mPtzControl.setVisibility(View.GONE);
				}
				
				// 截屏
				boolean showSnapshot = false;
				if (channels != null) {
					for (Channel channel : channels) {
						// The snapshot button appears if any channel on the page has the bit of
						// value 4 set in its video state.
						if (null != channel && (channel.getVideoState() & 4) != 0) {
							showSnapshot = true;
							break;
						}
					}
				}
				if (showSnapshot) {
					mOperationMenu.mSnapshot.setSelected(false);
					mOperationMenu.mSnapshot.setVisibility(View.VISIBLE);
				} else {
					mOperationMenu.mSnapshot.setVisibility(View.GONE);
				}
				
				// 声音
				if (singleGridFlag && singleChannelFlag
						&& singleChannel != null && !singleChannel.isZeroChannel()) {
					boolean enableSound = mReadSP.getBoolean(getResources().getString(R.string.enable_sound), true);
					mOperationMenu.mSound.setSelected(enableSound);
					mOperationMenu.mSound.setVisibility(View.VISIBLE);
				} else {
					mOperationMenu.mSound.setVisibility(View.GONE);
				}
				
				// 全屏/真实比例
				int videoScale = mReadSP.getInt(getResources().getString(R.string.video_scale), SingleVideoView.VIDEO_SCALE_ORIGINAL);
				// The scale button is marked for any stored scale other than original.
				mOperationMenu.mFullScale.setSelected(SingleVideoView.VIDEO_SCALE_ORIGINAL != videoScale);
				
				
				Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				mOperationMenu.startAnimation(slideInRight);
				mOperationMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_OPERATION;
		}
		if ((flag & MENU_FLAG_DEVICE_NAME) != 0) {
			if (mDeviceNameMenu.getVisibility() == View.GONE) {
				if (device != null) {
					mDeviceNameMenu.setSelectedDevice(device.getDeviceSn());
					mDeviceNameMenu.scrollToDevice(device.getDeviceSn());
				}
				Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				mDeviceNameMenu.startAnimation(slideInRight);
				mDeviceNameMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_DEVICE_NAME;
		}
		if ((flag & MENU_FLAG_VIDEO_TYPE) != 0) {
			if (mVideoTypeMenu.getVisibility() == View.GONE) {
				// A stored code other than 10, 20 or 30 leaves all three marks as they were.
				int videoType = mReadSP.getInt(getResources().getString(R.string.video_type), 20);
				switch (videoType) {
				case 10:
					mVideoTypeMenu.mVideoTypeHD.setSelected(true);
					mVideoTypeMenu.mVideoTypeBalanced.setSelected(false);
					mVideoTypeMenu.mVideoTypeSmooth.setSelected(false);
					break;
				case 20:
					mVideoTypeMenu.mVideoTypeHD.setSelected(false);
					mVideoTypeMenu.mVideoTypeBalanced.setSelected(true);
					mVideoTypeMenu.mVideoTypeSmooth.setSelected(false);
					break;
				case 30:
					mVideoTypeMenu.mVideoTypeHD.setSelected(false);
					mVideoTypeMenu.mVideoTypeBalanced.setSelected(false);
					mVideoTypeMenu.mVideoTypeSmooth.setSelected(true);
					break;
				default:
					break;
				}
				Animation slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				mVideoTypeMenu.startAnimation(slideInRight);
				mVideoTypeMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_VIDEO_TYPE;
		}
		if ((flag & MENU_FLAG_PTZ_CONTROL) != 0) {
			if (mPtzControlMenu.getVisibility() == View.GONE) {
				Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
				mPtzControlMenu.startAnimation(slideInBottom);
				mPtzControlMenu.setVisibility(View.VISIBLE);
			}
			mMenuFlag |= MENU_FLAG_PTZ_CONTROL;
		}
	}
	
	/**
	 * 隐藏菜单
	 */
	void hideMenu(int flag) {
		// Mirrors showMenu: each requested view slides out only if it is visible, and its bit is
		// cleared either way, so repeated calls do no harm.
		if ((flag & MENU_FLAG_TITLE) != 0) {
			if (mTitleMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
				mTitleMenu.startAnimation(slideOutTop);
				mTitleMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_TITLE;
		}
		if ((flag & MENU_FLAG_TAB_GRID) != 0) {
			if (mTabGridGroup.getVisibility() == View.VISIBLE) {
				Animation slideOutRight =AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				mTabGridGroup.startAnimation(slideOutRight);
				mTabGridGroup.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_TAB_GRID;
		}
		if ((flag & MENU_FLAG_NETWORK_STATS) != 0) {
			if (mNetworkStats.getVisibility() == View.VISIBLE) {
				Animation slideOutLeft =AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
				mNetworkStats.startAnimation(slideOutLeft);
				mNetworkStats.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_NETWORK_STATS;
		}
		if ((flag & MENU_FLAG_BOTTOM) != 0) {
			if (mBottomMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutBottom =AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				mBottomMenu.startAnimation(slideOutBottom);
				mBottomMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_BOTTOM;
		}
		if ((flag & MENU_FLAG_OPERATION) != 0) {
			if (mOperationMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutRight =AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				mOperationMenu.startAnimation(slideOutRight);
				mOperationMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_OPERATION;
		}
		if ((flag & MENU_FLAG_DEVICE_NAME) != 0) {
			if (mDeviceNameMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutRight =AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				mDeviceNameMenu.startAnimation(slideOutRight);
				mDeviceNameMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_DEVICE_NAME;
		}
		if ((flag & MENU_FLAG_VIDEO_TYPE) != 0) {
			if (mVideoTypeMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutRight =AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
				mVideoTypeMenu.startAnimation(slideOutRight);
				mVideoTypeMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_VIDEO_TYPE;
		}
		if ((flag & MENU_FLAG_PTZ_CONTROL) != 0) {
			if (mPtzControlMenu.getVisibility() == View.VISIBLE) {
				Animation slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
				mPtzControlMenu.startAnimation(slideOutBottom);
				mPtzControlMenu.setVisibility(View.GONE);
			}
			mMenuFlag &= ~MENU_FLAG_PTZ_CONTROL;
		}
	}
	
	/**
	 * Runs on the timer pool thread every 2 s. Once the deadline has passed, it posts hideMenu for
	 * levels 1 and 2 to the UI thread through the title view. It keeps posting on every run until
	 * a touch moves the deadline, but hideMenu does nothing for views already gone. For example,
	 * if runs fall at 2, 4, 6, 8 and 10 s after a touch, the menus hide at the 10 s run.
	 */
	class OnHideMenu implements Runnable {

		@Override
		public void run() {
			if (mHideMenuTime < System.nanoTime()) {
				mTitleMenu.post(new Runnable() {

					@Override
					public void run() {
						hideMenu(MENU_FLAG_LEVEL_1 | MENU_FLAG_LEVEL_2);
					}
				});
			}
		}
	}
}
