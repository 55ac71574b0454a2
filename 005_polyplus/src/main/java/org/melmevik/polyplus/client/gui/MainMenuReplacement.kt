/*
 * Picks this launch's menu from PolyPlusMainMenuConfig.mainMenu, demoted to VANILLA once
 * fallBackToVanilla sets lobbyFailed, and rewrites incoming screens through replaceLists. Three
 * flags are shared across calls: playing marks that a world was seen, so the next menu screen
 * counts as leaving it; lobbyFailed lasts for the process; vanillaServerList exempts one setScreen
 * call from swapping. The switch methods set the config before building the new screen, because
 * create and replacesTitleScreen read it back through choice.
 */
package org.melmevik.polyplus.client.gui

import net.minecraft.class_4325
import net.minecraft.class_437
import net.minecraft.class_442
import net.minecraft.class_500
import net.minecraft.class_526

import org.melmevik.polyplus.client.MainMenuChoice
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.lobbyshell.onboardingPending
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.gui.screens.servers.ServersShellScreen
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Decides which main menu replaces the vanilla title screen, and swaps the vanilla world and server
 * lists for the Lobby's own pages while the Lobby is the chosen menu.
 */
object MainMenuReplacement {
    /** A world was open since the player was last back at the menu. */
    private var playing: Boolean = false

    /** The Lobby was asked for but could not start. Holds until the next launch. */
    private var lobbyFailed: Boolean = false

    /**
     * The vanilla server list is being opened on purpose, so it must not be swapped for the
     * shell's list.
     */
    private var vanillaServerList: Boolean = false

    /** The menu this launch renders: the configured one, or vanilla once the Lobby has failed. */
    internal fun choice(): MainMenuChoice {
        // Example: mainMenu LOBBY with lobbyFailed true yields VANILLA, while POLYPLUS is returned
        // as is even after a failure, since lobbyFailed only demotes LOBBY.
        val chosen = PolyPlusMainMenuConfig.mainMenu
        return if (chosen == MainMenuChoice.LOBBY && lobbyFailed) MainMenuChoice.VANILLA else chosen
    }

    /** True after the Lobby ran into something it could not run. */
    @JvmStatic
    fun lobbyUnavailable(): Boolean = lobbyFailed

    /** Whether the Lobby is the menu this launch shows. */
    @JvmStatic
    fun enabled(): Boolean = choice() == MainMenuChoice.LOBBY

    /** Whether a PolyPlus menu replaces the vanilla title screen. */
    @JvmStatic
    fun replacesTitleScreen(): Boolean = choice() != MainMenuChoice.VANILLA

    /** Whether [screen] is one of this mod's menus. */
    @JvmStatic
    fun isMenu(screen: class_437?): Boolean =
        screen is PolyPlusLobbyScreen || screen is PolyPlusMainMenuScreen

    /** Whether a PolyPlus menu or the onboarding screen is already showing. */
    @JvmStatic
    fun alreadyOpen(): Boolean {
        val screen = ClientPlatform.currentScreen()
        return isMenu(screen) || screen is PolyPlusOnboardingScreen
    }

    /** The menu [choice] names, with onboarding first while it is still pending. */
    @JvmStatic
    fun create(): class_437 = when {
        // Anything other than the PolyPlus menu gets the Lobby screen.
        choice() != MainMenuChoice.POLYPLUS -> PolyPlusLobbyScreen()
        // A first run goes through onboarding before the PolyPlus menu.
        onboardingPending() -> PolyPlusOnboardingScreen()
        else -> PolyPlusMainMenuScreen()
    }

    /** Shown instead of the vanilla title screen. */
    @JvmStatic
    fun open() {
        ClientPlatform.setScreen(create())
    }

    /** Stop showing the vanilla offer. */
    fun dismissVanillaOffer() {
        PolyPlusConfig.vanillaOfferDismissed = true
        PolyPlusConfig.save()
    }

    /**
     * Accept the vanilla offer: turn off the branded startup, use the vanilla pause screen, stop
     * asking, and switch to the PolyPlus menu.
     */
    fun useVanillaOffer() {
        // These settings are written before dismissVanillaOffer, which saves PolyPlusConfig, so
        // brandedStartup is saved along with the dismissal; switchTo then saves the menu choice
        // and replaces the screen.
        PolyPlusConfig.brandedStartup = false
        PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.VANILLA
        PolyPlusPauseConfig.save()
        dismissVanillaOffer()
        switchTo(MainMenuChoice.POLYPLUS)
    }

    /** Switches to the Lobby. */
    @Suppress("unused")
    @JvmStatic
    fun switchToLobby() = switchTo(MainMenuChoice.LOBBY)

    /** Switches to the PolyPlus main menu. */
    @Suppress("unused")
    @JvmStatic
    fun switchToPolyPlusMenu() = switchTo(MainMenuChoice.POLYPLUS)

    /** Switches to the vanilla title screen. */
    @Suppress("unused")
    @JvmStatic
    fun switchToVanilla() = switchTo(MainMenuChoice.VANILLA)

    private fun switchTo(choice: MainMenuChoice) {
        // Written before the screen is built, since create and replacesTitleScreen read it through
        // choice; switching to LOBBY after a failure this launch still opens a class_442.
        PolyPlusMainMenuConfig.mainMenu = choice
        PolyPlusMainMenuConfig.save()
        // Only the Lobby paints into the scene.
        if (choice != MainMenuChoice.LOBBY) LobbyScene.stop()
        ClientPlatform.setScreen(if (replacesTitleScreen()) create() else class_442())
    }

    /**
     * The Lobby was asked for this launch and is not going to run: log why, stop the scene, and use
     * the vanilla title screen until the next launch. The config itself is left unchanged.
     */
    fun fallBackToVanilla() {
        // failure may itself throw; the catch keeps the fallback going, logging "unknown" with the
        // thrown value as the cause.
        val (reason, cause) = try {
            LobbyScene.failure()
        } catch (throwable: Throwable) {
            "unknown" to throwable
        }
        LOBBY_LOGGER.error("The lobby can't run because {}, using the vanilla title screen until the next launch", reason, cause)
        // Set before setScreen, so from here on choice reports VANILLA and replaceLists stops
        // swapping screens for Lobby pages.
        lobbyFailed = true
        LobbyScene.stop()
        ClientPlatform.setScreen(when {
            // In a world, just close the screen.
            ClientPlatform.inWorld() -> null
            // A first run still goes through onboarding.
            onboardingPending() -> PolyPlusOnboardingScreen()
            else -> class_442()
        })
    }

    /** Opens the vanilla server list without it being swapped for the shell's list. */
    fun openVanillaServerList(screen: class_500) {
        // The flag is true only for the duration of this setScreen call; finally clears it even if
        // setScreen throws, so later server lists are swapped again.
        vanillaServerList = true
        try {
            ClientPlatform.setScreen(screen)
        } finally {
            vanillaServerList = false
        }
    }

    /**
     * Also true while a class_500 is already current, so an incoming class_500 replacing one is
     * kept as it is.
     */
    private fun keepsVanillaServerList(): Boolean =
        vanillaServerList || ClientPlatform.currentScreen() is class_500

    /**
     * Swaps an incoming screen for the Lobby's equivalent where the Lobby is the chosen menu.
     *
     * In a world only the vanilla server list is swapped, for the servers shell. At the menu, the
     * server and world lists become Lobby pages, and leaving a world lands on the Lobby's home page.
     * A vanilla server list opened on purpose is kept as it is.
     */
    @JvmStatic
    fun replaceLists(screen: class_437?): class_437? {
        // While LobbyScene.terrainActive is true the client counts as out of a world, even if
        // inWorld reports one.
        val inWorld = ClientPlatform.inWorld() && !LobbyScene.terrainActive()
        if (inWorld) playing = true
        // left stays true for every screen after leaving a world until a branch below clears
        // playing; for example, an incoming class_442 at the menu sees left true and resets
        // playing at once.
        val left = playing && !inWorld
        if (left && screen is class_442) playing = false

        if (!enabled()) {
            if (!inWorld && screen is PolyPlusLobbyScreen) {
                // The Lobby is no longer the chosen menu, so leave it for the vanilla title screen.
                playing = false
                LobbyScene.stop()
                return class_442()
            }

            return screen
        }
        if (left && screen is PolyPlusLobbyScreen) {
            playing = false
            screen.showPage(LobbyPage.Home)
            return screen
        }
        if (inWorld) {
            // An exact class match, so subclasses of class_500 are never swapped; the screen being
            // left is handed to ServersShellScreen.
            return if (screen?.javaClass == class_500::class.java && !keepsVanillaServerList()) {
                ServersShellScreen(ClientPlatform.currentScreen())
            } else screen
        }
        if (left && screen is class_4325) {
            playing = false
            return lobbyPage(LobbyPage.Home)
        }
        return when (screen?.javaClass) {
            // Example: at the menu with playing false, a class_500 becomes the Multiplayer page
            // unless openVanillaServerList is running or a class_500 is current; right after
            // leaving a world it goes to Home whatever keepsVanillaServerList says.
            class_500::class.java -> when {
                !left && keepsVanillaServerList() -> screen
                !left -> lobbyPage(LobbyPage.Multiplayer)
                else -> {
                    playing = false
                    lobbyPage(LobbyPage.Home)
                }
            }

            class_526::class.java ->
                lobbyPage(LobbyPage.Singleplayer)

            else -> screen
        }
    }

    /** Shows [page] on the open Lobby screen, or opens a new one on it. */
    private fun lobbyPage(page: LobbyPage): class_437 {
        // Reusing the open Lobby screen keeps its state; a new PolyPlusLobbyScreen is built on
        // page only when another screen is current.
        val screen = ClientPlatform.currentScreen() as? PolyPlusLobbyScreen
            ?: return PolyPlusLobbyScreen(page)
        screen.showPage(page)
        return screen
    }
}
