/*
 * Defines the handle for an audio tap on the stream EOS is about to render, and picks an
 * implementation at runtime. register probes for the LWJGL class first, then the FFM class, and
 * calls the chosen class's static register reflectively. The Sink then receives frames until
 * remove is called.
 */
package org.melmevik.polyplus.client.party;

import gg.sona.eos.EosPlatform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Taps the decoded audio EOS is about to render.
 */
public interface EosRenderTap {
    interface Sink {
        /**
         * Receives one frame; an empty array reports an invalid frame or a failed tap.
         */
        void accept(short[] samples, int frames, int channels, int sampleRate);
    }

    /** Stops the tap. */
    void remove();

    /**
     * Picks the LWJGL tap, or the FFM tap on Java 22 and later, by class name at runtime so that
     * neither is linked directly.
     */
    static EosRenderTap register(EosPlatform platform, long localUser, String room, Sink sink) {
        if (available("org.melmevik.polyplus.client.party.LwjglRenderTap")) {
            return invoke("org.melmevik.polyplus.client.party.LwjglRenderTap", platform, localUser, room, sink);
        }

        // The FFM class is considered only on a runtime whose feature version is 22 or higher,
        // even if the class is present.
        if (Runtime.version().feature() >= 22 && available("org.melmevik.polyplus.client.party.FfmRenderTap")) {
            return invoke("org.melmevik.polyplus.client.party.FfmRenderTap", platform, localUser, room, sink);
        }

        // Reached when neither class is loadable, or when only the FFM class exists on an older
        // runtime.
        throw new UnsupportedOperationException("no way to receive EOS audio in this build");
    }

    private static boolean available(String name) {
        try {
            // Passing false skips static initialization while probing; a LinkageError counts as
            // absence, just like a missing class.
            Class.forName(name, false, EosRenderTap.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Reflection failures become UnsupportedOperationException. Exceptions thrown by the target
     * register are unwrapped, so callers see the original RuntimeException or Error, and any
     * checked cause is wrapped in IllegalStateException.
     */
    private static EosRenderTap invoke(String name, EosPlatform platform, long localUser, String room, Sink sink) {
        try {
            Method register = Class.forName(name).getMethod(
                    "register",
                    EosPlatform.class,
                    long.class,
                    String.class,
                    Sink.class
            );
            // The receiver is null because register is static.
            return (EosRenderTap) register.invoke(null, platform, localUser, room, sink);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException error) {
            throw new UnsupportedOperationException("not available in this build", error);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof RuntimeException runtime) throw runtime;
            if (cause instanceof Error fatal) throw fatal;
            throw new IllegalStateException(cause);
        }
    }
}
