package org.melmevik.polyplus.client.gui.screens.settings

import java.util.Collections
import java.util.WeakHashMap
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Routes the vanilla settings screens that [SettingsPlatform.replaces] into the settings surface.
 *
 *  - handed through [pass]                       -> shown as is, and let through from then on
 *  - opened from the live game (pause)           -> the pause shell's in-game settings
 *  - opened from the lobby                       -> the lobby settings page
 *  - titlescreen / other                         -> a [SettingsScreen] for the shell
 */
object SettingsRoutes {

    // The screen handed through [pass]; its next route call lets it through.
    private var passing: Screen? = null

    // Replaced screens that were passed through once. Weak so closed screens can be collected.
    private val kept = Collections.newSetFromMap(WeakHashMap<Screen, Boolean>())

    /** Opens [screen] directly so that [route] lets it through instead of replacing it. */
    internal fun pass(screen: Screen) {
        // Set before opening, because the route call that opening triggers must already see this
        // screen as passing.
        passing = screen
        ClientPlatform.setScreen(screen)
    }

    fun route(screen: Screen, origin: ScreenShell?): Routed? {
        // Ours passing through — suppress, never nest.
        if (screen === passing) {
            passing = null
            // Only replaceable screens are remembered. Others pass the replaces check below
            // anyway.
            if (SettingsPlatform.replaces(screen)) kept.add(screen)
            return null
        }
        // A screen passed once is let through on every later route, e.g. when it is shown again,
        // instead of being swapped out.
        if (screen in kept) return null
        if (!SettingsPlatform.replaces(screen)) return null

        // A null origin falls to the else branch below, but still needs a shell to build the
        // screen.
        val shell = origin ?: ScreenRouter.fallbackShell()
        return when (origin) {
            // Opened from the live game: open the pause shell's in-game settings.
            ScreenShell.InGame -> {
                // The pause shell is used only if it is the current screen. Otherwise a standalone
                // settings screen stands in.
                val pause = ClientPlatform.currentScreen() as? OneClientPauseScreen
                if (pause != null) {
                    pause.openGameSettings()
                    Routed.Consumed
                } else Routed.show(SettingsScreen(shell, SettingsPlatform.parentOf(screen)))
            }

            // Opened from the lobby: route to the lobby settings page.
            ScreenShell.Lobby -> {
                val lobbyShell = ScreenRouter.lobby()?.lobby
                if (lobbyShell != null) {
                    lobbyShell.show(LobbyPage.Settings)
                    Routed.Consumed
                } else Routed.show(SettingsScreen(shell, SettingsPlatform.parentOf(screen)))
            }

            // Titlescreen / anywhere else: show the settings screen for the shell.
            else -> Routed.show(SettingsScreen(shell, SettingsPlatform.parentOf(screen)))
        }
    }
}
