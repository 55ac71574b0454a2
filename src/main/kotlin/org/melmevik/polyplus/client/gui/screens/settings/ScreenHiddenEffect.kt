/*
 * Compose disposable-effect result that, on disposal, passes the screen it was given to
 * SettingsMemory.hidden.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import net.minecraft.client.gui.screens.Screen

internal class ScreenHiddenEffect(private val shown: Screen) : DisposableEffectResult {
    override fun dispose() = SettingsMemory.hidden(shown)
}
