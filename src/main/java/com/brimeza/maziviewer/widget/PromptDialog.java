package com.brimeza.maziviewer.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeza.maziviewer.R;

/**
 * Modal busy dialog: an animated cloud and a message. Made and shown by the static show methods;
 * callers only dismiss it, which Dialog allows from any thread.
 */
public class PromptDialog extends Dialog {
	
	TextView mPromptText;
	ImageView mLoadingCloud;
	AnimationDrawable mLoadingAnimation;
	
	public PromptDialog(Context context) {
		// Same theme as ConfirmDialog.
		this(context, R.style.PromptDialog);
	}
	
	public PromptDialog(Context context, int theme) {
		super(context, theme);
		
		// The content must be set before the views are looked up.
		setContentView(R.layout.widget_prompt_dialog);
		
		mPromptText = (TextView) findViewById(R.id.prompt_text);
		mLoadingCloud = (ImageView) findViewById(R.id.loading_cloud);
		// The loading_cloud drawable must be an AnimationDrawable, or this cast throws.
		mLoadingAnimation = (AnimationDrawable) mLoadingCloud.getDrawable();
	}
	
	/**
	 * Sets the message; an empty or null message hides the text and leaves only the animation.
	 */
	public void setMessage(CharSequence message) {
		if (message == null || message.length() == 0) {
			mPromptText.setVisibility(View.GONE);
		} else {
			mPromptText.setText(message);
			mPromptText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// An AnimationDrawable does not run until started; it starts here each time the dialog
		// shows.
		mLoadingAnimation.start();
	}
	
	@Override
	protected void onStop() {
		// Stopped first, so no frames are scheduled once the dialog is hidden.
		mLoadingAnimation.stop();
		
		super.onStop();
	}
	
	public static PromptDialog show(Context context, String message, boolean cancelable) {
		// Call on the UI thread with a context that can host a window, such as an Activity.
		PromptDialog dialog = new PromptDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		// A dialog that can't be cancelled is not cancelled by an outside touch either.
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.show();
		return dialog;
	}
	
	public static PromptDialog show(Context context, int messageResId, boolean cancelable) {
		// An unknown resource id throws Resources.NotFoundException before any dialog is made.
		return show(context, context.getResources().getString(messageResId), cancelable);
	}
}
