/*
 * Copies StartupOverlay.cardGrow into [grow] once per frame. The check runs before each wait, so a
 * value already at 1 returns without waiting.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import org.melmevik.polyplus.client.lobby.StartupOverlay

internal suspend fun animateOnboardingGrow(grow: MutableState<Float>) {
    // Follow the startup overlay's card growth frame by frame until it reaches full size
    while (grow.value < 1f) {
        withFrameNanos {}
        grow.value = StartupOverlay.cardGrow
    }
}
