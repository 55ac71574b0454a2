/*
 * Zero-argument callback that opens the OneConfig keybinds page when invoked.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.oneconfig.api.ui.v1.OneConfigUI

internal object OpenKeybindsAction : () -> Unit {
    override fun invoke() {
        OneConfigUI.open("oneconfig:keybinds")
    }
}
