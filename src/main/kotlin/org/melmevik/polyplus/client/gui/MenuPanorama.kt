package org.melmevik.polyplus.client.gui

import net.minecraft.client.Minecraft
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig

/**
 * The backdrop behind the menus. Each frame, and each screen's background pass, starts a pass in
 * which nothing has been drawn behind the menu yet.
 */
object MenuPanorama {
    /** Whether the backdrop was drawn in the current pass; [MenuBackgroundPass] sets it as it draws. */
    internal var drawnThisPass = false

    /** The flat tint of lists drawn over the backdrop. */
    const val LIST_TINT = 0x66000000

    /** Whether the backdrop was drawn in this pass, so what is drawn over it can go flat. */
    @JvmStatic
    fun backdropDrawn(): Boolean = drawnThisPass

    @JvmStatic
    fun beginPass() {
        drawnThisPass = false
    }

    /** Whether the menus draw the title panorama behind them; otherwise they paint the glass [MenuBackdrop]. */
    @JvmStatic
    fun panoramaBackdrop(): Boolean = PolyPlusMainMenuConfig.panoramaBackdrop

    /** Whether the panorama stays the game's own, without PolyPlus's blur and overlay: with the vanilla menu chosen. */
    @JvmStatic
    fun vanillaPanorama(): Boolean = PolyPlusMainMenuConfig.mainMenu == MainMenuChoice.VANILLA

    /** Whether the panorama can draw: the game has loaded and shown its first screen. */
    @JvmStatic
    fun panoramaReady(): Boolean = Minecraft.getInstance().screen != null
}
