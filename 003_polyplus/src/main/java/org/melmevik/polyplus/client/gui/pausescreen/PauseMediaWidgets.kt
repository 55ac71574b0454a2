package org.melmevik.polyplus.client.gui.pausescreen

import org.melmevik.polyplus.api.pause.PauseWidgets
import org.melmevik.polyplus.compat.Mods

/**
 * Registers the pause-screen media widget when EvergreenHUD is loaded.
 */
object PauseMediaWidgets {
    fun register() {
        // Without EvergreenHUD loaded, the media widget is neither registered nor kept warm.
        if (!Mods.evergreenHud) return
        PauseWidgets.register(MediaWidget)
        PauseEvergreenMedia.keepWarmInWorld(MediaWidget.id)
    }
}
