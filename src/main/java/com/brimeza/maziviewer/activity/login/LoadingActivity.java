/*
 * Runs the splash screen. It counts app launches, checks whether the installed version is newer
 * than the last one stored, starts the account manager and plays a three-stage animation. The
 * account-manager callback and the animation chain each set a flag. A timer task polls those flags
 * and acts only once both are set, then cancels itself. It then opens the introduction screen for
 * a new version. Otherwise it logs in the last used account and opens the main screen, or opens
 * the login chooser if that login fails. If the account manager fails to start, an error Toast is
 * shown and the process exits.
 */
package com.brimeza.maziviewer.activity.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LoadingActivity extends BaseActivity {
	static final String TAG = LoadingActivity.class.getSimpleName();

	/**
	 * The first poll runs 2500 ms after onCreate and later polls follow every 200 ms. For example,
	 * if the animation ends at 3.1 s and init has succeeded, routing starts at the first tick
	 * after 3.1 s.
	 */
	static final int AUTO_LOGIN_DELAYED_TIME = 2500; 
	static final int AUTO_LOGIN_PERIOD = 200; 

	ImageView mCloud;
	TextView mAppName, mAppVersion, mCopyright;

	/**
	 * These flags are written on the animation and init callback threads and read on the timer
	 * pool thread, so they are volatile.
	 */
	volatile boolean mAnimationFlag = false;
	/**
	 * Set in init() when the installed versionCode is above the stored one; AutoLogin then skips
	 * login and shows the introduction screen.
	 */
	volatile boolean mNewVersionFlag = false;
	volatile boolean mInitFlag = false;
	/**
	 * Handle to the polling task; both onDestroy and AutoLogin cancel it and set it to null.
	 */
	ScheduledFuture<?> mAutoLoginFuture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		/* 设置activity跳转特效 */
		overridePendingTransition(0, R.anim.slide_out_left);

		/* 设置activity界面 */
		setContentView(R.layout.activity_loading);

		/* init UI */
		init();

		/* init account manager */
		onInitManager();

		/* creat animation */
		onSpalshAnimation();

		/* auto login 绑定定时器 */
		mAutoLoginFuture = Account.getTimerPool().scheduleWithFixedDelay(new AutoLogin(), AUTO_LOGIN_DELAYED_TIME, AUTO_LOGIN_PERIOD, TimeUnit.MILLISECONDS);
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();

		/* 取消自动登录定时器 */
		if(mAutoLoginFuture != null) {
			// Passing false lets a tick that is already running finish, but no later tick is
			// scheduled.
			mAutoLoginFuture.cancel(false);
			mAutoLoginFuture = null;
		}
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
	
	/**
	 * The body is empty, so the back key cannot leave the splash before routing happens.
	 */
	@Override
	public void onBackPressed() {
		/* 禁用返回键 */
	}

	/* init UI */
	void init() {
		/* find views */
		mCloud = (ImageView) findViewById(R.id.cloud);
		mAppName = (TextView) findViewById(R.id.app_name);
		mAppVersion = (TextView) findViewById(R.id.app_version);

		final Resources res = getResources();

		/* 总运行次数 */
		long runCount = mReadSP.getLong(res.getString(R.string.total_run_count), 0);
		++runCount;
		mWriteSP.putLong(res.getString(R.string.total_run_count), runCount);
		Log.i(TAG, "APP第" + runCount + "次运行");

		/* 检查app版本 */
		int lastVersionCode = mReadSP.getInt(res.getString(R.string.last_version_code), 0);
		// If the package info cannot be read, the version text is not set and mNewVersionFlag
		// stays false.
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			mAppVersion.setText(res.getString(R.string.app_version) + packageInfo.versionName);
			if(packageInfo.versionCode > lastVersionCode) {
				/* 更新版本号 */
				mWriteSP.putInt(res.getString(R.string.last_version_code), packageInfo.versionCode);
				mWriteSP.apply();
				/* 设置新版本标志 */
				mNewVersionFlag = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/* init account manager */
	void onInitManager() {
		/* 初始化管理者 */
		mAccount.init(LoadingActivity.this, new Account.InitCallback() {
			@Override
			public void onInit(final int error, Object tag) {
				// 0 means success. On success the timer picks the login up; any other code ends
				// the process once its message has been shown.
				if(error == 0) {
					mInitFlag = true;
				} else {
					// Posting to mCloud runs the Toast and the delayed exit on the main thread.
					mCloud.post(new Runnable() {
						@Override
						public void run() {
							/* 获取错误信息 */
							String errorMessage = UniformError.getErrorMessage(LoadingActivity.this, error);

							/* 显示Toast */
							Toast t = Toast.makeText(LoadingActivity.this, errorMessage, Toast.LENGTH_LONG);
							t.show();

							/* 结束运行, once the long Toast (3.5 s) has been seen */
							mCloud.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The process exit status is the init error code.
									System.exit(error);
								}
							}, 3500);
						}
					});
				}
			}
		}, null);
	}

	/* creat animation */
	void onSpalshAnimation() {
		/* 显示云朵, 隐藏应用名和版本 */
		mCloud.setVisibility(View.VISIBLE);
		mAppName.setVisibility(View.INVISIBLE);
		mAppVersion.setVisibility(View.INVISIBLE);

		/* 播放动画 */
		onAnimationCloud();
	}

	/**
	 * Each stage starts the next one from its onAnimationEnd: cloud movement, then app name fade,
	 * then version fade. So mAnimationFlag is set only after all three stages finish.
	 */
	void onAnimationCloud() {
		/* 通过加载动画资源文件获得动画实例 */
		Animation could = AnimationUtils.loadAnimation(LoadingActivity.this, R.anim.could);
		/* 播放移动动画 */
		mCloud.startAnimation(could);
		could.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				/* 动画开始事件 */
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				/* 动画重复事件 */
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				/* 动画结束事件 */
				onAnimationAppName();
			}
		});
	}

	void onAnimationAppName() {
		/* 通过加载动画资源文件获得动画实例 */
		Animation appName = AnimationUtils.loadAnimation(LoadingActivity.this, R.anim.fade_in);
		/* 播放事件动画 */
		mAppName.startAnimation(appName);
		appName.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				/* 动画开始事件 */
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				/* 动画重复事件 */
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				/* 动画结束事件 */
				mAppName.setVisibility(View.VISIBLE);
				onAnimationAppVersion();
			}
		});
	}

	void onAnimationAppVersion() {
		/* 通过加载动画资源文件获得动画实例 */
		Animation appVersion = AnimationUtils.loadAnimation(LoadingActivity.this, R.anim.fade_in);
		/* 播放事件动画 */
		mAppVersion.startAnimation(appVersion);
		appVersion.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				/* 动画开始事件 */
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				/* 动画重复事件 */
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				/* 动画结束事件 */
				mAppVersion.setVisibility(View.VISIBLE);
				// This is the last stage of the chain; together with mInitFlag it lets AutoLogin
				// proceed.
				mAnimationFlag = true;
			}
		});
	}

	/* auto login task */
	class AutoLogin implements Runnable {
		/**
		 * Returns at once on each tick until both mInitFlag and mAnimationFlag are true, then
		 * routes exactly as described in the comments below.
		 */
		@Override
		public void run() {
			/* 未初始化管理者或动画不能登录 */
			if(mInitFlag == false || mAnimationFlag == false) {
				return;
			}

			/* 已进入登录流程 */
			ScheduledFuture<?> future = mAutoLoginFuture;
			if(future != null) {
				/* 取消自动登录定时器 */
				future.cancel(false);
				mAutoLoginFuture = null;
			}

			// The new-version route skips login entirely.
			if(mNewVersionFlag == true) {
				/* 跳转到引导activity */
				Intent intent = new Intent(LoadingActivity.this, IntroductionActivity.class);
				startActivity(intent);

				/* 注销当前activity */
				finish();
			} else {
				final Resources res = getResources();
				/* 从配置文件读取上次登录账号 */
				String lastAccountName = mReadSP.getString(res.getString(R.string.last_account_name), "");

				/* 获取上次登录账号信息 */
				AccountInfo accountInfo = null;
				/* 历史登录账号信息列表 */
				if(lastAccountName.isEmpty() == false) {
					// A linear scan by accountName; the first match wins, and no match leaves
					// accountInfo null.
					List<AccountInfo> accountInfoList = mAccount.getAllAccounts(Account.ORDER_BY_NONE);
					for(AccountInfo info : accountInfoList) {
						/* 查找上次登录账号信息 */
						if(info.accountName.equals(lastAccountName) == true) {
							accountInfo = info;
							break;
						}
					}
				}

				/* 登录账号 */
				LoginAccount(accountInfo);
			}
		}

		/* login account */
		void LoginAccount(AccountInfo accountInfo) {
			/* 登录该账号 */
			mAccount.loginAccount(accountInfo, new Account.LoginAccountCallback() {
				// On success, saves the account name and loads this account's group filter, then
				// refreshes the account and opens the main screen. The refresh error code is not
				// checked. On failure, opens the login chooser.
				@Override
				public void onLoginAccount(int error, AccountInfo accountInfo, Object tag) {
					if(error == 0) {
						Resources res = getResources();

						/* 保存此次登录的账号 */
						mWriteSP.putString(res.getString(R.string.last_account_name), accountInfo.accountName);
						mWriteSP.apply();

						/* 获取组过滤器 */
						Set<String> groupFilter = mReadSP.getStringSet(accountInfo.accountName, null);
						mAccount.setGroupFilter(groupFilter);

						/* 刷新当前账号 */
						mAccount.refreshCurrentAccount(new Account.RefreshCurrentAccountCallback() {
							@Override
							public void onReRefreshCurrentAccount(int error, Object tag) {
								/* 跳转到主界面 */
								Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
								startActivity(intent);

								/* 注销当前activity */
								finish();
							}
						}, null);
					} else {
						/* 跳转到登录选择界面 */
						Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
						startActivity(intent);

						/* 注销当前activity */
						finish();
					}
				}
			}, null);
		}
	}
}
