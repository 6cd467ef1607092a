/*
 * Decodes an H.264 stream with the platform MediaCodec decoder, renders it to a Surface, and sends
 * status broadcasts about whether a decoder started. Callers start() the DecodeThread, give it a
 * Surface with setSurface(), supply parameter sets with setSpsPps(), and push frames into a
 * FrameQueue with queueFrame(). The decode thread waits for a surface and a flagged parameter
 * change. It then builds a codec with the stored SPS and PPS as csd-0 and csd-1, and repeatedly
 * polls a frame, feeds it in and drains output. A ReentrantLock shares the parameter buffers and
 * configChanged flag between the caller's thread and the decode thread.
 */
package com.belnenex.mirror.decoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.belnenex.mirror.r.EncodedFrame;
import com.belnenex.mirror.r.FrameQueue;
import com.belnenex.mirror.r.LoopThread;
import com.belnenex.mirror.s.StatusBroadcaster;
import com.belnenex.mirror.u.SpsParser;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class HwDecoder {
    private Context context;
    private Surface surface;
    private ByteBuffer spsBuffer;
    private ByteBuffer ppsBuffer;
    private DecodeThread decodeThread;
    private FrameQueue frameQueue;
    private MediaFormat mediaFormat;
    private ReentrantLock lock;
    /**
     * Tells the decode thread to rebuild the codec. It is set by setSpsPps when the parameter sets
     * differ, and in decodeWithHardware's finally after a codec was released. It is cleared only
     * after a new codec has started.
     */
    private boolean configChanged;
    // Number of decoded frames to drop without rendering after (re)configuration
    private int skipFrames = 10;
    // 1: decoder not ready within the start timeout, 2: decoder created
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // start() posts message 1 with a 6000 ms delay, and building a codec removes it. So
            // the failure broadcast goes out only if no codec starts within that time. Message 2
            // is sent right after a codec starts.
            switch (msg.what) {
                case 1:
                    StatusBroadcaster.getInstance().send("com.belnenex.tvmirror.ACTION_FAILED");
                    break;
                case 2:
                    StatusBroadcaster.getInstance().send("com.belnenex.tvmirror.ACTION_SUCCESS");
                    break;
            }
        }
    };

    public HwDecoder(Context context) {
        this.lock = new ReentrantLock();
        this.frameQueue = new FrameQueue(20);
        this.context = context;
        StatusBroadcaster.getInstance().init(context);
        frameQueue.clear();
        String filename = context.getExternalCacheDir().getAbsolutePath() + "/dump.h264";

    }

    /**
     * Returns true when nothing is stored yet, or when either stored set differs from the new raw
     * bytes. The stored buffers carry a 4-byte start code, so for a 10-byte SPS, bytes 4 to 13 of
     * the 14-byte buffer are compared with sps.
     */
    private boolean isParamsChanged(byte[] sps, byte[] pps) {
        if (spsBuffer == null || ppsBuffer == null)
            return true;

        // Compare without the 4-byte start code prefix
        byte[] originSps = new byte[spsBuffer.capacity() - 4];
        spsBuffer.position(4);
        spsBuffer.get(originSps, 0, spsBuffer.capacity() - 4);
        byte[] originPps = new byte[ppsBuffer.capacity() - 4];
        ppsBuffer.position(4);
        ppsBuffer.get(originPps, 0, ppsBuffer.capacity() - 4);

        // Positions go back to 0 because the same buffers are handed to MediaFormat as csd-0 and
        // csd-1, which are read from their position.
        spsBuffer.position(0);
        ppsBuffer.position(0);

        return !(Arrays.equals(originSps, sps) && Arrays.equals(originPps, pps));
    }


    public void start() {
        if (decodeThread == null) {
            // A second start() while the thread exists does nothing, so only one failure timeout
            // is armed per thread.
            handler.sendEmptyMessageDelayed(1, 6000);
            decodeThread = new DecodeThread();
            decodeThread.start();

        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void queueFrame(EncodedFrame encodedFrame) {
        if (decodeThread != null) {
            try {
                // An interruption while pushing is printed and not rethrown, so that frame may not
                // reach the queue.
                frameQueue.push(encodedFrame);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("belnenex", "Decoder is not start!!!");
        }
    }

    public void setSpsPps(byte[] sps, byte[] pps) {
        Log.d("belnenex", "setup sps pps.");
        lock.lock();
        try {
            // The change test must run against the old buffers, before they are replaced below.
            boolean isParamsChanged = isParamsChanged(sps, pps);
            this.spsBuffer = ByteBuffer.allocate(4 + sps.length);
            // putInt(0x01) writes the big-endian start code 00 00 00 01 ahead of the NAL bytes,
            // and rewind leaves position 0 for MediaFormat.
            spsBuffer.putInt(0x01);
            spsBuffer.put(sps);
            spsBuffer.rewind();

            this.ppsBuffer = ByteBuffer.allocate(4 + pps.length);
            ppsBuffer.putInt(0x01);
            ppsBuffer.put(pps);
            ppsBuffer.rewind();
            // Identical parameter sets still refresh the buffers and reset skipFrames to 5. They
            // leave configChanged untouched, so a running codec is kept.
            skipFrames = 5;


            if (isParamsChanged) {
                configChanged = isParamsChanged;
            }
        } finally {
            lock.unlock();
        }

    }

    public void stop() {
        if (decodeThread != null) {
            // Pending status messages are removed both before and after stopping, so no late
            // success or failure broadcast follows stop().
            handler.removeCallbacksAndMessages(null);
            decodeThread.stop();
            decodeThread = null;
        }
        frameQueue.clear();
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Inner class, so it reads the outer surface, buffers, lock, queue and flag directly.
     */
    public class DecodeThread extends LoopThread {
        @Override
        protected void decodeLoop() {
            Log.d("belnenex", "DecoderThread start.");
            while (isRunning()) {


                try {
                    // Without a surface the thread rechecks every 50 ms, because a codec can only
                    // be configured against a surface.
                    if (surface == null) {
                        Thread.sleep(50);
                    } else {
                        Log.d("belnenex", "###############use hw decoder");
                        decodeWithHardware(surface);
                        // decodeWithHardware returns only when the thread stops or after an
                        // exception; after an exception the next pass builds a new codec.
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d("belnenex", "DecoderThread exit.");
        }


        @SuppressLint("WrongConstant")
        protected void decodeWithHardware(Surface surface) {
            MediaCodec mediaCodec = null;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Presentation time in microseconds; it restarts at 0 whenever a new codec is built.
            int frame_pts = 0;
            try {
                while (isRunning()) {
                    lock.lock();
                    try {
                        // The flag is read under the same lock that setSpsPps holds, so the SPS,
                        // PPS and flag seen here belong together. If setSpsPps never ran, the flag
                        // stays false and no codec is built. The loop then sleeps 50 ms at a time
                        // until the delayed failure message fires.
                        if (configChanged) {
                            if (surface != null) {
                                try {
                                    // The old codec is released before a new one is made. Release
                                    // and nulling run even if stop throws.
                                    if (mediaCodec != null) {
                                        try {
                                            mediaCodec.stop();
                                        } finally {
                                            mediaCodec.release();
                                            mediaCodec = null;
                                        }
                                    }

                                    int[] width = new int[1];
                                    int[] height = new int[1];
                                    // The one-element arrays act as out-parameters. The array
                                    // passed still begins with the 4-byte start code.
                                    SpsParser.parse(spsBuffer.array(), width, height);

                                    Log.d("belnenex", "video width " + width[0] + " " + height[0]);

                                    mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width[0], height[0]);
                                    mediaFormat.setByteBuffer("csd-0", spsBuffer);
                                    mediaFormat.setByteBuffer("csd-1", ppsBuffer);

                                    MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                                    Log.d("belnenex", " create hw over ");
                                    codec.configure(mediaFormat, surface, null, 0);
                                    codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                    codec.start();
                                    // The flag is cleared only after start succeeds. If any step
                                    // throws, it stays true and the next pass tries again.
                                    configChanged = false;
                                    mediaCodec = codec;
                                    skipFrames = 5;
                                    frame_pts = 0;

                                    handler.removeMessages(1);
                                    handler.sendEmptyMessage(2);
                                    Log.d("belnenex", " create hw success ");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Log.e("belnenex", " MediaCodec create failed....");
                                }

                            } else {
                                Log.w("belnenex", "please set surface is null!!!");
                            }
                        }
                    } finally {
                        lock.unlock();
                    }

                    if (mediaCodec == null) {
                        Thread.sleep(50);
                        continue;
                    }


                    EncodedFrame encodedFrame = null;
                    lock.lock();
                    try {
                        // A change flagged between the two locked sections skips polling. continue
                        // still runs the finally, so the lock is released before the next pass
                        // rebuilds the codec.
                        if (configChanged)
                            continue;
                        // poll may return null, in which case the loop below only drains output.
                        encodedFrame = frameQueue.poll(10);
                    } catch (Exception e) {
                    } finally {
                        lock.unlock();
                    }

                    // Keep going until the frame is queued and no output format/buffer change is pending
                    while (isRunning()) {

                        if (encodedFrame != null) {
                            // The timeout is in microseconds. If no input buffer is free, the
                            // frame is kept and retried after an output buffer is drained, since
                            // draining can free one.
                            int inputBufferIndex = mediaCodec.dequeueInputBuffer(10);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = mediaCodec.getInputBuffers()[inputBufferIndex];
                                inputBuffer.clear();
                                inputBuffer.put(encodedFrame.getData(), 0, encodedFrame.getLength());
                                mediaCodec.queueInputBuffer(inputBufferIndex, 0, encodedFrame.getLength(), frame_pts, 0);
                                // Each frame advances the timestamp by 16000, so the third frame
                                // queued after a rebuild carries 32000.
                                frame_pts += 16000;
                                encodedFrame = null;
                            }
                        }

                        int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10);
                        switch (outputBufferIndex) {
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                // Width and height come from the format built from the SPS, not
                                // from the codec's reported output format.
                                int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                                int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                Intent intent = new Intent("com.belnenex.tvmirror.ACTION_SCREEN_INFO");
                                intent.putExtra("screen_width", width);
                                intent.putExtra("screen_heigth", height);
                                context.sendBroadcast(intent);
                                Log.i("belnenex", "HW INFO_OUTPUT_FORMAT_CHANGED ");

                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                break;
                            default:
                                // The post-decrement drops output while the counter is positive.
                                // With skipFrames at 5, the first five decoded frames are released
                                // unrendered and the sixth is shown.
                                if (skipFrames-- > 0) {
                                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                                } else {
                                    mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                                }
                                break;
                        }

                        // INFO_TRY_AGAIN_LATER is -1. So the loop exits once the frame is queued
                        // and the last result was a buffer index or "try again", while a format
                        // change (-2) or buffers change (-3) gets another pass.
                        if (encodedFrame == null && outputBufferIndex >= MediaCodec.INFO_TRY_AGAIN_LATER) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Whatever ends the loop, the codec is stopped and released here, and the next
                // pass or start() configures a new one.
                if (mediaCodec != null) {
                    configChanged = true;
                    try {
                        mediaCodec.stop();
                    } finally {
                        mediaCodec.release();
                    }
                }
            }

        }


    }
}
