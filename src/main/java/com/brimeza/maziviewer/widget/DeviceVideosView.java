/*
 * Shows one device's channels as pages of a grid of up to 3x3 video panes, flipping between two
 * MultipleVideosView children of a ViewSwitcher. setDevice loads the channel list and setGridSize
 * fixes the rows and columns; then setCurrentPage, showNextPage or showPreviousPage clear the
 * panes on screen, fill the hidden child with the page's channels and flip to it. Touches go first
 * to DeviceTouch, which handles pinch zoom and drag on a single pane. Events it does not consume
 * go to a GestureDetector, whose DeviceGestureListener turns them into page flings, grid changes
 * on double tap and clicks. The grid size, page index, gesture flags and current gesture action
 * are shared by all these paths, and no page can be shown until a device and a grid size have both
 * been set.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.util.Log;

import java.util.List;

/**
 * Gesture flags start at GUESTURE_FLAG_NONE, so the view reacts to no gesture until
 * setGuestureFlag enables some; the view is also its own touch listener.
 */
public class DeviceVideosView extends FrameLayout{
    // 手势操作类型
    public enum GUESTURE_ACTION {
        DEFAULT, // 默认状态
        ZOOM_AND_DRAG, // 缩放拖动
        PREVIOUS_PAGE, // 上一页
        NEXT_PAGE, // 下一页
        CHANGE_GRID, // 切换窗格
        CLICK, // 单击
    };
    
	// 无手势操作
	public static final int GUESTURE_FLAG_NONE = 0x0000;
	// 缩放拖动
	public static final int GUESTURE_FLAG_ZOOM_AND_DRAG = 0x0001;
	// 上页
	public static final int GUESTURE_FLAG_PREVIOUS_PAGE = 0x0002;
	// 下页
	public static final int GUESTURE_FLAG_NEXT_PAGE = 0x0004;
	// 切换窗格
	public static final int GUESTURE_FLAG_CHANGE_GRID = 0x0008;
	// 单击
	public static final int GUESTURE_FLAG_CLICK = 0x0010;
	// 所有手势操作
	public static final int GUESTURE_FLAG_ALL = 0x001F;
    
    // Time in nanoseconds the page number stays visible
    static final long HIDE_PAGES_DELAY_TIME = 1800000000L;
    
    // Message delay time
    static final int HIDE_PAGES_MESSAGE_DELAY_TIME = 2000;
    
    // Fling to change pages threshold.
    static final float FLING_VELOCITY_THRESHOLD = 100.0F;
    
    // default threshold value of fling to change pages.
    static final int MIN_FLING_THRESHOLD = 50;
    
    // threshold value of fling to change pages.
    int mFlingThreshold = MIN_FLING_THRESHOLD;
    
    // 隐藏页码时间
    long mHidePagesTime = 0;
    
    // 设备
    Device mDevice = null;
    
    // 通道列表
    List<Channel> mChannelList = null;
    
    // 行数,页码时有效
    int mRowCount = 0;
    
    // 列数,页码时有效
    int mColumnCount = 0;
    
    /**
     * Multi-pane grid remembered when the view switches to a single pane; a double tap on a single
     * pane restores it. It starts at 2x2, so the first restore from 1x1 gives a 2x2 grid.
     */
    int mLastRowCount = 2;
    
    int mLastColumnCount = 2;
    
    // 页码
    int mPageIndex = 0;
    
    // 状态监听器
    OnDeviceListener mOnDeviceListener = null;
    
    // 视频流类型
    int mVideoType = 40;
    
    // 视频缩放类型
    int mVideoScale = 0;
    
    // 是否播放声音
    boolean mEnableSound = false;
    
    // 手势标志
    int mGuestureFlag = GUESTURE_FLAG_NONE;
    
    // 手势
    GUESTURE_ACTION mGuestureAction = GUESTURE_ACTION.DEFAULT;
    
    /**
     * Receives every touch event that DeviceTouch does not consume.
     */
    GestureDetector mGestureDetector = null;
    
	/**
	 * Its two children are cast to MultipleVideosView wherever they are used; one is on screen
	 * while the other is filled for the next page.
	 */
	ViewSwitcher mViewSwitcher;
	
	/**
	 * Page label of the form "current/total", shown on each page change and later faded out.
	 */
	TextView mPages;
	/**
	 * One shared animation; each delayed hide sets a fresh listener on it before it ends.
	 */
	Animation mFadeOut;
	
	// 滑入动画
	Animation mSlideInRight;
	/**
	 * Previous page slides in from the left while the old one slides out to the right; next page
	 * uses the opposite pair.
	 */
	Animation mSlideInLeft;
	// 滑出动画
	Animation mSlideOutLeft;
	Animation mSlideOutRight;
	
    static final String TAG = DeviceVideosView.class.getSimpleName();
    
    public DeviceVideosView(Context context) {
		super(context);
		
		init(context);
	}
	
    public DeviceVideosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        init(context);
    }

    /**
     * In the layout editor this returns before inflating, so none of the view fields are set
     * there. The layout is inflated into this view itself.
     */
    void init(Context context) {
    	if(isInEditMode())
    		return;
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View view = inflater.inflate(R.layout.widget_device_videos, this);
    	mViewSwitcher = (ViewSwitcher)view.findViewById(R.id.view_switcher);
    	mPages = (TextView)view.findViewById(R.id.pages);
    	mPages.setVisibility(View.GONE);
    	// The detector is created before the touch listener that feeds it is installed.
    	mGestureDetector = new GestureDetector(context, new DeviceGestureListener());
    	setOnTouchListener(new DeviceTouch());
    	mSlideInRight = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
    	mSlideInLeft = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
    	mSlideOutLeft = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
    	mSlideOutRight = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
    	// 淡出
    	mFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
    }
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Fling distance is one sixteenth of the width, but never under 50 px: a width of 1080
		// gives 67, and a width of 640 gives 40, which is raised to 50.
		mFlingThreshold = Math.max(w / 16, MIN_FLING_THRESHOLD);
		Log.v(TAG, "onSizeChanged(" + w + ", " + h + "), mFlingThreshold=" + mFlingThreshold);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
     * 设置窗格中视频的缩放类型. <br/> 
     *
     */
    public void setVideoScale(int videoScale) {
		// Only 0 is kept as given; any other value is stored as 1. The value reaches the panes on
		// screen at once, and later pages get it in onPrepareNextView.
		switch (videoScale) {
		case 0:
			mVideoScale = videoScale;
			break;

		default:
			mVideoScale = 1;
			break;
		}
		
		// Null until a grid size is set, so the loop is skipped in that case.
		SingleVideoView[] videoViews = getCurrentPageVideoViews();
		if(videoViews != null){
	    	for(SingleVideoView v : videoViews){
	    		if(v != null){
	    			v.setVideoScale(mVideoScale);
	    		}
	    	}
		}
    }

    /**
     * 设置视频流类型. <br/> 
     * 
     * 仅在单窗格时有效
     * 
     */
    public void setVideoType(int videoType) {
    	// Values 10, 20 and 30 are kept and anything else becomes 40. Only a single-pane page uses
    	// this value; multi-pane pages always start their panes with 40.
    	int prev = mVideoType;
		switch (videoType) {
		case 10:
			mVideoType = videoType;
			break;
			
		case 20:
			mVideoType = videoType;
			break;
			
		case 30:
			mVideoType = videoType;
			break;
			
		default:
			mVideoType = 40;
			break;
		}
		// The current page is rebuilt only when the stored value really changed. If the page is
		// not valid, setCurrentPage returns false, and the new type just waits for the next page
		// change.
		if(prev != mVideoType)
			setCurrentPage(getCurrentPage());
    }
    
    /**
     * 设置音频开关
     *
     */
    public void setSound(boolean enable)
    {
    	// Sound is switched at once only when the current page is a single pane holding a channel.
    	// Otherwise the flag is only stored, and onVideoStarted applies it to the next single-pane
    	// video.
    	mEnableSound = enable;
    	Channel[] channels = getPageChannels(getCurrentPage());
    	if(channels != null && 1 == channels.length){
    		if(channels[0] != null && 1 == mRowCount * mColumnCount){
    			channels[0].setSound(mEnableSound);
    		}
    	}
    }
    
    /**
     * 设置设备
     *
     */
    public void setDevice(Device device)
    {
    	// The panes on screen drop their channels and listeners before the old device is unhooked
    	// and all its streams are stopped.
    	onRecycleCurrentView();
    	
    	if(mDevice != null){
    		mDevice.setConnectionStateCallback(null, null);
    		mDevice.stopAll();
    	}
    		
    	mDevice = device;
    	if(mDevice == null){
    		mChannelList = null;
    		Log.v(TAG, "设置设备null");
    	}
    	else{
    		// The zero channel, if any, is not in this list; getPageChannels and channelToPage
    		// treat it as one extra channel after the last listed one.
    		mChannelList = mDevice.getAllChannels();
    		Log.v(TAG, "设置设备" + mDevice.getDeviceSn());
    		mDevice.setConnectionStateCallback(new Device.OnConnectionStateCallback() {
				
				@Override
				public void onConnectionStateChanged(final int state, Object tag) {
					// The connection callback may arrive off the UI thread, so the listener call
					// is posted to the view. A state posted before another device was set is
					// dropped when it runs.
					post(new Runnable() {
						
						@Override
						public void run() {
							if(mOnDeviceListener != null && device == mDevice){
								mOnDeviceListener.onDeviceStateChanged(device, state);
							}
						}
					});
				}
			}, null);
    	}
    	
		if(mOnDeviceListener != null){
			mOnDeviceListener.onDeviceChanged(mDevice);
		}
    	
    	// Only the page and gesture are reset; the row and column counts keep their old values,
    	// and nothing is shown until setCurrentPage is called.
    	mPageIndex = 0;
    	mGuestureAction = GUESTURE_ACTION.DEFAULT;
    }
    
    public Device getDevice() {
    	return mDevice;
    }
    
    /**
     * 设置网格大小
     * 
     */
    public boolean setGridSize(int rowCount, int columnCount) {
    	// Fails with no device, or when either count is outside 1..3. A device with a zero channel
    	// is forced to 1x1 whatever is asked. The grid is only stored here; the caller must show a
    	// page afterwards.
    	boolean result = true;
    	int prevRowCount;
    	int prevColumnCount;
    	if(mDevice == null || mChannelList == null || rowCount <= 0 || rowCount > 3 || columnCount <= 0 || columnCount > 3)
    		result = false;
    	else{
    		prevRowCount = mRowCount;
    		prevColumnCount = mColumnCount;
    		if(mDevice.getZeroChannel() == null){
        		// The old grid is remembered only if it had more than one pane, so going from 1x1
        		// to 1x1 keeps the earlier 2x2 or 3x3 for the next restore.
        		if(mRowCount > 1 || mColumnCount > 1){
        			mLastRowCount = mRowCount;
        			mLastColumnCount = mColumnCount;
        		}
        		mRowCount = rowCount;
        		mColumnCount = columnCount;
        	}
        	else{
        		// 零通道模式仅一个窗
        		mRowCount = 1;
        		mColumnCount = 1;
        	}
    		
    		if(mOnDeviceListener != null){
    			// The listener hears only a real change; asking again for the same size reports
    			// nothing.
    			if(prevRowCount != mRowCount || prevColumnCount != mColumnCount)
    				mOnDeviceListener.onGridSizeChanged(mRowCount, mColumnCount);
    		}
    		
    		mGuestureAction = GUESTURE_ACTION.DEFAULT;
    	}
    	return result;
    }
    
    /**
     * 设置设备监听器
     * 
     */
    public void setOnDeviceListener(OnDeviceListener l) {
    	mOnDeviceListener = l;
    }
    
    /**
     * 设置手势标志
     * 
     * @param flag GUESTURE_FLAG_* 的组合
     */
    public void setGuestureFlag(int flag) {
    	mGuestureFlag = flag;
    	
    	if((mGuestureFlag & GUESTURE_FLAG_ALL) == 0)
    		setLongClickable(false);
    	else
    		setLongClickable(true);
    }
    
    /**
     * 获取手势标志
     * 
     * @return GUESTURE_FLAG_* 的组合
     */
    public int getGuestureFlag() {
    	return mGuestureFlag;
    }
    
    /**
     * 获取行数,页码时有效,否则返回0
     */
    public int getRowCount() {
    	return mRowCount;
    }
    
    /**
     * 获取列数,页码时有效,否则返回0
     */
    public int getColumnCount() {
    	return mColumnCount;
    }
    
    /**
     * 获取页数
     */
    public int getPageCount() {
    	// The result is the channel count divided by the panes per page, rounded up, plus one page
    	// for a zero channel. For example, 10 channels on 2x2 give 3 pages; 10 channels plus a
    	// zero channel on 1x1 give 11. It is 0 before a device and a grid are set.
    	int count = 0;
    	if(mDevice == null || mChannelList == null || mRowCount <= 0 || mColumnCount <= 0){}
    	else{
    		int channelCount = mChannelList.size();
    		int gridSize = mRowCount * mColumnCount;
        	count = channelCount / gridSize;
        	if(channelCount % gridSize != 0)
        		++count;
        	if(mDevice.getZeroChannel() != null)
        		++count;
    	}
    	return count;
    }
    
    /**
     * 页码有效性
     * 
     * @return true 有效, false 无效
     */
    public boolean isValidePage(int pageIndex) {
    	// With no device or grid the page count is 0, so every index is invalid.
    	return pageIndex >= 0 && pageIndex < getPageCount();
    }
    
    /**
     * 获取某页通道列表
     */
    public Channel[] getPageChannels(int pageIndex) {
    	// The array always has one slot per pane. The slot just after the last listed channel gets
    	// the zero channel (null when there is none), and later slots stay null. For example, 5
    	// channels on 2x2, page 1, gives channel 4, the zero channel, null, null.
    	if(isValidePage(pageIndex) == false) 
    		return null;
    	
    	int channelCount = mChannelList.size();
    	int gridSize = mRowCount * mColumnCount;
    	Channel[] channels = new Channel[gridSize];
    	// The loop bound lets channelIndex reach channelCount exactly once, for the zero-channel
    	// slot.
    	for(int i = 0, channelIndex = pageIndex * gridSize;i < gridSize && channelIndex <= channelCount;++i, ++channelIndex){
    		if(channelIndex < channelCount){
    			channels[i] = mChannelList.get(channelIndex);
    		}
    		else if(channelIndex == channelCount){
    			channels[i] = mDevice.getZeroChannel();
    		}
    	}
    	return channels;
    }
    
    /**
     * 获取当前页的视频窗列表
     * 
     * @return 视频窗列表
     */
    public SingleVideoView[] getCurrentPageVideoViews(){
    	// Panes of the child on screen, in row-major order; entries are null where
    	// MultipleVideosView has no pane. Returns null before a grid is set.
    	SingleVideoView[] videoViews = null;
    	int gridSize = mRowCount * mColumnCount;
    	if(gridSize == 0) 
			return videoViews;
    	MultipleVideosView multipleVideosView = (MultipleVideosView)mViewSwitcher.getCurrentView();
    	videoViews = new SingleVideoView[gridSize];
    	for(int i = 0, index = 0;i < mRowCount;++i){
    		for(int j = 0;j < mColumnCount;++j, ++index){
    			videoViews[index] = multipleVideosView.getVideoView(i, j);
    		}
    	}
    	return videoViews;
    }
    
    /**
     * 通道页码
     * 
     * @return -1 表示通道位置无效
     */
    public int channelToPage(int channelIndex) {
    	// The zero channel counts as index channelCount, matching getPageChannels. With 8
    	// channels, a zero channel and 1x1, index 8 maps to page 8 and index 9 to -1; on 2x2,
    	// index 5 maps to page 1.
    	int pageIndex = -1;
    	if(channelIndex >= 0 && mDevice != null && mChannelList != null && mRowCount > 0 && mColumnCount > 0){
    		int channelCount = mChannelList.size();
    		if(mDevice.getZeroChannel() != null)
    			++channelCount;
    		if(channelIndex < channelCount){
    			int gridSize = mRowCount * mColumnCount;
        		pageIndex = channelIndex / gridSize;
    		}
    	}
    	return pageIndex;
    }
    
    /**
     * 设置当前页
     * 
     * @param startTime 视频开始时间
     * @return true 成功, false 失败
     */
    public boolean setCurrentPage(int pageIndex, long startTime){
    	// Short-circuit order matters: the index is checked, the panes on screen are cleared, and
    	// the hidden child is filled. The switcher flips only if all three succeed, so an invalid
    	// page leaves the screen untouched.
    	boolean result = false;
    	if(isValidePage(pageIndex) &&
    			onRecycleCurrentView() && 
    			onPrepareNextView(getPageChannels(pageIndex), startTime))
    	{
        	mViewSwitcher.setInAnimation(getContext(), R.anim.fade_in);
        	mViewSwitcher.setOutAnimation(getContext(), R.anim.fade_out);
        	// With two children, showNext always lands on the child getNextView returned, so the
        	// prepared panes are the ones shown.
        	mViewSwitcher.showNext();
        	mPageIndex = pageIndex;
        	
        	// Pages are 1-based in the label: index 2 of 5 shows "3/5".
        	String text = String.valueOf(mPageIndex + 1) + "/" + getPageCount();
        	mPages.setText(text);
        	mPages.setVisibility(View.VISIBLE);
        	// The deadline is 1.8 s in nanoseconds, and the check runs 2 s later. Each page change
        	// moves the deadline, so only the runnable from the latest change hides the label. For
        	// example, after changes at 0 s and 1 s, the check at 2 s sees a deadline of 2.8 s and
        	// does nothing; the check at 3 s fades the label.
        	mHidePagesTime = System.nanoTime() + HIDE_PAGES_DELAY_TIME;
        	mPages.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mHidePagesTime <= System.nanoTime()){
						mPages.startAnimation(mFadeOut);
						// The label is set to GONE only when the fade ends, so it stays laid out
						// while it fades.
						mFadeOut.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mPages.setVisibility(View.GONE);
							}
						});
					}
				}
			}, HIDE_PAGES_MESSAGE_DELAY_TIME);
        	
        	Log.v(TAG, "setCurrentPage " + mPageIndex);
        	result = true;
    	}
    	return result;
    }
    
    /**
     * 设置当前页
     * 
     * @return true 成功, false 失败
     */
    public boolean setCurrentPage(int pageIndex){
    	// A start time of 0 is passed through to SingleVideoView.startVideo.
    	return setCurrentPage(pageIndex, 0);
    }
    
    /**
     * 获取当前页
     */
    public int getCurrentPage() {
    	return mPageIndex;
    }
    
    /**
     * 显示下一页
     * 
     * @return true 成功, false 失败
     */
    public boolean showNextPage() {
    	// Same steps as setCurrentPage, with slide animations and a start time of 0; it returns
    	// false on the last page because the next index is invalid.
    	boolean result = false;
    	int pageIndex = mPageIndex + 1;
    	if(isValidePage(pageIndex) &&
    			onRecycleCurrentView() && 
    			onPrepareNextView(getPageChannels(pageIndex), 0))
    	{
        	mViewSwitcher.setInAnimation(mSlideInRight);
        	mViewSwitcher.setOutAnimation(mSlideOutLeft);
        	mViewSwitcher.showNext();
        	mPageIndex = pageIndex;
        	
        	String text = String.valueOf(mPageIndex + 1) + "/" + getPageCount();
        	mPages.setText(text);
        	mPages.setVisibility(View.VISIBLE);
        	mHidePagesTime = System.nanoTime() + HIDE_PAGES_DELAY_TIME;
        	mPages.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mHidePagesTime <= System.nanoTime()){
						mPages.startAnimation(mFadeOut);
						mFadeOut.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mPages.setVisibility(View.GONE);
							}
						});
					}
				}
			}, HIDE_PAGES_MESSAGE_DELAY_TIME);
        	
        	Log.v(TAG, "showNextPage " + mPageIndex);
        	result = true;
    	}
    	return result;
    }
    
    /**
     * 显示上一页
     * 
     * @return true 成功, false 失败
     */
    public boolean showPreviousPage() {
    	boolean result = false;
    	int pageIndex = mPageIndex - 1;
    	if(isValidePage(pageIndex) &&
    			onRecycleCurrentView() && 
    			onPrepareNextView(getPageChannels(pageIndex), 0))
    	{
        	mViewSwitcher.setInAnimation(mSlideInLeft);
        	mViewSwitcher.setOutAnimation(mSlideOutRight);
        	// With two children, showPrevious also lands on the child just prepared by
        	// getNextView; only the slide direction differs from showNextPage.
        	mViewSwitcher.showPrevious();
        	mPageIndex = pageIndex;
        	
        	String text = String.valueOf(mPageIndex + 1) + "/" + getPageCount();
        	mPages.setText(text);
        	mPages.setVisibility(View.VISIBLE);
        	mHidePagesTime = System.nanoTime() + HIDE_PAGES_DELAY_TIME;
        	mPages.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mHidePagesTime <= System.nanoTime()){
						mPages.startAnimation(mFadeOut);
						mFadeOut.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								mPages.setVisibility(View.GONE);
							}
						});
					}
				}
			}, HIDE_PAGES_MESSAGE_DELAY_TIME);
        	
        	Log.v(TAG, "showPreviousPage " + mPageIndex);
        	result = true;
    	}
    	return result;
    }
    
    /**
     * 切换窗格
     * 
     * @param v 触摸视频
     * @param e 触摸事件
     * @return true 成功, false 失败
     */
    boolean onChangeGrid(SingleVideoView v, MotionEvent e){
    	// Three cases. On a multi-pane page, the grid becomes 1x1 on the tapped channel's page. On
    	// a single pane without a zero channel, the remembered grid returns on the page that holds
    	// the channel. With a zero channel, tapping it opens the channel picked from the touch
    	// point, and tapping any other channel returns to the zero channel. A pane without a
    	// channel, or an unmatched hit, leaves pageIndex at -1, so setCurrentPage fails.
    	boolean result = false;
    	if(v == null || e == null)
    		return result;
		Channel channel = v.getChannel();
		int pageIndex = -1;
		if(channel != null){
			int channelIndex = channel.getIndex();
			Channel zeroChannel = mDevice.getZeroChannel();
			// 单窗格
			if(1 == mRowCount * mColumnCount){
				if(zeroChannel == null){
					if(setGridSize(mLastRowCount, mLastColumnCount)){
						pageIndex = channelToPage(channelIndex);
					}
				}
				else{
					if(channel == zeroChannel){
						float width = v.getWidth();
						float height = v.getHeight();
						if(width > 0 && height > 0){
							// The touch point is turned into a fraction of the pane: for a pane at
							// left 0 and 1000 px wide, x = 250 gives 0.25.
							float xRatio = (e.getX() - v.getLeft()) / width;
							float yRatio = (e.getY() - v.getTop()) / height;
							channelIndex = zeroChannel.hitTest(xRatio, yRatio);
							pageIndex = channelToPage(channelIndex);
						}
					}
					else{
						pageIndex = channelToPage(zeroChannel.getIndex());
					}
				}
			}
			else{
				// With a zero channel, setGridSize also gives 1x1, so this still moves to that
				// channel's single page.
				if(setGridSize(1, 1)){
					pageIndex = channelToPage(channelIndex);
				}
			}
		}
		result = setCurrentPage(pageIndex);
		return result;
    }
    
    /**
     * Fills the hidden child: it sets its grid, then assigns channels to panes in row-major order,
     * with null past the array. Each pane gets the current scale and a cleared transform, so zoom
     * left from an earlier use of this child is gone. Video then starts, with mVideoType for one
     * pane and 40 otherwise. Returns false with no hidden child or no channels.
     */
    boolean onPrepareNextView(Channel[] channels, final long startTime){
		MultipleVideosView multipleVideosView = (MultipleVideosView)mViewSwitcher.getNextView();
		if(multipleVideosView == null || channels == null)
			return false;
    	
    	int gridSize = mRowCount * mColumnCount;
    	multipleVideosView.setGridSize(mRowCount, mColumnCount);
    	
    	for(int i = 0, channelIndex = 0;i < mRowCount;++i){
    		for(int j = 0;j < mColumnCount;++j, ++channelIndex){
    			SingleVideoView v = multipleVideosView.getVideoView(i, j);
    			if(v != null){
    				v.setChannel((channelIndex < channels.length) ? channels[channelIndex] : null);
    				v.setVideoScale(mVideoScale);
    				v.setVideoTransform(null);
    				v.startVideo(startTime, (1 == gridSize) ? mVideoType :  40);
    				v.setOnSingleVideoListener(new SingleVideoView.OnSingleVideoListener() {
						
						@Override
						public void onVideoStarted(SingleVideoView view, int width, int height) {
							// The grid size is read when the callback fires, not when the page was
							// prepared. Only a single pane gets sound; in a grid, every channel is
							// muted.
							Channel channel = view.getChannel();
							if(channel != null){
								// 单窗格(包括零通道)
								int gridSize = mRowCount * mColumnCount;
								if(1 == gridSize)
									channel.setSound(mEnableSound);
								else
									channel.setSound(false);
							}
						}
						
						@Override
						public void onSurfaceDestroyed(SingleVideoView view) {
							// Video stops with its surface and starts again when the surface
							// returns, using the start time captured for this page.
							view.stopVideo();
						}
						
						@Override
						public void onSurfaceCreated(SingleVideoView view) {
							int gridSize = mRowCount * mColumnCount;
							view.startVideo(startTime, (1 == gridSize) ? mVideoType :  40);
						}
					});
    			}
    		}
    	}
    	
		if(mOnDeviceListener != null){
			mOnDeviceListener.onChannelChanged(mDevice, channels);
		}
		
		return true;
    }
    
    /**
     * All nine positions of the 3x3 maximum are cleared whatever the current grid, so panes left
     * from a larger earlier grid lose their channels too. The listener is removed so a later
     * surface callback cannot restart video on a cleared pane.
     */
    boolean onRecycleCurrentView(){
    	MultipleVideosView multipleVideosView = (MultipleVideosView)mViewSwitcher.getCurrentView();
    	if(multipleVideosView != null){
        	for(int i = 0;i < 3;++i){
        		for(int j = 0;j < 3;++j){
        			SingleVideoView v = multipleVideosView.getVideoView(i, j);
        			if(v != null){
        				v.setOnSingleVideoListener(null);
        				v.setChannel(null);
        			}
        		}
        	}
        	return true;
    	}
    	return false;
    }
    
    class DeviceTouch implements OnTouchListener
    {
    	/**
    	 * The zoom may range from 0.8 to 10 during a pinch. On release it is pulled back to 6 if
    	 * above 6, and reset to none if at or below 1.
    	 */
    	static final float DEFAULT_ZOOM_FACTOR = 1.0f;
    	static final float MIN_ZOOM_FACTOR = 0.8f;
    	static final float MAX_ZOOM_FACTOR = 6.0f;
    	static final float LIMITED_ZOOM_FACTOR = 10.0f;
    	
    	// 缩放系数
    	float mZoomFactor = DEFAULT_ZOOM_FACTOR;
    	
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			int action = e.getActionMasked();
			switch(action){
			// A pinch starts only when zoom is enabled, no other gesture is active, the page is a
			// single pane and at least two fingers are down; the zoom count then restarts from 1.
			case MotionEvent.ACTION_POINTER_DOWN:
				if ((mGuestureFlag & GUESTURE_FLAG_ZOOM_AND_DRAG) != 0 &&
						GUESTURE_ACTION.DEFAULT == mGuestureAction &&
						1 == mRowCount && 1 == mColumnCount &&
						e.getPointerCount() >= 2) {
					mZoomFactor = DEFAULT_ZOOM_FACTOR;
					mGuestureAction = GUESTURE_ACTION.ZOOM_AND_DRAG;
					Log.v(TAG, "手势=" + mGuestureAction);
					if(mOnDeviceListener != null){
						mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
					}
				}
				break;
				
			// While zooming, moves are consumed here and never reach the gesture detector, so a
			// pinch cannot also count as a page fling.
			case MotionEvent.ACTION_MOVE:
				if(onZoomAndDrag(e))
					return true;
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// onRestore consumes the release only when it snapped the zoom back; otherwise the
				// detector still sees it.
				if(onRestore(e))
					return true;
				break;
			}
			return mGestureDetector.onTouchEvent(e);
		}
		
		/**
		 * Works on pane (0,0), the only pane of a single-pane page. It first moves the video by
		 * how far the fingers' centre point moved, then scales around the new centre by the change
		 * in finger spread.
		 */
		boolean onZoomAndDrag(MotionEvent e){
			boolean result = false;
			if ((mGuestureFlag & GUESTURE_FLAG_ZOOM_AND_DRAG) != 0 &&
					GUESTURE_ACTION.ZOOM_AND_DRAG == mGuestureAction) {
				MultipleVideosView multipleVideosView = (MultipleVideosView)mViewSwitcher.getCurrentView();
				SingleVideoView s = multipleVideosView.getVideoView(0, 0);
				Matrix transform = s.getVideoTransform(null);
				PointF currentPivot = new PointF();
				PointF lastPivot = new PointF();
				calcPivot(e, /*OUT*/currentPivot, /*OUT*/lastPivot);
				float deltaX = currentPivot.x - lastPivot.x;
				float deltaY = currentPivot.y - lastPivot.y;
				transform.postTranslate(deltaX, deltaY);
				Log.v(TAG, "Translate delta ( " + deltaX + ", " + deltaY + " )");
				
				// The accumulated zoom can go up to 10x during the gesture. At the limit, that
				// frame's scale step stops at the limit, so the transform keeps the tracked zoom.
				float scale = calcScale(e);
				// For example, at zoom 8 a step of 1.5 would give 12, so the zoom becomes 10 and
				// the step 1.25. At zoom 1 a step of 0.5 becomes 0.8.
				float factor = mZoomFactor * scale;
				if(factor > LIMITED_ZOOM_FACTOR)
				{
					factor = LIMITED_ZOOM_FACTOR;
					scale = factor / mZoomFactor;
				}
				else if(factor < MIN_ZOOM_FACTOR)
				{
					factor = MIN_ZOOM_FACTOR;
					scale = factor / mZoomFactor;
				}
				mZoomFactor = factor;
				transform.postScale(scale, scale, currentPivot.x, currentPivot.y);
				Log.v(TAG, "Scale=" + scale + ", pivot( " + currentPivot.x + ", " + currentPivot.y + " )");
				s.setVideoTransform(transform);
				
				mGuestureAction = GUESTURE_ACTION.ZOOM_AND_DRAG;
				Log.v(TAG, "手势=" + mGuestureAction);
				if(mOnDeviceListener != null){
					mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
				}
				result = true;
			}
			return result;
		}
		
		/**
		 * Returns true only when it changed the view. Between 1 and 6 the zoom is kept and the
		 * action stays ZOOM_AND_DRAG, so one-finger moves keep dragging, and flings and taps,
		 * which need DEFAULT, stay off until a double tap.
		 */
		boolean onRestore(MotionEvent e){
			boolean result = true;
			if ((mGuestureFlag & GUESTURE_FLAG_ZOOM_AND_DRAG) != 0 &&
					GUESTURE_ACTION.ZOOM_AND_DRAG == mGuestureAction) {
				MultipleVideosView multipleVideosView = (MultipleVideosView)mViewSwitcher.getCurrentView();
				SingleVideoView s = multipleVideosView.getVideoView(0, 0);
				if(mZoomFactor > MAX_ZOOM_FACTOR)
				{
					Matrix transform = s.getVideoTransform(null);
					// For example, at zoom 8 the step is 0.75, scaled around the release point.
					float scale = MAX_ZOOM_FACTOR / mZoomFactor;
					transform.postScale(scale, scale, e.getX(), e.getY());
					s.setVideoTransform(transform);
					mZoomFactor = MAX_ZOOM_FACTOR;
					mGuestureAction = GUESTURE_ACTION.ZOOM_AND_DRAG;
					Log.v(TAG, "手势=" + mGuestureAction);
					if(mOnDeviceListener != null){
						mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
					}
				}
				else if(mZoomFactor <= DEFAULT_ZOOM_FACTOR)
				{
					s.setVideoTransform(null);
					mZoomFactor = DEFAULT_ZOOM_FACTOR;
					mGuestureAction = GUESTURE_ACTION.DEFAULT;
					Log.v(TAG, "手势=" + mGuestureAction);
				}
				else
				{
					result = false;
				}
			}
			else{
				result = false;
			}
			return result;
		}
		
		/**
		 * Ratio of the current distance between the first two fingers to their distance at the
		 * oldest sample batched into this event: 100 px growing to 120 px gives 1.2. It stays 1
		 * with one finger, with no history, or when the old distance is under 1 px, which avoids
		 * dividing by almost zero.
		 */
		float calcScale(MotionEvent e){
			float scale = 1.0f;
			int historySize = e.getHistorySize();
			if(e.getPointerCount() >= 2 && historySize >= 1){
				float dx = e.getHistoricalX(0, 0) - e.getHistoricalX(1, 0);
				float dy = e.getHistoricalY(0, 0) - e.getHistoricalY(1, 0);
				double lastDistance = Math.sqrt(dx * dx + dy * dy);
				if(lastDistance < 1.0f){
					Log.d(TAG, "lastDistance=" + lastDistance);
				}
				else{
					dx = e.getX(0) - e.getX(1);
					dy = e.getY(0) - e.getY(1);
					double currentDistance = Math.sqrt(dx * dx + dy * dy);
					scale = (float)(currentDistance / lastDistance);
				}
			}
			return scale;
		}
		
		/**
		 * Both points are averages over all fingers, now and at the oldest batched sample. Fingers
		 * at (100,100) and (300,300) give (200,200). Without history both points are the same, so
		 * the drag step is zero.
		 */
		void calcPivot(MotionEvent e, PointF currentPivot, PointF lastPivot){
			currentPivot.x = 0;
			currentPivot.y = 0;
			int pointerCount = e.getPointerCount();
			for(int i = 0;i < pointerCount;++i){
				currentPivot.x += e.getX(i);
				currentPivot.y += e.getY(i);
			}
			currentPivot.x /= pointerCount;
			currentPivot.y /= pointerCount;
			if(e.getHistorySize() >= 1){
				lastPivot.x = 0;
				lastPivot.y = 0;
				for(int i = 0;i < pointerCount;++i){
					lastPivot.x += e.getHistoricalX(i, 0);
					lastPivot.y += e.getHistoricalY(i, 0);
				}
				lastPivot.x /= pointerCount;
				lastPivot.y /= pointerCount;
			}
			else{
				lastPivot.set(currentPivot);
			}
		}
    }
    
    /**
     * Each action is set, reported to the listener and reset to DEFAULT at once, so the listener
     * sees it only during that call.
     */
    class DeviceGestureListener extends GestureDetector.SimpleOnGestureListener{
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = true;
			if(GUESTURE_ACTION.DEFAULT == mGuestureAction && 
					Math.abs(velocityX) >= FLING_VELOCITY_THRESHOLD){
				if((mGuestureFlag & GUESTURE_FLAG_NEXT_PAGE) != 0 &&
    					(e1.getX() - e2.getX()) >= mFlingThreshold){
					if(showNextPage()){
						mGuestureAction = GUESTURE_ACTION.NEXT_PAGE;
						Log.v(TAG, "手势=" + mGuestureAction);
						if(mOnDeviceListener != null){
							mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
						}
						mGuestureAction = GUESTURE_ACTION.DEFAULT;
						return result;
					}
    			}
    			else if((mGuestureFlag & GUESTURE_FLAG_PREVIOUS_PAGE) != 0 &&
    					(e1.getX() - e2.getX()) <= -mFlingThreshold &&
    					showPreviousPage()){
					mGuestureAction = GUESTURE_ACTION.PREVIOUS_PAGE;
					Log.v(TAG, "手势=" + mGuestureAction);
					if(mOnDeviceListener != null){
						mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
					}
					mGuestureAction = GUESTURE_ACTION.DEFAULT;
					return result;
    			}
			}
			// Reached when no page changed, including when the next-page test matched but
			// showNextPage failed.
			result = super.onFling(e1, e2, velocityX, velocityY);
			return result;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean result = true;
			MultipleVideosView multipleVideosView = (MultipleVideosView)mViewSwitcher.getCurrentView();
			for(int i = 0;i < mRowCount;++i){
				for(int j = 0;j < mColumnCount;++j){
					SingleVideoView v = multipleVideosView.getVideoView(i, j);
					if(v != null){
						RectF rc = new RectF(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						if(rc.contains(e.getX(), e.getY())){
							// 双击切换窗格
							if((mGuestureFlag & GUESTURE_FLAG_CHANGE_GRID) != 0 &&
									GUESTURE_ACTION.DEFAULT == mGuestureAction){
								if(onChangeGrid(v, e)){
									mGuestureAction = GUESTURE_ACTION.CHANGE_GRID;
									Log.v(TAG, "手势=" + mGuestureAction);
									if(mOnDeviceListener != null){
										mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
									}
									mGuestureAction = GUESTURE_ACTION.DEFAULT;
									return result;
								}
							}
							// 双击恢复缩放
							else if ((mGuestureFlag & GUESTURE_FLAG_ZOOM_AND_DRAG) != 0 &&
									GUESTURE_ACTION.ZOOM_AND_DRAG == mGuestureAction) {
								v.setVideoTransform(null);
								Log.v(TAG, "手势=" + mGuestureAction);
								if(mOnDeviceListener != null){
									mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
								}
								mGuestureAction = GUESTURE_ACTION.DEFAULT;
								return result;
							}
						}
					}
				}
			}
			result = super.onDoubleTap(e);
			return result;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean result = true;
			if((mGuestureFlag & GUESTURE_FLAG_CLICK) != 0 &&
					GUESTURE_ACTION.DEFAULT == mGuestureAction){
				mGuestureAction = GUESTURE_ACTION.CLICK;
				Log.v(TAG, "手势=" + mGuestureAction);
				if(mOnDeviceListener != null){
					mOnDeviceListener.onGuestureActionChanged(mGuestureAction);
				}
				mGuestureAction = GUESTURE_ACTION.DEFAULT;
			}
			else
			{
				result = super.onSingleTapConfirmed(e);
			}
			return result;
		}
    }
    
    /**
     * Listener for device playback state changes.
     * 
     *
     */
    public interface OnDeviceListener
    {
    	/**
    	 * Called to report the device changed.
    	 * @param device Device object that changed.
    	 */
    	void onDeviceChanged(Device device);
    	
    	/**
    	 * Called to report the channel changed.
    	 * @param device Device object that changed.
    	 * @param channels Channel objects changed.
    	 */
    	void onChannelChanged(Device device, Channel[] channels);
    	
    	/**
         * Called to report the grid size changed.
         * @param rowCount
         * @param columnCount
         */
    	void onGridSizeChanged(int rowCount, int columnCount);
    	
    	/**
    	 * Called to report the device state changed.
    	 * 
    	 * @param device The device affected by this state change.
    	 * @param state The device's new state. 
    	 */
    	void onDeviceStateChanged(Device device, int state);
    	
    	/**
         * Called to report the guesture action changed.
         * 
         * @param guestureAction The guesture action that has happened
         */
    	void onGuestureActionChanged(GUESTURE_ACTION guestureAction);
    }
}
