/*
 * Shows one of three bundled HTML pages in a WebView under a title bar, choosing both the title
 * and the page from a string extra whose key is itself a string resource. The extra is compared
 * against the agreement and private layout resource strings, and a missing or unmatched value
 * falls through to the third title and page. Tapping the left arrow closes the activity.
 */
package com.brimeza.maziviewer.activity.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.widget.TitleView;

/**
 * 该页面用来服务协议和隐私策略界面
 */
public class ServerAgreeActivity extends BaseActivity {
	private TitleView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.activity_service_agree);

		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		// This is null when the caller sent no extra; the equals calls below are made on the
		// resource strings, so null just selects the default branches.
		String comeFrom = intent
				.getStringExtra(getResources().getString(
						R.string.activity_comefrom));
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
		titleView.mLeftText0.setVisibility(View.GONE);
		titleView.mLeftText1.setVisibility(View.GONE);
          // The same three-way test is repeated for the page below, so both must change together
          // or the title and the page shown can disagree.
          if(getResources().getString(R.string.agreement_layout).equals(comeFrom)){
        	  titleView.mCenterTitle.setText(R.string.about_server);
          }else if(getResources().getString(R.string.private_layout).equals(comeFrom)){
        	  titleView.mCenterTitle.setText(R.string.about_initmity);
          }else{
              titleView.mCenterTitle.setText(R.string.about_system);
          }
		titleView.mCenterBottom.setVisibility(View.GONE);
		titleView.mRight.setVisibility(View.GONE);
		titleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView serviceView=(WebView)findViewById(R.id.service_view);
		  if(getResources().getString(R.string.agreement_layout).equals(comeFrom)){
			  serviceView.loadUrl("file:///android_asset/hb_agreement.htm");
	        }else if(getResources().getString(R.string.private_layout).equals(comeFrom)){
	        	serviceView.loadUrl("file:///android_asset/hb_private.htm");
	        }else{
	        	serviceView.loadUrl("file:///android_asset/hb_project.htm");
	        }
	}
}
