/*
 * Runs two-way voice with one device. Starting opens a voice link on the device's net control and
 * plays received audio through a PlaySDK stream. It also launches a microphone task that encodes
 * and sends local audio until stopped. startTalkback and stopTalkback only post work to the
 * account thread pool. The synchronized perform methods do the work, so starts and stops never
 * overlap, and each waits on mCollectionLock until the capture task reports that it has started or
 * ended. mbTalking is written by that task and by stop, and shows whether capture is running.
 */
package com.brimeza.maziviewer.manager;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.belsalin.netsdk.BaseNetControl;
import com.belsalin.playsdk.PlaySDK;

import java.lang.ref.WeakReference;

class VoiceTalkback {

    static final int SAMPLERATE_IN_HZ = 8000;
    
    /**
     * 640 bytes of 16-bit mono audio at 8000 Hz is 320 samples, that is, 40 ms of audio per read.
     */
    static final int PACKET_SIZE = 640;
    
    final PlaySDK mPlaySdk = new PlaySDK();
    
    int mAudioType;
    
    /**
     * Volatile because the capture task polls it in its loop while stop clears it from another
     * thread.
     */
    volatile boolean mbTalking;
    
    Object mCollectionLock = new Object();
    
    /** Set under mCollectionLock with each notify, so a notify before the wait is not lost. */
    boolean mCollectionSignaled;
     
    final WeakReference<Device> mParentDevice;
    
    
    void onDestroy() {
        
    }

    VoiceTalkback(Device device) {
        mParentDevice = new WeakReference<Device>(device);
    }
    
    
    /**
     * Returns at once, and the result arrives only through the callback; if the pool rejects the
     * task, the exception is printed and the callback is never called.
     */
    void startTalkback(final Device.StartTalkbackCallback callback, final Object tag) {
        try {
            Account.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    
                    performStartTalkback(callback, tag);
                    
                }
                
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    
    /**
     * Reports one result through the callback when a callback is given: disconnected if the device
     * is offline, success at once if already talking, and otherwise the outcome of the setup
     * below.
     */
    synchronized void performStartTalkback(Device.StartTalkbackCallback callback, final Object tag) {
        
        int error;
        Device device = mParentDevice.get();
        
        if (!device.isOnline()) {
            
            if (null != callback) {
                callback.onStartTalkback(UniformError.ERR_DEVICE_DISCONNECTED, tag);
            }   
            return;
        }
        
        if (mbTalking) {
            if (null != callback) {
                callback.onStartTalkback(UniformError.ERR_SUCCUSS, tag);
            }
            return;
        }
        
        switch (device.mDeviceParam.networkType) {
        case DeviceParam.NETWORK_LAN:
        case DeviceParam.NETWORK_VVEYE:
        case DeviceParam.NETWORK_DOMAIN:
            
            // G722 is the default; if the device accepts encode type 0, the encoder uses G711
            // A-law instead.
            mAudioType = PlaySDK.PLAY_AUDIO_FORMAT_G722_BELSALIN;
            if (device.mHbNet.setVoiceEncodeType((byte) 0)) {
                mAudioType = PlaySDK.PLAY_AUDIO_FORMAT_G711_ALAW;
            }
            
            if (!device.mHbNet.startVioceTalkback(new VoiceCallback())) {
                error = UniformError.ERR_UNKNOWN;
                break;
            }
            
            // The stream is opened with a 64-byte header that starts with a fixed ASCII flag and
            // is zero-padded after it.
            byte[] fileHead = new byte[64];
            String strHeadFlag = "HBGKSTREAMV30";
            System.arraycopy(strHeadFlag.getBytes(), 0, fileHead, 0, strHeadFlag.length());
            
            mPlaySdk.openStream(fileHead);
            int nFlag = mPlaySdk.getEnableFlag();
            // Sound priority is OR-ed into the current flags so that options already enabled stay
            // on.
            nFlag |= PlaySDK.PLAY_ENABLE_SOUND_PRIORITY;
            mPlaySdk.setEnableFlag(nFlag);
            mPlaySdk.play();
            
            // The encoder is set to mono, 16 bits per sample, 8000 Hz, matching what CollectVoice
            // records; if it fails to open, the link and stream opened above are closed.
            if (!mPlaySdk.openAudioEncoder(mAudioType, 1, 16, SAMPLERATE_IN_HZ)) {
                device.mHbNet.stopVoiceTalkback();
                mPlaySdk.closeStream();
                error = UniformError.ERR_UNKNOWN;
                break;
            }
            
            // 启动采集线程
            try {
                // Cleared before the task is queued so that only this run's signal ends the wait.
                // The capture task sets it on success and on each failure path, so the wait ends
                // either way.
                mCollectionSignaled = false;
                Account.getThreadPool().execute(new CollectVoice());
                synchronized (mCollectionLock) {
                    while (!mCollectionSignaled) {
                        mCollectionLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            // On failure the link, encoder and stream opened above are closed again so a later
            // start begins clean.
            if (mbTalking) {
                error = UniformError.ERR_SUCCUSS;
            } else {
                error = UniformError.ERR_AUDIO_RECORD_FAILED;
                
                device.mHbNet.stopVoiceTalkback();
                mPlaySdk.closeAudioEncoder();
                mPlaySdk.closeStream();
            }
            
            break;
            
        case DeviceParam.NETWORK_SMS:
            error = UniformError.ERR_NOT_SUPPORTED;
            break;
            
        default:
            error = UniformError.ERR_NOT_SUPPORTED;
            break;
        }
        
        if (null != callback) {
            callback.onStartTalkback(error, tag);
        }
        
    }
    

    void stopTalkback() {
        try {
            Account.getThreadPool().execute(new Runnable() {

                @Override
                public void run() {
                    
                    performStopTalkback();                    
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    /**
     * Does nothing unless talking. Inside the lock the signal is cleared before mbTalking goes
     * false, so the wait ends only on the capture task's exit signal. The link, encoder and stream
     * are closed only after capture has stopped feeding them.
     */
    synchronized void performStopTalkback() {
        if (mbTalking) {   
            try {
                synchronized (mCollectionLock) {
                    mCollectionSignaled = false;
                    mbTalking = false;
                    while (!mCollectionSignaled) {
                        mCollectionLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
           
            Device device = mParentDevice.get();
            device.mHbNet.stopVoiceTalkback();
            mPlaySdk.closeAudioEncoder();
            mPlaySdk.closeStream();
        }
    }
    
    
    boolean isTalking() {
        return mbTalking;
    }
    
    
    private class CollectVoice implements Runnable {

        @Override
        public void run() {
            AudioRecord audioRecord = null;
            try {
                int nMiniSize = AudioRecord.getMinBufferSize(SAMPLERATE_IN_HZ, 
                        AudioFormat.CHANNEL_IN_MONO, 
                        AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC, 
                        SAMPLERATE_IN_HZ, 
                        AudioFormat.CHANNEL_IN_MONO, 
                        AudioFormat.ENCODING_PCM_16BIT, 
                        nMiniSize);
                audioRecord.startRecording();
                mbTalking = true;
                synchronized (mCollectionLock) {
                    mCollectionSignaled = true;
                    mCollectionLock.notify();
                }
                
                byte[] audioBuffer = new byte[PACKET_SIZE];
                byte[] encodeAudioBuf;
                Device device = mParentDevice.get();
                
                // Only full 640-byte reads are encoded; a short read is dropped and the loop reads
                // again. One raw packet can yield zero or more encoded packets, so the inner loop
                // drains them until null comes back.
                while (mbTalking) {
                    if (audioRecord.read(audioBuffer, 0, audioBuffer.length) == audioBuffer.length) {
                        mPlaySdk.inputAudioRawData(audioBuffer);
                        do {                            
                            encodeAudioBuf = mPlaySdk.getAudioEncodedData();
                            if (encodeAudioBuf != null) {
                                device.mHbNet.sendVoiceData(encodeAudioBuf);
                            }
                        } while (encodeAudioBuf != null);
                        
                    }
                }
                audioRecord.stop();
                audioRecord.release();
                
                synchronized (mCollectionLock) {
                    mCollectionSignaled = true;
                    mCollectionLock.notify();
                }
                
            } catch (IllegalArgumentException e) {
                // The AudioRecord constructor throws this for unusable parameters before any
                // recorder exists, so there is nothing to release; failure is signalled so the
                // starter stops waiting.
                mbTalking = false;
                synchronized (mCollectionLock) {
                    mCollectionSignaled = true;
                    mCollectionLock.notify();
                }
            } catch (IllegalStateException e) {
                // Starting or a later call on the recorder failed; it is released here.
                if (null != audioRecord) {
                    audioRecord.release();
                }
                mbTalking = false;
                synchronized (mCollectionLock) {
                    mCollectionSignaled = true;
                    mCollectionLock.notify();
                }
            }
            
        }
        
    }
    
    
    class VoiceCallback implements BaseNetControl.NetDataCallback {

        @Override
        public void onNetData(BaseNetControl.NetDataCallback.DataType dataType, byte[] buffer, int nOffset,
                int nValidLength, long timestamp) {
            // Received audio is fed to the player only while its stream is open, so data arriving
            // after closeStream is ignored.
            if (mPlaySdk.isOpenStream()) {
                mPlaySdk.inputData(buffer, nOffset, nValidLength, PlaySDK.PLAY_FRAME_AUDIO, 0);
            }
        }

        @Override
        public void onDisconnected() {
            
        }
        
    }
    
}
