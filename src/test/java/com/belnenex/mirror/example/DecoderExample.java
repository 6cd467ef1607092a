/*
 * Reads an H.264 Annex-B file named by the h264 system property, splits it at start codes and
 * feeds it through HwDecoder on a shadow codec that copies input to output. SPS units are kept
 * until a PPS arrives, then passed together with setSpsPps; every other non-empty unit is queued
 * as a frame with a 4-byte start code. Status broadcasts are printed as they are delivered on the
 * main looper.
 */
package com.belnenex.mirror.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import com.belnenex.mirror.decoder.HwDecoder;
import com.belnenex.mirror.r.EncodedFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

// Decodes an H.264 Annex-B file through HwDecoder under Robolectric:
// mvn -q test -Dtest=DecoderExample -Dh264=FILE
@RunWith(RobolectricTestRunner.class)
public class DecoderExample {
    /**
     * Common prefix of the three status actions the receiver listens for.
     */
    private static final String ACTION = "com.belnenex.tvmirror.ACTION_";

    @Test
    public void decodeFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // 1. Print each status broadcast
        IntentFilter filter = new IntentFilter(ACTION + "SUCCESS");
        filter.addAction(ACTION + "FAILED");
        filter.addAction(ACTION + "SCREEN_INFO");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying a width get a size suffix.
                String info = intent.hasExtra("screen_width") ? " " + intent.getIntExtra("screen_width", 0)
                        + "x" + intent.getIntExtra("screen_heigth", 0) : "";
                System.out.println(intent.getAction() + info);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // 2. The host's part: a codec with room for key frames, and a screen
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        Surface surface = new Surface(new SurfaceTexture(0));

        // 3. The caller's part
        HwDecoder decoder = new HwDecoder(app);
        decoder.setSurface(surface);
        // Started before any SPS/PPS is known; the codec can only be set up once setSpsPps is
        // called from the loop below.
        decoder.start();

        // 4. Split the file at its start codes
        byte[] data = Files.readAllBytes(Paths.get(System.getProperty("h264")));
        byte[] sps = null;
        int frames = 0;
        int start = -1;
        // i runs one past the end so the last unit is flushed with no start code after it.
        for (int i = 0; i <= data.length; i++) {
            boolean end = i == data.length;
            if (!end && !(i + 2 < data.length && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1))
                continue;
            if (start >= 0) {
                // A 4-byte start code leaves its first zero behind
                int stop = !end && i > start && data[i - 1] == 0 ? i - 1 : i;
                byte[] nal = Arrays.copyOfRange(data, start, stop);
                // Low five bits of the NAL header give the unit type: 7 is an SPS, 8 a PPS.
                int type = nal.length > 0 ? nal[0] & 0x1f : 0;
                if (type == 7) {
                    sps = nal;
                } else if (type == 8 && sps != null) {
                    decoder.setSpsPps(sps, nal);
                } else if (nal.length > 0) {
                    byte[] frame = new byte[4 + nal.length];
                    frame[3] = 1;
                    System.arraycopy(nal, 0, frame, 4, nal.length);
                    decoder.queueFrame(new EncodedFrame(frame, frame.length));
                    frames++;
                }
            }
            // Skips the three-byte 00 00 01 so the next unit starts at its header byte.
            start = i + 3;
        }
        System.out.println("queued " + frames + " frames");

        // 5. Let the decoder take the frames, pass the start timeout, stop
        Thread.sleep(1000);
        // The sleep lets the decode thread take the frames; idling 6.5 s then delivers the posted
        // broadcasts and passes the start timeout before stopping.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6500));
        decoder.stop();
        surface.release();
    }
}
