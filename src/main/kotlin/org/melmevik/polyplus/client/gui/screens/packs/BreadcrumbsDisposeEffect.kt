/*
 * When its effect leaves composition, tells the view's drag state to forget the folder stored
 * under key.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.DisposableEffectResult

private class BreadcrumbsDisposeEffect(
    private val view: PackView,
    private val key: String,
) : DisposableEffectResult {
    override fun dispose() {
        view.drag.forgetFolder(key)
    }
}
