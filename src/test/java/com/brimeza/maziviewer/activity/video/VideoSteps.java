package com.brimeza.maziviewer.activity.video;

import android.view.View;
import android.view.ViewGroup;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.UserSteps;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.widget.SingleVideoView;

import java.util.ArrayList;
import java.util.List;

/** The user's steps that the live-video tests share. */
final class VideoSteps {
    private VideoSteps() {
    }

    /** Guest login, then "+" on the video tab, the serial tab, sn/admin/888888, add, back. */
    static AppHost guestWithDevice(String sn) {
        // Port 0 selects the serial tab.
        return guestWithDevice(sn, 0);
    }

    /** The same through the IP tab (127.0.0.1 and port) when port is above 0; waits until the device is connected. */
    static AppHost guestWithDevice(String sn, int port) {
        AppHost host = AppHost.launchAsGuest();
        UserSteps.addDevice(host, sn, port, "admin", "888888");
        // The wait's result is ignored, so a timeout here does not fail. The caller's later waits
        // and asserts catch it.
        host.runUntil(() -> Account.getInstance().findDeviceBySn(sn) != null
                && Account.getInstance().findDeviceBySn(sn).getConnectionState() == 1, 20000);
        return host;
    }

    /** The shown video cells under root whose cover is gone (live picture on screen). */
    static List<SingleVideoView> liveCells(View root) {
        List<SingleVideoView> live = new ArrayList<>();
        collect(root, live);
        // Cells that are not shown and cells whose black cover is visible are both dropped.
        live.removeIf(v -> !v.isShown() || v.findViewById(R.id.layout_black_cover).getVisibility() == View.VISIBLE);
        return live;
    }

    /** Runs until at least n cells of the top screen show live video; returns them. */
    static List<SingleVideoView> waitLive(AppHost host, int n) {
        // After a timeout this still returns the cells present, which may be fewer than n. Callers
        // check the size themselves.
        host.runUntil(() -> liveCells(host.top().getWindow().getDecorView()).size() >= n, 20000);
        return liveCells(host.top().getWindow().getDecorView());
    }

    /**
     * Depth-first; the children of a SingleVideoView are not searched.
     */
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
