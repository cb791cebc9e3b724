/*
 * Lets the user switch a group filter on or off and pick which groups it keeps. init reads the
 * account's filter, where null means filtering is off, and builds one switch row per group
 * returned by getAllGroups. Each row's switch is tagged with its group name, and taps add that
 * name to mGroupFilter or remove it. The master switch only shows or hides the list. onPause saves
 * the choice to both the account and mWriteSP, keyed by account name.
 */
package com.brimeza.maziviewer.activity.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.manager.AccountInfo;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.HashSet;
import java.util.Set;

public class ScreeningDeviceActivity extends BaseActivity {

	static final String TAG = ScreeningDeviceActivity.class.getSimpleName();

	TitleView mTitleView;
	LinearLayout mLayoutGroup;
	ImageView mEnableFilter;
	TextView mFilterDescription;

	/**
	 * Group names to keep. It is read from the account in init, edited by the row switches and
	 * written back in onPause.
	 */
	Set<String> mGroupFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_bottom,
				R.anim.slide_out_bottom);
		setContentView(R.layout.activity_screening_device);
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
		AccountInfo accountInfo = mAccount.getCurrentAccount();

		// The master switch, not the set's contents, decides what is stored. With it on and every
		// group off, an empty set is saved; with it off, null is saved.
		if (mEnableFilter.isSelected()) {
			mAccount.setGroupFilter(mGroupFilter);
			mWriteSP.putStringSet(accountInfo.accountName, mGroupFilter);
		} else {
			mAccount.setGroupFilter(null);
			mWriteSP.putStringSet(accountInfo.accountName, null);
		}
		mWriteSP.apply();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}

	void init() {
		mTitleView = (TitleView) findViewById(R.id.title_view);
		mTitleView.mCenterTitle.setText(R.string.screening);
		mTitleView.mCenterBottom.setVisibility(View.GONE);
		mTitleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mRight.setVisibility(View.GONE);
		mTitleView.mLeftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});


		View layoutGroupAll = findViewById(R.id.layout_group_all);
		mGroupFilter = mAccount.getGroupFilter();

		TextView textName = (TextView) layoutGroupAll.findViewById(R.id.group_name);
		textName.setText(R.string.filter_switch);
		mEnableFilter = (ImageView) layoutGroupAll.findViewById(R.id.group_switch);
		mFilterDescription = (TextView) findViewById(R.id.filter_description);

		// A null filter is the stored form of "filtering disabled", so it sets the master switch
		// and description.
		if (mGroupFilter == null) {
			mEnableFilter.setSelected(false);
			mFilterDescription.setText(R.string.disable_filter_description);
		} else {
			mEnableFilter.setSelected(true);
			mFilterDescription.setText(R.string.enable_filter_description);
		}

		mEnableFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling only changes visibility and text; mGroupFilter is left alone until
				// onPause reads the switch.
				boolean enable = !v.isSelected();
				if (enable) {
					// mLayoutGroup is assigned further down in init, but this listener can only
					// fire after init returns.
					mLayoutGroup.setVisibility(View.VISIBLE);
					mFilterDescription.setText(R.string.enable_filter_description);
				} else {
					mLayoutGroup.setVisibility(View.GONE);
					mFilterDescription.setText(R.string.disable_filter_description);
				}
				v.setSelected(enable);
			}
		});

		// This runs after the switch state is taken from the null check, so the "off" reading is
		// kept while the row listeners get a set to write to.
		if (mGroupFilter == null) {
			mGroupFilter = new HashSet<String>();
		}

		mLayoutGroup = (LinearLayout) findViewById(R.id.layout_group);
		if (!mEnableFilter.isSelected()) {
			mLayoutGroup.setVisibility(View.GONE);
		}
		Set<String> orgSet = mAccount.getAllGroups();
		// With no groups, no rows are built, but the master switch still works and onPause still
		// saves.
		if (orgSet == null || orgSet.isEmpty()) {
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		for (String org : orgSet) {
			View  view = inflater.inflate(R.layout.item_screening, null);
			TextView textView = (TextView) view.findViewById(R.id.group_name);
			textView.setText(org);
			ImageView groupSwitch = (ImageView) view.findViewById(R.id.group_switch);
			groupSwitch.setTag(org);
			// A row starts selected only if its group is in the filter. For a filter {A} with
			// groups A and B, A is on and B is off. A filter that was off is now empty, so every
			// row starts off.
			if (mGroupFilter != null && !mGroupFilter.contains(org)) {
				groupSwitch.setSelected(false);
			} else {
				groupSwitch.setSelected(true);
			}
			groupSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag set above carries the group name, so one listener body serves every
					// row.
					String org = (String)v.getTag();
					if (org == null || org.isEmpty()) {
						return;
					}
					boolean enable = !v.isSelected();
					if (enable) {
						// Because mGroupFilter is a set, adding a name twice or removing an absent
						// one leaves it unchanged.
						mGroupFilter.add(org);
					} else {
						mGroupFilter.remove(org);
					}
					v.setSelected(enable);
				}
			});
			mLayoutGroup.addView(view);

		}
	}
}
