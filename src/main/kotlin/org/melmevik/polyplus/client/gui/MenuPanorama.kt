package org.melmevik.polyplus.client.gui

/**
 * The backdrop behind the menus. Each frame, and each screen's background pass, starts a pass in
 * which nothing has been drawn behind the menu yet.
 */
object MenuPanorama {
    /** Whether the backdrop was drawn in the current pass. */
    private var drawnThisPass = false

    @JvmStatic
    fun beginPass() {
        drawnThisPass = false
    }
}
