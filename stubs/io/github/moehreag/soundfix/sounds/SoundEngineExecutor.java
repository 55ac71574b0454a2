// Stand-in for SoundFix's sound-engine thread (another mod, not served): a worker that runs queued
// sound tasks, parks while idle and is woken by flush and shutDown. While SoundFix is installed the
// game's sound engine runs its channels' tasks on it (SoundFix's own hook gives the engine this
// executor). The listed MixinSoundEngineExecutor's wrap runs around the interrupt in flush and shutDown.
package io.github.moehreag.soundfix.sounds;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import org.melmevik.polyplus.mixin.compat.soundfix.MixinSoundEngineExecutor;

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
        interrupt();
    }

    public void shutDown() {
        running = false;
        interrupt();
    }

    /** The thread's interrupt, with the listed wrap around it. */
    private void interrupt() {
        Operation<Void> original = args -> {
            ((Thread) args[0]).interrupt();
            return null;
        };
        MixinHandlers.call(new MixinSoundEngineExecutor(), "polyplus$unparkInsteadOfInterrupt", thread, original);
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
