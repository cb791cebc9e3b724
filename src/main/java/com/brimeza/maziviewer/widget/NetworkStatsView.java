package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;

import java.util.Locale;

/**
 * Download speed badge: a number and its unit (KB/s, or MB/s from 1024 KB/s on).
 */
public class NetworkStatsView extends LinearLayout {
	
	public NetworkStatsView(Context context) {
		super(context);
		
		init(context);
	}
	
	public NetworkStatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public NetworkStatsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	public TextView mRxSpeed;
	public TextView mSpeedUnit;
	
	void init(Context context) {
		// In the layout editor nothing is inflated, so setRxSpeed must not be called there.
		if (!isInEditMode()) {
			LayoutInflater inflate = LayoutInflater.from(context);
			// Inflating with this as root adds the layout's children to this view; the returned
			// view is this.
			View view = inflate.inflate(R.layout.widget_network_stats, this);
			
			mRxSpeed = (TextView) view.findViewById(R.id.rx_speed);
			mSpeedUnit = (TextView) view.findViewById(R.id.speed_unit);
		}
	}
	
	/**
	 * Shows the receive speed. Call on the UI thread.
	 * @param rxSpeed bytes per second
	 */
	public void setRxSpeed(double rxSpeed) {
		// Negative values (no sample yet) show as 0.
		double kb = Math.max(rxSpeed, 0) / 1024;
		// The unit switches at 1024 KB/s. For example, 1,572,864 B/s is 1536 KB/s and shows as
		// "1.50" MB/s.
		if (kb < 1024) {
			// Locale.US keeps the decimal mark a '.' whatever the device language.
			mRxSpeed.setText(String.format(Locale.US, "%.1f", kb));
			mSpeedUnit.setText(R.string.speed_unit_kb);
		} else {
			mRxSpeed.setText(String.format(Locale.US, "%.2f", kb / 1024));
			mSpeedUnit.setText(R.string.speed_unit_mb);
		}
	}
}
