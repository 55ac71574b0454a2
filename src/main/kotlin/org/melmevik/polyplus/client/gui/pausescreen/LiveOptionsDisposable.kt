/*
 * Holds each property and change callback pair the pause menu's live options added, removing them
 * all when the Compose effect is disposed.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.oneconfig.api.config.v1.Property
import java.util.function.Predicate

/**
 * Releases the pause menu's Live Options change callbacks.
 */
private class LiveOptionsDisposable(
    private val hooks: MutableList<Pair<Property<*>, Predicate<*>>>,
) : DisposableEffectResult {
    override fun dispose() {
        // Each hook comes off its own property, and the list itself is left unchanged.
        for ((prop, hook) in hooks) {
            prop.removeCallback(hook)
        }
    }
}
