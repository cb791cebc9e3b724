/*
 * Login screen for accounts of type 2, using a name and a password. init sets up the title back
 * button, the listeners on both fields, the history and password-visibility toggles, and the
 * login, find-password and register buttons. initHistoryName then fills the fields from the newest
 * stored type-2 account and fills the dropdown of earlier names. Each field listener sets one
 * boolean flag and calls changeLoginState, which redraws the icons and underlines and enables
 * login. Login shows a progress dialog and calls the shared account manager; on success it saves
 * the name, applies that account's group filter, refreshes the current account and finishes with
 * RESULT_OK, and on failure it shows the error in a toast.
 */
package com.brimeza.maziviewer.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.BaseActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.AccountInfo;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class LoginYdtActivity extends BaseActivity {
    final static String TAG = LoginYdtActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult for the find-password and register screens;
     * they must differ so the two results can be told apart.
     */
    final static int REQUEST_FIND_PASSWORD = 27;
    final static int REQUEST_REGISTER_YDT = 28;

    EditText mName;
    ImageView mNameImage;
    ImageView mNameUnderline;
    ListView mHistoryNameList;
    ImageView mHistorySwitch;
    TextView mLogin;

    EditText mPassword;
    ImageView mPasswordImage;
    ImageView mPasswordUnderline;
    ImageView mPasswordSwitch;

    // for saving ui's state
    boolean mHasNameString = false;
    /**
     * These flags are the only input to changeLoginState, so any new field state must be added
     * here and in that method, or the views will not reflect it.
     */
    boolean mHasFocusName = false;
    boolean mShowHistory = false;
    boolean mHasPasswordString = false;
    boolean mHasFocusPassword = false;
    /**
     * True while the password is shown as plain text; the password switch flips it and sets the
     * matching input type and icon.
     */
    boolean mShowPasswrod = false;

    /**
     * Held in a field so the login callbacks and onDestroy can dismiss it; each one sets it back
     * to null so the dialog is dismissed at most once.
     */
    PromptDialog mPromptDlg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_login_ydt);
        // init must run first, because initHistoryName uses the name, password, switch and list
        // views that init looks up.
        init();
        initHistoryName();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a login dialog that is still showing so it does not outlive the activity's
        // window.
        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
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

    void init() {
        // title view
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.mCenter.setVisibility(View.GONE);
        titleView.mRight.setVisibility(View.GONE);
        titleView.mLeftText0.setVisibility(View.GONE);
        titleView.mLeftText1.setVisibility(View.GONE);
        titleView.mLeftImage.setImageResource(R.drawable.title_arrow_left);
        titleView.mLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // name
        mHasFocusName = true;
        // The name field is taken to hold focus at start, and the password field is not. The first
        // changeLoginState call therefore draws the name underline as selected.
        mNameUnderline = (ImageView) findViewById(R.id.name_underline);
        mNameImage = (ImageView) findViewById(R.id.name_image);
        mName = (EditText) findViewById(R.id.name);
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mHasFocusName = hasFocus;
                changeLoginState();
            }
        });
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reads the length of the new text, so clearing the field sets the flag to false
                // and disables login again.
                mHasNameString = (charSequence.length() > 0);
                changeLoginState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mHistorySwitch = (ImageView) findViewById(R.id.history_switch);
        mHistorySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShowHistory = !mShowHistory;
                if (mShowHistory) {
                    // Hides the soft keyboard of the focused window before showing the list, so
                    // the keyboard does not cover the names.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    mHistoryNameList.setVisibility(View.VISIBLE);
                    mHistorySwitch.setImageResource(R.drawable.account_expanded);
                } else {
                    mHistoryNameList.setVisibility(View.GONE);
                    // Collapsing the list gives focus back to the name field so the user can keep
                    // typing.
                    mName.requestFocus();
                    mHistorySwitch.setImageResource(R.drawable.account_collapsed);
                }
            }
        });
        // Starts hidden, to match mShowHistory being false.
        mHistoryNameList = (ListView) findViewById(R.id.history_name_list);
        mHistoryNameList.setVisibility(View.GONE);

        // password
        mHasFocusPassword = false;
        mPasswordUnderline = (ImageView) findViewById(R.id.password_underline);
        mPasswordImage = (ImageView) findViewById(R.id.password_image);
        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mHasFocusPassword = hasFocus;
                changeLoginState();
            }
        });
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                mHasPasswordString = (charSequence.length() > 0);
                changeLoginState();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mPasswordSwitch = (ImageView) findViewById(R.id.password_switch);
        mPasswordSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShowPasswrod = !mShowPasswrod;
                if (mShowPasswrod) {
                    // The visible-password variation shows the characters, and
                    // TYPE_TEXT_VARIATION_PASSWORD masks them again.
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.password_showed);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.password_hidden);
                }
                // Gives focus back to the field and puts the cursor after the last character; for
                // "abc" the selection goes to 3.
                mPassword.requestFocus();
                mPassword.setSelection(mPassword.getText().length());
            }
        });

        // others
        mLogin = (TextView) findViewById(R.id.login);
        // Login stays disabled until both fields hold text; the changeLoginState call at the end
        // of init works this out from the flags.
        mLogin.setEnabled(false);
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed but the password is not, so " bob " is sent as "bob" while
                // spaces in the password are kept.
                AccountInfo ydtAccount = new AccountInfo(mName.getText().toString().trim(), mPassword.getText().toString(), 2);
                LoginAccount(ydtAccount);
            }
        });
        TextView findPassword = (TextView) findViewById(R.id.find_password);
        findPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginYdtActivity.this, FindPasswordActivity.class);
                startActivityForResult(intent, REQUEST_FIND_PASSWORD);
            }
        });
        TextView register = (TextView) findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginYdtActivity.this, RegisterYdtActivity.class);
                startActivityForResult(intent, REQUEST_REGISTER_YDT);
            }
        });
        // Draws the starting flag values once, after every view it touches has been looked up.
        changeLoginState();
    }

    /**
     * Fetches the stored accounts newest first and drops every account whose type is not 2. It
     * removes them through the iterator, which avoids a ConcurrentModificationException. The name
     * field is then filled from the first remaining account.
     */
    void initHistoryName() {
        List<AccountInfo> accountList = mAccount.getAllAccounts(Account.ORDER_BY_DESCENDING);
        Iterator<AccountInfo> iter = accountList.iterator();
        while (iter.hasNext()) {
            AccountInfo accountInfo = iter.next();
            if (2 != accountInfo.accountType) {
                iter.remove();
            }
        }
        if (accountList.isEmpty()) {
            // INVISIBLE rather than GONE keeps the switch's space in the layout when there is no
            // history.
            mHistorySwitch.setVisibility(View.INVISIBLE);
        } else {
            mHistorySwitch.setVisibility(View.VISIBLE);
            // Index 0 is the newest account because of the descending order.
            AccountInfo lastAccount = accountList.get(0);
            mName.setText(lastAccount.accountName);
            mName.setSelection(lastAccount.accountName.length());
            mHasNameString = true;
            mPassword.setText(lastAccount.accountPassword);
            // Computed from the text actually set, so a stored empty password leaves login
            // disabled.
            mHasPasswordString = mPassword.length() > 0;
        }
        // The adapter keeps this same list object, so a delete in the adapter also shrinks this
        // list.
        AccountAdapter adapter = new AccountAdapter(accountList);
        mHistoryNameList.setAdapter(adapter);
        mHistoryNameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns without changes if there is no parent view or no adapter.
                if (null == parent) {
                    return;
                }
                BaseAdapter listAdapter = (BaseAdapter) parent.getAdapter();
                if (null == listAdapter) {
                    return;
                }
                AccountInfo accountInfo = (AccountInfo) listAdapter.getItem(position);
                // getItem returns null for a position out of range, so such a click leaves the
                // fields as they are.
                if (null != accountInfo) {
                    mName.setText(accountInfo.accountName);
                    mName.setSelection(accountInfo.accountName.length());
                    mPassword.setText(accountInfo.accountPassword);
                }
            }
        });
    }

    /**
     * An icon is selected when its field has text or focus, an underline only when its field has
     * focus, and login is enabled only when both fields have text. For example, name "a" without
     * focus and an empty, focused password give a selected name icon, a plain name underline, a
     * selected password icon and underline, and a disabled login.
     */
    void changeLoginState() {
        mNameImage.setSelected(mHasNameString || mHasFocusName);
        mNameUnderline.setSelected(mHasFocusName);
        mPasswordImage.setSelected(mHasPasswordString || mHasFocusPassword);
        mPasswordUnderline.setSelected(mHasFocusPassword);
        mLogin.setEnabled(mHasNameString && mHasPasswordString);
    }

    void LoginAccount(AccountInfo accountInfo) {
        mPromptDlg = PromptDialog.show(this, getResources().getString(R.string.logining), false);
        mAccount.loginAccount(accountInfo, new Account.LoginAccountCallback() {
            @Override
            public void onLoginAccount(int error, AccountInfo accountInfo, Object tag) {
                // An error of 0 means success; any other code goes to the toast branch.
                if (0 == error) {
                    // Saves the last account name under a key taken from a string resource; apply
                    // writes it in the background.
                    mWriteSP.putString(getResources().getString(R.string.last_account_name), accountInfo.accountName);
                    mWriteSP.apply();
                    // Group filters are stored per account name; getStringSet gives null when none
                    // was saved for this name.
                    Set<String> groupFilterList = mReadSP.getStringSet(accountInfo.accountName, null);
                    mAccount.setGroupFilter(groupFilterList);
                    // The dialog is dismissed and the activity finished only inside the refresh
                    // callback, whatever error code the refresh reports.
                    mAccount.refreshCurrentAccount(new Account.RefreshCurrentAccountCallback() {
                        @Override
                        public void onReRefreshCurrentAccount(int error, Object tag) {
                            if (mPromptDlg != null) {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }, tag);
                } else {
                    // Posting through the login view runs the dismissal and the toast on the UI
                    // thread, whatever thread the callback runs on.
                    mLogin.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPromptDlg != null) {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }
                            // Turns the numeric error into text for the user.
                            String errorMessage = UniformError.getErrorMessage(LoginYdtActivity.this, error);
                            Toast t = Toast.makeText(LoginYdtActivity.this, errorMessage, Toast.LENGTH_LONG);
                            t.show();
                        }
                    });
                }
            }
        }, null);
    }

    /**
     * Adapter for the history dropdown, built on the filtered account list. Each row shows a name
     * and a delete button; the button removes that account from the list and from local storage.
     */
    class AccountAdapter extends BaseAdapter {
        final List<AccountInfo> mAccountList;

        AccountAdapter(List<AccountInfo> accountList) {
            // Fails through the assertion if the list is null, so the adapter always has a list.
            Assert.assertNotNull(accountList);
            mAccountList = accountList;
        }

        @Override
        public int getCount() {
            return (null == mAccountList) ? 0 : mAccountList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a negative position or one at or past the count; with 3 items,
            // position 3 gives null.
            return (null != mAccountList) && (position >= 0) && (position < getCount()) ? mAccountList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Stays null when no account exists at this position.
            View view = null;
            AccountInfo accountInfo = (AccountInfo) getItem(position);
            if (null != accountInfo) {
                // A recycled row is reused, and a new row is inflated only when none is given.
                if (null == convertView) {
                    // create layout
                    convertView = LayoutInflater.from(LoginYdtActivity.this).inflate(R.layout.item_account_name, null);
                }

                // update account name
                TextView accountName = (TextView) convertView.findViewById(R.id.account_name);
                if (null != accountInfo) {
                    accountName.setText(accountInfo.accountName);
                }

                // update operation
                ImageView deleteAccountName = (ImageView) convertView.findViewById(R.id.delete_account_name);
                // Puts this row's account on the button as its tag, so the click reads the row's
                // account at the time of the click even after the row is reused.
                deleteAccountName.setTag(accountInfo);
                deleteAccountName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AccountInfo accountInfo = (AccountInfo) view.getTag();
                        if (null != accountInfo) {
                            // Takes the account out of the list and refreshes the dropdown, then
                            // deletes the stored account and shows a toast made of the delete
                            // message and the name.
                            mAccountList.remove(accountInfo);
                            notifyDataSetChanged();
                            mAccount.deleteLocalAccount(accountInfo);
                            String text = new StringBuilder(view.getContext().getResources().getString(R.string.delete_account)).append(accountInfo.accountName).toString();
                            Toast t = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
                            t.show();
                        }
                    }
                });
                view = convertView;
            }
            return view;
        }
    }
}
