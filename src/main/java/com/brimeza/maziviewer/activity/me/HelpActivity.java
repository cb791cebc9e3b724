/*
 * Shows a help screen of collapsible question rows inside a scroll view. initView trims the title
 * bar, looks up twenty header rows and attaches the one shared listener, mylistener, to each. The
 * listener switches on the clicked view's id. It finds that row's content block and arrow image,
 * toggles the block between GONE and VISIBLE, and swaps the arrow drawable to match. Three of the
 * cases also scroll to the bottom after toggling. The open or closed state lives only in each
 * view's visibility, and no field tracks it.
 */
package com.brimeza.maziviewer.activity.me;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.widget.TitleView;

/**
 * 帮助界面
 *
 */
public class HelpActivity extends BaseActivity {

	private TitleView titleView;
	/**
	 * Read by the last three cases of mylistener, which post a scroll to the bottom after
	 * toggling.
	 */
	private ScrollView scrollView;
	
	/**
	 * These twenty header rows are used only in initView to attach mylistener. The listener finds
	 * its content and arrow views by id, not through these fields.
	 */
	private RelativeLayout registLayout;
	private RelativeLayout nologinLayout;
	private RelativeLayout loginWayLayout;
	private RelativeLayout addDeviceLayout;
	
	private RelativeLayout addWayLayout;
	private RelativeLayout noLineLayout;
	private RelativeLayout solveNetLayout;
	private RelativeLayout lookVideoLayout;
	
	private RelativeLayout videoFailLayout;
	private RelativeLayout switchVideoLayout;
	private RelativeLayout biggerVideoLayout;
	private RelativeLayout crossScreenLayout;
	
	private RelativeLayout notFluentLayout;
	private RelativeLayout historyLayout;
	private RelativeLayout addedLayout;
	private RelativeLayout addFailLayout;
	
	private RelativeLayout sortLayout;
	private RelativeLayout modifyLayout;
	private RelativeLayout deleteLayout;
	private RelativeLayout intercomLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the default enter transition with a slide from the right.
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		setContentView(R.layout.activity_help);
		// Must follow setContentView, since every lookup in initView searches this layout.
		initView();
	}

	/**
	 * 初始化布局
	 */
	public void initView() {
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
		titleView.mLeftText0.setVisibility(View.GONE);
		titleView.mLeftText1.setVisibility(View.GONE);
		titleView.mCenterTitle.setText(R.string.quick_use);
		titleView.mCenterBottom.setVisibility(View.GONE);
		titleView.mRight.setVisibility(View.GONE);
		
		// The back arrow simply finishes the activity. No toggle state needs saving, because it
		// lives in the views themselves.
		titleView.mLeftImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Kept in a field because the click handler posts scroll requests to it.
		scrollView = (ScrollView) findViewById(R.id.help_scroll);
		
		// Each row id here must match a case in mylistener's switch. A row with no matching case
		// would receive clicks that do nothing.
		registLayout = (RelativeLayout) findViewById(R.id.layout_how_regist);
		nologinLayout = (RelativeLayout) findViewById(R.id.layout_how_no_login);
		loginWayLayout = (RelativeLayout) findViewById(R.id.layout_how_time_login);
		// The id keeps its spelling layout_device_add_or_deleate, and the switch case uses the
		// same spelling.
		addDeviceLayout = (RelativeLayout) findViewById(R.id.layout_device_add_or_deleate);
		
		addWayLayout = (RelativeLayout) findViewById(R.id.layout_device_add_choices);
		noLineLayout = (RelativeLayout) findViewById(R.id.layout_how_no_line);
		solveNetLayout = (RelativeLayout) findViewById(R.id.layout_how_solve_no_net);
		lookVideoLayout = (RelativeLayout) findViewById(R.id.layout_video_how_look);
		
		videoFailLayout = (RelativeLayout) findViewById(R.id.layout_video_fail);
		switchVideoLayout = (RelativeLayout) findViewById(R.id.layout_video_switch);
		biggerVideoLayout = (RelativeLayout) findViewById(R.id.layout_video_bigger);
		crossScreenLayout = (RelativeLayout) findViewById(R.id.layout_video_cross_screen);
		
		notFluentLayout = (RelativeLayout) findViewById(R.id.layout_video_not_fluent);
		historyLayout = (RelativeLayout) findViewById(R.id.layout_video_look_history);
		addedLayout = (RelativeLayout) findViewById(R.id.layout_device_added);
		addFailLayout = (RelativeLayout) findViewById(R.id.layout_device_add_fail);
		
		sortLayout = (RelativeLayout) findViewById(R.id.layout_device_sort);
		modifyLayout = (RelativeLayout) findViewById(R.id.layout_device_modify);
		deleteLayout = (RelativeLayout) findViewById(R.id.layout_device_delete);
		intercomLayout = (RelativeLayout) findViewById(R.id.layout_video_intercom);
		
		// mylistener is an instance field initialised when the object is constructed, before
		// onCreate runs. It is therefore already non-null here, even though it is declared below.
		registLayout.setOnClickListener(mylistener);
		nologinLayout.setOnClickListener(mylistener);
		loginWayLayout.setOnClickListener(mylistener);
		addDeviceLayout.setOnClickListener(mylistener);
		
		addWayLayout.setOnClickListener(mylistener);
		noLineLayout.setOnClickListener(mylistener);
		solveNetLayout.setOnClickListener(mylistener);
		lookVideoLayout.setOnClickListener(mylistener);
		
		videoFailLayout.setOnClickListener(mylistener);
		switchVideoLayout.setOnClickListener(mylistener);
		biggerVideoLayout.setOnClickListener(mylistener);
		crossScreenLayout.setOnClickListener(mylistener);
		
		notFluentLayout.setOnClickListener(mylistener);
		historyLayout.setOnClickListener(mylistener);
		addedLayout.setOnClickListener(mylistener);
		addFailLayout.setOnClickListener(mylistener);
		
		sortLayout.setOnClickListener(mylistener);
		modifyLayout.setOnClickListener(mylistener);
		deleteLayout.setOnClickListener(mylistener);
		intercomLayout.setOnClickListener(mylistener);
	}

	/**
	 * 按钮监听
	 */
	View.OnClickListener mylistener = new View.OnClickListener() {
		
		// One handler serves all twenty rows. v is the clicked header row, so v.getId() picks
		// which content block and arrow to toggle.
		@Override
		public void onClick(View v) {
			// The switch has no default branch, so a click from any view whose id is not listed
			// does nothing.
			switch (v.getId()) {
			
				case R.id.layout_how_regist:{
					// Every case follows the same pattern: look up the row's LinearLayout content
					// and ImageView arrow by id on each click, then flip them. The content and
					// arrow ids must exist in activity_help, or getVisibility below fails on null.
					LinearLayout content = (LinearLayout) findViewById(R.id.text_regist);
					ImageView imageView = (ImageView)findViewById(R.id.login_group_img);
					// Only GONE counts as collapsed, and any other state, including INVISIBLE,
					// collapses on click. For example, a GONE block becomes VISIBLE with
					// buttn_shou, and the next click makes it GONE with buttn_kai.
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						// The arrow is set as the view's background rather than its image source,
						// so the two drawables replace each other as the background.
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				};
				// The semicolon after each block is an empty statement. The break that follows is
				// what ends the case.
				break;
				case R.id.layout_how_no_login:{
					// Pairs the no-login row with text_no_login and no_login_group_img.
					LinearLayout content = (LinearLayout) findViewById(R.id.text_no_login);
					ImageView imageView = (ImageView)findViewById(R.id.no_login_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				case R.id.layout_how_time_login:{
					// The time_login row uses text_time_login and time_login_group_img.
					LinearLayout content = (LinearLayout) findViewById(R.id.text_time_login);
					ImageView imageView = (ImageView)findViewById(R.id.time_login_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// This row's content and arrow ids, text_device_add and device_add_group_img, do
				// not follow the row id's name. Renaming in the layout must keep all three ids in
				// step.
				case R.id.layout_device_add_or_deleate:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_device_add);
					ImageView imageView = (ImageView)findViewById(R.id.device_add_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// The row id says add_choices, but the content and arrow ids say add_choice. Each
				// of the three ids must match the layout exactly.
				case R.id.layout_device_add_choices:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_device_add_choice);
					ImageView imageView = (ImageView)findViewById(R.id.device_add_choice_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// The device_added row toggles text_device_added with device_added_group_img.
				case R.id.layout_device_added:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_device_added);
					ImageView imageView = (ImageView)findViewById(R.id.device_added_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// The add-fail row pairs text_device_add_fail with device_add_fail_group_img.
				case R.id.layout_device_add_fail:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_device_add_fail);
					ImageView imageView = (ImageView)findViewById(R.id.device_add_fail_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// Sort, modify and delete, which follow, use the same toggle with their own text
				// and image ids and no scrolling.
				case R.id.layout_device_sort:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_device_sort);
					ImageView imageView = (ImageView)findViewById(R.id.device_sort_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				case R.id.layout_device_modify:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_device_modify);
					ImageView imageView = (ImageView)findViewById(R.id.device_modify_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				case R.id.layout_device_delete:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_device_delete);
					ImageView imageView = (ImageView)findViewById(R.id.device_delete_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// The no-line row uses text_no_line and no_line_group_img, without the layout_how
				// prefix of its row id.
				case R.id.layout_how_no_line:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_no_line);
					ImageView imageView = (ImageView)findViewById(R.id.no_line_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// Solve-no-net row pairs text_solve_no_net with solve_no_net_group_img.
				case R.id.layout_how_solve_no_net:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_solve_no_net);
					ImageView imageView = (ImageView)findViewById(R.id.solve_no_net_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// layout_video_how_look pairs with text_video_look and look_video_group_img, with
				// the word order changed in the image id.
				case R.id.layout_video_how_look:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_video_look);
					ImageView imageView = (ImageView)findViewById(R.id.look_video_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// The video rows through cross_screen toggle only and leave the scroll position
				// alone.
				case R.id.layout_video_fail:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_video_fail);
					ImageView imageView = (ImageView)findViewById(R.id.video_fail_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				case R.id.layout_video_switch:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_video_switch);
					ImageView imageView = (ImageView)findViewById(R.id.video_switch_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				case R.id.layout_video_bigger:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_video_bigger);
					ImageView imageView = (ImageView)findViewById(R.id.video_bigger_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// The cross-screen row is the last case that toggles without scrolling.
				case R.id.layout_video_cross_screen:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_video_cross_screen);
					ImageView imageView = (ImageView)findViewById(R.id.video_cross_screen_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
				} ;
				break;
				// From this case on, each toggle is followed by a scroll to the bottom of the help
				// content.
				case R.id.layout_video_not_fluent:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_video_not_fluent);
					ImageView imageView = (ImageView)findViewById(R.id.not_fluent_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
					// Posting runs the scroll after this click handler returns rather than inside
					// it, giving the visibility change a chance to be laid out before fullScroll
					// reads the content height.
					scrollView.post(new Runnable() {
	                    @Override
	                    public void run() {
	                		// FOCUS_DOWN moves to the very bottom of the content. Because the post
	                		// sits after the if/else, it runs whether the block just expanded or
	                		// collapsed.
	                		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	                    }
	                });
				} ;
				break;
				case R.id.layout_video_look_history:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_video_look_history);
					ImageView imageView = (ImageView)findViewById(R.id.look_history_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
					// Same deferred bottom scroll as the not-fluent case, applied after either
					// toggle direction.
					scrollView.post(new Runnable() {
	                    @Override
	                    public void run() {
	                		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	                    }
	                });
				} ;
				break;
				case R.id.layout_video_intercom:{
					LinearLayout content = (LinearLayout) findViewById(R.id.text_video_intercom);
					// The intercom arrow id is intercom_group_img, without the video_ prefix that
					// the row and text ids carry.
					ImageView imageView = (ImageView)findViewById(R.id.intercom_group_img);
					if(content.getVisibility() == View.GONE){
						content.setVisibility(View.VISIBLE);
						imageView.setBackgroundResource(R.drawable.buttn_shou);
					}else{
						content.setVisibility(View.GONE);
						imageView.setBackgroundResource(R.drawable.buttn_kai);
					}
					// Same deferred bottom scroll, run after the intercom block's visibility has
					// been flipped.
					scrollView.post(new Runnable() {
	                    @Override
	                    public void run() {
	                		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	                    }
	                });
				} ;
				// After this last case no code follows in the switch, so a click on any unlisted
				// id falls out without effect.
				break;
				
			}
			
		}
	};

}
