/*
 * General-purpose dialog built from one layout, styled PromptDialog unless a theme is given. Its
 * title, texts, date and time pickers and two buttons are public fields. Callers fill them in,
 * show or hide them, and attach click handlers.
 */
package com.brimeza.maziviewer.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brimeza.maziviewer.R;

public class ConfirmDialog extends Dialog {
	
	public ConfirmDialog(Context context) {
		this(context, R.style.PromptDialog);
    }

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
		
		// The content view must be set before init, because init looks up every child inside it.
		setContentView(R.layout.widget_confirm_dialog);
		
		init();
    }
	
	public View mLayoutTitle;
	public TextView mTitle;
	public ImageView mTitleLine;
	
	public View mLayoutDescription;
	public TextView mText1;
	public TextView mText2;
	public DatePicker mDatePicker;
	public TimePicker mTimePicker;
	
	public View mLayoutButton;
	public TextView mButton1;
	public TextView mButton2;
	
	void init() {
		mLayoutTitle = findViewById(R.id.layout_title);
		mTitle = (TextView) findViewById(R.id.title);
		mTitleLine = (ImageView) findViewById(R.id.title_line);
		
		mLayoutDescription = findViewById(R.id.layout_description);
		mText1 = (TextView) findViewById(R.id.text_1);
		mText2 = (TextView) findViewById(R.id.text_2);
		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
		// The date picker shows spinners without the calendar view, and the time picker below uses
		// a 24-hour clock.
		mDatePicker.setSpinnersShown(true);
		mDatePicker.setCalendarViewShown(false);
		mTimePicker = (TimePicker) findViewById(R.id.time_picker);
		mTimePicker.setIs24HourView(true);
		
		mLayoutButton = findViewById(R.id.layout_button);
		mButton1 = (TextView) findViewById(R.id.button_1);
		mButton2 = (TextView) findViewById(R.id.button_2);
	}
}
