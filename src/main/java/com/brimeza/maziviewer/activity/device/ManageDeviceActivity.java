/*
 * Lists the account's devices in a drag-sortable list so the user can reorder them, and saves that
 * order when the screen pauses. onResume loads the devices from mAccount with ORDER_BY_DESCENDING
 * into DeviceAdapter, and drops move an item within the adapter's list. onPause walks that list
 * from the end and writes increasing order numbers, so the top row gets the highest number. A
 * title-bar action opens ScreeningDeviceActivity, and returning from it reloads the list through
 * onResume.
 */
package com.brimeza.maziviewer.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.DeviceView;
import com.brimeza.maziviewer.widget.TitleView;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class ManageDeviceActivity extends BaseActivity {
	
	
	final static String TAG = ManageDeviceActivity.class.getSimpleName();
	
	TitleView mTitleView;
	
	DragSortListView mDragSortListView;
	DeviceAdapter mDeviceAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		setContentView(R.layout.activity_manage_device);
		init();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		
		// Saving on every pause means the order is written before another screen, such as the
		// screening one, opens and before onResume reloads the list.
		mDeviceAdapter.setAllDevicesOrder();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		
		// The list is reloaded on each resume, so the adapter gets a fresh list from getDevices
		// and changes made on other screens appear.
		onDeviceChanged();
	}
	
	void init() {
		
		//标题栏
		mTitleView = (TitleView) findViewById(R.id.title_view);
		mTitleView.mCenterTitle.setText(R.string.manage);
		mTitleView.mCenterBottom.setVisibility(View.GONE);
		mTitleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mRightImage.setVisibility(View.GONE);
		mTitleView.mRightText0.setText(R.string.screening);
		mTitleView.mRightText1.setVisibility(View.GONE);
		
		mTitleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mTitleView.mRightText0.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ManageDeviceActivity.this, ScreeningDeviceActivity.class);
		    	startActivity(intent);
			}
		});
		
		mDragSortListView = (DragSortListView) findViewById(R.id.drag_sort_listview);
		mDeviceAdapter = new DeviceAdapter();
		mDragSortListView.setAdapter(mDeviceAdapter);
		mDragSortListView.setDropListener(new DragSortListView.DropListener() {
			
			@Override
			public void drop(int from, int to) {
				if(from != to) {
					mDeviceAdapter.dropItem(from, to);
				}
			}
		});
	}
	
	void onDeviceChanged() {
		List<Device> deviceList = mAccount.getDevices(Account.ORDER_BY_DESCENDING);
		mDeviceAdapter.setDeviceList(deviceList);
	}

	//适配器
	class DeviceAdapter extends BaseAdapter {
		
		List<Device> mDeviceList = null;
		
		/**
		 * A null or empty list invalidates the data set, while a non-empty one only signals a
		 * change so the rows redraw.
		 */
		void setDeviceList(List<Device> deviceList) {
			mDeviceList = deviceList;
			if(mDeviceList == null || mDeviceList.isEmpty()) {
				notifyDataSetInvalidated();
			} else {
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Moves one device by removing it and then inserting it at the target index of the
		 * shortened list. For example, [A,B,C,D] with dropItem(0,2) becomes [B,C,A,D]. Equal or
		 * out-of-range indices are ignored.
		 */
		void dropItem(int oldIndex, int newIndex) {
			
			if(mDeviceList != null) {
				
				if(oldIndex != newIndex 
						&& oldIndex >= 0 && oldIndex < mDeviceList.size()
						&& newIndex >= 0 && newIndex < mDeviceList.size()) {
					Device device = mDeviceList.remove(oldIndex);
					mDeviceList.add(newIndex, device);
					Log.v(TAG, "拖拽设备" + device.getDeviceSn() + "从" + oldIndex + "到" + newIndex);
					notifyDataSetChanged();
				}
			}
		}
		
		/**
		 * Numbers the devices from the bottom up: for [A,B,C], C gets 1, B gets 2 and A gets 3, so
		 * the first row carries the largest order value. A null or empty list writes nothing.
		 */
		void setAllDevicesOrder() {
			if(mDeviceList != null && !mDeviceList.isEmpty()) {
				int order = 1;
				for(int i=mDeviceList.size()-1; i>=0; i--) {
					Device device = mDeviceList.get(i);
					device.setOrder(order);
					order++;
				}
			}
		}
		
		@Override
		public int getCount() {
			return (mDeviceList == null) ? 0 : mDeviceList.size();
		}

		@Override
		public Object getItem(int index) {
			if(mDeviceList != null && index >= 0 && index < getCount()) {
				return mDeviceList.get(index);
			}
			
			return null;
		}

		@Override
		public long getItemId(int index) {
			// Ids are the row positions, so an item's id changes when it is dragged.
			return index;
		}

		@Override
		public View getView(final int index, View cell, ViewGroup parent) {
			
			DeviceView deviceView;
			
			// A recycled cell is reused only when it is already a DeviceView; otherwise a new one
			// is built.
			if(cell == null || !(cell instanceof DeviceView)) {
				deviceView = new DeviceView(ManageDeviceActivity.this);
				Log.d(TAG, "为[" + index + "]创建" + deviceView);
			} else {
				deviceView = (DeviceView) cell;
				Log.d(TAG, "为[" + index + "]复用" + deviceView);
			}
			
			Device device = (Device) getItem(index);
			if(device != null) {
				
				// Rows are restyled for reordering, with a plain background, no diagnosis or
				// already-added marks, and a drag icon in place of the right arrow.
				deviceView.setBackgroundColor(getResources().getColor(R.color.content_backgroud));
				deviceView.mDeviceDiagnosis.setVisibility(View.GONE);
				
				deviceView.mAlreadyAdded.setVisibility(View.GONE);
				
				deviceView.mArrawRight.setImageResource(R.drawable.drag);
				
				deviceView.setDevice(device);
				deviceView.setOnDeviceStateListener(new DeviceView.OnDeviceStateListener() {
					
					@Override
					public void onDeviceStateChanged(DeviceView view, Device device, int state) {
					}
				});
			}
			
			return deviceView;
		}
	}
}
