package com.brimeza.maziviewer.activity.video;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.activity.device.AddDeviceActivity;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.widget.SingleVideoView;
import com.brimeza.maziviewer.widget.TitleView;

import java.util.ArrayList;
import java.util.List;

/** The user's steps that the live-video tests share. */
final class VideoSteps {
    private VideoSteps() {
    }

    /** Guest login, then "+" on the video tab, the serial tab, sn/admin/888888, add, back. */
    static AppHost guestWithDevice(String sn) {
        return guestWithDevice(sn, 0);
    }

    /** The same through the IP tab (127.0.0.1 and port) when port is above 0. */
    static AppHost guestWithDevice(String sn, int port) {
        AppHost host = AppHost.launchAsGuest();
        host.click(((TitleView) host.top().findViewById(R.id.title_view)).mRight);
        AddDeviceActivity add = host.waitFor(AddDeviceActivity.class, 5000);
        host.click(add.findViewById(port > 0 ? R.id.tab_device_domain : R.id.tab_device_sn));
        View tab = add.getFragmentManager().findFragmentById(port > 0 ? R.id.device_domain_fragment
                : R.id.device_sn_fragment).getView();
        if (port > 0) {
            ((EditText) tab.findViewById(R.id.edit_domain)).setText("127.0.0.1");
            ((EditText) tab.findViewById(R.id.edit_domain_port)).setText(String.valueOf(port));
        } else {
            ((EditText) tab.findViewById(R.id.edit_sn)).setText(sn);
        }
        ((EditText) tab.findViewById(port > 0 ? R.id.edit_domain_name : R.id.edit_sn_name)).setText("admin");
        ((EditText) tab.findViewById(port > 0 ? R.id.edit_domain_password : R.id.edit_sn_password)).setText("888888");
        host.click(tab.findViewById(R.id.text_add_device));
        host.runUntil(() -> Account.getInstance().findDeviceBySn(sn) != null
                && Account.getInstance().findDeviceBySn(sn).getConnectionState() == 1, 20000);
        host.back();
        host.waitFor(MainActivity.class, 5000);
        return host;
    }

    /** The shown video cells under root whose cover is gone (live picture on screen). */
    static List<SingleVideoView> liveCells(View root) {
        List<SingleVideoView> live = new ArrayList<>();
        collect(root, live);
        live.removeIf(v -> !v.isShown() || v.findViewById(R.id.layout_black_cover).getVisibility() == View.VISIBLE);
        return live;
    }

    /** The user's double tap at (fx, fy) of the view's size, through the top screen. */
    static void doubleTap(AppHost host, View view, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            host.top().dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], x, y, 0));
        }
        host.run(200);
    }

    /** Runs until at least n cells of the top screen show live video; returns them. */
    static List<SingleVideoView> waitLive(AppHost host, int n) {
        host.runUntil(() -> liveCells(host.top().getWindow().getDecorView()).size() >= n, 20000);
        return liveCells(host.top().getWindow().getDecorView());
    }

    static void collect(View view, List<SingleVideoView> out) {
        if (view instanceof SingleVideoView) {
            out.add((SingleVideoView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
