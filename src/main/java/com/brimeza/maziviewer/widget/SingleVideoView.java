/*
 * Shows one channel's video on a TextureView and layers covers over it while the video opens or
 * fails: a black cover, the channel's last preview frame or a default picture, a status message
 * and a waiting animation. The Surface made when the texture becomes available is what startVideo
 * hands to the channel, so a start can only happen between the listener's onSurfaceCreated and
 * onSurfaceDestroyed calls. The channel reports progress through a callback that is posted to the
 * UI thread and checked against the current channel. The success code sizes the viewport and
 * removes the covers, and the time spent in each stage is logged.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;

public class SingleVideoView extends RelativeLayout {
	
	final static String TAG = SingleVideoView.class.getSimpleName();
	
	/**
	 * Surface events mark when startVideo can work; onVideoStarted gets the decoded size before
	 * the viewport is resized to it.
	 */
	public interface OnSingleVideoListener {
		public void onSurfaceCreated(SingleVideoView view);
		public void onSurfaceDestroyed(SingleVideoView view);
		
		public void onVideoStarted(SingleVideoView view, int width, int height);
	}
	
	TextureView mVideoViewport;
	
	Surface mSurface; 
	
	View mLayoutBlackCover;
	
	ImageView mLastPicture;
	
	ImageView mDefaultPicture;
	
	TextView mErrorMessage;
	
	ImageView mWaiting;
	AnimationDrawable mWaitingAnimation;
	
	/**
	 * FULL stretches the viewport over the whole content area; ORIGINAL keeps the video's aspect
	 * ratio and can only be applied once the video size is known.
	 */
	public final static int VIDEO_SCALE_FULL = 0;
	public final static int VIDEO_SCALE_ORIGINAL = 1;
	
	int mVideoScale = VIDEO_SCALE_FULL;
	/**
	 * Decoded size from the last success callback; while either is 0, ORIGINAL scaling leaves the
	 * viewport size unchanged.
	 */
	int mVideoWidth = 0;
	int mVideoHeight = 0;
	
	/**
	 * System.nanoTime stamps of the stages of the current start; 0 means the stage was not
	 * reached, and outputStartVideoTime then reports 0 for spans that end there.
	 */
	long mVideoStartTime = 0;
	long mVideoNetSdkTime = 0;
	long mVideoPlaySdkTime = 0;
	long mVideoBufferringTime = 0;
	
	OnSingleVideoListener mOnSingleVideoListener = null;
	
	/**
	 * Also sent as the tag of each start request, so results that carry another tag can be
	 * dropped.
	 */
	Channel mChannel = null; 
	
	public SingleVideoView(Context context) {
		super(context);
		
		init(context);
	}
	
	public SingleVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public SingleVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In edit mode init inflates nothing and mDefaultPicture stays null, so only the default
        // measuring runs.
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
			int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();  
			int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(); 
			
			Drawable defaultImage = mDefaultPicture.getDrawable();
			ViewGroup.LayoutParams params = mDefaultPicture.getLayoutParams();
			// The default picture is limited to a third of each side: it keeps its own size if it
			// fits, else it becomes a square of the smaller third. For example, 900x600 content
			// gives limits of 300x200, and a 320x100 image exceeds 300, so it becomes 200x200.
			if (defaultImage != null && params != null && width > 0 && height > 0) {
				int limitedWidth = width / 3;
				int limitedHeight = height / 3;
				if (defaultImage.getIntrinsicWidth() <= limitedWidth && defaultImage.getIntrinsicHeight() <= limitedHeight) {
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				else {
					int limitedSize = Math.min(limitedWidth, limitedHeight);
					params.width = limitedSize;
					params.height = limitedSize;
				}
				mDefaultPicture.setLayoutParams(params);
			}
			
			// The params are changed before super.onMeasure, so the children are measured with the
			// new size in this same pass.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
	
	void init(Context context) {
        if (!isInEditMode()) {
			View view = LayoutInflater.from(context).inflate(R.layout.widget_single_video, this);
			
			mVideoViewport = (TextureView)view.findViewById(R.id.video_viewport);
			// mSurface is non-null only between onSurfaceTextureAvailable and
			// onSurfaceTextureDestroyed.
			mVideoViewport.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				
				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
				
				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
					Log.v(TAG, surface + " in " + SingleVideoView.this + " size is changed to " + width + "*" + height);
				}
				
				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					Log.v(TAG, surface + " in " + SingleVideoView.this + " is about to be destroyed");
					
					// The listener is told first, so it can stop output while mSurface is still
					// valid.
					if (mOnSingleVideoListener != null) mOnSingleVideoListener.onSurfaceDestroyed(SingleVideoView.this);
					
					if (mSurface != null) {
						mSurface.release();
						mSurface = null;
					}
					
					// Returning true lets the TextureView release the SurfaceTexture itself after
					// this call.
					return true;
				}
				
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					Log.v(TAG, surface + " in " + SingleVideoView.this + " is ready for use");
					
					mSurface = new Surface(surface);
					
					if (mOnSingleVideoListener != null) mOnSingleVideoListener.onSurfaceCreated(SingleVideoView.this);
				}
				
			});
			
			mLayoutBlackCover = view.findViewById(R.id.layout_black_cover);
			
			mLastPicture = (ImageView)view.findViewById(R.id.last_picture);
			mLastPicture.setVisibility(View.GONE);
			
			mDefaultPicture = (ImageView)view.findViewById(R.id.default_picture);
			
			mErrorMessage = (TextView)view.findViewById(R.id.error_message);
			mErrorMessage.setVisibility(View.GONE);
			
			mWaiting = (ImageView)view.findViewById(R.id.waiting_progress);
			// The layout must give the waiting image an AnimationDrawable, or this cast throws.
			mWaitingAnimation = (AnimationDrawable)mWaiting.getDrawable();
			mWaiting.setVisibility(View.GONE);
        }
	}
	
	public void setOnSingleVideoListener(OnSingleVideoListener l) {
		mOnSingleVideoListener = l;
	}
	
	/**
	 * 设置当前视频通道
	 */
	public void setChannel(Channel channel) {
		// Stopping first ends the old channel's video before the switch; a late result from the
		// old channel is then dropped by the tag check in onPostStartVideo.
		stopVideo();
		
		mChannel = channel;
	}
	
	/**
	 * 获取当前视频通道
	 */
	public Channel getChannel() {
		return mChannel;
	}
	
	public void startVideo(long startTime, int videoType) {
		// Does nothing without a channel or before the Surface exists, so a caller can start again
		// after onSurfaceCreated.
		if (mChannel != null && mSurface != null) {
			Device device = mChannel.getParentDevice();
			// A disconnected device only gets the error text and the default picture; no start
			// time is stored and the channel is not called.
			if (Device.DEVICE_STATE_CONNECTED != device.getConnectionState()) {
				setVideoMessage(UniformError.getErrorMessage(this.getContext(), UniformError.ERR_DEVICE_DISCONNECTED));
				setVideoDefaultPicture(true);
				
				return;
			}
			
			mVideoStartTime = System.nanoTime();
			
			setVideoMessage(R.string.opening_video_0);
			mWaitingAnimation.start();
			mWaiting.setVisibility(View.VISIBLE);
			
			// A positive start time shows the default picture; otherwise the channel's last
			// preview frame is shown, or the default picture if there is none.
			if (startTime > 0) {
				setVideoDefaultPicture(true);
			}
			else {
				setVideoLastPicture(true);
			}
			
			// The callback is moved onto the UI thread with post, and the channel is passed as the
			// tag so onPostStartVideo can tell whether it is still current.
			mChannel.startVideo(mSurface, startTime, videoType, new Channel.StartVideoCallback() {
				
				@Override
				public void onStartVideo(final int error, final int width, final int height, final Object tag) {
					post(new Runnable() {

						@Override
						public void run() {
							onPostStartVideo(error, width, height, tag);
						}
						
					});
				}
				
			}, mChannel);
		}
	}
	
	public void stopVideo() {
		if (mChannel != null) mChannel.stopVideo();
		
		// clearVideoCover hides every overlay, and then only the black cover is shown again, so a
		// stopped view is plain black.
		clearVideoCover();
		mLayoutBlackCover.setVisibility(View.VISIBLE);
		
		// With the start time at 0, a later outputStartVideoTime reports 0 for the total.
		mVideoStartTime = 0;
		mVideoNetSdkTime = 0;
		mVideoPlaySdkTime = 0;
		mVideoBufferringTime = 0;
	}
	
	public void setVideoScale(int videoScale) {
		// Any value other than FULL is treated as ORIGINAL; the last picture follows the mode,
		// FIT_XY stretching it and FIT_CENTER keeping its ratio.
		if (VIDEO_SCALE_FULL == videoScale) {
			mVideoScale = VIDEO_SCALE_FULL;
			
			mLastPicture.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		else {
			mVideoScale = VIDEO_SCALE_ORIGINAL;
			
			mLastPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		
		onSetVideoScale();
	}
	
	/**
	 * Runs when the scale mode changes and again once the success callback has stored the video
	 * size.
	 */
	void onSetVideoScale() {
		ViewGroup.LayoutParams params = mVideoViewport.getLayoutParams();
		if (params != null) {
			int oldWidth = params.width;
			int oldHeight = params.height;
			
			switch (mVideoScale) {
	        case VIDEO_SCALE_FULL:
	    		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				break;
	        case VIDEO_SCALE_ORIGINAL: 
				int parentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
				int parentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
				// Picks the largest box with the video's ratio inside the content area. With
				// 1280x720 (ratio about 1.78) in 1000x500, 1000/1.78 is about 562, which is at
				// least 500, so the box is height-bound at 888x500; in 800x600, 450 is below 600,
				// so it is 800x450.
				if (parentWidth > 0 && parentHeight > 0 && mVideoWidth > 0 && mVideoHeight > 0) {
					float scale = ((float)mVideoWidth / (float)mVideoHeight);
					if (parentWidth / scale >= parentHeight) {
						params.width = (int)(parentHeight * scale);
						params.height = parentHeight;
					}
					else {
						params.width = parentWidth;
						params.height = (int)(parentWidth / scale);
					}
				}
	            break;
	        default:
	            break;
			}
			
			// The layout is redone only when the size really changed, which avoids needless layout
			// passes.
			if (oldWidth != params.width || oldHeight != params.height) {
				mVideoViewport.setLayoutParams(params);
				mVideoViewport.requestLayout();
				
				Log.v(TAG, "设置视频视频窗口的比例" + (mVideoScale == VIDEO_SCALE_FULL ? "VIDEO_SCALE_FULL" : "VIDEO_SCALE_ORIGINAL") + ", ( " + params.width + ", " + params.height + " )");
			}
		}
	}
	
	void onPostStartVideo(int error, int width, int height, Object tag) {
		// A result for a channel that has been replaced since the request.
		if (tag != mChannel) {
			Log.v(TAG, "当前通道是" + mChannel + "，忽略通道" + tag + "的视频");
			return;
		}
		
		switch (error) {
		// The middle stages only update the status text and stamp the time; the waiting animation
		// keeps running.
		case UniformError.ERR_VIDEO_NETSDK_OK:
			setVideoMessage(R.string.opening_video_1);
			
			mVideoNetSdkTime = System.nanoTime();
			
			break;
		case UniformError.ERR_VIDEO_PLAYSDK_OK:
			setVideoMessage(R.string.opening_video_2);
			
			mVideoPlaySdkTime = System.nanoTime();
			
			break;
		// 0 means success: the listener gets the size first, then the size is stored for scaling.
		case 0:
			if (mOnSingleVideoListener != null) mOnSingleVideoListener.onVideoStarted(this,width,  height); 
			
			mVideoWidth = width;
			mVideoHeight = height;
			
			switch (mVideoScale) {
	        case VIDEO_SCALE_ORIGINAL:  // 先按视频宽、高调整窗口尺寸，背景图延迟消失
				onSetVideoScale();
				// A stop or a new start before the delay ends changes the start time, and keeps
				// the cover it shows.
				final long startTime = mVideoStartTime;
				mVideoViewport.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (startTime == mVideoStartTime) {
							clearVideoCover();
							
							outputStartVideoTime();
						}
					}
					
				}, getContext().getResources().getInteger(R.integer.short_duration));
				break;
	        default:
				clearVideoCover();
				
				outputStartVideoTime();
				
	            break;
			}
			
			break;
		// Any other code is a failure: the message is shown and the animation stopped, but the
		// black cover and pictures stay.
		default:
			setVideoMessage(UniformError.getErrorMessage(this.getContext(), error));
			
			mWaitingAnimation.stop();
			mWaiting.setVisibility(View.GONE);
			
			break;
		}
	}
	
	/**
	 * Logs in ms: the total from start to now, network from start to the net stage, decoding from
	 * the net stage to the play stage, buffering from the play stage to now, and the rest as UI. A
	 * span is 0 unless both ends are set and in order. For example, with no net stage, play at
	 * +500 ms and now at +900 ms, this gives total 900, network 0, decoding 0, buffering 400 and
	 * UI 500.
	 */
	void outputStartVideoTime() {
		long tick = System.nanoTime();
		long sum = 0;
		if (tick >= mVideoStartTime && mVideoStartTime > 0) {
			sum = (tick - mVideoStartTime) / (1000 * 1000);
		}
		
		long net = 0;
		if (mVideoNetSdkTime >= mVideoStartTime && mVideoNetSdkTime > 0 && mVideoStartTime > 0) {
			net = (mVideoNetSdkTime - mVideoStartTime) / (1000 * 1000);
		}
		
		long sdk = 0;
		if (mVideoPlaySdkTime >= mVideoNetSdkTime && mVideoPlaySdkTime > 0 && mVideoNetSdkTime > 0) {
			sdk = (mVideoPlaySdkTime - mVideoNetSdkTime) / (1000 * 1000);
		}
		
		long playbuff = 0;
		if (tick >= mVideoPlaySdkTime && mVideoPlaySdkTime > 0) {
			playbuff = (tick - mVideoPlaySdkTime) / (1000 * 1000);
		}
		
		// The clamp keeps the remainder from going negative.
		long ui = Math.max((sum - net - sdk - playbuff), 0);
		
		Log.v(TAG, "开启视频耗时：总共" + sum + "ms。其中，网络连接" + net + "ms，开启解码" + sdk + "ms，数据缓冲" + playbuff + "ms，UI和其他" + ui + "ms。");
	}
	
	// 设置视频转换矩阵，可实现基于窗口中心的视频放大、视频旋转等
	public void setVideoTransform(Matrix transform) {
		mVideoViewport.setTransform(transform);
	}
	
	/**
	 * TextureView.getTransform fills the given matrix, or a new one when it is null, and returns
	 * it.
	 */
	public Matrix getVideoTransform(Matrix transform) {
		return mVideoViewport.getTransform(transform);
	}
	
	/**
	 * A null message is ignored and the current text stays; both overloads also show the black
	 * cover behind the text.
	 */
	public void setVideoMessage(String message) {
		if (message != null) {
			mErrorMessage.setText(message);
			mErrorMessage.setVisibility(View.VISIBLE);
			
			mLayoutBlackCover.setVisibility(View.VISIBLE);
		}
	}
	
	public void setVideoMessage(int resId) {
		mErrorMessage.setText(resId);
		mErrorMessage.setVisibility(View.VISIBLE);
		
		mLayoutBlackCover.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The preview frame is asked for at the viewport's current size. Hiding it, or calling this
	 * with no channel, hides both pictures but leaves the black cover.
	 */
	public void setVideoLastPicture(boolean visible) {
		if (visible && mChannel != null) {
			Bitmap picture = mChannel.getPreviewLastPicture(mVideoViewport.getWidth(), mVideoViewport.getHeight());
			if (picture == null) {
				mLastPicture.setVisibility(View.GONE);

				mDefaultPicture.setVisibility(View.VISIBLE);
			}
			else {
				mLastPicture.setImageBitmap(picture);
				mLastPicture.setVisibility(View.VISIBLE);
				
				mDefaultPicture.setVisibility(View.GONE);
			}
			
			mLayoutBlackCover.setVisibility(View.VISIBLE);
		}
		else {
			mLastPicture.setVisibility(View.GONE);
			mDefaultPicture.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hiding changes only the default picture and leaves the black cover as it is.
	 */
	public void setVideoDefaultPicture(boolean visible) {
		if(visible) {
			mDefaultPicture.setVisibility(View.VISIBLE);
			
			mLayoutBlackCover.setVisibility(View.VISIBLE);
		} else {
			mDefaultPicture.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Removes every overlay and stops the waiting animation, so the video can be seen.
	 */
	public void clearVideoCover() {
		mLastPicture.setVisibility(View.GONE);
		mDefaultPicture.setVisibility(View.GONE);
		
		mErrorMessage.setVisibility(View.GONE);
		
		mWaitingAnimation.stop();
		mWaiting.setVisibility(View.GONE);
		
		mLayoutBlackCover.setVisibility(View.GONE);
	}
}
