/*
 * Receives EOS pre-render audio through a native callback built with LWJGL and copies each frame
 * into a reused short array for the sink. register builds the tap, wraps onRender in the callback
 * and registers it with EOS. remove unregisters and frees the callback after a delay. The removed
 * and failed flags are volatile so the render thread sees changes made elsewhere; once either is
 * set, later frames are dropped.
 */
package org.melmevik.polyplus.client.party;

import gg.sona.eos.EosPlatform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.lwjgl.system.Callback;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.jemalloc.MallocMessageCallback;

public final class LwjglRenderTap implements EosRenderTap {
    /**
     * The native callback is freed only after this delay, so a render call still in flight after
     * unregistering does not hit freed memory.
     */
    private static final long FREE_DELAY_SECONDS = 5L;

    private final Sink sink;
    private final long audio;
    /**
     * Holds the id from EosRenderNative.register; 0 means EOS refused it.
     */
    private volatile long notification;

    private volatile boolean removed;
    private volatile boolean failed;

    /**
     * Kept so remove can free the same native callback that EOS was given.
     */
    private MallocMessageCallback callback;

    /** Reused across frames and grown when a frame needs more room. */
    private short[] samples = new short[0];

    private LwjglRenderTap(Sink sink, long audio) {
        this.sink = sink;
        this.audio = audio;
    }

    public static EosRenderTap register(EosPlatform platform, long localUser, String room, Sink sink) {
        long audio = EosRenderNative.audioInterface(platform);
        LwjglRenderTap tap = new LwjglRenderTap(sink, audio);

        // The callback is created before registration; its first argument is the callback data
        // pointer that onRender reads.
        MallocMessageCallback callback = MallocMessageCallback.create((data, unused) -> tap.onRender(data));
        tap.callback = callback;
        try {
            tap.notification = EosRenderNative.register(audio, localUser, room, callback.address());
        } catch (RuntimeException error) {
            callback.free();
            throw error;
        }

        // A 0 id marks the tap removed and frees the callback before throwing, so no frame is
        // handed to the sink.
        if (tap.notification == 0L) {
            tap.removed = true;
            callback.free();
            throw new IllegalStateException("EOS refused the render notification");
        }
        return tap;
    }

    @Override
    public void remove() {
        // A second call returns here, so the callback is unregistered and scheduled for freeing
        // only once.
        if (removed) return;
        removed = true;
        try {
            EosRenderNative.unregister(audio, notification);
        } finally {
            // The callback is captured in a local so the delayed task frees exactly this instance.
            MallocMessageCallback owned = callback;
            CompletableFuture.delayedExecutor(FREE_DELAY_SECONDS, TimeUnit.SECONDS).execute(((Callback) owned)::free);
        }
    }

    /** Copies the frame out of native memory and hands it to the sink. */
    private void onRender(long data) {
        try {
            // Frames arriving after remove or after a failure are ignored.
            if (removed || failed) return;
            if (data == 0L) return;

            long buffer = MemoryUtil.memGetAddress(data + EosRenderNative.BUFFER_OFFSET);
            if (buffer == 0L) return;

            long frames = MemoryUtil.memGetAddress(buffer + EosRenderNative.FRAMES_OFFSET);
            int count = MemoryUtil.memGetInt(buffer + EosRenderNative.COUNT_OFFSET);
            int rate = MemoryUtil.memGetInt(buffer + EosRenderNative.RATE_OFFSET);
            int channels = MemoryUtil.memGetInt(buffer + EosRenderNative.CHANNELS_OFFSET);

            // Bad sizes are still reported, with an empty array but the raw count, channels and
            // rate.
            if (!EosRenderNative.valid(frames, count, channels)) {
                sink.accept(new short[0], count, channels, rate);
                return;
            }

            // For example, 480 frames of 2 channels gives 960 shorts; the array only grows and
            // never shrinks.
            int total = count * channels;
            if (samples.length < total) samples = new short[total];
            // The sink receives the shared array, which the next frame overwrites, and entries
            // past total may hold older data.
            MemoryUtil.memShortBuffer(frames, total).get(samples, 0, total);
            sink.accept(samples, count, channels, rate);
        } catch (Throwable error) {
            failed = true;
            try {
                sink.accept(new short[0], 0, 0, 0);
            } catch (Throwable ignored) {
                // the tap is already marked failed; nothing more to report
            }
        }
    }
}
