/*
 * Holds one composable lambda that draws an accent-toned "New" badge, created once and reused.
 */
package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.Badge

internal object ComposableSingletonsRealmsBodyKt {
    internal val lambda: @Composable () -> Unit = {
        Badge("New", tone = BadgeTone.Accent)
    }
}
