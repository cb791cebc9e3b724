/*
 * Shows the about screen. onCreate plays a slide-in transition, inflates the layout and calls
 * initView, which sets up the title bar, the version label and three tappable rows. The title bar
 * keeps only the back arrow, which closes the activity, and the centre title. The version label is
 * filled from the installed package's versionName. Each of the three rows opens
 * ServerAgreeActivity with the same extra key, and a different value per row.
 */
package com.brimeza.maziviewer.activity.me;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.widget.TitleView;

/**
 * 关于我们界面
 *
 */
public class AboutUsActivity extends BaseActivity{

	private TitleView titleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default enter transition with a slide from the right.
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		setContentView(R.layout.activity_about_us);
		initView();
	}
	
	/**
	 * 初始化布局
	 */
	private void initView() {
		// initView must run after setContentView, because every findViewById here searches that
		// layout and would otherwise return null.
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
		titleView.mLeftText0.setVisibility(View.GONE);
		titleView.mLeftText1.setVisibility(View.GONE);
		titleView.mCenterTitle.setText(R.string.about_hb);
		titleView.mCenterBottom.setVisibility(View.GONE);
		titleView.mRight.setVisibility(View.GONE);
		
		//返回键监听
		titleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Any exception in this block, whether from the package lookup or a missing view, is only
		// printed, so the label keeps the text the layout gives it.
		try {
			  PackageManager packageManager = getPackageManager();
			  // 获取当前应用的包信息，用于显示版本号
			  PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
			  TextView app_version = (TextView)findViewById(R.id.app_version);
			  String versionname = packInfo.versionName;
			  // The label is the prefix string followed directly by versionName, so the prefix
			  // must carry its own spacing. A null versionName would appear as the text null.
			  app_version.setText(getResources().getString(R.string.app_version)+versionname);
			  } catch (Exception e) {
			   e.printStackTrace();
			  }
		
		//系统简介
		RelativeLayout system_introduction_text = (RelativeLayout) findViewById(R.id.system_introduction_text);
		system_introduction_text.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutUsActivity.this,ServerAgreeActivity.class);
				// The key and value both come from string resources. All three rows share the
				// activity_comefrom key and differ only in the value, which is project_layout
				// here.
				intent.putExtra(getResources().getString(R.string.activity_comefrom), getResources().getString(R.string.project_layout));
				startActivity(intent);
			}
		});
		
		//服务协议
		RelativeLayout about_hb_server_layout = (RelativeLayout) findViewById(R.id.about_hb_server_layout);
		about_hb_server_layout.setOnClickListener(new  View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AboutUsActivity.this,ServerAgreeActivity.class);
						intent.putExtra(getResources().getString(R.string.activity_comefrom), getResources().getString(R.string.agreement_layout));
						startActivity(intent);
					}
		});
		
		//隐私权限
		RelativeLayout about_hb_initmity_layout = (RelativeLayout) findViewById(R.id.about_hb_initmity_layout);
		about_hb_initmity_layout.setOnClickListener(new  View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AboutUsActivity.this,ServerAgreeActivity.class);
						intent.putExtra(getResources().getString(R.string.activity_comefrom), getResources().getString(R.string.private_layout));
						startActivity(intent);
					}
		});
	
	
	}
}
