/*
 * When the page's effect is disposed, calls StartupAccessibility.detach to end its attachment.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.DisposableEffectResult
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility

class AccessibilityPageDisposable : DisposableEffectResult {
    override fun dispose() {
        StartupAccessibility.detach()
    }
}
