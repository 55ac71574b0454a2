/*
 * Ties one value callback to its property, so a Compose disposable effect removes it when
 * disposed.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.oneconfig.api.config.v1.Property
import java.util.function.Predicate

/**
 * Removes the value callback from its property.
 */
private class ValueHookDisposable(
    private val typed: Property<*>,
    private val hook: Predicate<*>,
) : DisposableEffectResult {
    /**
     * Compose runs this once the effect leaves composition.
     */
    override fun dispose() {
        typed.removeCallback(hook)
    }
}
