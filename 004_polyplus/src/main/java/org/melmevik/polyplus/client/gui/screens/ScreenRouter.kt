package org.melmevik.polyplus.client.gui.screens

import net.minecraft.unmapped.C_85740840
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
 * The single seam where vanilla screens are replaced (state-switched). Every routing decision for
 * redirecting client screens lives here; one choke point to search and reason about. Callers just
 * ask for "the screen to show".
 */
object ScreenRouter {

    /**
     * Static on the JVM, so Java callers reach it without going through INSTANCE.
     */
    @JvmStatic
    fun route(screen: C_85740840?): Routed {
        // WorldRoutes state is cleared only when the screen closes to null, before anything is
        // shown.
        if (screen == null) WorldRoutes.forget()
        // ShellScreens pass through untouched, so a screen that is already ours is never routed
        // again.
        return when (screen) {
            null -> Routed.show(null)
            is ShellScreen -> Routed.show(screen)
            else -> {
                // Existing wrappers are checked before any feature gate, so they still apply with
                // that feature off; return leaves route directly.
                WorldRoutes.wrapperOf(screen)?.let { return it }
                RealmsRoutes.wrapperOf(screen)?.let { return it }
                // Read from the screen being left, because the new one is not set yet; null if
                // that screen has no shell.
                val origin = originOf(ClientPlatform.currentScreen())
                // The chain below takes the first non-null route, so earlier families win;
                // anything unmatched is shown as is.
                val lobbyOrigin = origin == ScreenShell.Lobby
                // Each family is gated on its own feature; worlds also route when opened from the lobby.
                (if (PolyPlusScreensConfig.customSettings) SettingsRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customWorlds || lobbyOrigin) WorldRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customConnecting) ConnectionRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customSettings) PackRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customSettings) WorldOptionsRoutes.route(screen, origin) else null)
                    ?: (if (PolyPlusScreensConfig.customRealms) RealmsRoutes.route(screen, origin) else null)
                    ?: Routed.show(screen)
            }
        }
    }

    /** The shell the given screen belongs to, or null for any other screen. */
    fun originOf(current: C_85740840?): ScreenShell? = when (current) {
        is PolyPlusLobbyScreen -> ScreenShell.Lobby
        is PolyPlusMainMenuScreen -> ScreenShell.Menu
        is OneClientPauseScreen -> ScreenShell.InGame
        is ShellScreen -> current.shell
        else -> null
    }

    /**
     * The shell an opening vanilla screen replaces, for routes with no shell of their own: the lobby
     * when out of game with the lobby chosen as main menu, else [fallbackShell].
     */
    fun contextShell(): ScreenShell =
        if (!inGame() && MainMenuReplacement.choice == MainMenuChoice.LOBBY) {
            // Out of game includes the lobby's terrain scene, as inGame excludes it.
            ScreenShell.Lobby
        } else {
            fallbackShell()
        }

    /** In-game when gameplay shows, else the menu. */
    fun fallbackShell(): ScreenShell = if (inGame()) ScreenShell.InGame else ScreenShell.Menu

    /**
     * The lobby if it is the current screen, else null.
     */
    fun lobby(): PolyPlusLobbyScreen? = ClientPlatform.currentScreen() as? PolyPlusLobbyScreen

    // In a world, unless it is the lobby's terrain scene.
    private fun inGame(): Boolean = ClientPlatform.inWorld() && !LobbyScene.terrainActive()
}
