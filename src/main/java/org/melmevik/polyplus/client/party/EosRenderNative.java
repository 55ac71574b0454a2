/*
 * Wraps the EOS C calls that add and remove a before-render audio notification, and holds the byte
 * offsets a tap uses to read each callback's frame. audioInterface resolves the audio handle
 * through the RTC interface. register fills an options struct in a confined arena and returns the
 * notification id. unregister takes that same audio handle and id back. valid bounds the frame
 * sizes before a tap reads any frame memory.
 */
package org.melmevik.polyplus.client.party;

import gg.sona.eos.EosPlatform;
import gg.sona.eos.internal.Native;
import gg.sona.eos.internal.foreign.Arena;
import gg.sona.eos.internal.foreign.MemorySegment;
import gg.sona.eos.internal.foreign.ValueLayout;

import java.util.List;

/**
 * Native calls and frame layout shared by the render tap implementations; frames are interleaved
 * signed 16-bit samples.
 */
final class EosRenderNative {

    /**
     * The buffer address sits at {@code BUFFER_OFFSET} in the callback data; in the buffer come the
     * frames address, then 32-bit sample count, rate and channels.
     */
    static final long BUFFER_OFFSET = 24L;
    /**
     * The three offsets below are relative to the buffer address, not to the callback data.
     */
    static final long FRAMES_OFFSET = 8L;
    static final long COUNT_OFFSET = 16L;
    static final long RATE_OFFSET = 20L;
    static final long CHANNELS_OFFSET = 24L;

    static final long INFO_SIZE = 40L;
    static final long BUFFER_SIZE = 32L;

    /**
     * Upper bounds checked by valid; at both limits a frame holds 4800 * 8 = 38400 samples, which
     * caps how large a tap's copy array can grow.
     */
    static final int MAX_FRAMES = 4800;
    static final int MAX_CHANNELS = 8;

    /**
     * Written as the first int of the options struct.
     */
    private static final int API_VERSION = 1;

    /**
     * Covers int, int, long, address, int, int: 4 + 4 + 8 + 8 + 4 + 4 = 32 bytes, matching the
     * writes in register.
     */
    private static final long OPTIONS_SIZE = 32L;

    private EosRenderNative() {
    }

    /**
     * Each lookup yields 0 when EOS has nothing to give, and the method throws rather than
     * returning a 0 handle for later calls.
     */
    static long audioInterface(EosPlatform platform) {
        long rtc = handle("EOS_Platform_GetRTCInterface", platform.handle);
        if (rtc == 0L) throw new IllegalStateException("EOS has no RTC interface");
        long audio = handle("EOS_RTC_GetAudioInterface", rtc);
        if (audio == 0L) throw new IllegalStateException("EOS has no RTC audio interface");
        return audio;
    }

    /**
     * The options struct and the room string live only until the arena closes at the end of this
     * method, so they exist only for the duration of the native call.
     */
    static long register(long audio, long localUser, String room, long callback) {
        try (Arena arena = Arena.Companion.ofConfined()) {
            MemorySegment options = arena.allocate(OPTIONS_SIZE);
            // Layout: version at 0, an int at 4, local user at 8, room string pointer at 16, and
            // two ints at 24 and 28.
            options.set(ValueLayout.Companion.getJAVA_INT(), 0L, API_VERSION);
            options.set(ValueLayout.Companion.getJAVA_INT(), 4L, 0);
            options.set(ValueLayout.Companion.getJAVA_LONG(), 8L, localUser);
            options.set(ValueLayout.Companion.getADDRESS(), 16L, arena.allocateFrom(room));
            options.set(ValueLayout.Companion.getJAVA_INT(), 24L, 0);
            options.set(ValueLayout.Companion.getJAVA_INT(), 28L, 0);

            // Passes NULL as the client data and the callback address as the function pointer.
            Object result = Native.INSTANCE.invoke(
                    "EOS_RTCAudio_AddNotifyAudioBeforeRender",
                    List.of(audio, options, MemorySegment.Companion.getNULL(), MemorySegment.Companion.ofAddress(callback)),
                    List.of(
                            ValueLayout.Companion.getJAVA_LONG(),
                            ValueLayout.Companion.getADDRESS(),
                            ValueLayout.Companion.getADDRESS(),
                            ValueLayout.Companion.getADDRESS()
                    ),
                    ValueLayout.Companion.getJAVA_LONG()
            );
            // Any non-Long result becomes 0, which LwjglRenderTap treats as a refused
            // registration.
            return result instanceof Long value ? value : 0L;
        }
    }

    /**
     * notification must be the id returned by register for the same audio handle.
     */
    static void unregister(long audio, long notification) {
        Native.INSTANCE.invokeVoid(
                "EOS_RTCAudio_RemoveNotifyAudioBeforeRender",
                List.of(audio, notification),
                List.of(ValueLayout.Companion.getJAVA_LONG(), ValueLayout.Companion.getJAVA_LONG())
        );
    }

    /**
     * Rejects a frame whose reported size is missing, negative or larger than a render frame can be.
     */
    static boolean valid(long frames, int count, int channels) {
        // For example, count 960 with channels 2 passes; count 0, count 4801 or channels 9 fails,
        // as does a null frames address.
        return frames != 0L
                && count > 0
                && count <= MAX_FRAMES
                && channels > 0
                && channels <= MAX_CHANNELS;
    }

    /**
     * Calls a one-argument EOS getter that takes a handle and returns a handle; a non-Long result
     * is reported as 0.
     */
    private static long handle(String function, long owner) {
        Object result = Native.INSTANCE.invoke(
                function,
                List.of(owner),
                List.of(ValueLayout.Companion.getJAVA_LONG()),
                ValueLayout.Companion.getJAVA_LONG()
        );
        return result instanceof Long value ? value : 0L;
    }
}
