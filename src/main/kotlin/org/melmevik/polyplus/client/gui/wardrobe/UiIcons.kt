package org.melmevik.polyplus.client.gui.wardrobe

/** The icons the wardrobe's add-skin options show beside each source, by icon name. */
internal object UiIcons {
    const val PERSON = "person"
    const val LINK = "link"
    const val GRID = "grid"
}
