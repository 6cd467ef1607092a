package com.belnenex.mirror.r;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Bounded FIFO of frames between the caller and the decode thread
public class FrameQueue {
    private LinkedBlockingQueue<EncodedFrame> queue;

    public FrameQueue(int capacity) {
        // LinkedBlockingQueue rejects a capacity below one.
        queue = new LinkedBlockingQueue<>(capacity);
    }

    // Blocks while the queue is full
    public void push(EncodedFrame frame) throws InterruptedException {
        queue.put(frame);
    }

    // Waits up to timeoutMs, null when nothing came
    public EncodedFrame poll(long timeoutMs) throws InterruptedException {
        return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Drops frames not yet polled; a producer blocked in push can then go on.
     */
    public void clear() {
        queue.clear();
    }
}
