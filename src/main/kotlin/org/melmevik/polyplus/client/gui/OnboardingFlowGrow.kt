/*
 * Once per frame, copies StartupOverlay.cardGrow into grow and returns only after grow reaches 1
 * or more. A starting value of 1 or more returns at once.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import org.melmevik.polyplus.client.lobby.StartupOverlay

internal suspend fun animateOnboardingFlowGrow(grow: MutableState<Float>) {
    while (grow.value < 1f) {
        withFrameNanos { }
        grow.value = StartupOverlay.cardGrow
    }
}
