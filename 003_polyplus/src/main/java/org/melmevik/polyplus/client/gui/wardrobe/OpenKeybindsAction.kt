/*
 * Wraps a fixed OneConfig screen id in a stateless singleton no-argument action.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import org.melmevik.oneconfig.api.ui.v1.OneConfigUI

/** Opens the OneConfig keybinds screen. */
internal object OpenKeybindsAction : () -> Unit {
    override fun invoke() {
        OneConfigUI.open("oneconfig:keybinds")
    }
}
