/*
 * Collects feedback on a simple screen. After the slide-in transition and layout inflation,
 * initView trims the title bar to a back arrow and title, then wires the submit button and the
 * text box. Submitting with any text shows a thanks toast and closes the screen. Submitting with
 * an empty box shows a failure toast and keeps the screen open. The typed text is not read beyond
 * that check.
 */
package com.brimeza.maziviewer.activity.me;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.widget.TitleView;

/**
 * 意见反馈界面
 *
 */
public class FeedbackActivity extends BaseActivity{
	
	private TitleView titleView;
	private EditText editText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		setContentView(R.layout.activity_feedback);
		initView();
	}
	
	/**
	 * 初始化布局
	 */
	private void initView() {
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
		titleView.mLeftText0.setVisibility(View.GONE);
		titleView.mLeftText1.setVisibility(View.GONE);
		titleView.mCenterTitle.setText(R.string.ask_user);
		titleView.mCenterBottom.setVisibility(View.GONE);
		titleView.mRight.setVisibility(View.GONE);
		
		titleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button submit_btn = (Button) findViewById(R.id.submit_btn);
		editText = (EditText) findViewById(R.id.feedback_text);
		
		submit_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the exact empty string counts as empty, so input made only of spaces, such
				// as "  ", is accepted and closes the screen.
				if(!"".equals(editText.getText().toString())){
					Toast.makeText(FeedbackActivity.this, getString(R.string.feed_back_toast), Toast.LENGTH_LONG).show();
					finish();
				}else{
					Toast.makeText(FeedbackActivity.this, getString(R.string.feed_back_fail_toast), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		editText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditText et = (EditText) v;
				et.setCursorVisible(true);
				//edittext隐藏提示文字
				et.setHint("");
				// Returning false leaves the touch unconsumed, so the EditText still handles it
				// and takes focus as usual.
				return false;
			}
		});
		
		
	
	}
}
