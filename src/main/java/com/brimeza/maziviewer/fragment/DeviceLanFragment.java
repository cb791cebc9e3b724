/*
 * Lists devices found on the local network and lets the user add one by tapping it. All searches
 * go through searchDevice to the account. The first time the fragment is shown, a non-forced
 * search runs, while the empty-view action and a pull-down refresh force one. Each result is
 * wrapped in an ItemData that also keeps the outcome of the last add attempt on that row. The
 * adapter turns that outcome into the row's image, error text and already-added marker. The
 * empty-view search and the add flow share one prompt dialog field, and whichever callback
 * finishes closes it.
 */
package com.brimeza.maziviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.DeviceInfo;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.DeviceView;
import com.brimeza.maziviewer.widget.NoDeviceView;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.brimeza.maziviewer.widget.PullListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceLanFragment extends BaseFragment {
    static final String TAG = DeviceLanFragment.class.getSimpleName();

    private PullListView mDeviceListView;
    private NoDeviceView mNoDevice;
    private PromptDialog mPromptDlg;

    private LanDeviceAdapter mAdapter = new LanDeviceAdapter();
    /**
     * Makes the automatic search happen only once, on the first onHiddenChanged with hidden false.
     * Later reveals keep the list until the user refreshes.
     */
    private boolean mbFirstSearch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_device_lan, null);
        init(view);
        return view;
    }

    @Override
    public void onDestroy() {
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

        if (!hidden && mbFirstSearch) {
            mbFirstSearch = false;
            searchDevice(false, null);
        }
    }

    void init(View view){
        mNoDevice = (NoDeviceView) view.findViewById(R.id.no_device);
        mNoDevice.mDescription.setText(R.string.device_local_net_no_device_tv);
        mNoDevice.mAction.setText(R.string.device_local_net_no_device_add_tv);
        mNoDevice.mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog also tells the search callback that the search came from the empty
                // view, so the callback dismisses it instead of ending a pull refresh.
                mPromptDlg = PromptDialog.show(getActivity(),
                        getString(R.string.pull_down_refreshing),
                        false);
                searchDevice(true, null);
            }
        });

        mDeviceListView = (PullListView) view.findViewById(R.id.listview_lan_device);
        mDeviceListView.setAdapter(mAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ItemData deviceItem = (ItemData)parent.getItemAtPosition(position);
                if (null != deviceItem) {
                    // 0 表示设备已添加
                    if (0 == deviceItem.addResult) {
                        return;
                    }
                    // The row's ItemData is captured so the callback writes the result into that
                    // row and redraws the list. A result of 0 turns it into an added row, and a
                    // negative code shows its message under the device.
                    mPromptDlg = PromptDialog.show(getActivity(),
                            getString(R.string.device_adding),
                            false);
                    mAccount.addDevice(deviceItem.device, new Account.AddDeviceCallback() {
                        @Override
                        public void onAddDevice(final int error, Device device, Object tag) {
                            mDeviceListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != mPromptDlg) {
                                        mPromptDlg.dismiss();
                                        mPromptDlg = null;
                                    }
                                    deviceItem.addResult = error;
                                    mAdapter.notifyDataSetChanged();
                                    // A wrong password hands the device's serial number to the
                                    // serial-number form in AddDeviceActivity. This relies on the
                                    // host activity being AddDeviceActivity.
                                    if (UniformError.ERR_WRONG_PASSWORD == error) {
                                        AddDeviceActivity activity = (AddDeviceActivity) getActivity();
                                        activity.switchToSnFragment(deviceItem.device.deviceSn, error);
                                    }
                                }
                            });
                        }
                    }, null);
                }
            }
        });

        mDeviceListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onBeginResfresh() {
                searchDevice(true, null);
            }
        });
    }

    /**
     * dlg is passed as the last argument to searchLocalDevice; the callback below does not read
     * its tag.
     */
    void searchDevice(boolean forceSearch, PromptDialog dlg){
        mAccount.searchLocalDevice(forceSearch, new Account.SearchDeviceCallback() {
            @Override
            public void onSearchDeviceCallback(final int error,
                                               final List<DeviceInfo> deviceInfoList,
                                               Object tag) {
                mDeviceListView.post(new Runnable() {
                    @Override
                    public void run() {
                        // An open dialog means the search came from the empty-view action.
                        // Otherwise the search came from a pull or the first automatic search, so
                        // the pull is ended, marked successful only when error is 0.
                        if (null != mPromptDlg) {
                            mPromptDlg.dismiss();
                            mPromptDlg = null;
                        } else {
                            mDeviceListView.endRefresh(0 == error);
                        }
                        // A null or empty result shows the no-device view instead of the list. The
                        // adapter is updated either way, so old rows are dropped.
                        if (deviceInfoList != null && !deviceInfoList.isEmpty()) {
                            mNoDevice.setVisibility(View.GONE);
                            mDeviceListView.setVisibility(View.VISIBLE);
                        } else {
                            mNoDevice.setVisibility(View.VISIBLE);
                            mDeviceListView.setVisibility(View.GONE);
                        }
                        mAdapter.setDeviceList(deviceInfoList);
                    }
                });
            }
        }, dlg);
    }

    /**
     * Pairs a found device with the result of the last add attempt on it: 0 means added, and a
     * negative value is an error code shown in the row.
     */
    private class ItemData {
        DeviceInfo device;
        // 256 表示尚未尝试添加
        int addResult = 256;
    }

    private class LanDeviceAdapter extends BaseAdapter {
        List<ItemData> mLanDeviceList;

        void setDeviceList(List<DeviceInfo> list) {
            // A null or empty list, or a fragment that is no longer attached, drops all rows and
            // invalidates the data set, since nothing is left to show.
            if (null == list || list.isEmpty() || !isAdded()) {
                if (null != mLanDeviceList) {
                    mLanDeviceList.clear();
                    mLanDeviceList = null;
                }
                notifyDataSetInvalidated();
                return;
            }

            // Every search builds fresh ItemData, so earlier add results are lost. Each row starts
            // back at 256 until getView checks the account.
            if (null == mLanDeviceList) {
                mLanDeviceList = new ArrayList<>();
            } else {
                mLanDeviceList.clear();
            }
            for (int i=0; i<list.size(); i++) {
                ItemData data = new ItemData();
                data.device = list.get(i);
                mLanDeviceList.add(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports no rows while detached, so the list never asks getView for rows that would
            // need getActivity.
            return ((null == mLanDeviceList || !isAdded()) ? 0 : mLanDeviceList.size());
        }

        @Override
        public Object getItem(int position) {
            // Returns null when detached, when there is no list, or when the position is outside 0
            // to count-1; the click handler and getView both check for null.
            return ((!isAdded() || null == mLanDeviceList ||
                    position < 0 || position >= getCount()) ?
                    null : mLanDeviceList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceView deviceView = (DeviceView) convertView;

            // Views are reused through convertView. A new view gets its status hidden and the add
            // icon once, and only the per-row fields are set on every call.
            if (null == deviceView) {
                deviceView = new DeviceView(getActivity());
                deviceView.mDeviceState.setVisibility(View.GONE);
                deviceView.mArrawRight.setImageResource(R.drawable.lan_add);
            }

            ItemData deviceData = (ItemData) getItem(position);
            if (null != deviceData) {
                DeviceInfo deviceInfo = deviceData.device;
                deviceView.mDeviceName.setText(deviceInfo.deviceName);
                deviceView.mDeviceSn.setText(deviceInfo.deviceSn);

                // A negative addResult shows the message for that code and the offline image; 0
                // and 256 show the online image with no message.
                if (deviceData.addResult < 0) {
                    deviceView.mDeviceDiagnosis.setText(UniformError.getErrorMessage(getActivity(),
                            deviceData.addResult));
                    deviceView.mDeviceDiagnosis.setVisibility(View.VISIBLE);
                    deviceView.mDeviceImage.setImageResource(R.drawable.device_offline);
                } else {
                    deviceView.mDeviceDiagnosis.setVisibility(View.GONE);
                    deviceView.mDeviceImage.setImageResource(R.drawable.device_online);
                }

                boolean bAdded = 0 == deviceData.addResult;
                // A row not yet tried is looked up in the account by serial number. A match sets
                // addResult to 0, so the lookup runs at most once per row and later taps on it are
                // ignored.
                if (256 == deviceData.addResult && mAccount.findDeviceBySn(deviceData.device.deviceSn) != null) {
                    deviceData.addResult = 0;
                    bAdded = true;
                }
                // Added rows swap the add arrow for the already-added label; all other rows keep
                // the arrow so they can be tapped.
                if (bAdded) {
                    deviceView.mArrawRight.setVisibility(View.GONE);
                    deviceView.mAlreadyAdded.setVisibility(View.VISIBLE);
                } else {
                    deviceView.mArrawRight.setVisibility(View.VISIBLE);
                    deviceView.mAlreadyAdded.setVisibility(View.GONE);
                }
            }
            return deviceView;
        }
    }
}
