/*
 * Drives a password-recovery screen where the user types an account name, phone number or email,
 * requests a verification code, then enters that code and a new password and is logged in with it.
 * Text watchers copy each field into a string field and recompute which buttons are enabled.
 * Button clicks start work on the account thread pool, and results come back to the UI thread
 * through posts on the get-code button. A successful code request yields a sid that the reset step
 * needs, so reset can only proceed after such a request. A one-second timer counts down the wait
 * before another code may be requested.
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
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.AccountInfo;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FindPasswordActivity extends BaseActivity
	implements View.OnClickListener, View.OnFocusChangeListener
{
	// fields defines
	static final String TAG = FindPasswordActivity.class.getSimpleName();
	/**
	 * Seconds to wait before the get-code button can be used again; onEnableGetAuthcode treats the
	 * counter being equal to this value as meaning no countdown is running.
	 */
	static final int REGET_AUTHCODE_INTERVAL = 60;
	static final int TIMER_UPDATE_INTERVAL = 1;
	static final int MSG_FINISH_GET_AUTHCODE = 0x200;
	static final int MSG_UPDATE_BUTTON_GET_AUTHCODE = 0x201;
	static final int MSG_FINISH_RESET_PASSWORD = 0x202;
	
	private boolean mShowPasswrod = false;
	private String mAccountName = "";
	private String mAuthCode = "";
	private String mPassword = "";
	private TextView mGetAuthcode = null;
	private String mSendtoAddr = ""; // record account name, mobile or email
	/**
	 * Session id returned with a successfully sent code; onResetPassword refuses to continue while
	 * it is empty, and the code check sends it along with the code.
	 */
	private String mSid = "";
	/**
	 * Decremented on the timer pool thread at each tick and restored to REGET_AUTHCODE_INTERVAL on
	 * the UI thread when it reaches zero.
	 */
	private int mnRegetInterval = REGET_AUTHCODE_INTERVAL;
	private ScheduledFuture<?> mUpdateBtnTimer = null;
	private PromptDialog mTipDlg = null;
	
	/**
	 * The same instance performs the code request, the code check and setPassword, while the
	 * account lookup uses a static call.
	 */
	private YdtNetSDK ydtSdk = new YdtNetSDK();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.activity_find_password);
		
		init();
	}
	
	@Override
	protected void onDestroy()
	{
		if (mTipDlg != null)
		{
			mTipDlg.dismiss();
			mTipDlg = null;
		}
		// Cancelling stops further ticks from posting label updates to this destroyed screen's
		// button.
		if (mUpdateBtnTimer != null)
		{
			mUpdateBtnTimer.cancel(true);
		}
		
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		Log.v(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		Log.v(TAG, "onResume");
		super.onResume();
	}
	
	/**
	 * Wires the title bar's back arrow to onBackPressed, attaches one watcher per input field
	 * (types 1, 2 and 3) plus focus listeners, and routes the three clickable views to onClick.
	 */
	void init()
	{
		// first initialize title_view
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.mCenter.setVisibility(View.GONE);
		titleView.mRight.setVisibility(View.GONE);
		titleView.mLeftText0.setVisibility(View.GONE);
		titleView.mLeftText1.setVisibility(View.GONE);
		
		titleView.mLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		((EditText) findViewById(R.id.account_name)).addTextChangedListener(
				new FindPasswordTextWatcher(1));
		findViewById(R.id.account_name).setOnFocusChangeListener(this);
		((EditText) findViewById(R.id.text_authcode)).addTextChangedListener(
				new FindPasswordTextWatcher(2));
		findViewById(R.id.text_authcode).setOnFocusChangeListener(this);
		((EditText) findViewById(R.id.account_password)).addTextChangedListener(
				new FindPasswordTextWatcher(3));
		findViewById(R.id.account_password).setOnFocusChangeListener(this);
		mGetAuthcode = (TextView) findViewById(R.id.get_authcode);
		mGetAuthcode.setOnClickListener(this);
		findViewById(R.id.password_switch).setOnClickListener(this);
		findViewById(R.id.reset_password).setOnClickListener(this);
	}
	
	
	/**
	 * Proceeds only if the input matches the mobile, email or account-name pattern; it then starts
	 * the countdown and, on a pool thread, looks the account up, picks where to send the code and
	 * requests it.
	 */
	private void onGetAuthCode() {
		// validation of account name, phone and email
		if (!mAccountName.matches(REGEX_MOBILE)
				&& !mAccountName.matches(REGEX_EMAIL)
				&& !mAccountName.matches(REGEX_ACCOUNT_NAME))
		{
			Toast.makeText(this, getString(R.string.input_correct_name), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Initial delay 0, so the first tick fires at once and drops the counter to 59, which
			// disables the button immediately; after 60 ticks it reaches 0 and resets. It is disabled
			// here already, so a second tap before the first tick starts no second timer.
			mGetAuthcode.setEnabled(false);
			mUpdateBtnTimer = Account.getTimerPool().scheduleAtFixedRate(
				new Runnable() {
					@Override
					public void run() {
						mnRegetInterval--;
						updateGetAuthcodeUI();
					}
				}, 0, TIMER_UPDATE_INTERVAL, TimeUnit.SECONDS);
			
			Account.getThreadPool().submit(new Runnable() {	
				@Override
				public void run() {
					YdtUserInfo userInfo = YdtNetSDK.getAccountInfo(mAccountName);
					if (userInfo.nErrorCode == 0)
					{
						// set mobile and email if exists
						mSendtoAddr = mAccountName;
						if (mAccountName.equalsIgnoreCase(userInfo.userName))
						{
							if (!userInfo.phoneNumber.isEmpty())
							{
								mSendtoAddr = userInfo.phoneNumber;
							}
							else if (!userInfo.email.isEmpty())
							{
								mSendtoAddr = userInfo.email;
							}
						}
						YdtCheckCodeInfo info = ydtSdk.getMessageCheckCode(mSendtoAddr);
						if (info.nErrorCode == 0)
						{
							// Stored only on success, so a failed request leaves any earlier sid
							// in place.
							mSid = info.sid;
						}
						handleGetAuthcoeResult(info.nErrorCode, info.nRecvAddrType);
					}
					else
					{
						// A failed lookup skips the code request entirely; the send type is
						// ignored when the error is non-zero.
						handleGetAuthcoeResult(userInfo.nErrorCode, 0);
					}
				}
				});
		}
	}
	
	// for get authcode button ui show
	private void updateGetAuthcodeUI() {
		// Posted to the UI thread because ticks arrive on the timer pool. At zero the timer is
		// cancelled and the counter restored to its full value, the only state in which
		// onEnableGetAuthcode re-enables the button; otherwise the label shows the seconds left.
		mGetAuthcode.post(new Runnable() {
			public void run() {
				if (mnRegetInterval <= 0)
				{
					mUpdateBtnTimer.cancel(true);
					mUpdateBtnTimer = null;
					mnRegetInterval = REGET_AUTHCODE_INTERVAL;
					mGetAuthcode.setText(R.string.get_authcode);
				}
				else
				{
					mGetAuthcode.setText(mnRegetInterval + getResources().getString(R.string.register_repeat));
				}
				onEnableGetAuthcode();
			}
		});
	}
	
	/**
	 * Called from pool threads, so the toast is built on the UI thread; on success it appends
	 * mSendtoAddr to the mobile or email prefix chosen by the send type, and on failure it shows
	 * the text mapped from the error code.
	 */
	private void handleGetAuthcoeResult(final int error, final int sendTo)
	{
		mGetAuthcode.post(new Runnable() {
			public void run() {
				String tipText = "";
				if (error == 0)
				{
					// 1: sent to mobile, 2: sent to email
					if (1 == sendTo)
					{
						tipText = getResources().getString(R.string.authcode_sendto_mobile) + mSendtoAddr;
					}
					else if (2 == sendTo)
					{
						tipText = getResources().getString(R.string.authcode_sendto_email) + mSendtoAddr;
					}
				}
				else
				{
					tipText = UniformError.getErrorMessage(FindPasswordActivity.this, error);
				}
				Toast.makeText(FindPasswordActivity.this, tipText, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * Requires a sid from a successful code request and a password of at least six characters,
	 * then shows a progress dialog and, on a pool thread, checks the code, sets the new password
	 * and logs in with it. Every outcome ends in handleResetResult or handleLoginResult, and both
	 * dismiss that dialog.
	 */
	private void onResetPassword() {
		// check authcode first
		if (mSid != null && !mSid.isEmpty())
		{
			// validation of password
			if (mPassword.length() < 6)
			{
				Toast.makeText(this, getString(R.string.register_password_too_short), Toast.LENGTH_SHORT).show();
			}
			else
			{
				mTipDlg = PromptDialog.show(this, R.string.register_commiting, false);
				Account.getThreadPool().submit(new Runnable() {
					public void run() {
						// Checks the code against the same destination it was sent to, together
						// with that request's sid; setPassword runs only after this succeeds.
						YdtUserInfo userInfo = ydtSdk.findPassowrdCheckAndLogin(mSendtoAddr, mAuthCode, mSid);
						// modify password
						if (userInfo.nErrorCode == 0)
						{
							int error = ydtSdk.setPassword(mPassword);
							if (error == 0)
							{
								AccountInfo ydtAccount = new AccountInfo(
										mAccountName, mPassword, 2);
								// On login success the account name is saved as the last one used,
								// its stored group filter (keyed by account name, null if none) is
								// applied, and the account is refreshed before leaving; a login or
								// refresh error still goes through handleLoginResult.
								mAccount.loginAccount(ydtAccount,
										new Account.LoginAccountCallback() {
											public void onLoginAccount(int error, AccountInfo accountInfo, Object tag) {
												if (error == 0)
												{
													mWriteSP.putString(getResources().getString(R.string.last_account_name), accountInfo.accountName);
													mWriteSP.apply();
													
													Set<String> groupFilter = mReadSP.getStringSet(accountInfo.accountName, null);
													mAccount.setGroupFilter(groupFilter);
													mAccount.refreshCurrentAccount(new Account.RefreshCurrentAccountCallback() {
														public void onReRefreshCurrentAccount(int error, Object tag) {
															handleLoginResult(error);
														}
													}, tag);
												}
												else
												{
													handleLoginResult(error);
												}
											}
										}, null);
							}
							else
							{
								// A failed code check or password change dismisses the dialog and
								// shows the error but keeps this screen open, unlike the login
								// path.
								handleResetResult(error);
							}
						}
						else
						{
							handleResetResult(userInfo.nErrorCode);
						}
					}
				});
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.get_authcode_first),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	private void handleResetResult(final int error)
	{
		mGetAuthcode.post(new Runnable() {
			public void run() {
				if (mTipDlg != null)
				{
					mTipDlg.dismiss();
					mTipDlg = null;
				}
				
				String tipText = UniformError.getErrorMessage(FindPasswordActivity.this, error);
				Toast.makeText(FindPasswordActivity.this,
						tipText, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Either outcome leaves this screen, because setPassword has already succeeded by now: success
	 * opens MainActivity, while a failed login or refresh opens LoginActivity.
	 */
	private void handleLoginResult(final int error)
	{
		mGetAuthcode.post(new Runnable() {
			public void run() {

				if (mTipDlg != null)
				{
					mTipDlg.dismiss();
					mTipDlg = null;
				}
				
				if (error == 0)
				{
					Intent intent = new Intent(FindPasswordActivity.this, MainActivity.class);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent(FindPasswordActivity.this, LoginActivity.class);
					startActivity(intent);
				}
				
				FindPasswordActivity.this.finish();
			}
		});
	}
	
	
	/**
	 * The reset button needs all three fields non-empty; the sid and length checks happen only on
	 * click, and setEnabled is called only when the state actually changes.
	 */
	private void onEnableReset() {
		boolean bEnable = ((!mAccountName.isEmpty()) && (!mAuthCode.isEmpty())
				&& (!mPassword.isEmpty()));
		
		TextView resetView = ((TextView) findViewById(R.id.reset_password));
		if (resetView.isEnabled() != bEnable)
		{
			resetView.setEnabled(bEnable);
		}
	}
	
	/**
	 * Enabled only with a non-empty account name and no countdown running, that is with the
	 * counter back at its full value.
	 */
	private void onEnableGetAuthcode() {
		boolean enable = ((!mAccountName.isEmpty())
						&& (REGET_AUTHCODE_INTERVAL == mnRegetInterval));
		if (mGetAuthcode.isEnabled() != enable)
		{
			mGetAuthcode.setEnabled(enable);
		}
	}
	
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId())
		{
			case R.id.account_name:
			{
				boolean selected = (hasFocus || !mAccountName.isEmpty());
				findViewById(R.id.account_image).setSelected(selected);
				findViewById(R.id.underline_account).setSelected(selected);
			}
				break;
			case R.id.text_authcode:
			{
				boolean selected = (hasFocus || !mAuthCode.isEmpty());
				findViewById(R.id.image_authcode).setSelected(selected);
				findViewById(R.id.underline_authcode).setSelected(selected);
			}
				break;
			case R.id.account_password:
			{
				boolean selected = (hasFocus || !mPassword.isEmpty());
				findViewById(R.id.password_image).setSelected(selected);
				findViewById(R.id.underline_password).setSelected(selected);
			}
				break;
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.get_authcode:
				onGetAuthCode();
				break;
			case R.id.password_switch:
			{
				// Toggles between visible and masked password input and swaps the eye icon to
				// match.
				mShowPasswrod = !mShowPasswrod;
				EditText editPassword = ((EditText) findViewById(R.id.account_password));
				if (mShowPasswrod)
				{
					editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
					((ImageView) findViewById(R.id.password_switch)).setImageResource(R.drawable.password_showed);
				}
				else
				{
					editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
					((ImageView) findViewById(R.id.password_switch)).setImageResource(R.drawable.password_hidden);
				}
				
				// keep the cursor at the end after changing input type
				editPassword.setSelection(mPassword.length());
				editPassword.requestFocus();
			}
				break;
			case R.id.reset_password:
				onResetPassword();
				break;
		}
	}
	
	
	/**
	 * Type 1 is the account name, 2 the code and 3 the password; each edit copies the whole text
	 * into the matching field.
	 */
	private class FindPasswordTextWatcher implements TextWatcher {
		private int watcherType;
		
		public FindPasswordTextWatcher(int type)
		{
			watcherType = type;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// nothing to do
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// nothing to do
		}

		@Override
		public void afterTextChanged(Editable s) {
			switch (watcherType)
			{
				case 1:
					mAccountName = s.toString();
					// Only account-name edits can change the get-code button, while every edit
					// rechecks the reset button below.
					onEnableGetAuthcode();
					break;
				case 2:
					mAuthCode = s.toString();
					break;
				case 3:
					mPassword = s.toString();
					break;
			}
			
			// check if can reset
			onEnableReset();
		}
		
	}
	
}
