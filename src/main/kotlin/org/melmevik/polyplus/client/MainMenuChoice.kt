package org.melmevik.polyplus.client

/** Which menu replaces the vanilla title screen (PolyPlusMainMenuConfig.mainMenu). */
enum class MainMenuChoice {
    /** The lobby with its 3D scene. */
    LOBBY,

    /** The branded PolyPlus menu. */
    POLYPLUS,

    /** Minecraft's own title screen. */
    VANILLA,
}
