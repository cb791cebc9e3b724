/*
 * Shows devices returned by the account's public device search in a pull-to-refresh list and lets
 * the user add one by tapping it. searchDevice runs the search and, on the UI thread, closes
 * whichever progress indicator is active, swaps the list and the empty view, and hands the results
 * to PublicDeviceAdapter. The adapter wraps each DeviceInfo in an ItemData whose addResult records
 * the outcome of adding it. Item clicks call addPublicDevice and write the callback's result back
 * into that item before redrawing. The first search runs the first time the fragment is shown
 * after being hidden, not when its view is created.
 */
package com.brimeza.maziviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.manager.DeviceInfo;
import com.brimeza.maziviewer.manager.UniformError;
import com.brimeza.maziviewer.widget.DeviceView;
import com.brimeza.maziviewer.widget.NoDeviceView;
import com.brimeza.maziviewer.widget.PromptDialog;
import com.brimeza.maziviewer.widget.PullListView;

import java.util.ArrayList;
import java.util.List;

public class DevicePublicFragment extends BaseFragment {

    static final String TAG = DeviceLanFragment.class.getSimpleName();

    /**
     * Created with the fragment so the list can be bound as soon as init runs; it holds no items
     * until the first search returns.
     */
    private PublicDeviceAdapter mAdapter = new PublicDeviceAdapter();

    private PullListView mDeviceListView;

    private NoDeviceView mNoDevice;

    private PromptDialog mPromptDlg;

    /**
     * Cleared on the first show so later hide/show cycles do not search again; after that,
     * searches come only from pull-to-refresh or the empty view's action.
     */
    private boolean mbFirstSearch = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_public, null);
        init(view);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The automatic first search passes forceSearch false, while the user-triggered searches
        // pass true.
        if (!hidden && mbFirstSearch) {
            mbFirstSearch = false;
            searchDevice(false, null);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        if (mPromptDlg != null) {
            mPromptDlg.dismiss();
            mPromptDlg = null;
        }
        super.onDestroy();
    }

    void init(View view) {
        mNoDevice = (NoDeviceView) view.findViewById(R.id.no_device);
        mNoDevice.mDescription.setText(R.string.device_public_no_device_tv);
        mNoDevice.mAction.setText(R.string.device_local_net_no_device_add_tv);
        // The empty view's action shows a blocking progress dialog; a non-null mPromptDlg is what
        // tells the search callback to dismiss it instead of ending a pull refresh.
        mNoDevice.mAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPromptDlg = PromptDialog.show(getActivity(), getString(R.string.pull_down_refreshing), false);
                searchDevice(true, null);
            }
        });

        mDeviceListView = (PullListView) view.findViewById(R.id.listview_public_device);
        mDeviceListView.setAdapter(mAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ItemData deviceItem = (ItemData) parent.getItemAtPosition(position);
                // Items already added (addResult 0) ignore taps; untouched items (256) and failed
                // ones (negative) start an add, so a failed add can be retried.
                if (deviceItem != null && deviceItem.addResult != 0) {
                    mAccount.addPublicDevice(deviceItem.device, new Account.AddDeviceCallback() {

                        @Override
                        public void onAddDevice(final int nResult, final Device device, Object tag) {
                            // The add callback is posted to the list view so the item and adapter
                            // are changed on the UI thread.
                            mDeviceListView.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Stores the raw result: a negative code makes getView show
                                    // the error text and offline image, and 0 switches the row to
                                    // already added.
                                    deviceItem.addResult = nResult;
                                    mAdapter.notifyDataSetChanged();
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
     * dlg is only forwarded as the callback tag; every caller here passes null.
     */
    void searchDevice(boolean forceSearch, PromptDialog dlg) {
        mAccount.searchPublicDevice(forceSearch, new Account.SearchDeviceCallback() {

            @Override
            public void onSearchDeviceCallback(final int nResult, final List<DeviceInfo> deviceInfoList, Object tag) {
                mDeviceListView.post(new Runnable() {

                    @Override
                    public void run() {
                        // Only one indicator is closed per search: the dialog from the empty
                        // view's action, or else the pull-to-refresh header, which is told whether
                        // nResult was 0.
                        if (mPromptDlg != null) {
                            mPromptDlg.dismiss();
                            mPromptDlg = null;
                        } else {
                            mDeviceListView.endRefresh(nResult == 0);
                        }

                        // Null and empty results both show the empty view and hide the list.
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
     * Per-row state that lives only until the next search, since setDeviceList builds new items
     * each time.
     */
    private class ItemData {
        DeviceInfo device;

        // 256: 尚未添加; 0: 已添加; 负数: 添加失败的错误码
        int addResult = 256;
    }

    private class PublicDeviceAdapter extends BaseAdapter {

        /**
         * Null whenever the last search returned no devices.
         */
        List<ItemData> mPublicDeviceList;

        void setDeviceList(List<DeviceInfo> deviceList) {
            // On an empty result the list is dropped and the adapter invalidated, so getCount
            // reports 0.
            if (deviceList == null || deviceList.isEmpty()) {
                if (mPublicDeviceList != null) {
                    mPublicDeviceList.clear();
                    mPublicDeviceList = null;
                }

                notifyDataSetInvalidated();
                return;
            }

            if (mPublicDeviceList == null) {
                mPublicDeviceList = new ArrayList<ItemData>();
            } else {
                mPublicDeviceList.clear();
            }

            // Every item starts at 256 here; whether the device is already on the account is
            // worked out later in getView.
            for (int i = 0; i < deviceList.size(); ++i) {
                ItemData data = new ItemData();
                data.device = deviceList.get(i);
                mPublicDeviceList.add(data);
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports 0 while the fragment is detached, so the list asks for no views while
            // getActivity could be null.
            return mPublicDeviceList == null || !isAdded() ? 0 : mPublicDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions and a detached fragment give null, which getView and the
            // click handler both skip.
            return !isAdded() || mPublicDeviceList == null || position < 0 || position >= getCount() ? null
                    : mPublicDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceView deviceView = (DeviceView) convertView;
            // The hidden state view and the add icon are set only when a row is first built;
            // recycled rows keep them.
            if (deviceView == null) {
                deviceView = new DeviceView(getActivity());
                deviceView.mDeviceState.setVisibility(View.GONE);
                deviceView.mArrawRight.setImageResource(R.drawable.lan_add);
            }

            ItemData deviceData = (ItemData) getItem(position);
            if (deviceData != null) {
                DeviceInfo deviceInfo = deviceData.device;
                deviceView.mDeviceName.setText(deviceInfo.deviceName);
                deviceView.mDeviceSn.setText(deviceInfo.deviceSn);
                // Only negative results show the diagnosis text; 256 and 0 both show the online
                // image.
                if (deviceData.addResult < 0) {
                    deviceView.mDeviceDiagnosis.setText(UniformError.getErrorMessage(getActivity(),
                            deviceData.addResult));
                    deviceView.mDeviceDiagnosis.setVisibility(View.VISIBLE);
                    deviceView.mDeviceImage.setImageResource(R.drawable.device_offline);
                } else {
                    deviceView.mDeviceDiagnosis.setVisibility(View.GONE);
                    deviceView.mDeviceImage.setImageResource(R.drawable.device_online);
                }

                // A fresh item whose serial the account already knows is promoted to 0 and keeps
                // that value, e.g. addResult 256 with findDeviceBySn returning a device gives 0,
                // the already-added label shows, and later taps on it are ignored.
                if (256 == deviceData.addResult
                        && mAccount.findDeviceBySn(deviceData.device.deviceSn) != null) {
                    deviceData.addResult = 0;
                }
                if (deviceData.addResult == 0) {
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
