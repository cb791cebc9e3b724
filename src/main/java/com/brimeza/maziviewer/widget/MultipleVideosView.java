package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brimeza.maziviewer.R;

/**
 * Grid of up to 3x3 video panes. All nine panes are made once; setGridSize shows rows*columns of
 * them in equal cells and hides the rest. The panes are direct children laid out at their true
 * offsets, so their left/top can be compared with touch coordinates of this view's parent when
 * this view sits at its (0,0).
 */
public class MultipleVideosView extends ViewGroup {
	
	static final String TAG = MultipleVideosView.class.getSimpleName();
	
	public static final int MAX_ROW_COUNT = 3;
	public static final int MAX_COLUMN_COUNT = 3;
	
	public MultipleVideosView(Context context) {
		super(context);
		
		init(context);
	}
	
	public MultipleVideosView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public MultipleVideosView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	SingleVideoView[][] mVideoViews = new SingleVideoView[MAX_ROW_COUNT][MAX_COLUMN_COUNT];
	int mRowCount = MAX_ROW_COUNT;
	int mColumnCount = MAX_COLUMN_COUNT;
	/** Width of the grid lines between panes, in pixels (about 1dp); the background shows through. */
	int mLineWidth = 1;
	
	void init(Context context) {
		// In the layout editor no pane is made, so getVideoView returns null there.
		if (!isInEditMode()) {
			// Rounded to whole pixels and never below 1, so the lines stay visible on low-density
			// screens. For example, density 2.625 gives 3 px lines.
			mLineWidth = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
			// The background shows only in the gaps between cells, so this colour forms the grid
			// lines.
			setBackgroundColor(getResources().getColor(R.color.grid_line));
			
			for (int i = 0; i < MAX_ROW_COUNT; i++) {
				for (int j = 0; j < MAX_COLUMN_COUNT; j++) {
					SingleVideoView v = new SingleVideoView(context);
					mVideoViews[i][j] = v;
					// Panes are added in row order, so child index = row * 3 + column.
					addView(v);
				}
			}
		}
	}
	
	/**
	 * Shows rowCount*columnCount panes (1..3 each); the other panes become GONE.
	 */
	public void setGridSize(int rowCount, int columnCount) {
		mRowCount = rowCount;
		mColumnCount = columnCount;
		
		for (int i = 0; i < MAX_ROW_COUNT; i++) {
			for (int j = 0; j < MAX_COLUMN_COUNT; j++) {
				SingleVideoView v = mVideoViews[i][j];
				if (v != null) {
					// GONE panes are skipped by onMeasure and onLayout and keep their last bounds.
					v.setVisibility((i < mRowCount && j < mColumnCount) ? View.VISIBLE : View.GONE);
				}
			}
		}
		
		// The cell sizes depend on the row and column counts, so a new layout pass is needed.
		requestLayout();
	}
	
	/**
	 * Pane at (row, column), or null outside 0..2 (or in the layout editor).
	 */
	public SingleVideoView getVideoView(int row, int column) {
		if (row < 0 || row >= MAX_ROW_COUNT || column < 0 || column >= MAX_COLUMN_COUNT) {
			return null;
		}
		return mVideoViews[row][column];
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The grid takes the size the parent offers for AT_MOST and EXACTLY specs.
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		
		for (int i = 0; i < MAX_ROW_COUNT; i++) {
			for (int j = 0; j < MAX_COLUMN_COUNT; j++) {
				SingleVideoView v = mVideoViews[i][j];
				if (v != null && v.getVisibility() != View.GONE) {
					// The same cellStart/cellEnd maths as onLayout, so measured and laid-out sizes
					// agree.
					int cellWidth = cellEnd(j, mColumnCount, width) - cellStart(j, mColumnCount, width);
					int cellHeight = cellEnd(i, mRowCount, height) - cellStart(i, mRowCount, height);
					// The cell size goes negative when the view is narrower than its lines, e.g. 1
					// px wide with two 2 px lines.
					v.measure(MeasureSpec.makeMeasureSpec(Math.max(cellWidth, 0), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(Math.max(cellHeight, 0), MeasureSpec.EXACTLY));
				}
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		
		for (int i = 0; i < MAX_ROW_COUNT; i++) {
			for (int j = 0; j < MAX_COLUMN_COUNT; j++) {
				SingleVideoView v = mVideoViews[i][j];
				if (v != null && v.getVisibility() != View.GONE) {
					v.layout(cellStart(j, mColumnCount, width), cellStart(i, mRowCount, height),
							cellEnd(j, mColumnCount, width), cellEnd(i, mRowCount, height));
				}
			}
		}
	}
	
	/**
	 * Start of cell index among count cells over size pixels, after index grid lines. E.g. 3 cells
	 * over 302 px with 1 px lines: starts 0, 101, 202 and ends 100, 201, 302.
	 */
	int cellStart(int index, int count, int size) {
		int space = size - (count - 1) * mLineWidth;
		// Integer division spreads the remainder over the cells. For example, 3 cells over 100 px
		// with 1 px lines leave 98 px, giving starts 0, 33, 67, ends 32, 66, 100 and widths 32,
		// 33, 33.
		return index * space / count + index * mLineWidth;
	}
	
	/**
	 * End of cell index; the last cell ends exactly at size.
	 */
	int cellEnd(int index, int count, int size) {
		int space = size - (count - 1) * mLineWidth;
		// cellEnd(i) and cellStart(i + 1) share the (i + 1) * space / count term, so the gap
		// between them is always exactly mLineWidth.
		return (index + 1) * space / count + index * mLineWidth;
	}
	
	@Override
	public boolean shouldDelayChildPressedState() {
		// This group does not scroll, so panes show their pressed state at once.
		return false;
	}
}
