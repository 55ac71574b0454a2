package org.melmevik.polyplus.client.gui.screens.settings

import java.util.Collections
import java.util.WeakHashMap
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.screens.Routed
import org.melmevik.polyplus.client.gui.screens.ScreenRouter
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.utils.ClientPlatform

object SettingsRoutes {
    // The screen we requested ourselves; routing lets it through once.
    private var bypass: C_85740840? = null

    // Legacy screens we showed; they pass through on any later routing.
    private val shownLegacy: MutableSet<C_85740840> = Collections.newSetFromMap(WeakHashMap())

    /**
     * bypass is set before setScreen so that routing this screen sees it.
     */
    internal fun pass(screen: C_85740840) {
        bypass = screen
        ClientPlatform.setScreen(screen)
    }

    fun route(screen: C_85740840, origin: ScreenShell?): Routed? {
        // The match is by identity. The bypass is used up once, and replaced screens are
        // remembered so later routings let them through too.
        if (screen === bypass) {
            bypass = null
            if (SettingsPlatform.replaces(screen)) shownLegacy.add(screen)
            return null
        }
        if (screen in shownLegacy) return null
        if (!SettingsPlatform.replaces(screen)) return null

        // Without an origin, use the fallback shell.
        val resolved = origin ?: ScreenRouter.fallbackShell()

        // In game, open the settings inside the pause screen when it is showing.
        if (origin == ScreenShell.InGame) {
            (ClientPlatform.currentScreen() as? OneClientPauseScreen)?.let { pause ->
                pause.openGameSettings()
                return Routed.Consumed
            }
        }

        // In the lobby, switch the lobby to its settings page.
        if (origin == ScreenShell.Lobby) {
            ScreenRouter.lobby()?.lobby?.let { lobby ->
                lobby.show(LobbyPage.Settings)
                return Routed.Consumed
            }
        }
        // The parent comes from the legacy screen, or is null when it cannot be read.
        return Routed.show(SettingsScreen(resolved, SettingsPlatform.parentOf(screen)))
    }
}
