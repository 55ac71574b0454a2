package org.melmevik.polyplus.client.gui

import kotlin.jvm.JvmStatic

import net.minecraft.unmapped.C_43588014
import net.minecraft.unmapped.C_84978437
import net.minecraft.unmapped.C_85740840
import net.minecraft.unmapped.C_95462098

import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.lobbyshell.onboardingPending
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

object MainMenuReplacement {
    /**
     * Set once a real world is seen. Cleared on the title screen or when the lobby goes home, so
     * replaceLists can tell a list opened fresh from one reached by leaving a world.
     */
    private var playing = false

    /**
     * Kept for this session only and never saved, so the stored preference stays LOBBY and the
     * next launch tries the lobby again.
     */
    private var lobbyFailed = false

    /** The preference, except that a lobby that cannot run falls back to the vanilla menu. */
    internal fun choice(): MainMenuChoice {
        val chosen = PolyPlusMainMenuConfig.mainMenu
        return if (chosen == MainMenuChoice.LOBBY && lobbyFailed) MainMenuChoice.VANILLA else chosen
    }

    /** True only while the lobby is the chosen menu. */
    @JvmStatic
    fun enabled(): Boolean = choice() == MainMenuChoice.LOBBY

    /**
     * True whenever PolyPlus replaces the vanilla *title screen*: the lobby or our
     * main menu.
     */
    @JvmStatic
    fun replacesTitleScreen(): Boolean = choice() != MainMenuChoice.VANILLA

    /** Whether [screen] is one of ours. */
    @JvmStatic
    fun isMenu(screen: C_85740840?): Boolean = screen is PolyPlusLobbyScreen || screen is PolyPlusMainMenuScreen

    /** Whether a menu of ours is already showing, or onboarding is. */
    @JvmStatic
    fun alreadyOpen(): Boolean {
        val it = ClientPlatform.currentScreen()
        return isMenu(it) || it is PolyPlusOnboardingScreen
    }

    /** The screen for the chosen menu, or first run onboarding. */
    @JvmStatic
    fun create(): C_85740840 = when {
        choice() != MainMenuChoice.POLYPLUS -> PolyPlusLobbyScreen()
        onboardingPending() -> PolyPlusOnboardingScreen()
        else -> PolyPlusMainMenuScreen()
    }

    @JvmStatic
    fun open() {
        ClientPlatform.setScreen(create())
    }

    /** Dismisses the offer without switching menus. */
    fun dismissVanillaOffer() {
        PolyPlusConfig.vanillaOfferDismissed = true
        PolyPlusConfig.save()
    }

    /** Takes the offer: no branded startup, the stock pause-screen style and the PolyPlus menu. */
    fun useVanillaOffer() {
        PolyPlusConfig.brandedStartup = false
        PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.VANILLA
        PolyPlusPauseConfig.save()

        dismissVanillaOffer()
        switchTo(MainMenuChoice.POLYPLUS)
    }

    /** Switches to the lobby menu. */
    @JvmStatic
    fun switchToLobby() = switchTo(MainMenuChoice.LOBBY)

    /** Switches to the PolyPlus main menu. */
    @JvmStatic
    fun switchToPolyPlusMenu() = switchTo(MainMenuChoice.POLYPLUS)

    /** Lets the game open its own title screen. */
    @JvmStatic
    fun switchToVanilla() = switchTo(MainMenuChoice.VANILLA)

    private fun switchTo(choice: MainMenuChoice) {
        // Saved first because create() reads the choice back. With lobbyFailed set, picking LOBBY
        // still resolves to VANILLA here, so the vanilla title screen opens.
        PolyPlusMainMenuConfig.mainMenu = choice
        PolyPlusMainMenuConfig.save()
        if (choice != MainMenuChoice.LOBBY) LobbyScene.stop()
        // Everything but the vanilla menu is something we draw; going there opens
        // the game's own title screen.
        ClientPlatform.setScreen(if (replacesTitleScreen()) create() else C_95462098())
    }

    /**
     * The lobby could not run. Leave it for the vanilla menu for the rest of the
     * session.
     */
    fun fallBackToVanilla() {
        LOBBY_LOGGER.warn("The lobby can't run, using the vanilla title screen until the next launch")
        // Set before stopping the scene so that choice() already reports VANILLA for anything
        // reacting to the stop.
        lobbyFailed = true
        LobbyScene.stop()
        ClientPlatform.setScreen(
            when {
                // In a world, close the screen instead of opening a menu.
                ClientPlatform.inWorld() -> null
                onboardingPending() -> PolyPlusOnboardingScreen()
                else -> C_95462098()
            },
        )
    }

    // Opens the vanilla server list without replaceLists swapping it for the lobby.
    fun openVanillaServerList(screen: C_84978437) {
        // The flag holds only during this setScreen call. The finally clears it even if opening
        // throws, so later server lists are replaced again.
        vanillaServerList = true
        try {
            ClientPlatform.setScreen(screen)
        } finally {
            vanillaServerList = false
        }
    }

    /** Whether a vanilla server list should be let through rather than replaced by the lobby. */
    private fun keepsVanillaServerList(): Boolean =
        vanillaServerList || ClientPlatform.currentScreen() is C_84978437

    private var vanillaServerList = false

    /**
     * Rewrites the vanilla server and world lists to the lobby, and does the same
     * when the lobby itself drops out to one. Returns the screen to open.
     */
    @JvmStatic
    fun replaceLists(screen: C_85740840?): C_85740840? {
        // Read once. A world whose terrain belongs to the lobby scene does not
        // count as playing.
        val inWorld = ClientPlatform.inWorld() && !LobbyScene.terrainActive()
        // Example: in a world playing becomes true. After disconnecting inWorld is false, so left
        // is true until the title screen or the lobby home page resets playing.
        if (inWorld) playing = true
        val left = playing && !inWorld
        if (left && screen is C_95462098) playing = false

        if (!enabled()) {
            // The lobby went away while it was showing. Hand over to the vanilla
            // title screen instead of leaving a dead panel.
            if (!inWorld && screen is PolyPlusLobbyScreen) {
                playing = false
                LobbyScene.stop()
                return C_95462098()
            }
            return screen
        }

        // Leaving a world brings the lobby back to its home page.
        if (left && screen is PolyPlusLobbyScreen) {
            playing = false
            screen.showPage(LobbyPage.Home)
            return screen
        }

        // In a world, screens are left alone.
        if (inWorld) return screen

        // Exact class match, so subclasses of these screens pass through untouched. A null screen
        // also falls to the else branch and stays null.
        val c = screen?.javaClass
        return when (c) {
            C_84978437::class.java -> when {
                // Leaving a world is checked first, so even a requested vanilla list is replaced
                // by the lobby home page then.
                !left && keepsVanillaServerList() -> screen
                !left -> lobbyPage(LobbyPage.Multiplayer)
                else -> {
                    playing = false
                    lobbyPage(LobbyPage.Home)
                }
            }
            C_43588014::class.java ->
                lobbyPage(LobbyPage.Singleplayer)
            else -> screen
        }
    }

    /** Reuses the lobby already on screen when it can. */
    private fun lobbyPage(page: LobbyPage): C_85740840 {
        // Reusing the open lobby keeps its state and only switches the page, rather than building
        // a second lobby screen.
        val open = ClientPlatform.currentScreen() as? PolyPlusLobbyScreen
        if (open == null) return PolyPlusLobbyScreen(page)
        open.showPage(page)
        return open
    }
}
