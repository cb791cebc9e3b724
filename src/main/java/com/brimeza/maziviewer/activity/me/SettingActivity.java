/*
 * Settings screen with two image toggles under a title bar whose left arrow closes it. The network
 * statistics toggle reads its state from preferences (default on), shows the matching open or
 * close background, and on each tap flips the field, the image and the stored boolean, then
 * commits. The online toggle starts from the isOnline field, which begins false for each new
 * instance, and a tap flips only that field and the image while showing a toast, with nothing
 * stored.
 */
package com.brimeza.maziviewer.activity.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.widget.TitleView;

/**
 * 该类主要用来系统的设置界面
 */
public class SettingActivity extends BaseActivity{
	private TitleView titleView;
	/**
	 * isFlowCheck mirrors the stored network statistics flag while the screen is open; isOnline
	 * lives only in memory.
	 */
	private boolean isFlowCheck,isOnline;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.activity_setting);
		initView();
	}

	private void initView(){
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
		titleView.mLeftText0.setVisibility(View.GONE);
		titleView.mLeftText1.setVisibility(View.GONE);
		titleView.mCenterTitle.setText(R.string.setting);
		titleView.mCenterBottom.setVisibility(View.GONE);
		titleView.mRight.setVisibility(View.GONE);

		titleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ImageView flowSwitch=(ImageView)findViewById(R.id.flow_switch);
		// A default of true means the switch shows as open when no value has been stored yet.
		isFlowCheck=mReadSP.getBoolean(getResources().getString(R.string.enable_network_stats), true);

		if(isFlowCheck){
			flowSwitch.setBackgroundResource(R.drawable.buttn_open);
		}else{
			flowSwitch.setBackgroundResource(R.drawable.buttn_close);
		}

		flowSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field, not the image, decides the new state, so the field must be updated in
				// step with every background change.
				if(isFlowCheck){
					flowSwitch.setBackgroundResource(R.drawable.buttn_close);
					mWriteSP.putBoolean(getResources().getString(R.string.enable_network_stats), false);
					isFlowCheck=false;
				}else {
					flowSwitch.setBackgroundResource(R.drawable.buttn_open);
					mWriteSP.putBoolean(getResources().getString(R.string.enable_network_stats), true);
					isFlowCheck=true;
				}
				// A single commit after either branch saves the flipped value, so a stored true
				// becomes false after one tap.
				mWriteSP.commit();
			}
		});
		final ImageView onlineSwitch=(ImageView)findViewById(R.id.online_switch);
		// isOnline has not been assigned by this point, so this switch starts closed.
		if(isOnline){
			onlineSwitch.setBackgroundResource(R.drawable.buttn_open);
		}else {
			onlineSwitch.setBackgroundResource(R.drawable.buttn_close);
		}
		onlineSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches show the same toast before flipping, so the message appears on
				// every tap.
				if(isOnline){
					Toast.makeText(SettingActivity.this,"功能等待完善！",Toast.LENGTH_SHORT).show();
					onlineSwitch.setBackgroundResource(R.drawable.buttn_close);
					isOnline=false;
				}else{
					Toast.makeText(SettingActivity.this,"功能等待完善！",Toast.LENGTH_SHORT).show();
					onlineSwitch.setBackgroundResource(R.drawable.buttn_open);
					isOnline=true;
				}
			}
		});
	}
}
