/*
 * Drives the lobby screen through the drawn helper, which renders its content and offers click,
 * key, shows, focused, bounds and pixel. The tests cover tab clicks switching pages and the Social
 * tab appearing only once the accepted terms version is back in place. They also cover first-run
 * setup holding the lobby on Home, and keyboard focus moving by Tab, arrow and Enter. Finally,
 * they cover the chrome buttons, the home widgets and the Accounts toggle. The client is shared
 * between tests, so every global touched is put back in finally: config values, fullscreen, the
 * running flag, keyboard mode and the screen.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import java.awt.event.KeyEvent
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.gui.onboarded
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.widgets.ClockWidget
import org.melmevik.polyplus.client.gui.widgets.PerformanceShellWidget
import org.melmevik.polyplus.client.gui.widgets.ShellWidgetRegistry
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.mixin.field

/** The lobby's navigation offers every page it holds and doesn't hide; each opens from there; Social once the player consents. */
class LobbyNavTest {
    @Test
    fun `the nav's tabs open the Stats, News and Events pages and lead back to Play, and Social shows as the player consents`() {
        lobby { screen ->
            val terms = PolyPlusConfig.acceptedTermsVersion
            PolyPlusConfig.acceptedTermsVersion = ""
            drawn({ screen.HostContent() }) {
                // The lobby settles (its first frames lay it out again), then the player agrees.
                repeat(10) { assertFalse(shows(LobbyPage.Social.spokenName)); Thread.sleep(50) }
                PolyPlusConfig.acceptedTermsVersion = terms
                // Allows up to five seconds for the Social tab to appear after consent.
                val deadline = System.currentTimeMillis() + 5_000
                while (!shows(LobbyPage.Social.spokenName) && System.currentTimeMillis() < deadline) Thread.sleep(50)
                assertTrue(shows(LobbyPage.Social.spokenName))
                // Home comes last, so the loop also shows the nav leading back to the start page.
                for (page in listOf(LobbyPage.Stats, LobbyPage.News, LobbyPage.Events, LobbyPage.Home)) {
                    click(page.spokenName)
                    assertEquals(page, screen.lobby.page)
                }
            }
        }
    }

    @Test
    fun `during the first-run setup the nav's tabs and Settings icon leave the lobby on Play, as its other entries do`() {
        lobby(setup = true) { screen ->
            drawn({ screen.HostContent() }) {
                // Settings is clicked first; the single assertion after both clicks shows that
                // neither moved the lobby off Home.
                click("Settings")
                click(LobbyPage.Stats.spokenName)
                assertEquals(LobbyPage.Home, screen.lobby.page)
            }
        }
    }

    @Test
    fun `the lobby is used by keyboard, Tab goes from region to region and marks the focused control, an arrow moves within one and Enter opens the focused page`() {
        try {
            lobby { screen ->
                drawn({ screen.HostContent() }) {
                    // The first Tab lands on the nav's first tab, Home.
                    key(KeyEvent.VK_TAB)
                    assertEquals(listOf(LobbyPage.Home.spokenName), focused())
                    // A frame in the text's colour marks the focused tab.
                    val tab = bounds(LobbyPage.Home.spokenName)
                    // The sample is one pixel inside the tab's left edge at its vertical centre,
                    // where the frame is drawn; red above 0.8 means a bright frame.
                    assertTrue(pixel(tab.left.toInt() + 1, tab.center.y.toInt()).red > 0.8f, "nothing marks the focused tab")
                    // Back out of the nav: the region before it, the player bar (the scene has no control), at its end.
                    key(KeyEvent.VK_TAB, shift = true)
                    assertTrue("Mute music" in focused())
                    key(KeyEvent.VK_TAB)
                    assertEquals(listOf(LobbyPage.Home.spokenName), focused())
                    // Within a region the arrow moves focus from Home to the next tab, Wardrobe,
                    // without opening it; Enter then opens it.
                    key(KeyEvent.VK_RIGHT)
                    assertEquals(listOf(LobbyPage.Wardrobe.spokenName), focused())
                    key(KeyEvent.VK_ENTER)
                    assertEquals(LobbyPage.Wardrobe, screen.lobby.page)
                }
            }
        } finally {
            // Keyboard mode is global; it is reset to false so later tests don't start with it.
            A11y.keyboardMode = false
        }
    }

    @Test
    fun `the lobby's chrome opens the notifications, toggles fullscreen and quits, and the home page shows its widgets`() {
        val minecraft = client()
        val tourSeen = PolyPlusLobbyConfig.tourSeen
        // The enabled widget list and their order are saved together and restored together in
        // finally.
        val widgets = PolyPlusLobbyConfig.lobbyWidgets to PolyPlusLobbyConfig.lobbyWidgetOrder
        val fullscreen = minecraft.window.isFullscreen
        // The tour is marked seen so the lobby opens without it.
        PolyPlusLobbyConfig.tourSeen = true
        try {
            onboarded {
                val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
                minecraft.setScreen(screen)
                // Switched on as the lobby's customise editor does it.
                ShellWidgetRegistry.add(WidgetSurface.LOBBY, ClockWidget.id)
                ShellWidgetRegistry.add(WidgetSurface.LOBBY, PerformanceShellWidget.id)
                Notifications.info("Lobby", "A note for the bell")
                drawn({ screen.HostContent() }) {
                    assertTrue(shows(Regex("\\d{1,2}:\\d{2}")), "no clock on the home page")
                    // The performance row's frame rate follows the game's from frame to frame.
                    val rate = minecraft.getFps() + 7
                    assertTrue(shows("${rate - 7} fps"), "no frame rate on the home page")
                    // Writes the client's fps field directly, which is what the row must follow.
                    minecraft.field("fps", rate)
                    shows("$rate fps")
                    assertTrue(shows("$rate fps"), "the performance row kept its first frame rate")
                    click("Notifications")
                    assertTrue(shows("A note for the bell"))
                    click("Toggle fullscreen")
                    assertEquals(!fullscreen, minecraft.window.isFullscreen)
                    click("Quit game")
                    // Quit clears the client's running flag; finally forces it back to true so the
                    // shared client keeps running.
                    assertFalse(minecraft.isRunning())
                }
            }
        } finally {
            minecraft.field("running", true)
            // Toggled only when the state differs from the saved one, so a single toggle restores
            // it.
            if (minecraft.window.isFullscreen != fullscreen) minecraft.window.toggleFullScreen()
            PolyPlusLobbyConfig.tourSeen = tourSeen
            PolyPlusLobbyConfig.lobbyWidgets = widgets.first
            PolyPlusLobbyConfig.lobbyWidgetOrder = widgets.second
            PolyPlusLobbyConfig.save()
            ShellWidgetRegistry.invalidate()
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `the profile cluster's Accounts control opens and closes the accounts panel, and Escape closes it`() {
        lobby { screen ->
            drawn({ screen.HostContent() }) {
                click("Accounts")
                assertTrue(shows("Add offline account"))
                click("Accounts")
                assertFalse(shows("Add offline account"))
                // The panel is reopened so Escape has something to close; accountsPanel being null
                // shows the lobby's state was cleared, not just hidden.
                click("Accounts")
                key(KeyEvent.VK_ESCAPE)
                assertFalse(shows("Add offline account"))
                assertEquals(null, screen.lobby.accountsPanel)
            }
        }
    }

    /** Runs [block] over the lobby screen, opened as the game opens it for an onboarded player who has seen the tour (with its setup pending when [setup]). */
    private fun lobby(setup: Boolean = false, block: (PolyPlusLobbyScreen) -> Unit) {
        client()
        val tourSeen = PolyPlusLobbyConfig.tourSeen
        PolyPlusLobbyConfig.tourSeen = true
        try {
            onboarded {
                // With setup requested, onboarding is marked incomplete, which leaves the
                // first-run setup pending.
                PolyPlusConfig.onboardingCompleted = !setup
                val screen = MainMenuReplacement.create() as PolyPlusLobbyScreen
                Minecraft.getInstance().setScreen(screen)
                block(screen)
            }
        } finally {
            PolyPlusLobbyConfig.tourSeen = tourSeen
            Minecraft.getInstance().setScreen(null)
        }
    }
}
