package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.belsalin.netsdk.NetParamDef;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Channel;
import com.brimeza.maziviewer.util.Log;

/**
 * Pan/tilt/zoom pad inflated from a layout. While a direction or zoom button is held the matching
 * PTZ action is sent to the channel, and the stop action when it is released.
 */
public class PtzControlView extends LinearLayout
{
	static final String TAG = PtzControlView.class.getSimpleName();
	
	/**
	 * Told on the UI thread when PTZ control of a channel ends.
	 */
	public interface OnStopListener
	{
		void onStop(Channel channel);
	}
	
	public View						mUp;
	public View						mDown;
	public View						mLeft;
	public View						mRight;
	public View						mZoomIn;
	public View						mZoomOut;
	public View						mClose;
	
	Channel							mChannel = null;
	
	/** True while a button is held, so that close() sends the stop action. */
	boolean							mMoving = false;
	
	OnStopListener					mOnStopListener = null;
	
	public PtzControlView(Context context)
	{
		super(context);
		init(context);
	}
	
	public PtzControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public PtzControlView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * init
	 * @param context
	 */
	void init(Context context)
	{
		// In the layout editor nothing is inflated and the button fields stay null.
		if (isInEditMode() == false)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			
			View view = inflater.inflate(R.layout.widget_ptz_control, this);
			
			mUp = view.findViewById(R.id.ptz_up);
			mDown = view.findViewById(R.id.ptz_down);
			mLeft = view.findViewById(R.id.ptz_left);
			mRight = view.findViewById(R.id.ptz_right);
			mZoomIn = view.findViewById(R.id.ptz_zoom_in);
			mZoomOut = view.findViewById(R.id.ptz_zoom_out);
			mClose = view.findViewById(R.id.ptz_close);
			
			mUp.setOnTouchListener(new ActionTouchListener(NetParamDef.PTZAction.TURN_UP));
			mDown.setOnTouchListener(new ActionTouchListener(NetParamDef.PTZAction.TURN_DOWN));
			mLeft.setOnTouchListener(new ActionTouchListener(NetParamDef.PTZAction.TURN_LEFT));
			mRight.setOnTouchListener(new ActionTouchListener(NetParamDef.PTZAction.TURN_RIGHT));
			// Focus_Add zooms in, Focus_Dec zooms out.
			mZoomIn.setOnTouchListener(new ActionTouchListener(NetParamDef.PTZAction.FOCUS_FAR));
			mZoomOut.setOnTouchListener(new ActionTouchListener(NetParamDef.PTZAction.FOCUS_NEAR));
			mClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					close();
				}
			});
		}
	}
	
	/**
	 * Starts PTZ control of the channel.
	 * @return false if the channel cannot be controlled (e.g. a zero channel)
	 */
	public boolean start(Channel channel)
	{
		mChannel = channel;
		// A new start clears any earlier press state, so the next release sends no stop it has not
		// pressed for.
		mMoving = false;
		boolean result = channel.startPtzControl();
		Log.d(TAG, "start channel " + channel.getIndex() + ": " + result);
		if (!result) {
			// On failure the buttons send nothing and close() returns at once.
			mChannel = null;
		}
		return result;
	}
	
	/**
	 * Stops PTZ control and tells the stop listener. Does nothing when no control was started.
	 */
	public void close()
	{
		// Kept locally because mChannel is cleared below, and the posted runnable still needs the
		// channel.
		final Channel channel = mChannel;
		if (null == channel) {
			return;
		}
		// A held button is stopped before the channel is let go, so the camera does not keep
		// moving after close.
		if (mMoving) {
			mMoving = false;
			channel.controlPtz(NetParamDef.PTZAction.ALL_STOP);
		}
		// Cleared before the listener runs, so a second close() does nothing and a listener may
		// call start() again.
		mChannel = null;
		Log.d(TAG, "close channel " + channel.getIndex());
		
		// The listener is always called on the UI thread; calls from other threads are posted to
		// it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyStop(channel);
		} else {
			post(new Runnable() {
				
				@Override
				public void run() {
					notifyStop(channel);
				}
			});
		}
	}
	
	void notifyStop(Channel channel)
	{
		if (mOnStopListener != null) {
			mOnStopListener.onStop(channel);
		}
	}
	
	public void setOnStopListener(OnStopListener listener)
	{
		mOnStopListener = listener;
	}
	
	/**
	 * Sends its action on press and the stop action on release.
	 */
	class ActionTouchListener implements View.OnTouchListener
	{
		final NetParamDef.PTZAction mAction;
		
		ActionTouchListener(NetParamDef.PTZAction action)
		{
			mAction = action;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Set by hand, because consuming the event here skips the view's own pressed
				// handling.
				v.setPressed(true);
				// Without a channel, a press only shows as pressed.
				if (mChannel != null) {
					mMoving = true;
					mChannel.controlPtz(mAction);
				}
				break;
				
			case MotionEvent.ACTION_UP:
			// CANCEL is handled too, e.g. when a parent takes the gesture, so the motion still
			// gets its stop.
			case MotionEvent.ACTION_CANCEL:
				v.setPressed(false);
				// mMoving prevents a second stop after close() has already sent one.
				if (mChannel != null && mMoving) {
					mMoving = false;
					mChannel.controlPtz(NetParamDef.PTZAction.ALL_STOP);
				}
				break;
				
			default:
				break;
			}
			// Consuming ACTION_DOWN is what makes the later MOVE and UP events come here.
			return true;
		}
	}
}
