/*
 * Runs HwDecoder under Robolectric against a shadow AVC codec and a receiver for its status
 * broadcasts. The codec records the last byte of each input frame and throws on a last byte of
 * 0xff, so a test can tell which frames reached it and can force a codec error. The receiver
 * records SCREEN_INFO as "WxH" and other actions by name. Because the decode thread posts its
 * results to the main looper, waitFor idles that looper while polling, and passStartTimeout moves
 * its clock past the start timeout.
 */
package com.belnenex.mirror.decoder;

import static android.os.Looper.getMainLooper;
import static com.belnenex.mirror.u.SpsParserTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.belnenex.mirror.r.EncodedFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HwDecoderTest {
    static final String SUCCESS = "com.belnenex.tvmirror.ACTION_SUCCESS";
    static final String FAILED = "com.belnenex.tvmirror.ACTION_FAILED";
    static final String SCREEN_INFO = "com.belnenex.tvmirror.ACTION_SCREEN_INFO";
    /**
     * Each SPS is paired with its PPS; the tests expect the sizes 640x360 and 1920x1080 in
     * SCREEN_INFO for them.
     */
    static final byte[] SPS_640x360 = bytes("67 42 c0 1e d9 00 a0 2f f9 70 11 00 00 03 00 01 00 00 03 00 3c 0f 16 2e 48");
    static final byte[] PPS_640x360 = bytes("68 cb 83 cb 20");
    static final byte[] SPS_1920x1080 = bytes("67 64 00 28 ac d9 40 78 02 27 e5 c0 44 00 00 03 00 04 00 00 03 00 f0 3c 60 c6 58");
    static final byte[] PPS_1920x1080 = bytes("68 eb e3 cb 22 c0");

    private final Application app = RuntimeEnvironment.getApplication();
    // Last byte of each frame the codec took in, and each broadcast received
    private final List<Integer> fed = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = new ArrayList<>();
    private HwDecoder decoder;

    @Before
    public void setUp() {
        // Input and output buffers hold 64 bytes, well above the 6-byte test frames.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                (in, out) -> {
                    // A frame ending in 0xff stands for one the codec fails on
                    if (in.get(in.limit() - 1) == -1)
                        throw new IllegalStateException("codec error");
                    // The byte is widened with its sign, so frame(-1) would read as -1; such a
                    // frame throws above and is never recorded.
                    fed.add((int) in.get(in.limit() - 1));
                    out.put(in);
                }));
        IntentFilter filter = new IntentFilter(SUCCESS);
        filter.addAction(FAILED);
        filter.addAction(SCREEN_INFO);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(SCREEN_INFO.equals(intent.getAction()) ? intent.getIntExtra("screen_width", 0)
                        + "x" + intent.getIntExtra("screen_heigth", 0) : intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        decoder = new HwDecoder(app);
    }

    @After
    public void tearDown() {
        // Stopping and clearing the codecs keeps each test's shadow decoder and decode thread from
        // leaking into the next.
        decoder.stop();
        ShadowMediaCodec.clearCodecs();
    }

    private static EncodedFrame frame(int n) {
        // Four-byte start code, NAL header 0x65 (type 5), then n as the only payload byte.
        return new EncodedFrame(new byte[] {0, 0, 0, 1, 0x65, (byte) n}, 6);
    }

    private void startDecoding() {
        decoder.setSurface(new Surface(new SurfaceTexture(0)));
        decoder.setSpsPps(SPS_640x360, PPS_640x360);
        decoder.start();
    }

    // Polls while the main looper delivers what the decode thread posted
    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 10 ms, about three seconds, before giving up and returning the
        // last result.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static boolean loggedNotStarted() {
        return ShadowLog.getLogsForTag("belnenex").stream().anyMatch(l -> l.msg.equals("Decoder is not start!!!"));
    }

    private void passStartTimeout() {
        // Advances the main looper's clock by 6 seconds, which in these tests is past the start
        // timeout HwDecoder posts on start().
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6000));
    }

    @Test
    public void decodesQueuedFramesInOrderAndReportsSize() throws Exception {
        startDecoding();
        for (int n = 1; n <= 3; n++)
            decoder.queueFrame(frame(n));
        // Both the three fed frames and the size broadcast must arrive before the order is
        // checked.
        assertTrue(waitFor(() -> fed.size() == 3 && events.contains("640x360")));
        assertEquals(List.of(1, 2, 3), fed);
    }

    @Test
    public void rebuildsCodecAfterCodecError() throws Exception {
        startDecoding();
        // The shadow codec throws on this frame; the decoder is expected to build a new codec and
        // still feed frame 2.
        decoder.queueFrame(frame(-1));
        decoder.queueFrame(frame(2));
        assertTrue(waitFor(() -> fed.size() == 1));
        assertEquals(List.of(2), fed);
    }

    @Test
    public void reportsReadyAndCancelsStartTimeout() throws Exception {
        startDecoding();
        assertTrue(waitFor(() -> events.contains(SUCCESS)));
        passStartTimeout();
        // Reporting SUCCESS must have cancelled the timeout, otherwise FAILED would arrive here.
        assertFalse(events.contains(FAILED));
    }

    @Test
    public void reportsFailedStartUnlessStopped() {
        // Started with no surface or SPS/PPS, so nothing succeeds and only the timeout reports
        // FAILED.
        decoder.start();
        passStartTimeout();
        assertEquals(List.of(FAILED), events);

        HwDecoder stopped = new HwDecoder(app);
        stopped.start();
        // Stopping before the timeout must keep the second decoder from adding its own FAILED.
        stopped.stop();
        passStartTimeout();
        assertEquals(List.of(FAILED), events);
    }

    @Test
    public void rebuildsCodecOnlyForNewSpsPps() throws Exception {
        startDecoding();
        decoder.queueFrame(frame(1));
        // Two events: SUCCESS and 640x360.
        assertTrue(waitFor(() -> events.size() == 2));
        decoder.setSpsPps(SPS_640x360, PPS_640x360);
        decoder.queueFrame(frame(2));
        assertTrue(waitFor(() -> fed.size() == 2));
        // Flushes anything posted so a stray SUCCESS or size from re-sending the same SPS/PPS
        // would be counted.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, events.size());

        decoder.setSpsPps(SPS_1920x1080, PPS_1920x1080);
        decoder.queueFrame(frame(3));
        assertTrue(waitFor(() -> events.size() == 4));
        // SUCCESS comes through the handler, so only the order of the sizes is fixed
        assertEquals(2, Collections.frequency(events, SUCCESS));
        assertEquals(List.of("640x360", "1920x1080"), events.stream().filter(e -> !e.equals(SUCCESS)).toList());
        // Frames keep their order across the rebuild, and none is lost.
        assertEquals(List.of(1, 2, 3), fed);
    }

    @Test
    public void stopEndsDecodeThreadDropsQueuedAndRefusesNewFrames() throws Exception {
        // No SPS yet, so the frame waits in the queue
        decoder.setSurface(new Surface(new SurfaceTexture(0)));
        decoder.start();
        decoder.queueFrame(frame(1));
        decoder.stop();
        // The thread name is the one LoopThread gives, so stop() must have joined it.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("belnenex-decode")));
        decoder.queueFrame(frame(2));
        assertTrue(loggedNotStarted());

        startDecoding();
        decoder.queueFrame(frame(3));
        assertTrue(waitFor(() -> fed.size() == 1));
        // Frame 1, queued before stop(), must have been dropped rather than fed to the new codec.
        assertEquals(List.of(3), fed);

        // A restart with the same SPS/PPS builds a new codec
        decoder.stop();
        startDecoding();
        decoder.queueFrame(frame(4));
        assertTrue(waitFor(() -> fed.size() == 2));
    }

    @Test
    public void refusesFramesBeforeStart() throws Exception {
        decoder.queueFrame(frame(1));
        assertTrue(loggedNotStarted());
        startDecoding();
        decoder.queueFrame(frame(2));
        assertTrue(waitFor(() -> fed.size() == 1));
        assertEquals(List.of(2), fed);
    }
}
