/*
 * Keeps previews that have been handed back and winds them down by age on a one-second timer. On
 * each tick a preview listed for 3 s or more is paused, and one listed for 12 s or more is stopped
 * and dropped. The list is then cut to the ten newest entries by stopping the oldest. add puts a
 * preview in with a fresh timestamp, and remove takes it back out before the timer acts. Entries
 * hold only weak references, so previews collected elsewhere are pruned on the next tick. All
 * three methods work under one lock because the timer thread and callers share the list.
 */
package com.brimeza.maziviewer.manager;

import com.brimeza.maziviewer.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

class PreviewRecycler {
    
    static final String TAG = PreviewRecycler.class.getSimpleName();
    
    /**
     * Age in nanoseconds (12 s) at which onRecycle stops a preview and removes its entry; it is
     * compared with differences of System.nanoTime values.
     */
    static final long KEEP_NETWORK_ONLY = 12000000000L;
    
    /**
     * Age in nanoseconds (3 s) from which onRecycle pauses a preview on every tick, until it
     * reaches the stop age or is removed.
     */
    static final long KEEP_NETWORK_AND_PLAY = 3000000000L;
    
    static final int RECYCLE_PERIOD = 1000;
    
    static final int MAX_PREVIEW_COUNT = 10;
    
    class RecyclerItem {
        
        /**
         * Weak, so the list never keeps a preview alive; once the reference is cleared, the next
         * tick removes the entry.
         */
        WeakReference<Preview> refPreview;
        
        long timestamp;
        
    }
    
    final List<RecyclerItem> mRecyclerList = new ArrayList<PreviewRecycler.RecyclerItem>();
    
    final ReentrantLock mLockRecycler = new ReentrantLock();
    
    /**
     * Scheduled as soon as the recycler is built, on the shared timer pool: the first run comes
     * 1000 ms later, then each run starts 1000 ms after the previous one ends.
     */
    final ScheduledFuture<?> mRecyclerFuture = Account.getTimerPool().scheduleWithFixedDelay(
            new Runnable() {

                @Override
                public void run() {
                    onRecycle();
                }

            }, 
            RECYCLE_PERIOD, 
            RECYCLE_PERIOD, 
            TimeUnit.MILLISECONDS);
    
    
    /**
     * Returns false for null and true otherwise. Any existing entry for the same preview is
     * removed first, so adding it again restarts its age at zero and moves it to the tail. For
     * example, a preview paused at 5 s and then re-added is not paused again until 3 s later.
     */
    boolean add(Preview preview) {
        if (null == preview) {
            return false;
        }
        
        mLockRecycler.lock();
        try {
            RecyclerItem item;
            
            Iterator<RecyclerItem> iter = mRecyclerList.iterator();
            while (iter.hasNext()) {
                item = iter.next();
                if (item.refPreview.get() == preview) {
                    iter.remove();
                    break;
                }
            }
            
            item = new RecyclerItem();
            item.refPreview = new WeakReference<Preview>(preview);
            item.timestamp = System.nanoTime();
            
            mRecyclerList.add(item);
            
            Channel channel = preview.mParentChannel.get();
            Device device = channel.getParentDevice();
            if (channel.isZeroChannel()) {
                Log.d(TAG, "回收设备" + device.getDeviceSn() + "的复合通道预览");
            } else {
                Log.d(TAG, "回收设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道预览");
            }
            
            return true;
        } finally {
            mLockRecycler.unlock();
        }
        
    }
    
    
    /**
     * Returns true only when the preview had an entry, which is dropped without stopping or
     * pausing it; null or an unlisted preview gives false.
     */
    boolean remove(Preview preview) {
        if (null == preview) {
            return false;
        }
        
        mLockRecycler.lock();
        try {
            Iterator<RecyclerItem> iter = mRecyclerList.iterator();
            RecyclerItem item;
            while (iter.hasNext()) {
                item = iter.next();
                if (item.refPreview.get() == preview) {
                    iter.remove();
                    
                    Channel channel = preview.mParentChannel.get();
                    Device device = channel.getParentDevice();
                    if (channel.isZeroChannel()) {
                        Log.d(TAG, "恢复设备" + device.getDeviceSn() + "的复合通道预览");
                    } else {
                        Log.d(TAG, "恢复设备" + device.getDeviceSn() + "的第" + channel.getIndex() + "通道预览");
                    }
                    return true;
                }
            }
            
            return false;
        } finally {
            mLockRecycler.unlock();
        }
    }
    
    
    void onRecycle() {
        mLockRecycler.lock();
        try {
            RecyclerItem recyclerItem;
            Preview previewItem;
            
            Iterator<RecyclerItem> iter = mRecyclerList.iterator();
            while (iter.hasNext()) {
                recyclerItem = iter.next();
                
                previewItem = recyclerItem.refPreview.get();
                if (null == previewItem) {
                    iter.remove();
                    continue;
                }
                
                // Age since the last add; for example, 4 s gives 4000000000 ns, which is past the
                // pause mark but short of the stop mark.
                long keepTime = System.nanoTime() - recyclerItem.timestamp;
                
                if (keepTime >= KEEP_NETWORK_ONLY) {
                    previewItem.performStopVideo();                 
                    iter.remove();
                } else if (keepTime >= KEEP_NETWORK_AND_PLAY) {
                    previewItem.pauseVideo();
                }
            }
            
            // Drop the oldest previews beyond the limit
            while (mRecyclerList.size() > MAX_PREVIEW_COUNT) {
                // Index 0 holds the oldest entry because add appends at the tail; its preview is
                // stopped if it is still reachable.
                recyclerItem = mRecyclerList.remove(0);
                
                previewItem = recyclerItem.refPreview.get();
                if (null != previewItem) {
                    previewItem.performStopVideo();
                }
            }
            
        } finally {
            mLockRecycler.unlock();
        }
    }
    
}
