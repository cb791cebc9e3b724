/*
 * Shows a horizontal, scrollable row of device items and tells a listener, by serial number, when
 * the user taps an item that is not selected. setDeviceList rebuilds every item and tags each one
 * with its device serial. setSelectedDevice and scrollToDevice later find items by that tag,
 * comparing case-insensitively. A tap never changes the selection itself: the owner must call
 * setSelectedDevice after the listener fires, or the tapped item stays unselected and another tap
 * reports it again. In edit mode nothing is inflated, so mLayoutContent stays null and the list
 * methods must not be called there.
 */
package com.brimeza.maziviewer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Device;

import java.util.List;

/**
 * Horizontally scrollable row of device names, one item per device, tagged with the device serial
 * number so items can be matched back to devices. Mirror of VerticalDeviceNameView.
 */
public class HorizontalDeviceNameView extends HorizontalScrollView
{
	static final String TAG = HorizontalDeviceNameView.class.getSimpleName();

	LinearLayout 					mLayoutContent;
	
	OnDeviceChangedListener			mOnDeviceChangedListener = null;
	
	public HorizontalDeviceNameView(Context context)
	{
		super(context);
		init(context);
	}
	
	public HorizontalDeviceNameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public HorizontalDeviceNameView(Context context, AttributeSet attrs, int defStyle)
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
		if (isInEditMode() == false)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// With this view as root, the layout is attached directly and the returned view is
			// this scroll view, so layout_content is searched for among its descendants.
			View view = inflater.inflate(R.layout.widget_horizontal_device_name, this);
			
			mLayoutContent = (LinearLayout) view.findViewById(R.id.layout_content);
		}
	}

	/**
	 * setDeviceList
	 * @param deviceList
	 */
	public void setDeviceList(List<Device> deviceList)
	{
		// Old items are removed even when the new list is null, so a null list leaves the row
		// empty.
		mLayoutContent.removeAllViews();
		
		if (deviceList == null)
		{
			return;
		}
		
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		
		for (final Device device : deviceList)
		{
			// Inflated without a parent, so the layout_ attributes of the item's root are ignored;
			// addView then gives it the LinearLayout's default params.
			View view = inflater.inflate(R.layout.item_device_name, null);
			view.setTag(device.getDeviceSn());
			
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String sn = (String) view.getTag();
					
					// Taps on the item that is already selected are ignored, as are items without
					// a serial.
					if ((view.isSelected() == false)&&(sn != null))
					{
						if (mOnDeviceChangedListener != null)
						{
							mOnDeviceChangedListener.OnDeviceChanged(sn);
						}
					}
				}
			});
			
			TextView textView = (TextView) view.findViewById(R.id.device_name);
			textView.setText(device.getName());
			
			mLayoutContent.addView(view);
		}
	}
	
	/**
	 * setSelectedDevice
	 * @param deviceSn
	 */
	public void setSelectedDevice(String deviceSn)
	{
		int count = mLayoutContent.getChildCount();
		
		for (int i = 0; i < count; i++)
		{
			View view = mLayoutContent.getChildAt(i);
			String sn = (String) view.getTag();
			// Only items whose tag matches are selected and every other item is cleared; a null
			// deviceSn clears every item, since equalsIgnoreCase(null) is false.
			if ((sn != null)&&(sn.equalsIgnoreCase(deviceSn)))
			{
				view.setSelected(true);
			}
			else
			{
				view.setSelected(false);
			}
		}
	}
	
	/**
	 * scrollToDevice
	 * @param deviceSn
	 */
	public void scrollToDevice(String deviceSn)
	{
		int count = mLayoutContent.getChildCount();
		
		for (int i = 0; i < count; i++)
		{
			View view = mLayoutContent.getChildAt(i);
			
			String sn = (String) view.getTag();
			if ((sn != null)&&(sn.equalsIgnoreCase(deviceSn)))
			{
				// The item position is relative to mLayoutContent, which is the scroll content, so
				// it serves directly as the horizontal scroll offset.
				int x = (int) view.getX();
				
				scrollTo(x, 0);
				
				// Only the first matching item is scrolled to.
				break;
			}
		}
	}
	
	/**
	 * setDeviceChangedListener
	 * @param listener
	 */
	public void setDeviceChangedListener(OnDeviceChangedListener listener)
	{
		// A null listener stops the reports; clicks are still handled but report nothing.
		mOnDeviceChangedListener = listener;
	}
	
	/**
	 * OnDeviceChangedListener
	 * 设备切换监听接口
	 */
	public interface OnDeviceChangedListener
	{
		public void OnDeviceChanged(String deviceSn);
	}
}
