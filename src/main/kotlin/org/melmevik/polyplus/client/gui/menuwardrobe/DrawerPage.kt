/*
 * Models drawer levels as a sealed set: one fixed home page plus slot and library pages, each
 * giving a title.
 */
package org.melmevik.polyplus.client.gui.menuwardrobe

import org.melmevik.polyplus.client.network.http.responses.CosmeticType

/**
 * One level of the drawer.
 */
sealed interface DrawerPage {
    val title: String

    data object Home : DrawerPage {
        override val title = "Wardrobe"
    }

    /**
     * Data-class equality lets DrawerState.open ignore reopening the slot already shown.
     */
    data class Slot(val type: CosmeticType) : DrawerPage {
        override val title: String get() = type.displayName
    }

    data class Library(val view: WardrobeView) : DrawerPage {
        override val title: String get() = view.title
    }
}
