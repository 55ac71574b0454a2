/*
 * Gives Compose a dispose callback that empties PreviewAvatarCache when the effect leaves
 * composition.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private fun DisposableEffectScope.wardrobeContentDisposeEffect(): DisposableEffectResult = onDispose {
    // Any throwable from clearing is caught and dropped, so disposal continues without it.
    try {
        PreviewAvatarCache.clear()
    } catch (_: Throwable) {
    }
}
