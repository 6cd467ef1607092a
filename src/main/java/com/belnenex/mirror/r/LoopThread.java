package com.belnenex.mirror.r;

// Runs decodeLoop() on its own thread until stop()
public abstract class LoopThread {
    /**
     * Volatile so the decode thread sees stop()'s write; decodeLoop must check isRunning() to ever
     * return.
     */
    private volatile boolean running;
    private Thread thread;

    public void start() {
        running = true;
        thread = new Thread(this::decodeLoop, "belnenex-decode");
        thread.start();
    }

    public boolean isRunning() {
        return running;
    }

    // Ends the loop and waits for it to return
    public void stop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; stop() then returns without waiting.
            Thread.currentThread().interrupt();
        }
    }

    protected abstract void decodeLoop();
}
