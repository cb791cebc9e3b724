/*
 * Scans QR codes with the camera through the zxing CameraManager and CaptureActivityHandler, and
 * adds the device whose serial is read from the decoded text. The surface's first surfaceChanged
 * records its size and holder and opens the camera; onResume and being shown reopen it while the
 * holder exists, and onPause, being hidden and surfaceDestroyed close it. handleDecode turns a
 * decoded result into an addDevice call whose result is handled on the UI thread. A wrong-password
 * result passes the serial to the activity's number-entry screen, and any other result restarts
 * the preview and shows the error. The hosting activity must be an AddDeviceActivity, since it is
 * cast to one.
 */
package com.brimeza.maziviewer.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.Result;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.DeviceInfo;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.brimeza.maziviewer.zxing.camera.CameraManager;
import com.brimeza.maziviewer.zxing.decoding.CaptureActivityHandler;
import com.brimeza.maziviewer.zxing.view.ViewfinderView;

import java.io.IOException;

/**
 * 扫描二维码添加设备
 */
@SuppressWarnings("deprecation")
public class DeviceQRFragment extends BaseFragment implements SurfaceHolder.Callback {

    static final String TAG = DeviceQRFragment.class.getSimpleName();

    /**
     * Non-null only while the camera is open and decoding; closeCamara uses it to tell whether
     * there is anything to close.
     */
    private CaptureActivityHandler mQRCodeHandler;

    private ViewfinderView finderView;

    private PromptDialog mPromptDlg;

    /**
     * Size of the preview surface from its first surfaceChanged; the scan frame is derived from
     * it.
     */
    private int mViewWidth, mViewHeight;

    /**
     * Null until the surface reports its size and again after it is destroyed; the reopening paths
     * check it so the camera is not opened without a surface.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * 当前Fragment是否处于隐藏状态
     */
    private boolean mbHidden;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_device_qr, null);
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
        closeCamara();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // If the surface has not reported its size yet, opening is left to surfaceChanged.
        if (!mbHidden && mSurfaceHolder != null) {
            initZxingParam(mSurfaceHolder);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.v(TAG, "onHiddenChanged=" + hidden);
        mbHidden = hidden;
        // Hiding releases the camera and showing reopens it, so a hidden fragment does not hold
        // the camera.
        if (hidden) {
            closeCamara();
        } else if (!hidden && mSurfaceHolder != null) {
            initZxingParam(mSurfaceHolder);
        }
    }

    void init(View view) {
        finderView = (ViewfinderView) view.findViewById(R.id.qr_findview);

        SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.qr_surfaceview);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // The fragment itself receives the surface callbacks that drive opening and closing the
        // camera.
        surfaceHolder.addCallback(this);
    }

    /**
     * 获取处理二维码的Handler
     */
    public Handler getHandler() {
        return mQRCodeHandler;
    }

    /**
     * 获取取景框View
     */
    public ViewfinderView getViewfinderView() {
        return finderView;
    }

    /**
     * 刷新取景框
     */
    public void drawViewfinder() {
        finderView.drawViewfinder();
    }

    /**
     * 二维码解码成功后，从结果中取出设备编号并添加设备
     */
    public void handleDecode(Result result, Bitmap barcode) {
        if (result != null && !result.getText().isEmpty()) {
            finderView.setTipText("");
            String strResult = result.getText();
            final DeviceInfo deviceInfo = new DeviceInfo();
            // The serial is the text after the last '=', e.g. "a=b=c" gives "c"; text without '='
            // is used whole, since lastIndexOf gives -1 and the substring starts at 0.
            deviceInfo.deviceSn = strResult.substring(strResult.lastIndexOf('=') + 1);
            // Kept in mPromptDlg so onDestroy can dismiss it if the fragment is destroyed before
            // the callback arrives.
            mPromptDlg = PromptDialog.show(getActivity(), R.string.device_adding, false);
            mAccount.addDevice(deviceInfo, new Account.AddDeviceCallback() {

                @Override
                public void onAddDevice(final int nResult, final Device device, Object tag) {
                    // Posted to the viewfinder so the dialog, tip text and screen switch happen on
                    // the UI thread.
                    finderView.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mPromptDlg != null) {
                                mPromptDlg.dismiss();
                                mPromptDlg = null;
                            }
                            AddDeviceActivity activity = (AddDeviceActivity) getActivity();
                            if (activity != null) {
                                // Only a wrong password moves on to the number-entry screen, passing
                                // the scanned number along. Every other result restarts the
                                // preview and shows the error message.
                                if (UniformError.ERR_WRONG_PASSWORD != nResult) {
                                    // 重新启动扫码预览
                                    try {
                                        // If the camera was closed while adding, mQRCodeHandler is
                                        // null and sendToTarget throws NullPointerException, which
                                        // is caught so the tip and toast still appear.
                                        Message msg = Message.obtain(mQRCodeHandler, R.id.restart_preview);
                                        msg.sendToTarget();
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    }

                                    // 显示错误信息
                                    String tip = UniformError.getErrorMessage(activity, nResult);
                                    finderView.setTipText(tip);

                                    // 显示错误toast
                                    Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
                                } else {
                                    activity.switchToSnFragment(deviceInfo.deviceSn, nResult);
                                }
                            }
                        }
                    });
                }
            }, null);

        }
    }

    private void initZxingParam(final SurfaceHolder holder) {
        finderView.post(new Runnable() {

            @Override
            public void run() {
                // The scan frame is a square whose side is the smaller of three fifths of the
                // width and two thirds of the height; for a 1080 by 1920 surface that is 648
                // against 1280, so 648 by 648.
                int nRectWidth = mViewWidth * 3 / 5;
                int nRectHeight = mViewHeight * 2 / 3;
                if (nRectWidth > nRectHeight) {
                    nRectWidth = nRectHeight;
                } else {
                    nRectHeight = nRectWidth;
                }

                // Posted work can run after the fragment is detached, so nothing is opened without
                // an activity.
                Context context = getActivity();
                if (context != null) {
                    CameraManager.init(context, mViewWidth, mViewHeight, nRectWidth, nRectHeight);

                    try {
                        CameraManager.get().openDriver(holder);
                    } catch (IOException ioe) {
                        return;
                    } catch (RuntimeException e) {
                        Toast.makeText(context, getString(R.string.device_qr_camera_forbid), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // An existing handler is reused rather than replaced.
                    if (mQRCodeHandler == null) {
                        mQRCodeHandler = new CaptureActivityHandler(DeviceQRFragment.this, null, null);
                    }

                    // The screen is kept on only while scanning; closeCamara clears the flag.
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    finderView.setTipText("");
                }
            }
        });

    }

    private void closeCamara() {
        // Does nothing unless a handler exists, so calls from onPause, hiding and surfaceDestroyed
        // in a row close the camera only once.
        if (mQRCodeHandler != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The decode handler is stopped and cleared before the camera driver is closed.
            mQRCodeHandler.quitSynchronously();
            mQRCodeHandler = null;
            if (CameraManager.get() != null) {
                CameraManager.get().closeDriver();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the first change after creation or destruction is handled; later size changes keep
        // the recorded size and do not reopen the camera.
        if (mSurfaceHolder == null) {
            mViewWidth = width;
            mViewHeight = height;

            mSurfaceHolder = holder;

            initZxingParam(mSurfaceHolder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamara();
        // Clearing the holder lets the next surfaceChanged open the camera again.
        mSurfaceHolder = null;
    }

}
