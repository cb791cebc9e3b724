/*
 * Account page that shows who is signed in, offers help, app update and logout, and marks a
 * pending update or an unread feedback reply with red badges. onCreateView takes the hosting
 * MainActivity, the current AccountInfo and the Umeng feedback default conversation, and init then
 * fills the header according to account type and wires the click handlers. showRedOval runs on
 * resume while visible and when unhidden; it reads the update status from MainActivity and syncs
 * the feedback conversation. Logout shows a progress dialog and calls Account.logoutAccount; its
 * callback clears the saved last account name and replaces the activity with LoginActivity.
 */
package com.brimeza.maziviewer.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.activity.login.LoginActivity;
import com.brimeza.maziviewer.activity.me.HelpActivity;
import com.brimeza.maziviewer.activity.me.SettingActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.AccountInfo;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.ConfirmDialog;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;

import java.text.DecimalFormat;
import java.util.List;

public class MainMeFragment extends BaseFragment{

    private static final String TAG = "MeFragment";

    /**
     * The host activity, cast once in onCreateView; it supplies the update status and update info.
     */
    private MainActivity activity;
    private Conversation mComversation;

    private AccountInfo accountInfo;

    private ConfirmDialog mUpdateDlg;
    private PromptDialog mPromptDlg;

    /**
     * Red badges on the update and feedback rows, set by showRedOval and getFeedbackPushStatus.
     */
    private ImageView hasUpdateImg;
    private ImageView hasFeedbackImg;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_me, null);
        hasUpdateImg = (ImageView) view.findViewById(R.id.has_update);
        hasFeedbackImg = (ImageView) view.findViewById(R.id.has_feed_back);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        activity = (MainActivity) getActivity();
        accountInfo = mAccount.getCurrentAccount();
        // The conversation is kept so that each showRedOval can sync it again for new replies.
        mComversation = new FeedbackAgent(activity).getDefaultConversation();  
        init(view);
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();

        Log.v(TAG, "onResume");

        // Hidden fragments skip this, and onHiddenChanged refreshes the badges when the fragment
        // is shown.
        if (isVisible()) {
            showRedOval();
        }
    }
    
    @Override
    public void onDestroy() {
        // The logout progress and update dialogs are dismissed here so they cannot outlive the
        // fragment.
        if (mPromptDlg!=null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }
        if (mUpdateDlg != null) {
            mUpdateDlg.dismiss();
        }
        super.onDestroy();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.v(TAG, "onHiddenChanged=" + hidden);

        if (!hidden) {
            showRedOval();
        }
    }

    void init(View view){
        TextView userNameView = (TextView) view.findViewById(R.id.text_user_name);
        TextView logout = (TextView) view.findViewById(R.id.logout);
        ImageView userImg = (ImageView) view.findViewById(R.id.user_img);
        RelativeLayout aboutUsLayout = (RelativeLayout) view.findViewById(R.id.about_us_loayout);
        RelativeLayout productLayout = (RelativeLayout) view.findViewById(R.id.ydt_product);
        aboutUsLayout.setVisibility(View.GONE);
        productLayout.setVisibility(View.GONE);
        // Type 1 gets the not-signed-in avatar, a placeholder name and a button labelled login.
        // Types 2 and 3 show the account name with a logout label. Any other value leaves the
        // layout defaults.
        switch (accountInfo.accountType) {
        case 1:
        	userImg.setBackgroundResource(R.drawable.img_touxiang_kuaisuchakan);
        	userNameView.setText(getResources().getString(R.string.fragment_me_username_nologin));
        	logout.setText(getResources().getString(R.string.login));
            break;
        case 2:
        	userImg.setBackgroundResource(R.drawable.img_touxiang_login);
        	userNameView.setText(accountInfo.accountName);
        	logout.setText(getResources().getString(R.string.fragment_me_logout));
            break;
        case 3:
        	userImg.setBackgroundResource(R.drawable.img_touxiang_login);
        	userNameView.setText(accountInfo.accountName);
        	logout.setText(getResources().getString(R.string.fragment_me_logout));
            break;
        default:
            break;
        }

        RelativeLayout helpLayout = (RelativeLayout) view.findViewById(R.id.help_layout);
        helpLayout.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
               startActivity(helpIntent);
           }
        });
        
        RelativeLayout updateLayout = (RelativeLayout) view.findViewById(R.id.update_layout);
        updateLayout.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
              // An update status of 0 opens the update dialog, matching the badge rule in
              // showRedOval. Any other value shows update_toast instead.
              if (activity.getUpdateStatus() == 0) {
                 startUpdate();
              } else {
                 Toast.makeText(getActivity(), getString(R.string.update_toast), Toast.LENGTH_SHORT).show();
              }
           }
        });
        
        RelativeLayout askLayout = (RelativeLayout) view.findViewById(R.id.ask_user_layout);
        askLayout.setVisibility(View.GONE);
        
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in a field so that either the logout callback or onDestroy
                // can dismiss it. Each one checks for null and clears the field, so whichever runs
                // second does nothing.
                mPromptDlg = PromptDialog.show(getActivity(), "", false);
                mAccount.logoutAccount(new Account.LogoutAccountCallback() {
                    @Override
                    public void onLogoutAccount(int error, Object tag) {
                        // Posting to a view runs the follow-up on the UI thread, where dialogs,
                        // preferences and activity changes are handled.
                        hasUpdateImg.post(new Runnable() {
                            @Override
                            public void run() {
                            	if (mPromptDlg!=null) {
                            		mPromptDlg.dismiss();
                            		mPromptDlg = null;
								}
                            	 Resources res = getResources();
                            	 // The preference key is the last_account_name resource string,
                            	 // and its stored value is blanked. apply() writes asynchronously.
                            	 mWriteSP.putString(res.getString(R.string.last_account_name), "");
  		                        mWriteSP.apply();
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                                // Finishing the host stops the back button from returning from the
                                // login screen to the main screen.
                                getActivity().finish();
                            }
                        });
                    }
                }, null);
            }
        });
    }
    /**
     * 升级
     */
    public void startUpdate() { 
        mUpdateDlg = new ConfirmDialog(getActivity());
        mUpdateDlg.mButton1.setText(R.string.updata_dialog_dismiss);
        mUpdateDlg.mButton2.setText(R.string.updata_dialog_commit);
        mUpdateDlg.mDatePicker.setVisibility(View.GONE);
        mUpdateDlg.mTimePicker.setVisibility(View.GONE);
        mUpdateDlg.mTitle.setText(R.string.updata_version_title);
        mUpdateDlg.mText1.setText(getResources().getString(R.string.update_text1)+ activity.getUpdateInfo().version);
        DecimalFormat df = new DecimalFormat("#.00");
        // target_size is parsed as a byte count and divided by 1024 twice to give megabytes,
        // formatted with two decimals. For example, "5242880" gives "5.00M", and "524288" gives
        // ".50M" because "#.00" prints no leading zero. A non-numeric size throws
        // NumberFormatException.
        String formatSize = df.format(Double.parseDouble(activity.getUpdateInfo().target_size)/1024/1024);
        mUpdateDlg.mText2.setText(getResources().getString(R.string.update_text2)+ formatSize+"M");
        // Together with setCancelable(false), this means only the two buttons can close the
        // dialog.
        mUpdateDlg.setCanceledOnTouchOutside(false);
        mUpdateDlg.setCancelable(false);
        mUpdateDlg.mButton1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mUpdateDlg.dismiss();
            }
        });
        mUpdateDlg.mButton2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The download uses the same update info shown in the dialog; the dialog closes as
                // soon as the download is requested.
                UmengUpdateAgent.startDownload(getActivity(), activity.getUpdateInfo());
                mUpdateDlg.dismiss();
            }
        });
        mUpdateDlg.show();

    
    }

    /**
     * 点击标题栏右侧按钮,进入设置界面
     */
    public void onClickTitleRight() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
    }


    /**
     * 使用浏览器打开指定网页链接
     */
    public void startURLUseBrowser(String url) {
        Intent intent = new Intent();     
        // This action string is the value of Intent.ACTION_VIEW, so the system picks an app that
        // handles the URL's scheme.
        intent.setAction("android.intent.action.VIEW");   
        Uri content_url = Uri.parse(url);   
        intent.setData(content_url); 
        try {
            startActivity(intent);
     
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_install_browser, Toast.LENGTH_SHORT).show();
        }
        
    }
    
   /**
    * The update badge is visible exactly when the update row would open the dialog, that is, when
    * the status is 0.
    */
   public void showRedOval() {
       if (activity.getUpdateStatus() == 0) {
          hasUpdateImg.setVisibility(View.VISIBLE);
       } else {
          hasUpdateImg.setVisibility(View.GONE);
       }
       getFeedbackPushStatus();
   }

    public void getFeedbackPushStatus(){
       // sync reports results through the listener; only onReceiveDevReply changes anything here.
       mComversation.sync(new SyncListener() {
           
           @Override
           public void onSendUserReply(List<Reply> replyList) { 
           }
           
           @Override
           public void onReceiveDevReply(List<Reply> replyList) {
               // With the flag clear, any received replies show the badge and set the flag, while
               // an empty result hides the badge and clears the flag only if
               // MainActivity.isShowFeedback is true. With the flag already set, the badge is
               // hidden when isShowFeedback is true and shown otherwise. For example, flag false
               // and two replies gives a visible badge and a flag of true.
               if (!mAccount.isHasFeedBackStatus()) {
                   if (replyList.size()>0) {
                       hasFeedbackImg.setVisibility(View.VISIBLE);
                       mAccount.setHasFeedBackStatus(true);//记录收到客服回复
                   }else {
                       if (MainActivity.isShowFeedback) {
                           hasFeedbackImg.setVisibility(View.GONE);
                           mAccount.setHasFeedBackStatus(false);
                       }
                   }
               } else {
                   if (MainActivity.isShowFeedback) {
                       hasFeedbackImg.setVisibility(View.GONE);
                   } else {
                       hasFeedbackImg.setVisibility(View.VISIBLE);
                   }
               }
           }
       });
    }
    
}
