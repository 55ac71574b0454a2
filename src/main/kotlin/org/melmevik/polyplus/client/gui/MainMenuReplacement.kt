package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.internal.StabilityInferred
import com.mojang.realmsclient.RealmsMainScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.screens.servers.ServersShellScreen
import org.melmevik.polyplus.client.gui.lobbyshell.onboardingPending
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Which startup screen to show, see [MainMenuChoice].
 *
 * Also decides when vanilla's singleplayer, multiplayer and realms screens get replaced by
 * the lobby's own pages.
 */
@StabilityInferred(parameters = 1)
object MainMenuReplacement {

    /**
     * The menu actually in effect this session. Everything below goes through this instead of
     * reading the config, so a lobby failure is honoured everywhere.
     */
    internal fun choice(): MainMenuChoice =
        PolyPlusMainMenuConfig.mainMenu.let {
            // A lobby that failed to run falls back to vanilla for this session only; the
            // saved choice itself is kept.
            if (it == MainMenuChoice.LOBBY && lobbyFailed) MainMenuChoice.VANILLA else it
        }

    /**
     * Set for the rest of the session once the lobby can't run, so the user gets the
     * vanilla menu instead. The saved [PolyPlusMainMenuConfig.mainMenu] is left alone.
     */
    private var lobbyFailed = false

    /** Whether the lobby is the main menu. */
    @JvmStatic
    fun enabled(): Boolean = choice() == MainMenuChoice.LOBBY

    /**
     * Whether polyplus's replacement shows in place of the vanilla title screen, which is
     * every choice but the plain vanilla menu.
     */
    @JvmStatic
    fun replacesTitleScreen(): Boolean = choice() != MainMenuChoice.VANILLA

    /** True for either replacement menu, the lobby or the logo one. */
    @JvmStatic
    fun isMenu(screen: Screen?): Boolean =
        screen is PolyPlusLobbyScreen || screen is PolyPlusMainMenuScreen

    /** True when a replacement menu or the first-run tour is already up. */
    @JvmStatic
    fun alreadyOpen(): Boolean = ClientPlatform.currentScreen().let { isMenu(it) || it is PolyPlusOnboardingScreen }

    /**
     * The replacement menu that is due right now. A first run that has not done the tour
     * yet gets the tour instead of the branded menu.
     */
    @JvmStatic
    fun create(): Screen = when {
        // Every choice but the branded menu gets the lobby.
        choice() != MainMenuChoice.POLYPLUS -> PolyPlusLobbyScreen()
        // The tour only exists for the branded menu.
        onboardingPending() -> PolyPlusOnboardingScreen()
        else -> PolyPlusMainMenuScreen()
    }

    @JvmStatic
    fun open() {
        ClientPlatform.setScreen(create())
    }

    /**
     * Declines the startup vanilla offer, see [PolyPlusConfig.vanillaOfferDismissed].
     */
    fun dismissVanillaOffer() {
        PolyPlusConfig.vanillaOfferDismissed = true
        PolyPlusConfig.save()
    }

    /**
     * Takes the startup vanilla offer: the branded startup and the pause branding are
     * switched off, and the branded menu is opened.
     */
    fun useVanillaOffer() {
        // Only the PolyPlusConfig.save() inside dismissVanillaOffer persists this flag, so that
        // call has to stay after it.
        PolyPlusConfig.brandedStartup = false
        PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.VANILLA
        PolyPlusPauseConfig.save()
        dismissVanillaOffer()
        // Last, because it opens a screen built from the settings just changed.
        switchTo(MainMenuChoice.POLYPLUS)
    }

    /** Makes the lobby the main menu and saves the choice. */
    @JvmStatic
    fun switchToLobby() = switchTo(MainMenuChoice.LOBBY)

    /** Makes the branded menu the main menu and saves the choice. */
    @JvmStatic
    fun switchToPolyPlusMenu() = switchTo(MainMenuChoice.POLYPLUS)

    /** Hands the main menu back to vanilla and saves the choice. */
    @JvmStatic
    fun switchToVanilla() = switchTo(MainMenuChoice.VANILLA)

    private fun switchTo(choice: MainMenuChoice) {
        // Stored before the screen is picked below, since replacesTitleScreen() and create() read
        // it back through choice(). After a lobby failure, picking LOBBY still saves it but shows
        // the vanilla title screen.
        PolyPlusMainMenuConfig.mainMenu = choice
        PolyPlusMainMenuConfig.save()
        // The lobby's scene only runs for the lobby.
        if (choice != MainMenuChoice.LOBBY) LobbyScene.stop()
        // Vanilla gets a fresh title screen, the other choices their replacement menu.
        ClientPlatform.setScreen(if (replacesTitleScreen()) create() else TitleScreen())
    }

    /**
     * The lobby can't run, see [lobbyFailed]. Shows the vanilla title screen (or the
     * first-run tour) for this session and stops the lobby scene; in a world the screen is
     * just closed.
     */
    fun fallBackToVanilla() {
        LOBBY_LOGGER.warn("The lobby can't run, using the vanilla title screen until the next launch")
        // Set before anything else so choice() reports VANILLA from here on, for enabled() and
        // create() as well.
        lobbyFailed = true
        LobbyScene.stop()
        ClientPlatform.setScreen(
            when {
                ClientPlatform.inWorld() -> null
                onboardingPending() -> PolyPlusOnboardingScreen()
                else -> TitleScreen()
            },
        )
    }

    /** Opens vanilla's server list without the lobby replacing it. */
    fun openVanillaServerList(screen: JoinMultiplayerScreen) {
        vanillaServerList = true
        // The finally resets the flag even if opening throws; left set, every later server list
        // would stay vanilla.
        try {
            ClientPlatform.setScreen(screen)
        } finally {
            vanillaServerList = false
        }
    }

    /**
     * Set while [openVanillaServerList] opens the server list itself, so that screen is
     * kept rather than replaced by the lobby menu.
     */
    private var vanillaServerList = false

    /**
     * Also true when the server list is already showing, so a screen reopening it from there is
     * not turned into a lobby page.
     */
    private fun keepsVanillaServerList(): Boolean =
        vanillaServerList || ClientPlatform.currentScreen() is JoinMultiplayerScreen

    /**
     * Tracks whether the player is actually in a world, so that leaving one resets the menu.
     */
    private var playing = false

    /**
     * Swaps a screen that is about to open: vanilla's singleplayer and multiplayer lists
     * become lobby pages, and leaving a world leads back to the lobby's home page. Everything
     * else passes through untouched.
     */
    @JvmStatic
    fun replaceLists(screen: Screen?): Screen? {
        // The lobby's terrain backdrop doesn't count as being in a world.
        val inWorld = ClientPlatform.inWorld() && !LobbyScene.terrainActive()
        // playing latches while in a world and is only cleared by the branches below, so leaving
        // stays true from quitting the world until one of them handles a menu screen.
        if (inWorld) playing = true
        val leaving = playing && !inWorld
        // Reaching the title screen ends the leaving state whether or not the lobby is enabled.
        if (leaving && screen is TitleScreen) playing = false
        if (!enabled()) {
            // With the lobby switched off, a lobby screen outside a world is replaced by
            // vanilla's title screen, so it doesn't stay stuck open.
            if (!inWorld && screen is PolyPlusLobbyScreen) {
                playing = false
                LobbyScene.stop()
                return TitleScreen()
            }
            return screen
        }
        if (leaving && screen is PolyPlusLobbyScreen) {
            // Back from a world, the lobby starts on its home page.
            playing = false
            screen.showPage(LobbyPage.Home)
            return screen
        }
        // In a world the vanilla screens stay, but for the server list (matched by exact class, and
        // unless opened on purpose): it becomes the in-game servers page, over the screen being left.
        if (inWorld) return if (screen?.javaClass == JoinMultiplayerScreen::class.java && !keepsVanillaServerList()) {
            ServersShellScreen(ClientPlatform.currentScreen())
        } else screen
        if (leaving && screen is RealmsMainScreen) {
            // Back from Realms, the lobby's home page opens.
            playing = false
            return lobbyPage(LobbyPage.Home)
        }
        // Matched by exact class, so subclasses of these screens pass through unchanged.
        val pages = when (screen?.javaClass) {
            // Quitting a world to the server list lands on the lobby's home page rather than its
            // multiplayer page.
            JoinMultiplayerScreen::class.java -> if (leaving) {
                playing = false
                LobbyPage.Home
            } else if (keepsVanillaServerList()) return screen else LobbyPage.Multiplayer
            SelectWorldScreen::class.java -> LobbyPage.Singleplayer
            else -> return screen
        }
        return lobbyPage(pages)
    }

    /**
     * The given lobby page, shown on the current lobby screen if one is open rather than
     * stacking a new one.
     */
    private fun lobbyPage(page: LobbyPage): Screen =
        (ClientPlatform.currentScreen() as? PolyPlusLobbyScreen)?.apply { showPage(page) }
            ?: PolyPlusLobbyScreen(page)
}
