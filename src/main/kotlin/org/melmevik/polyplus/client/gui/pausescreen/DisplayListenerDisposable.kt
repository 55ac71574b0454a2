/*
 * Pairs a property with one display listener on it, so a Compose disposable effect can detach it.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.oneconfig.api.config.v1.Property
import java.util.function.Consumer

/**
 * Removes the display listener from its property.
 */
private class DisplayListenerDisposable(
    private val prop: Property<*>,
    private val listener: Consumer<*>,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        prop.removeDisplayListener(listener)
    }
}
