package org.melmevik.polyplus.client.gui

/**
 * The backdrop behind the menus. Each frame, and each screen's background pass, starts a pass in
 * which nothing has been drawn behind the menu yet.
 */
object MenuPanorama {
    /** Whether the backdrop was drawn in the current pass. */
    private var drawnThisPass = false

    /** The flat tint of lists drawn over the backdrop. */
    const val LIST_TINT = 0x66000000

    /** Whether the backdrop was drawn in this pass, so what is drawn over it can go flat. */
    @JvmStatic
    fun backdropDrawn(): Boolean = drawnThisPass

    @JvmStatic
    fun beginPass() {
        drawnThisPass = false
    }
}
