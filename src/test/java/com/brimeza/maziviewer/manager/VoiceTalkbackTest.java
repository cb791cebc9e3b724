/*
 * Adds HostStarter's default device as a guest, then starts and stops its talkback 30 times from
 * one worker thread while audio reads return at once. Each call goes through a single-thread
 * executor and a 10 s get, so a start or stop that never returns fails the test with a timeout
 * instead of hanging it.
 */
package com.brimeza.maziviewer.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimeza.maziviewer.AppHost;
import com.brimeza.maziviewer.host.HostStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Talkback start and stop wait for the capture thread, however fast it signals. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTalkbackTest {

    @Test
    public void startAndStopReturnEvenWhenCaptureSignalsFirst() throws Exception {
        ShadowAudioRecord.clearSource(); // reads return at once: the capture thread races ahead
        AppHost host = AppHost.launchAsGuest();
        DeviceInfo info = new DeviceInfo();
        info.deviceSn = HostStarter.DEVICE_SN;
        info.userName = HostStarter.DEVICE_USER;
        info.userPassword = HostStarter.DEVICE_PASSWORD;
        AtomicReference<Device> added = new AtomicReference<>();
        // The callback stores the device from the add result, and runUntil waits for it.
        Account.getInstance().addDevice(info, (error, device, tag) -> added.set(device), null);
        assertTrue(host.runUntil(() -> added.get() != null, 20000));
        VoiceTalkback talkback = added.get().mTalkback;

        ExecutorService user = Executors.newSingleThreadExecutor();
        AtomicInteger result = new AtomicInteger();
        for (int i = 0; i < 30; i++) {
            // result is reset to 1 before each start, so an error code left from the previous
            // round cannot make this one pass.
            result.set(1);
            user.submit(() -> talkback.performStartTalkback((error, tag) -> result.set(error), null))
                    .get(10, TimeUnit.SECONDS);
            assertEquals(UniformError.ERR_SUCCUSS, result.get());
            user.submit(talkback::performStopTalkback).get(10, TimeUnit.SECONDS);
            // isTalking must already be false as soon as stop returns.
            assertFalse(talkback.isTalking());
        }
        user.shutdownNow();
    }
}
