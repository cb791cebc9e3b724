/*
 * Form for adding a device by address: the user enters a host, port, user name and password.
 * onAddDevice checks the fields in order and stops at the first problem with a toast. A valid form
 * shows a progress dialog and hands a DeviceInfo to the account. The result callback is posted
 * back to the UI thread, where the dialog is closed and the error message is both toasted and
 * written to the log line. The fragment listens to all four fields so that any edit clears that
 * line.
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

public class DeviceDomainFragment extends BaseFragment implements View.OnClickListener, TextWatcher {
    static final String TAG = DeviceDomainFragment.class.getSimpleName();

    /**
     * Progress dialog shown while an add runs. It is dismissed and cleared by the add callback or
     * by onDestroy, whichever runs first.
     */
    private PromptDialog mPromptDlg;

    private EditText mEditDomain;
    private EditText mEditPort;
    private EditText mEditName;
    private EditText mEditPassword;
    private TextView mTextLog;
    private ImageView mPasswordSwitch;

    /**
     * Whether the password shows as plain text. It starts hidden and flips on each tap of the
     * switch icon.
     */
    private boolean mShowPassword = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_device_domain, null);
        init(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Closes a dialog that is still showing so it does not outlive the fragment.
        if (null != mPromptDlg) {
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
        Log.v(TAG, "onHiddenChanged="+hidden);
    }

    void init(View view) {
        mEditDomain = (EditText) view.findViewById(R.id.edit_domain);
        mEditDomain.addTextChangedListener(this);
        mEditPort = (EditText) view.findViewById(R.id.edit_domain_port);
        mEditPort.addTextChangedListener(this);
        mEditName = (EditText) view.findViewById(R.id.edit_domain_name);
        mEditName.addTextChangedListener(this);
        mEditPassword = (EditText) view.findViewById(R.id.edit_domain_password);
        mEditPassword.addTextChangedListener(this);

        mTextLog = (TextView) view.findViewById(R.id.edit_domain_log);

        mPasswordSwitch = (ImageView) view.findViewById(R.id.image_domain_password_switch);
        mPasswordSwitch.setOnClickListener(this);
        TextView addDevice = (TextView) view.findViewById(R.id.text_add_device);
        addDevice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_domain_password_switch:
                mShowPassword = !mShowPassword;
                if (mShowPassword) {
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.password_show_blue);
                } else {
                    mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordSwitch.setImageResource(R.drawable.password_hide_blue);
                }
                // Puts the cursor after the last character and focuses the field, so typing
                // continues at the end after the input type changes.
                mEditPassword.setSelection(mEditPassword.getText().length());
                mEditPassword.requestFocus();
                break;
            case R.id.text_add_device:
                onAddDevice();
                break;
        }
    }

    private void onAddDevice(){
        // Checks run in the order domain, port, name, password. The first failing check shows its
        // toast and returns, so one tap gives at most one message.
        final String strDomain = mEditDomain.getText().toString();
        if (strDomain.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.input_device_domain),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final String strPort = mEditPort.getText().toString();
        if (strPort.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.input_device_port),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        int nPort;
        try {
            // Text that parseInt rejects, including values beyond int range such as 99999999999,
            // becomes 0 and then fails the range check.
            nPort = Integer.parseInt(strPort);
        } catch (NumberFormatException e) {
            // 无法解析的端口按非法端口处理
            nPort = 0;
        }
        // Only 1 to 65535 passes; 0, -5 and 70000 all get the correct-port message.
        if (nPort > 65535 || nPort <= 0) {
            Toast.makeText(getActivity(), getString(R.string.input_correct_device_port),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String strName = mEditName.getText().toString();
        if (strName.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.input_device_name),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String strPassword = mEditPassword.getText().toString();
        if (strPassword.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.input_device_password),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.device_adding), false);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.userName = strName;
        deviceInfo.userPassword = strPassword;

        String patternIp = "((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)" +
                "(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)|([1-9]\\d)|\\d)){3}";
        if (strDomain.matches(patternIp)) {
            deviceInfo.lanIp = strDomain;
            deviceInfo.lanPort = nPort;
        } else {
            deviceInfo.domain = strDomain;
            deviceInfo.domainPort = nPort;
        }

        mAccount.addDevice(deviceInfo, new Account.AddDeviceCallback() {
                @Override
                public void onAddDevice(final int error, Device device, Object tag) {
                    // Posting to a view runs the UI work on the main thread. The dialog is
                    // dismissed before the isAdded check, so it closes even after the fragment is
                    // detached. The toast and log text need an attached fragment.
                    mEditDomain.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mPromptDlg) {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }
                            if (!isAdded()) {
                                return;
                            }
                            String tip = UniformError.getErrorMessage(getActivity(), error);
                            Toast.makeText(getActivity(), tip, Toast.LENGTH_LONG).show();
                            mTextLog.setText(tip);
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
        // An edit in any of the four fields clears the last result message, since it no longer
        // matches the input. The length check skips resetting a view that is already empty.
        if (mTextLog.getText().length() > 0) {
            mTextLog.setText("");
        }
    }
}
