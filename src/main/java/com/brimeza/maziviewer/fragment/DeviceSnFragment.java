/*
 * Adds a device from a serial, user name and password typed by the user, and reports the account's
 * result as a toast and in a log text view. Tapping the add button checks that the three fields
 * are non-empty in order, shows a progress dialog and calls addDevice; the callback closes the
 * dialog and shows the result message on the UI thread. Any edit to a field clears the log text,
 * and the password switch toggles whether the password is shown.
 */
package com.brimeza.maziviewer.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.DeviceInfo;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.PromptDialog;

public class DeviceSnFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    static final String TAG = DeviceSnFragment.class.getSimpleName();

    /**
     * 设备编号
     */
    private EditText mEditSn;

    /**
     * 设备用户名
     */
    private EditText mEditName;

    /**
     * 设备访问密码
     */
    private EditText mEditPassword;

    /**
     * 显示/隐藏设备密码的切换按钮
     */
    private ImageView mPasswordSwitch;

    /**
     * 是否显示设备密码
     */
    private boolean mShowPassword;

    /**
     * 提示log
     */
    private TextView mTextLog;

    private PromptDialog mPromptDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_device_sn, null);
        init(view);
        return view;
    }

    @Override
    public void onDestroy() {
        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.v(TAG, "onHiddenChanged=" + hidden);
    }

    void init(View view) {
        mEditSn = (EditText) view.findViewById(R.id.edit_sn);
        // All three fields share this fragment as watcher, so editing any of them clears the log.
        mEditSn.addTextChangedListener(this);

        mEditName = (EditText) view.findViewById(R.id.edit_sn_name);
        mEditName.addTextChangedListener(this);

        mEditPassword = (EditText) view.findViewById(R.id.edit_sn_password);
        mEditPassword.addTextChangedListener(this);

        mTextLog = (TextView) view.findViewById(R.id.edit_sn_log);

        mPasswordSwitch = (ImageView) view.findViewById(R.id.password_switch);
        mPasswordSwitch.setOnClickListener(this);
        view.findViewById(R.id.text_add_device).setOnClickListener(this);
    }

    public void setDeviceSn(String deviceSn) {
        // Needs onCreateView to have run, since mEditSn is null before init; setting the text also
        // clears the log through afterTextChanged.
        mEditSn.setText(deviceSn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_switch: {
                // The flag, the input type and the icon are changed together, so the icon matches
                // what the field shows.
                mShowPassword = !mShowPassword;
                if (mShowPassword) {
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.password_show_blue);
                } else {
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.password_hide_blue);
                }
                // Replacing the input type can move the cursor, so it is put back at the end and
                // the field refocused.
                mEditPassword.setSelection(mEditPassword.getText().length());
                mEditPassword.requestFocus();
            }
                break;
            case R.id.text_add_device:
                onAddDevice();
                break;
        }
    }

    private void onAddDevice() {
        String strSn = mEditSn.getText().toString();
        // Fields are checked in order and the first empty one stops with its own toast, e.g. a
        // serial with an empty name shows the name prompt and the password is not looked at.
        if (strSn.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.input_device_sn), Toast.LENGTH_SHORT).show();
            return;
        }

        String strName = mEditName.getText().toString();
        if (strName.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.input_device_name), Toast.LENGTH_SHORT).show();
            return;
        }

        String strPassword = mEditPassword.getText().toString();
        if (strPassword.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.input_device_password), Toast.LENGTH_SHORT).show();
            return;
        }

        // Stored so that the callback or onDestroy, whichever comes first, dismisses it.
        mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.device_adding), false);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceSn = strSn;
        deviceInfo.userName = strName;
        deviceInfo.userPassword = strPassword;
        mAccount.addDevice(deviceInfo, new Account.AddDeviceCallback() {

            @Override
            public void onAddDevice(final int nResult, final Device device, Object tag) {
                // Posted to the UI thread. getActivity can be null by then if the fragment was
                // detached in the meantime, and then nothing is shown.
                mEditName.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mPromptDlg != null) {
                            mPromptDlg.dismiss();
                            mPromptDlg = null;
                        }
                        // The dialog is dismissed before this check, so it closes even when the
                        // fragment is no longer attached.
                        if (!isAdded()) {
                            return;
                        }
                        // Every result, success included, is turned into a message by UniformError
                        // and shown both as a toast and in mTextLog.
                        String tipText = UniformError.getErrorMessage(getActivity(), nResult);

                        Toast.makeText(getActivity(), tipText, Toast.LENGTH_LONG).show();
                        mTextLog.setText(tipText);
                    }
                });

            }
        }, null);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Skipping setText when the log is already empty avoids a redundant update on every
        // keystroke.
        if (mTextLog.getText().length() > 0) {
            mTextLog.setText("");
        }
    }
}
