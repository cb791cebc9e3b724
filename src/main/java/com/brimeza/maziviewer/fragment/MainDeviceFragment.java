/*
 * Shows the current account's devices in a pull-to-refresh list, or an add-device prompt when
 * there are none. onDeviceChanged reads the device list from mAccount (inherited from
 * BaseFragment) and hands it to the inner DeviceAdapter, which binds each Device to a reused
 * DeviceView. The list is reloaded on resume while visible, whenever the fragment is unhidden, and
 * after a pull refresh finishes. A tap opens the device detail screen and a long press opens the
 * channel view, both passing the device serial as "DeviceSn". init, called from onCreateView, must
 * have run before onDeviceChanged or onScrollToTop touch the views.
 */
package com.brimeza.maziviewer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.activity.device.DeviceDetailActivity;
import com.brimeza.maziviewer.activity.device.ManageDeviceActivity;
import com.brimeza.maziviewer.activity.video.ChannelsPortraitActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.manager.Device;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.widget.DeviceView;
import com.brimeza.maziviewer.widget.NoDeviceView;
import com.brimeza.maziviewer.widget.PullListView;

import java.util.List;

public class MainDeviceFragment extends BaseFragment {
    static final String TAG = MainDeviceFragment.class.getSimpleName();

    /**
     * Shown in place of the list when the account has no devices; its action button opens
     * AddDeviceActivity.
     */
    NoDeviceView mNoDevice;
    PullListView mDeviceListView;
    DeviceAdapter mDeviceAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_device, null);
        init(view);

        return view;
    }


    @Override
    public void onDestroy() {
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

        // isVisible() is false while the fragment is hidden, so a hidden tab skips the reload;
        // onHiddenChanged reloads when it is shown again.
        if (isVisible()) {
            onDeviceChanged();
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.v(TAG, "onHiddenChanged=" + hidden);

        // Reloading each time the fragment is shown lets devices added or removed on other screens
        // appear without a pull refresh.
        if (!hidden) {
            onDeviceChanged();
        }

    }

    void init(View view) {
        mNoDevice = (NoDeviceView) view.findViewById(R.id.no_device);
        mNoDevice.mDescription.setText(R.string.no_device);
        mNoDevice.mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                startActivity(intent);
            }
        });

        mDeviceListView = (PullListView) view.findViewById(R.id.device_listview);
        mDeviceAdapter = new DeviceAdapter();
        mDeviceListView.setAdapter(mDeviceAdapter);
        // A view moved to the scrap heap drops its device and state listener, so a parked view no
        // longer holds the old Device or calls notifyDataSetChanged from its state callback;
        // getView sets both again when the view is reused.
        mDeviceListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view != null) {
                    if (view instanceof DeviceView) {
                        DeviceView deviceView = (DeviceView) view;
                        deviceView.setOnDeviceStateListener(null);
                        deviceView.setDevice(null);
                    }

                    Log.v(TAG, "回收" + view);
                }
            }
        });
        mDeviceListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onBeginResfresh() {
                // Posting to the list view runs the result handling on the UI thread, which view
                // changes require. An error of 0 counts as success for endRefresh, and the list is
                // reloaded whatever the error.
                mAccount.refreshCurrentAccount(new Account.RefreshCurrentAccountCallback() {
                    @Override
                    public void onReRefreshCurrentAccount(final int error, Object tag) {
                        mDeviceListView.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListView.endRefresh(error == 0);
                                onDeviceChanged();
                            }
                        });
                    }
                }, null);
            }
        });
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position argument is not used; the device comes from the clicked view
                // itself, and a click on a view without a device does nothing.
                if (view != null) {
                    if (view instanceof DeviceView) {
                        DeviceView deviceView = (DeviceView) view;
                        Device device = deviceView.getDevice();
                        if (device != null) {
                            Intent intent = new Intent(getActivity(), DeviceDetailActivity.class);
                            intent.putExtra("DeviceSn", device.getDeviceSn());
                            startActivity(intent);
                        }
                    }

                }
            }
        });
        mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    if (view instanceof DeviceView) {
                        DeviceView deviceView = (DeviceView) view;
                        Device device = deviceView.getDevice();
                        if (device != null) {
                            Intent intent = new Intent(getActivity(), ChannelsPortraitActivity.class);
                            intent.putExtra("DeviceSn", device.getDeviceSn());
                            startActivity(intent);
                            // Returning true consumes the long press so no ordinary click follows;
                            // false, when no device is bound, lets it fall through.
                            return true;
                        }
                    }

                }

                return false;
            }
        });
    }

    /**
     * Devices are listed highest order first. An empty list hides the list view so that only
     * the add-device prompt is visible.
     */
    void onDeviceChanged() {
        // deviceList is dereferenced below, so getDevices must return a list, possibly empty,
        // rather than null.
        List<Device> deviceList = mAccount.getDevices(Account.ORDER_BY_DESCENDING);

        mDeviceAdapter.setDeviceList(deviceList);

        if (deviceList.isEmpty()) {
            mNoDevice.setVisibility(View.VISIBLE);
            mDeviceListView.setVisibility(View.GONE);
        } else {
            mNoDevice.setVisibility(View.GONE);
            mDeviceListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 点击TitleView左侧按钮
     */
    public void onClickTitleLeft() {
        Intent intent = new Intent(getActivity(), ManageDeviceActivity.class);
        startActivity(intent);
    }

    /**
     * 点击TitleView右侧按钮
     */
    public void onClickTitleRight() {
        Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
        startActivity(intent);
    }


    /**
     * 列表滚动到顶部
     */
    public void onScrollToTop() {

        // When the account has no devices the list is GONE and there is nothing to scroll.
        if (mDeviceListView.getVisibility() == View.VISIBLE) {
            try {
                // Scrolls to position 0 with a top offset of 0 and a duration of 0; any exception
                // is only printed.
                mDeviceListView.smoothScrollToPositionFromTop(0, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Exposes no rows while the list is null or the fragment is detached, so getView is not asked
     * for rows it cannot build from getActivity().
     */
    class DeviceAdapter extends BaseAdapter {

        List<Device> mDeviceList;

        /**
         * 创建一个适配器
         */
        DeviceAdapter() {
            super();
            mDeviceList = null;
        }

        void setDeviceList(List<Device> deviceList) {
            mDeviceList = deviceList;

            // Null, empty or detached data invalidates the adapter, and real data only marks it
            // changed; getCount returns 0 in each of the first three cases.
            if (mDeviceList == null || mDeviceList.isEmpty() || !isAdded()) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // The count is 0 while the fragment is not added, because getView creates DeviceViews
            // from getActivity().
            return  mDeviceList == null ? 0 : (isAdded() ? mDeviceList.size() : 0);
        }


        @Override
        public Object getItem(int position) {
            // Bounds are checked against getCount, so a detached fragment also yields null. For
            // example, with 3 devices position 3 returns null rather than throwing.
            return mDeviceList == null ? null : (position < 0 || position >= getCount() ? null : mDeviceList.get(position));
        }


        @Override
        public long getItemId(int position) {
            // Ids are plain positions and are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DeviceView deviceView;

            // Any convertView that is not a DeviceView is replaced with a new DeviceView.
            if (convertView == null || ! (convertView instanceof DeviceView)) {
                deviceView = new DeviceView(getActivity());

                Log.d(TAG, "为[" + position + "]创建" + deviceView);
            } else {
                deviceView = (DeviceView) convertView;

                Log.d(TAG, "为[" + position + "]复用" + deviceView);
            }


            final Device device = (Device) getItem(position);
            // For a null device the view is returned unbound. A recycled view still shows whatever
            // the recycler listener left in it.
            if (device != null) {

                deviceView.setBackgroundResource(R.drawable.device_background);

                // The diagnosis indicator appears for every state other than connected.
                if (Device.DEVICE_STATE_CONNECTED == device.getConnectionState()) {
                    deviceView.mDeviceDiagnosis.setVisibility(View.GONE);
                } else {
                    deviceView.mDeviceDiagnosis.setVisibility(View.VISIBLE);
                }

                // This list only shows devices already on the account, so the already-added marker
                // is always hidden here.
                deviceView.mAlreadyAdded.setVisibility(View.GONE);
                deviceView.setDevice(device);
                // The listener is replaced on every bind. A state change updates the indicator on
                // the spot, and notifyDataSetChanged then rebinds the rows from each device's
                // current state.
                deviceView.setOnDeviceStateListener(new DeviceView.OnDeviceStateListener() {
                    @Override
                    public void onDeviceStateChanged(DeviceView deviceView, Device device, int state) {
                        switch (state) {
                            case Device.DEVICE_STATE_CONNECTED:
                                deviceView.mDeviceDiagnosis.setVisibility(View.GONE);
                                break;
                            default:
                                deviceView.mDeviceDiagnosis.setVisibility(View.VISIBLE);
                                break;

                        }

                        notifyDataSetChanged();
                    }
                });
            }

            return deviceView;
        }

    }
}
