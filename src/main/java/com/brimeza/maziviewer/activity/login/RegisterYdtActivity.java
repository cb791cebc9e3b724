/*
 * Runs a sign-up screen that registers an account by mobile number or email and then logs into it.
 * Text watchers copy the three input fields into mAddress, mAuthCode and mPassword and re-check
 * which buttons are enabled. Requesting a code validates the address, starts a 60 second countdown
 * on the shared timer pool and asks the server on the shared thread pool, keeping the returned
 * sid. Registering needs that sid, then runs code check, password setting and login off the UI
 * thread. Results are posted back through mGetAuthcode, so toasts, dialogs and navigation happen
 * on the UI thread.
 */
package com.brimeza.maziviewer.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsalin.ydtsdk.YdtCheckCodeInfo;
import com.belsalin.ydtsdk.YdtNetSDK;
import com.belsalin.ydtsdk.YdtUserInfo;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.activity.me.ServerAgreeActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.AccountInfo;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RegisterYdtActivity extends BaseActivity
	implements View.OnClickListener, View.OnFocusChangeListener 
{
	static final String TAG = RegisterYdtActivity.class.getSimpleName();
	
	/**
	 * Seconds the get-code button stays locked after a request; mnRegetInterval counts down from
	 * this and is reset to it when the countdown ends.
	 */
	static final int REGET_AUTHCODE_INTERVAL = 60;
	/**
	 * Period of the countdown timer in seconds, so each tick takes one second off the label.
	 */
	static final int TIMER_UPDATE_INTERVAL = 1;
	
	static final int MSG_FINISH_GET_AUTHCODE = 512;
	static final int MSG_UPDATE_BUTTON_GET_AUTHCODE = 513;
	static final int MSG_FINISH_REGISTER = 514;
	
	private TextView mGetAuthcode;

	/**
	 * Handle of the running countdown, null when none runs; onDestroy cancels it so ticks stop
	 * once the screen is gone.
	 */
	private ScheduledFuture<?> mUpdateBtnTimer;
	private boolean mShowPasswrod = false;
	@SuppressWarnings("unused")
	private boolean mAgreeService = true;
	private PromptDialog mTipDlg;
	
	/**
	 * Equals REGET_AUTHCODE_INTERVAL only while no countdown runs, which onEnableGetAuthcode uses
	 * to keep the button disabled mid countdown.
	 */
	private int mnRegetInterval = REGET_AUTHCODE_INTERVAL;
	
	private String mAddress = "";
	private String mAuthCode = "";
	private String mPassword = "";
	/**
	 * Address captured when the code request was sent, used in the success toast so later edits to
	 * the field do not change the message.
	 */
	private String mSendToAddr = "";
	
	/**
	 * Session id from a successful code request; onRegisterAccount refuses to start while it is
	 * null or empty.
	 */
	private String mSid;
	
	/**
	 * One SDK instance serves the code request and the whole registration chain; setPassword takes
	 * only the password and is called on this instance right after registerCheckAndLogin.
	 */
	private YdtNetSDK ydtSdk = new YdtNetSDK();
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.activity_register_ydt);
		
        init();
	}
    
	@Override protected void onDestroy()
	{   
		// A registration dialog still showing is dismissed so it is not left on a destroyed
		// window.
		if (mTipDlg != null)
		{
			mTipDlg.dismiss();
			mTipDlg = null;
		}
		if (mUpdateBtnTimer != null)
		{
			mUpdateBtnTimer.cancel(true);
		}
		
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
    
	@Override protected void onPause()
	{
		Log.v(TAG, "onPause");
		super.onPause();
	}
	
	@Override protected void onResume()
	{
		Log.v(TAG, "onResume");
		super.onResume();
	}
	
	void init()
	{
		TitleView mTitleView = (TitleView)findViewById(R.id.title_view);
		mTitleView.mCenter.setVisibility(View.GONE);
		mTitleView.mRight.setVisibility(View.GONE);
		mTitleView.mLeftText0.setVisibility(View.GONE);
		mTitleView.mLeftText1.setVisibility(View.GONE);
		mTitleView.mLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
        ((EditText)findViewById(R.id.register_address)).addTextChangedListener(new RegisterTextWatcher(1));
        // Each field pairs a watcher tagged 1 for address, 2 for code or 3 for password with this
        // activity as focus listener, which drives its highlight.
        findViewById(R.id.register_address).setOnFocusChangeListener(this);
        
        ((EditText)findViewById(R.id.register_authcode)).addTextChangedListener(new RegisterTextWatcher(2));
        findViewById(R.id.register_authcode).setOnFocusChangeListener(this);
    	
        ((EditText)findViewById(R.id.register_password)).addTextChangedListener(new RegisterTextWatcher(3));
        findViewById(R.id.register_password).setOnFocusChangeListener(this);
    	
    	mGetAuthcode = (TextView)findViewById(R.id.get_authcode);
    	mGetAuthcode.setOnClickListener(this);
    	
    	findViewById(R.id.password_switch).setOnClickListener(this);
    	findViewById(R.id.register).setOnClickListener(this);
    	findViewById(R.id.text_register_service).setOnClickListener(this);
    }
    
	private void onGetAuthCode()
	{
		final int registerType;
		// Type 1 accepts 11 digit mobile numbers starting with 13, 14, 15 (not 154), 17 or 18;
		// type 2 is an email pattern. Anything else stops before the timer starts.
		if (mAddress.matches(REGEX_MOBILE))
		{
			registerType = 1;
		}
		else if (mAddress.matches(REGEX_EMAIL))
		{
			registerType = 2;
		}
		else
		{
			Toast.makeText(this, getString(R.string.input_correct_address), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The countdown starts before the server replies, and at rate zero delay the first tick
		// fires at once, so the label shows 59 right away and the button is disabled for the whole
		// 60 second window, whether or not the request succeeds. It is disabled here already, so a
		// second tap before the first tick starts no second timer.
		mGetAuthcode.setEnabled(false);
		// The tick only decrements on a pool thread and leaves label text and cancelling to
		// updateGetAuthcodeUI; after sixty ticks the counter reaches 0 and the countdown ends.
		mUpdateBtnTimer = Account.getTimerPool().scheduleAtFixedRate(new Runnable(){
			public void run()
			{
				--mnRegetInterval;
				updateGetAuthcodeUI();
			}
		}, 0, TIMER_UPDATE_INTERVAL, TimeUnit.SECONDS);
		
		Account.getThreadPool().submit(new Runnable(){
			public void run()
			{
				// The account lookup runs first so an address that already has an account is
				// rejected before any code is sent.
				YdtUserInfo ydtUserInfo = YdtNetSDK.getAccountInfo(mAddress);
				
				// An existing account means the address is already registered
				if (0 == ydtUserInfo.nErrorCode)
				{
					if (1 == registerType)
					{
						handleGetAuthcodeResult(-1009, 0);
					}
					else
					{
						handleGetAuthcodeResult(-1010, 0);
					}
				}
				else
				{
					mSendToAddr = mAddress;
					YdtCheckCodeInfo ydtCheckCodeInfo = ydtSdk.getMessageCheckCode(mAddress);
					if (0 == ydtCheckCodeInfo.nErrorCode)
					{
						// Only a successful request replaces mSid; after a failure a sid from an
						// earlier request stays in place.
						mSid = ydtCheckCodeInfo.sid;
					}
					
					// nRecvAddrType picks the mobile or email wording of the success toast.
					handleGetAuthcodeResult(ydtCheckCodeInfo.nErrorCode, ydtCheckCodeInfo.nRecvAddrType);
				}
			}
		});
	}
	
	private void updateGetAuthcodeUI()
	{
		mGetAuthcode.post(new Runnable() {
			@Override
			public void run()
			{
				// Cancelling the timer and restoring the counter to 60 is what lets
				// onEnableGetAuthcode turn the button back on, provided the address is not empty.
				if (mnRegetInterval <= 0)
				{
					mUpdateBtnTimer.cancel(true);
					mUpdateBtnTimer = null;
					mnRegetInterval = REGET_AUTHCODE_INTERVAL;
					mGetAuthcode.setText(R.string.get_authcode);
				}
				else
				{
					// Example: with the counter at 42 the label reads "42" followed by the
					// register_repeat string.
					mGetAuthcode.setText(new StringBuilder().append(mnRegetInterval)
						.append(getResources().getString(R.string.register_repeat)).toString());
				}
				
				onEnableGetAuthcode();
			}
		});
	}
    
	private void handleGetAuthcodeResult(final int error, final int sendTo)
	{
		mGetAuthcode.post(new Runnable() {
			@Override public void run()
			{
				String tipText = "";
				// On success a sendTo other than 1 or 2 leaves tipText empty, so the toast shows
				// no text.
				if (error == 0)
				{
					if (1 == sendTo)
					{
						tipText = new StringBuilder().append(getResources()
							.getString(R.string.authcode_sendto_mobile)).append(mSendToAddr).toString();
					}
					else if (2 == sendTo)
					{
						tipText = new StringBuilder().append(getResources()
							.getString(R.string.authcode_sendto_email)).append(mSendToAddr).toString();
					}
				}
				else
				{
					// Nonzero codes, including -1009 and -1010 raised locally for an existing
					// account, are turned into text by UniformError.
					tipText = UniformError.getErrorMessage(RegisterYdtActivity.this, error);
				}
				
				Toast.makeText(RegisterYdtActivity.this, tipText, Toast.LENGTH_LONG).show();
			}
		});
	}
    
	private void onRegisterAccount()
	{
		if ((mSid == null) || mSid.isEmpty())
		{
			Toast.makeText(this, getString(R.string.get_authcode_first), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Passwords under six characters stop here, although the register button enables as soon
		// as the field holds one character.
		if (mPassword.length() < 6)
		{
			Toast.makeText(this, getString(R.string.register_password_too_short), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The dialog stays up until handleRegisterResult or handleLoginResult dismisses it on the
		// UI thread.
		mTipDlg = PromptDialog.show(this, R.string.register_commiting, false);
		
		Account.getThreadPool().submit(new Runnable() {
			public void run()
			{
				// Checks the code against the sid and logs in; only then is the password set and a
				// normal login run, and each failing step ends the chain with its own error code.
				YdtUserInfo ydtUserInfo = ydtSdk.registerCheckAndLogin(mAddress, mAuthCode, mSid);
				if (0 == ydtUserInfo.nErrorCode)
				{
					int nErrorCode = ydtSdk.setPassword(mPassword);
					if (nErrorCode == 0)
					{
						AccountInfo accountInfo = new AccountInfo(mAddress, mPassword, 2);
						mAccount.loginAccount(accountInfo, new Account.LoginAccountCallback() {
							@Override public void onLoginAccount(int error, AccountInfo result, Object tag)
							{
								if (error == 0)
								{ 
									// On a successful login the account name is saved as the last
									// used one, and the group filter stored under that name, or
									// null if none, is applied before refreshing.
									mWriteSP.putString(getResources().getString(R.string.last_account_name),
										result.accountName);
									mWriteSP.apply();
									Set<String> groupFilter = mReadSP.getStringSet(result.accountName, null);
									mAccount.setGroupFilter(groupFilter);
									mAccount.refreshCurrentAccount(null, null);
								}
								
								// Called on success and failure alike, so the dialog is always
								// dismissed and the screen always left.
								handleLoginResult(error);
							}
						}, null);
					}
					else
					{
						handleRegisterResult(nErrorCode);
					}
				}
				else
				{
					handleRegisterResult(ydtUserInfo.nErrorCode);
				}
			}
		});
	}
	
	private void handleRegisterResult(final int nErrorCode)
	{
		mGetAuthcode.post(new Runnable() {
			public void run()
			{
				if (mTipDlg != null)
				{
					mTipDlg.dismiss();
					mTipDlg = null;
				}
				
				// The dialog closes but the screen stays open, so the user can correct the input
				// and try again.
				String tipText = UniformError.getErrorMessage(RegisterYdtActivity.this, nErrorCode);
				Toast.makeText(RegisterYdtActivity.this, tipText, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void handleLoginResult(final int result)
	{
		mGetAuthcode.post(new Runnable() {
			public void run()
			{
				if (mTipDlg != null)
				{
					mTipDlg.dismiss();
					mTipDlg = null;
				}
				
				// A failed login after a successful registration opens the login screen instead of
				// returning here; in both cases this activity finishes.
				if (result == 0)
				{
					Intent intent = new Intent(RegisterYdtActivity.this, MainActivity.class); 
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(RegisterYdtActivity.this, LoginActivity.class); 
					startActivity(intent);
				}
				
				finish();
			}
		});
	}
	
	private void onEnableRegister()
	{
		// True only when all three fields hold text; password length is checked later in
		// onRegisterAccount.
		boolean bEnable = !mAddress.isEmpty() && 
			!mAuthCode.isEmpty() && !mPassword.isEmpty() ? true : false;
		{
			TextView registerView = (TextView)findViewById(R.id.register);
			// Compares first so setEnabled is called only when the state actually changes.
			if (registerView.isEnabled() != bEnable)
			{
				registerView.setEnabled(bEnable);
			}
		}
	}
	
	private void onEnableGetAuthcode()
	{
		// Enabled only with a non-empty address and the counter still at 60; for example, an
		// address typed while the counter shows 59 keeps the button disabled.
		boolean bEnable = mAddress.isEmpty() || REGET_AUTHCODE_INTERVAL != mnRegetInterval ? false : true;
		if (mGetAuthcode.isEnabled() != bEnable)
		{
			mGetAuthcode.setEnabled(bEnable);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.get_authcode:
			onGetAuthCode();
			break;			
		case R.id.password_switch:
			mShowPasswrod = !mShowPasswrod;
			EditText editPassword = (EditText)findViewById(R.id.register_password);
			if (mShowPasswrod)
			{
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				((ImageView)findViewById(R.id.password_switch))
					.setImageResource(R.drawable.password_showed);
			}
			else
			{
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_VARIATION_PASSWORD);
				((ImageView)findViewById(R.id.password_switch))
					.setImageResource(R.drawable.password_hidden);
			}
			// After the input type switches, the cursor is put at the end of the password and
			// focus returns to the field.
			editPassword.setSelection(mPassword.length());
			editPassword.requestFocus();
			break;
		case R.id.register:
			onRegisterAccount();
			break;
		case R.id.text_register_service:
			Intent intent = new Intent(this, ServerAgreeActivity.class);
			// ServerAgreeActivity receives the agreement_layout string under the activity_comefrom
			// key.
			intent.putExtra(getResources().getString(R.string.activity_comefrom),
				getResources().getString(R.string.agreement_layout));
			startActivity(intent);
			break;	
		}
	}
    
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		switch (v.getId())
		{
		case R.id.register_address:
			// Icon and underline stay highlighted while the field has focus or holds text, so a
			// filled field keeps its look after focus moves on.
			findViewById(R.id.image_register_address).setSelected(
				hasFocus || !mAddress.isEmpty());
			findViewById(R.id.underline_account).setSelected(
				hasFocus || !mAddress.isEmpty());
			break;		
		case R.id.register_authcode:
			findViewById(R.id.image_register_authcode).setSelected(
				hasFocus || !mAuthCode.isEmpty());
			findViewById(R.id.underline_authcode).setSelected(
				hasFocus || !mAuthCode.isEmpty());
			break;		
		case R.id.register_password:
			findViewById(R.id.image_register_password).setSelected(
				hasFocus || !mPassword.isEmpty());
			findViewById(R.id.underline_password).setSelected(
				hasFocus || !mPassword.isEmpty());
			break;
		}
	}
    
	/**
	 * Routes each text change, by the tag given at construction, into the matching field of the
	 * activity.
	 */
	private class RegisterTextWatcher implements TextWatcher
	{
		private int watcherType = 1;
		
		public RegisterTextWatcher(int type)
		{
			watcherType = type;
		}
		
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    
	    public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    
	    public void afterTextChanged(Editable s)
		{
	    	switch (watcherType)
	    	{
	    	case 1:
	    		mAddress = s.toString();
	    		// Only address edits can change the get-code button; every edit re-checks the
	    		// register button below.
	    		onEnableGetAuthcode();
	    		break;    	
	    	case 2:
	    		mAuthCode = s.toString();
	    		break;
	    	case 3:
	    		mPassword = s.toString();
	    		break;
	    	}
			
	    	onEnableRegister();
		}
	}
}
