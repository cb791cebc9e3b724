/*
 * Calls Playback's buffer-state callbacks directly and checks the mRequestData level they leave.
 * The Playback comes from a fresh Channel on an empty Device, and its player is opened with a
 * 64-byte header. BufferState is created through its enclosing PlaybackCallback. The steps run in
 * order, because each check builds on the level the previous one left.
 */
package com.brimeza.maziviewer.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: how much recorded data playback asks for, from the decoder's buffer-state callbacks. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackDataRequestTest {

    @Test
    public void bufferStatesSetTheNextDataRequest() {
        Playback playback = new Channel(new Device(Account.getInstance(), new DeviceParam()), 0).mPlayback;
        byte[] head = new byte[64];
        // Only the first 13 bytes hold the marker; the rest stay zero.
        System.arraycopy("HBGKSTREAMV30".getBytes(), 0, head, 0, 13);
        playback.mPlayer.openStream(head, 0, head.length);
        Playback.PlaybackCallback.BufferState buffer = playback.new PlaybackCallback().new BufferState();

        buffer.onBufferStateChanged(1, 0); // empty
        assertEquals(Playback.REQUEST_LARGE_DATA, playback.mRequestData);
        buffer.onBufferStateChanged(0, 2); // full: stop asking
        assertEquals(Playback.REQUEST_NO_DATA, playback.mRequestData);

        buffer.onBufferStateAlmostChange(true); // not playing yet: no change
        assertEquals(Playback.REQUEST_NO_DATA, playback.mRequestData);
        // After play(), an almost-empty signal raises the request from none to small.
        playback.mPlayer.play();
        buffer.onBufferStateAlmostChange(true);
        assertEquals(Playback.REQUEST_SMALL_DATA, playback.mRequestData);
        playback.mRequestData = Playback.REQUEST_LARGE_DATA;
        buffer.onBufferStateAlmostChange(true); // a larger pending request is kept
        assertEquals(Playback.REQUEST_LARGE_DATA, playback.mRequestData);
        // false brings the request back to none, even from large.
        buffer.onBufferStateAlmostChange(false);
        assertEquals(Playback.REQUEST_NO_DATA, playback.mRequestData);
        playback.mPlayer.closeStream();
    }
}
