/*
 * Shows a swipeable series of introduction images with a row of dot indicators, then opens the
 * login screen. Touches go to a gesture detector whose fling handler pages forward or back. A page
 * can be shown only if its index is within both MAX_INTRODUCTION_PAGES and the flipper's child
 * count, and after each move the dot for the new page is the only one selected. Flinging forward
 * from the last page starts LoginActivity and finishes this one.
 */
package com.brimeza.maziviewer.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.util.Log;

public class IntroductionActivity extends BaseActivity
{
	static final String TAG = IntroductionActivity.class.getSimpleName();
	static final int MAX_INTRODUCTION_PAGES = 4;
	/**
	 * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, for a
	 * swipe to count.
	 */
	static final float FLING_VELOCITY_THRESHOLD = 100.0f;
	/**
	 * Minimum horizontal distance in pixels between the fling's first and last touch points.
	 */
	static final int MIN_FLING_THRESHOLD = 50;

	ViewFlipper mImageFipper;
	ImageView[] mWhiteOvals = new ImageView[MAX_INTRODUCTION_PAGES];
	GestureDetector mGestureDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		setContentView(R.layout.activity_introduction);

		init();
	}

	@Override
	protected void onDestroy()
	{
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		Log.v(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume");
		super.onResume();
	}
	
	/**
	 * Every touch goes to the detector built in init, so pages change only through flings.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	void init()
	{
		mImageFipper = ((ViewFlipper) findViewById(R.id.image_flipper));
		mImageFipper.setDisplayedChild(0);

		mWhiteOvals[0] = ((ImageView) findViewById(R.id.white_oval_0));
		mWhiteOvals[1] = ((ImageView) findViewById(R.id.white_oval_1));
		mWhiteOvals[2] = ((ImageView) findViewById(R.id.white_oval_2));
		mWhiteOvals[3] = ((ImageView) findViewById(R.id.white_oval_3));
		mWhiteOvals[0].setSelected(true);
		
		mGestureDetector = new GestureDetector(this, new FlipperGestureListener());
	}
	
	/**
	 * For example, a fast fling from x=300 to x=200 differs by 100, at least 50, so it advances,
	 * while one from 200 to 280 differs by -80 and goes back. Slow or short flings, and back
	 * flings on the first page, fall through to the default handler.
	 */
	class FlipperGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(velocityX) >= FLING_VELOCITY_THRESHOLD)
			{
				boolean act = false;
				if (e1.getX() - e2.getX() >= MIN_FLING_THRESHOLD)
				{
					act = showNextPage();
				}
				else if (e1.getX() - e2.getX() <= -MIN_FLING_THRESHOLD)
				{
					act = showPreviousPage();
				}
				
				if (act)
				{
					return true;
				}
			}
			
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	/**
	 * From page 2 of 4 the next index is 3, which is shown with its dot selected; from page 3 it
	 * is 4, which opens LoginActivity, finishes this activity and still reports the fling as
	 * handled.
	 */
	public boolean showNextPage()
	{
		int pageIndex = mImageFipper.getDisplayedChild() + 1;
		if (pageIndex >= 0 && pageIndex < MAX_INTRODUCTION_PAGES
				&& pageIndex < mImageFipper.getChildCount())
		{
			mImageFipper.setInAnimation(this, R.anim.slide_in_right);
			mImageFipper.setOutAnimation(this, R.anim.slide_out_left);
			mImageFipper.showNext();
			
			for (int i=0; i<MAX_INTRODUCTION_PAGES; i++)
			{
				mWhiteOvals[i].setSelected((i == pageIndex) ? true : false);
			}
			
			return true;
		}
		else
		{
			// switch to LoginActivity
			if (pageIndex >= MAX_INTRODUCTION_PAGES
					|| pageIndex >= mImageFipper.getChildCount())
			{
				Intent intent = new Intent(IntroductionActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Going back from page 0 gives index -1 and returns false, so the fling is left unhandled.
	 */
	public boolean showPreviousPage()
	{
		int pageIndex = mImageFipper.getDisplayedChild() - 1;
		if (pageIndex >= 0 && pageIndex < MAX_INTRODUCTION_PAGES
				&& pageIndex < mImageFipper.getChildCount())
		{
			mImageFipper.setInAnimation(this, R.anim.slide_in_left);
			mImageFipper.setOutAnimation(this, R.anim.slide_out_right);
			mImageFipper.showPrevious();
			
			for (int i=0; i<MAX_INTRODUCTION_PAGES; i++)
			{
				mWhiteOvals[i].setSelected((i == pageIndex) ? true : false);
			}
			
			return true;
		}
		else
		{
			return false;
		}
	}
}
