/*
 * Hosts the QR, LAN, SN and domain add-device fragments declared in the layout and switches
 * between them with a row of tab items. init hides every fragment, styles each tab and wires it so
 * a click checks its tab constant on the RadioGroup. The group's listener then calls
 * onTabCheckedChanged, which shows one fragment, hides the other three and marks only the matching
 * tab selected. switchToSnFragment lets other code jump to the SN page with a given device SN and
 * a toast for an error code.
 */
package com.brimeza.maziviewer.activity.device;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.fragment.DeviceDomainFragment;
import com.brimeza.maziviewer.fragment.DeviceLanFragment;
import com.brimeza.maziviewer.fragment.DeviceQRFragment;
import com.brimeza.maziviewer.fragment.DeviceSnFragment;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.TabItem;
import com.brimeza.maziviewer.widget.TitleView;

public class AddDeviceActivity extends BaseActivity {
	
	final static String TAG = AddDeviceActivity.class.getSimpleName();
	
	/**
	 * These tab constants also serve as the ids passed to RadioGroup.check, rather than R.id
	 * values. The group hands the same number back to its listener, so onTabCheckedChanged can
	 * switch on them directly.
	 */
	static final int TAB_QR = 0;
	static final int TAB_LAN = 1;
	static final int TAB_SN = 2;
	static final int TAB_DOMAIN = 3;
	
	TitleView mTitleView;
	RadioGroup mAddDeviceTab;
	TabItem mTabQR;
	TabItem mTabLan;
	TabItem mTabSn;
	TabItem mTabDomain;
	/**
	 * The fragments are not created here; init looks them up from the inflated layout, and
	 * onTabCheckedChanged only shows or hides them.
	 */
	DeviceQRFragment mDeviceQRFragment;
	DeviceLanFragment mDeviceLanFragment;
	DeviceSnFragment mDeviceSnFragment;
	DeviceDomainFragment mDeviceDomainFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		setContentView(R.layout.activity_add_device);
		// init must run after setContentView because every findViewById and findFragmentById in it
		// reads the inflated layout.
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
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	public boolean hasFragment() {
		return true;
	}
	
	void init() {
		
		//标题栏
		mTitleView = (TitleView) findViewById(R.id.title_view);
		// Only the centre title and the left image stay visible in the title bar, and the left
		// image acts as the back button.
		mTitleView.mCenterTitle.setText(R.string.add_device);
		mTitleView.mCenterBottom.setVisibility(View.GONE);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mRight.setVisibility(View.GONE);
		mTitleView.mLeftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		//碎片
		FragmentManager fm = getFragmentManager();
		// The layout declares all four fragments, so they already exist at this point and are
		// looked up rather than added.
		mDeviceQRFragment = (DeviceQRFragment) fm.findFragmentById(R.id.device_qr_fragment);
		mDeviceLanFragment = (DeviceLanFragment) fm.findFragmentById(R.id.device_lan_fragment);
		mDeviceSnFragment = (DeviceSnFragment) fm.findFragmentById(R.id.device_sn_fragment);
		mDeviceDomainFragment = (DeviceDomainFragment) fm.findFragmentById(R.id.device_domain_fragment);
		
		//隐藏碎片
		FragmentTransaction ft = fm.beginTransaction();
		// All four fragments start hidden in a single transaction. The check(TAB_QR) at the end of
		// init then reveals the first page, so startup ends with only the QR page shown.
		ft.hide(mDeviceQRFragment);
		ft.hide(mDeviceLanFragment);
		ft.hide(mDeviceSnFragment);
		ft.hide(mDeviceDomainFragment);
		ft.commit();
		
		//页签
		mAddDeviceTab = (RadioGroup) findViewById(R.id.add_device_tab);
		// The listener is installed before check(TAB_QR) runs. If it were registered later, the
		// initial check would not reach onTabCheckedChanged and every fragment would stay hidden.
		mAddDeviceTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onTabCheckedChanged(checkedId);
			}
		});
		
		// getDimension returns pixels as a float, which is truncated here. The height reuses the
		// width so each tab icon is square: a 24.5px dimension gives a 24x24 icon.
		int tabImageWidth = (int) getResources().getDimension(R.dimen.image_small);
		int tabImageHeight = tabImageWidth;
		
		ViewGroup.LayoutParams params;
		
		mTabQR = (TabItem) findViewById(R.id.tab_device_qr);
		mTabQR.mImage.setImageResource(R.drawable.tab_device_qr);
		// The image's existing LayoutParams are resized and set back, which keeps whatever
		// parent-specific type the layout gave them. The same steps repeat for each of the four
		// tabs.
		params = mTabQR.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabQR.mImage.setLayoutParams(params);
		mTabQR.mText.setText(R.string.add_device_qr);
		mTabQR.mRedOval.setVisibility(View.GONE);
		// Clicking a tab item goes through the RadioGroup instead of switching pages directly, so
		// clicks and programmatic checks share one path.
		mTabQR.setOnClickListener(new TabOnClickListener(TAB_QR));
		
		mTabLan = (TabItem) findViewById(R.id.tab_device_lan);
		mTabLan.mImage.setImageResource(R.drawable.tab_device_lan);
		params = mTabLan.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabLan.mImage.setLayoutParams(params);
		mTabLan.mText.setText(R.string.add_device_lan);
		mTabLan.mRedOval.setVisibility(View.GONE);
		mTabLan.setOnClickListener(new TabOnClickListener(TAB_LAN));
		
		mTabSn = (TabItem) findViewById(R.id.tab_device_sn);
		mTabSn.mImage.setImageResource(R.drawable.tab_device_sn);
		params = mTabSn.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabSn.mImage.setLayoutParams(params);
		mTabSn.mText.setText(R.string.add_device_sn);
		mTabSn.mRedOval.setVisibility(View.GONE);
		mTabSn.setOnClickListener(new TabOnClickListener(TAB_SN));
		
		mTabDomain = (TabItem) findViewById(R.id.tab_device_domain);
		mTabDomain.mImage.setImageResource(R.drawable.tab_device_domain);
		params = mTabDomain.mImage.getLayoutParams();
		params.width = tabImageWidth;
		params.height = tabImageHeight;
		mTabDomain.mImage.setLayoutParams(params);
		mTabDomain.mText.setText(R.string.add_device_domain);
		mTabDomain.mRedOval.setVisibility(View.GONE);
		mTabDomain.setOnClickListener(new TabOnClickListener(TAB_DOMAIN));
		
		// This triggers the listener and so the first show transaction, which makes the QR page
		// the default.
		mAddDeviceTab.check(TAB_QR);
	}
	
	/**
	 * Each case commits its own transaction, showing one fragment and hiding three, then sets the
	 * tab selection states to match. An id outside TAB_QR..TAB_DOMAIN matches no case, so the
	 * transaction that was begun is never committed and nothing changes.
	 */
	void onTabCheckedChanged(int checkedId) {

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		switch(checkedId) {
		
		case TAB_QR:
			ft.show(mDeviceQRFragment);
			ft.hide(mDeviceLanFragment);
			ft.hide(mDeviceSnFragment);
			ft.hide(mDeviceDomainFragment);
			ft.commit();
			
			mTabQR.setSelected(true);
			mTabLan.setSelected(false);
			mTabSn.setSelected(false);
			mTabDomain.setSelected(false);
			
			break;
			
		case TAB_LAN:
			ft.hide(mDeviceQRFragment);
			ft.show(mDeviceLanFragment);
			ft.hide(mDeviceSnFragment);
			ft.hide(mDeviceDomainFragment);
			ft.commit();
			
			mTabQR.setSelected(false);
			mTabLan.setSelected(true);
			mTabSn.setSelected(false);
			mTabDomain.setSelected(false);
			
			break;
			
		case TAB_SN:
			ft.hide(mDeviceQRFragment);
			ft.hide(mDeviceLanFragment);
			ft.show(mDeviceSnFragment);
			ft.hide(mDeviceDomainFragment);
			ft.commit();
			
			mTabQR.setSelected(false);
			mTabLan.setSelected(false);
			mTabSn.setSelected(true);
			mTabDomain.setSelected(false);
			
			break;
			
		case TAB_DOMAIN:
			ft.hide(mDeviceQRFragment);
			ft.hide(mDeviceLanFragment);
			ft.hide(mDeviceSnFragment);
			ft.show(mDeviceDomainFragment);
			ft.commit();
			
			mTabQR.setSelected(false);
			mTabLan.setSelected(false);
			mTabSn.setSelected(false);
			mTabDomain.setSelected(true);
			
			break;
		}
	}
	
	/**
	 * Click handler bound to one tab constant. It only checks the group and leaves the fragment
	 * switching to the group's listener.
	 */
	class TabOnClickListener implements View.OnClickListener {
		
		int mTab;
		
		TabOnClickListener(int tab) {
			super();
			this.mTab = tab;
		}

		@Override
		public void onClick(View v) {
			mAddDeviceTab.check(mTab);
		}
	}

	/**
	 * Checking TAB_SN shows the SN fragment through the listener; then the given SN is handed to
	 * that fragment and the error code's message is shown as a long toast. For example, called
	 * while the QR page is showing, it hides QR, shows SN with deviceSn filled in and toasts the
	 * text for errorCode.
	 */
	public void switchToSnFragment(String deviceSn, int errorCode) {
		mAddDeviceTab.check(TAB_SN);
		mDeviceSnFragment.setDeviceSn(deviceSn);
		Toast.makeText(this, UniformError.getErrorMessage(this, errorCode), Toast.LENGTH_LONG).show();
	}
}
