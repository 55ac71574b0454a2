// Stand-in for SoundFix's sound-engine thread (another mod, not served): a worker that runs queued
// sound tasks, parks while idle and is woken by flush and shutDown.
package io.github.moehreag.soundfix.sounds;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

public final class SoundEngineExecutor {
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = new Thread(this::run, "Sound engine");
    private volatile boolean running = true;

    public SoundEngineExecutor() {
        thread.setDaemon(true);
        thread.start();
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Wakes the engine thread so it runs what is queued. */
    public void flush() {
        thread.interrupt();
    }

    public void shutDown() {
        running = false;
        thread.interrupt();
    }

    private void run() {
        while (running) {
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
            LockSupport.park(this);
            Thread.interrupted();
        }
    }
}
