package org.melmevik.polyplus.client

import org.melmevik.oneconfig.api.config.v1.Config
import org.melmevik.oneconfig.api.config.v1.annotations.Dropdown
import org.melmevik.oneconfig.api.config.v1.annotations.Include
import org.melmevik.oneconfig.api.config.v1.annotations.Switch

/**
 * The main menu's settings, saved to polyplus-mainmenu.json.
 */
object PolyPlusMainMenuConfig : Config(
    "polyplus-mainmenu.json",
    "Main Menu (Gala Client)",
    Config.Category.OTHER,
) {
    /** Publication time of the newest news post the player has seen. */
    @JvmStatic @Include
    var lastSeenNewsMillis = 0L

    /** Which menu replaces the title screen (MainMenuReplacement). */
    @JvmStatic
    @Dropdown(title = "Main Menu", description = "The menu shown instead of the title screen.", options = ["Lobby", "PolyPlus menu", "Vanilla"])
    var mainMenu = MainMenuChoice.LOBBY

    /** In a world, the game's own menus (lists) draw flat like the lobby's instead of on dirt. */
    @JvmStatic
    @Switch(title = "Modern In-Game Menus", description = "Flat, translucent lists instead of dirt in the game's menus while in a world.", subcategory = "Layout")
    var modernInGameMenus = false

    /** The menus draw the title panorama behind them instead of the glass backdrop (MenuPanorama). */
    @JvmStatic
    @Switch(title = "Panorama Backdrop", description = "The title panorama behind the menus instead of the glass backdrop.", subcategory = "Layout")
    var panoramaBackdrop = false

    @JvmStatic
    @Switch(title = "Swap Side Columns", description = "Swaps the main menu's left and right columns.", subcategory = "Layout")
    var swapMainMenuSideColumns = false

    @JvmStatic
    @Switch(title = "Hide Account Switcher", subcategory = "Hidden parts")
    var hideMainMenuAltManager = false

    @JvmStatic
    @Switch(title = "Hide Host World", subcategory = "Hidden parts")
    var hideMainMenuHostWorld = false

    @JvmStatic
    @Switch(title = "Hide Social", subcategory = "Hidden parts")
    var hideMainMenuSocial = false

    @JvmStatic
    @Switch(title = "Hide Cosmetics", subcategory = "Hidden parts")
    var hideMainMenuCosmetics = false

    @JvmStatic
    @Switch(title = "Hide Realms", subcategory = "Hidden parts")
    var hideMainMenuRealms = false

    @JvmStatic
    @Switch(title = "Hide Mod Buttons", subcategory = "Hidden parts")
    var hideMainMenuModButtons = false

    @JvmStatic
    @Switch(title = "Hide Quickplay", subcategory = "Hidden parts")
    var hideMainMenuQuickplay = false

    @JvmStatic
    @Switch(title = "Hide Footer", subcategory = "Hidden parts")
    var hideMainMenuFooter = false

    /** Whether this game has the Realms client, which the menus' Realms buttons open. */
    @JvmStatic
    fun realmsSupported(): Boolean = runCatching { Class.forName("com.mojang.realmsclient.RealmsMainScreen") }.isSuccess

    init {
        preload()
    }
}
