/*
 * Lets the user choose how to log in: as a guest with a fixed local account, through a separate
 * account-login screen started for a result, or through QQ authorization with the Umeng social
 * SDK. The guest and QQ paths both end in LoginAccount. LoginAccount shows a progress dialog, logs
 * in through mAccount, saves the last account name and group filter, refreshes, and opens the main
 * screen. If login fails, it shows the error and stays on this screen. mPromptDialog is shared by
 * the QQ authorization prompt and the login prompt, and is dismissed in onDestroy.
 */
package com.brimeza.maziviewer.activity.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.AccountInfo;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;

import java.util.Map;
import java.util.Set;

/* 选择登录方式界面 */
public class LoginActivity extends BaseActivity {
	static final String TAG = LoginActivity.class.getSimpleName();

	PromptDialog mPromptDialog;
	TextView mLoginGuest;

	/* QQ登录 */
	private final String APP_ID = "YOUR_QQ_APP_ID";
	/**
	 * The id and key are passed to UMQQSsoHandler in onCreate to register QQ sign-in with the
	 * social SDK.
	 */
	private final String APP_KEY = "YOUR_QQ_APP_KEY";

	/* 友盟认证 */
	private UMSocialService mUMSocialService = UMServiceFactory.getUMSocialService("com.umeng.login");
	/**
	 * Holds the QQ uid from the authorization result, so the later profile callback can build the
	 * account from it.
	 */
	String uid;

	/* request flag */
	static final int REQUEST_LOGIN_YDT = 20;
	/**
	 * Only REQUEST_LOGIN_YDT is checked in onActivityResult.
	 */
	static final int REQUEST_LOGIN_QQ = 21;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		/* 设置activity跳转特效 */
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		/* 设置activity界面 */
		setContentView(R.layout.activity_login);

		/* 添加QQ登录 */
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, APP_ID, APP_KEY);
		qqSsoHandler.addToSocialSDK();

		/* 初始化 */
		init();
	}

	@Override
	protected void onDestroy() {
		/* 释放登录对话框 */
		if(mPromptDialog != null) {
			mPromptDialog.dismiss();
		}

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
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the account-login screen leads to the main screen; a cancel or
		// any other code leaves the chooser open.
		if(REQUEST_LOGIN_YDT == requestCode && RESULT_OK == resultCode) {
			/* 跳转到主界面 */
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);

			/* 注销当前activity */
			finish();
		}
	}

	void init() {
		/* 获取app版本 */
		try {
			TextView appVersion = (TextView) findViewById(R.id.app_version);
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			appVersion.setText(getResources().getString(R.string.app_version) + pi.versionName);
		} catch(Exception e) {
			e.printStackTrace();
		}

		/* 游客登录 */
		mLoginGuest = (TextView) findViewById(R.id.login_guest);
		// The guest account uses a fixed name, an empty second argument and 1; the QQ path instead
		// uses the nickname, the uid and 3.
		mLoginGuest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 创建游客登录接口 */
				AccountInfo accountInfo = new AccountInfo("LOCAL_GUEST_ACCOUNT@HBYDT", "", 1);
				/* 登录此接口 */
				LoginAccount(accountInfo);
			}
		});

		TextView loginYdt = (TextView) findViewById(R.id.login_ydt);
		loginYdt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, LoginYdtActivity.class);
				startActivityForResult(intent, REQUEST_LOGIN_YDT);
			}
		});

		/* QQ登录 */
		ImageView loginQQ = (ImageView) findViewById(R.id.login_qq);
		loginQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Authorization flow: onStart shows the prompt; onError and onCancel dismiss it
				// and show a Toast; onComplete keeps the uid and fetches the QQ profile.
				mUMSocialService.doOauthVerify(LoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
						/* 开始授权 */
						mPromptDialog = PromptDialog.show(LoginActivity.this, getResources().getString(R.string.authorizeing), false);
					}

					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						mPromptDialog.dismiss();
						Toast.makeText(LoginActivity.this, getResources().getString(R.string.fail_licensing), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						uid = value.getString("uid");
						mUMSocialService.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
							@Override
							public void onStart() {
							}

							@Override
							public void onComplete(int status, Map<String, Object> info) {
								// The nickname comes from "screen_name" when the status is 200,
								// otherwise from a fallback resource string. So a failed profile
								// fetch still logs in using the uid.
								String nickname;
								/* 获取用户昵称 */
								if(status == 200) {
									nickname = info.get("screen_name").toString();
								} else {
									nickname = getResources().getString(R.string.user_info_fail);
								}

								/* 创建接口 */
								AccountInfo accountInfo = new AccountInfo(nickname, uid, 3);
								// The trimmed name is what gets saved as the last account name and
								// used as the group-filter key.
								accountInfo.accountName = accountInfo.accountName.trim();

								/* 关闭提示框 */
								mPromptDialog.dismiss();
								/* 登录此接口 */
								LoginAccount(accountInfo);
							}
						});
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						Toast.makeText(LoginActivity.this, getResources().getString(R.string.cancel_licensing), Toast.LENGTH_SHORT).show();
						mPromptDialog.dismiss();
					}
				});
			}
		});
	}

	/* login account */
	void LoginAccount(final AccountInfo accountInfo) {
		/* 显示登录  */
		mPromptDialog = PromptDialog.show(LoginActivity.this, R.string.logining, false);

		// The name and group filter are read and set before apply(). The refresh receives this
		// callback's tag, and its error is ignored, so the main screen opens either way.
		mAccount.loginAccount(accountInfo, new Account.LoginAccountCallback() {
			@Override
			public void onLoginAccount(final int error, AccountInfo accountInfo, Object tag) {
				if(error == 0) {
					Resources res = getResources();
					
					/* 保存此次登录的账号 */
					mWriteSP.putString(res.getString(R.string.last_account_name), accountInfo.accountName);

					/* 获取组过滤器 */
					Set<String> groupFilter = mReadSP.getStringSet(accountInfo.accountName, null);
					mAccount.setGroupFilter(groupFilter);

					mWriteSP.apply();

					/* 刷新当前账号 */
					mAccount.refreshCurrentAccount(new Account.RefreshCurrentAccountCallback() {
						// Null-checked because onDestroy may already have dismissed the dialog.
						@Override
						public void onReRefreshCurrentAccount(int error, Object tag) {
							/* 关闭登录  */
							if(mPromptDialog != null) {
								mPromptDialog.dismiss();
							}

							/* 跳转到主界面 */
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);

							/* 注销当前activity */
							finish();
						}
					}, tag);
				} else {
					// Posting to mLoginGuest runs the dismissal and the Toast on the main thread.
					// The activity stays open so the user can pick another method.
					mLoginGuest.post(new Runnable() {
						@Override
						public void run() {
							/* 关闭登录  */
							mPromptDialog.dismiss();

							/* 获取错误信息 */
							String errorMessage = UniformError.getErrorMessage(LoginActivity.this, error);
							
							/* 显示Toast */
							Toast t = Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_LONG);
							t.show();
						}
					});
				}
			}
		}, null);
	}
}
