/*
 * Draws the overlay on top of the QR camera preview. Each onDraw takes the scan frame from the
 * CameraManager singleton, so the overlay follows the sizes last given to CameraManager.init and
 * draws nothing before that. It paints a mask in four bands around the frame, a one-dp border with
 * thicker corner brackets, and the tip text wrapped below the frame. setTipText and drawViewfinder
 * only store state and ask for a redraw.
 */
package com.brimeza.maziviewer.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.zxing.camera.CameraManager;

/**
 * Overlay of the camera preview: darkens everything outside the scan frame, draws the frame's
 * border and a tip under it.
 */
@SuppressWarnings("deprecation")
public final class ViewfinderView extends View {
	
	/**
	 * One paint serves the mask, the border and the corners; onDraw sets its style and colour
	 * before each part, so the order of those calls matters.
	 */
	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	final int mMaskColor;
	final int mBorderColor;
	final String mDefaultTipText;
	/**
	 * Turns dp sizes into pixels. At density 3 the corner bars are 48 by 12 px and the border is 3
	 * px wide.
	 */
	final float mDensity;
	String mTipText;
	
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		mDensity = resources.getDisplayMetrics().density;
		mMaskColor = resources.getColor(R.color.viewfinder_mask);
		mBorderColor = resources.getColor(R.color.qrcode_rect_border);
		mTextPaint.setColor(resources.getColor(R.color.qrcode_text_color));
		// Tip text is 14 sp, so it scales with the user's font size setting.
		mTextPaint.setTextSize(14 * resources.getDisplayMetrics().scaledDensity);
		mDefaultTipText = resources.getString(R.string.scan_text);
		mTipText = mDefaultTipText;
	}
	
	/**
	 * Redraws the viewfinder (e.g. after the camera opened or the scan restarted).
	 */
	public void drawViewfinder() {
		invalidate();
	}
	
	/**
	 * Sets the tip shown under the frame; null or "" shows the default scan tip.
	 */
	public void setTipText(String text) {
		if (null == text || text.isEmpty()) {
			mTipText = mDefaultTipText;
		} else {
			mTipText = text;
		}
		invalidate();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		CameraManager manager = CameraManager.get();
		// A null manager or a null frame (view size not yet set) leaves the whole view blank, mask
		// included.
		Rect frame = manager != null ? manager.getFramingRect() : null;
		if (null == frame) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		
		// Mask outside the frame
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mMaskColor);
		// The top and bottom bands span the full width and the side bands only the frame's height,
		// so the four bands cover everything outside the frame without overlap. The frame is in
		// the preview view's coordinates, so this view is expected to match that view's size.
		canvas.drawRect(0, 0, width, frame.top, mPaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
		canvas.drawRect(0, frame.bottom, width, height, mPaint);
		
		// Border, with thicker corners
		mPaint.setColor(mBorderColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mDensity);
		canvas.drawRect(frame, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		// Each corner is an L of two filled bars, one along the top or bottom edge and one along
		// the side, both starting at that corner.
		float corner = 16 * mDensity;
		float thick = 4 * mDensity;
		canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, mPaint);
		canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, mPaint);
		canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, mPaint);
		canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, mPaint);
		canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, mPaint);
		canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, mPaint);
		canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, mPaint);
		canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, mPaint);
		
		// Tip under the frame, wrapped to the view width
		if (mTipText != null && !mTipText.isEmpty()) {
			// Leaves a 16 dp margin on each side. For example, a width of 1080 at density 3 gives
			// textWidth 984, and the text is drawn from x = 48.
			int textWidth = width - (int) (32 * mDensity);
			if (textWidth > 0) {
				StaticLayout layout = new StaticLayout(mTipText, mTextPaint, textWidth,
						Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
				// The translate is undone by restore, so later draws keep the view's own origin.
				canvas.save();
				canvas.translate((width - textWidth) / 2f, frame.bottom + 16 * mDensity);
				layout.draw(canvas);
				canvas.restore();
			}
		}
	}
}
