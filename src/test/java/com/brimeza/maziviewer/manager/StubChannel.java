package com.brimeza.maziviewer.manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A channel of an offline device whose video time, state and recordings a test sets. */
public class StubChannel extends Channel {
    /**
     * volatile so values the test writes are seen by other threads reading them.
     */
    public volatile long timestamp;
    public volatile boolean playing;
    /** The days asked for, and the recordings answered: one segment 10:00-11:00 of each day. */
    public final List<Long> queried = new ArrayList<Long>();

    public StubChannel() {
        super(new Device(Account.getInstance(), new DeviceParam()), 0);
    }

    @Override
    public long getVideoTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isVideoPlaybacking() {
        return playing;
    }

    @Override
    public synchronized List<RecordFileInfo> queryRecordFiles(long beginTime) {
        // Every query is recorded in order, repeats included; the method is synchronized, so
        // concurrent queries do not corrupt the list.
        queried.add(beginTime);
        RecordFileInfo info = new RecordFileInfo();
        info.startTime = Calendar.getInstance();
        // For a beginTime at midnight this gives one segment from 10:00 to 11:00 of that day.
        info.startTime.setTimeInMillis(beginTime + 10 * 3600000L);
        info.stopTime = Calendar.getInstance();
        info.stopTime.setTimeInMillis(beginTime + 11 * 3600000L);
        List<RecordFileInfo> list = new ArrayList<RecordFileInfo>();
        list.add(info);
        return list;
    }
}
