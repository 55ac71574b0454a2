/*
 * Receives rendered audio from the EOS native SDK through a Foreign Function and Memory upcall and
 * hands it to a Java sink. register builds the tap, binds onRender as a native-callable stub held
 * in a shared arena, and registers that stub's address with EosRenderNative. Each native callback
 * reads the frame pointer, frame count, rate and channel count from the native structs and copies
 * the frames into a reused short array for the sink. remove unregisters the notification and frees
 * the arena later. The volatile removed and failed flags stop callbacks that arrive after removal
 * or after an error.
 */
package org.melmevik.polyplus.client.party;

import gg.sona.eos.EosPlatform;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class FfmRenderTap implements EosRenderTap {

    /**
     * Closing the arena frees the upcall stub, so the close is deferred rather than done inside
     * remove.
     */
    private static final long FREE_DELAY_SECONDS = 5L;

    private final EosRenderTap.Sink sink;
    private final long audio;

    /**
     * The shared arena owns the upcall stub, and closing it invalidates the callback address
     * handed to native code.
     */
    private final Arena arena = Arena.ofShared();

    private volatile long notification;

    private volatile boolean removed;

    private volatile boolean failed;

    /**
     * Grows and is never shrunk, so the sink may get an array longer than count times channels,
     * and the same array is overwritten on the next callback.
     */
    private short[] samples = new short[0];

    private FfmRenderTap(EosRenderTap.Sink sink, long audio) {
        this.sink = sink;
        this.audio = audio;
    }

    public static EosRenderTap register(EosPlatform platform, long localUser, String room,
                                        EosRenderTap.Sink sink) throws ReflectiveOperationException {
        long audio = EosRenderNative.audioInterface(platform);
        FfmRenderTap tap = new FfmRenderTap(sink, audio);

        MethodHandle target = MethodHandles.lookup().findVirtual(
                FfmRenderTap.class, "onRender", MethodType.methodType(void.class, MemorySegment.class)).bindTo(tap);
        try {
            MemorySegment callback = Linker.nativeLinker().upcallStub(
                    target, FunctionDescriptor.ofVoid(ValueLayout.ADDRESS), tap.arena);
            // A notification id of 0 is treated as a refusal just below.
            tap.notification = EosRenderNative.register(audio, localUser, room, callback.address());
        } catch (RuntimeException | Error error) {

            // Marking the tap removed before closing the arena makes any stray callback return at
            // once, and a later remove call does nothing.
            tap.removed = true;
            tap.arena.close();
            throw error;
        }
        if (tap.notification == 0L) {
            tap.removed = true;
            tap.arena.close();
            throw new IllegalStateException("EOS refused the render notification");
        }
        return tap;
    }

    @Override
    public void remove() {
        // Makes remove idempotent, so the notification is unregistered once and the arena close is
        // scheduled once.
        if (removed) return;

        removed = true;
        try {
            EosRenderNative.unregister(audio, notification);
        } finally {
            // Sits in finally, so the arena is still freed even if unregister throws.
            CompletableFuture.delayedExecutor(FREE_DELAY_SECONDS, TimeUnit.SECONDS).execute(arena::close);
        }
    }

    @SuppressWarnings("unused")
    private void onRender(MemorySegment data) {
        try {
            // A null data pointer or a tap already removed or failed yields no sink call at all.
            if (removed || failed || data.address() == 0L) return;

            // Native struct offsets: the info holds the buffer pointer, the buffer holds frames, count, rate and channels
            MemorySegment info = data.reinterpret(40L);
            MemorySegment pointer = info.get(ValueLayout.ADDRESS, 24L);
            if (pointer.address() == 0L) return;

            MemorySegment buffer = pointer.reinterpret(32L);
            MemorySegment frames = buffer.get(ValueLayout.ADDRESS, 8L);
            int count = buffer.get(ValueLayout.JAVA_INT, 16L);
            int rate = buffer.get(ValueLayout.JAVA_INT, 20L);
            int channels = buffer.get(ValueLayout.JAVA_INT, 24L);

            if (!EosRenderNative.valid(frames.address(), count, channels)) {
                // Frames that EosRenderNative rejects still reach the sink as an empty array with
                // the reported count, channels and rate.
                sink.accept(new short[0], count, channels, rate);
                return;
            }

            // For example, 480 frames of 2 channels give 960 samples, and 1920 bytes are copied,
            // at 2 bytes per short.
            int total = count * channels;
            if (samples.length < total) samples = new short[total];
            MemorySegment.copy(frames.reinterpret(total * 2L), ValueLayout.JAVA_SHORT, 0L, samples, 0, total);
            sink.accept(samples, count, channels, rate);
        } catch (Throwable error) {
            // Once any error occurs, every later callback is ignored, and the sink gets one empty
            // call with all zeros as the signal. Its own failure is swallowed so that nothing is
            // thrown back into native code.
            failed = true;
            try {
                sink.accept(new short[0], 0, 0, 0);
            } catch (Throwable ignored) {
            }
        }
    }
}
