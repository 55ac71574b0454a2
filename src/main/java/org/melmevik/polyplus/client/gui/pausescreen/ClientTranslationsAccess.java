package org.melmevik.polyplus.client.gui.pausescreen;

/** Mixin-implemented on {@code net.minecraft.class_1078}: looks up a translation loaded from a pack that was not delivered by a server. */
public interface ClientTranslationsAccess {

    /**
     * Returns null when no pack outside server delivery defined the key.
     */
    String polyplus$clientTranslation(String key);
}
