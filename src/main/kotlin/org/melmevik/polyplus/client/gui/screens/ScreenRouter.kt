package org.melmevik.polyplus.client.gui.screens

import kotlin.jvm.JvmStatic
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusScreensConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.PolyPlusMainMenuScreen
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.screens.connection.ConnectionRoutes
import org.melmevik.polyplus.client.gui.screens.packs.PackRoutes
import org.melmevik.polyplus.client.gui.screens.realms.RealmsRoutes
import org.melmevik.polyplus.client.gui.screens.settings.SettingsRoutes
import org.melmevik.polyplus.client.gui.screens.world.WorldRoutes
import org.melmevik.polyplus.client.gui.screens.worldoptions.WorldOptionsRoutes
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The single routing seam: the one object that knows which custom screen,
 * if any, serves a vanilla one.
 */
object ScreenRouter {

    /**
     * Which screen serves [screen]. Returns the caller's screen to pass
     * through untouched, a shell replacement, or a consumed result.
     */
    @JvmStatic
    fun route(screen: Screen?): Routed {
        // Closing the screen ends the world routing scope.
        if (screen == null) WorldRoutes.forget()
        // Null and ShellScreen return before any lookup, so this router never rewraps one of its
        // own shells.
        return when (screen) {
            null, is ShellScreen -> Routed.show(screen) // close + our own shells pass through
            else -> {
                // Existing world or realms wrappers are checked before any config flag, so a flow
                // already routed keeps its wrapper even if its feature is turned off.
                WorldRoutes.wrapperOf(screen)?.let { return it } // already-routed
                RealmsRoutes.wrapperOf(screen)?.let { return it }

                // Origin comes from the screen being replaced, not the incoming one.
                val current = ClientPlatform.currentScreen()
                // Null when the current screen is not one of ours; domains then see no shell.
                val origin = originOf(current)
                // Being in the Lobby forces world routing even with customWorlds off.
                val inLobby = origin == ScreenShell.Lobby

                // Each domain is tied to a config feature, and they resolve
                // in this order: settings > world picker > server connect >
                // packs / world options > realms. A player who keeps Settings
                // vanilla keeps every settings-family screen vanilla.
                (if (PolyPlusScreensConfig.customSettings) SettingsRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customWorlds || inLobby) WorldRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customConnecting) ConnectionRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customSettings) PackRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customSettings) WorldOptionsRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customRealms) RealmsRoutes.route(screen, origin) else null)
                    ?: Routed.show(screen)
            }
        }
    }

    /** Shell classification of the concrete screen serving a handoff. */
    fun originOf(current: Screen?): ScreenShell? = when (current) {
        is PolyPlusLobbyScreen -> ScreenShell.Lobby
        is PolyPlusMainMenuScreen -> ScreenShell.Menu
        // The pause screen means we are in-game.
        is OneClientPauseScreen -> ScreenShell.InGame
        is ShellScreen -> current.shell
        else -> null
    }

    /**
     * Shell a fresh payload flow opens under: the Lobby when out of game and
     * the Lobby is the chosen main menu, otherwise [fallbackShell].
     */
    fun contextShell(): ScreenShell =
        if (!inGame() && MainMenuReplacement.choice() == MainMenuChoice.LOBBY)
            /**
             * Out of a world with the Lobby chosen gives Lobby; in a world gives InGame whatever
             * the choice. A world that only serves as Lobby terrain counts as out of game.
             */
            ScreenShell.Lobby else fallbackShell()

    /** Where vanilla actually is right now: the ESC menu in-game, else the menu. */
    fun fallbackShell(): ScreenShell =
        if (inGame()) ScreenShell.InGame else ScreenShell.Menu

    /** In a world that isn't the Lobby's terrain backdrop. */
    private fun inGame(): Boolean = ClientPlatform.inWorld() && !LobbyScene.terrainActive()

    /** The Lobby instance as long as the Lobby currently holds the screen. */
    fun lobby(): PolyPlusLobbyScreen? = ClientPlatform.currentScreen() as? PolyPlusLobbyScreen
}
