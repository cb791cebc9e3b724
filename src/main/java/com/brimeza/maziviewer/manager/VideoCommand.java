/*
 * Pools reusable start and stop video command objects in a static list guarded by a lock. acquire
 * hands out a pooled or newly built command with all fields reset, and release returns one to the
 * pool. A caller fills the public fields after acquire and must not touch the object after
 * releasing it.
 */
package com.brimeza.maziviewer.manager;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

final class VideoCommand {
    
    public enum CMD_TYPE {
        UNKNOWN,
        START_VIDEO,
        STOP_VIDEO,
    }
    
    
    private VideoCommand() {
        reset();
    }
    
    private static final List<VideoCommand> smPool = new ArrayList<VideoCommand>();
    private static final ReentrantLock smLockPool = new ReentrantLock();
    private static final int MIN_CAPACITY = 64;
    
    public static VideoCommand acquire() {
        VideoCommand videoCommand;
        
        smLockPool.lock();
        try {
            if (smPool.isEmpty()) {
                videoCommand = new VideoCommand();
            } else {
                // Takes from the front of the pool and clears the fields only here, so a released
                // command keeps its data until it is reused.
                videoCommand = smPool.remove(0);
                videoCommand.reset();
            }
            
            return videoCommand;
        } finally {
            smLockPool.unlock();
        }
    }
    
    public static void release(VideoCommand videoCommand) {
        if (null == videoCommand) {
            return;
        }
        
        smLockPool.lock();
        try {
            // At most 64 commands are kept, and any further released command is left for garbage
            // collection. Nothing checks whether a command is already pooled, so releasing one
            // twice would let two acquires share it.
            if (smPool.size() < MIN_CAPACITY) {                
                smPool.add(videoCommand);
            }
        } finally {
            smLockPool.unlock();
        }
    }
    
    
    
    private void reset() {
        cmdType = CMD_TYPE.UNKNOWN;
        viewport = null;
        startTime = 0;
        videoType = 0;
        callback = null;
        tag = null;
    }
    
    
    public CMD_TYPE cmdType;
    
    public Surface viewport;
    
    public long startTime;
    
    public int videoType;
    
    public Channel.StartVideoCallback callback;
    
    public Object tag;
}
