/*
 * Drives the in-game social window (SocialOverlayScreen) through the real client, using a
 * controller button bound to the socials action, key presses, and clicks on its Compose content
 * drawn offscreen. Most tests run inside SignedInBackend, whose use block ends the signed-in
 * session. overAChat adds a second account, a shared group chat and an open window. The tests undo
 * what they set on the shared Minecraft instance (screen, level, button binding, held buttons) in
 * finally blocks, so the order the tests run in does not matter.
 */
package org.melmevik.polyplus.client.social

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.gui.SocialOverlayScreen
import org.melmevik.polyplus.client.gui.gamesocial.SocialWindowState
import org.melmevik.polyplus.client.gui.screens.Drawn
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.party.startEos
import org.melmevik.polyplus.mixin.fieldValue
import org.melmevik.polyplus.waitFor

/**
 * The socials action PolyPlusControllers registers at start (SocialOverlay.toggle) opens the in-game social window over the current screen and closes it again;
 * in a world, a friend's hosted-world invite taken up there asks in the window to leave this world first.
 * In the single-pane window Escape steps back from a chat before it closes the window; Enter focuses the open chat's composer.
 * In one open window, hosting the world again after Stop hosting starts from the host flow's start.
 */
class SocialOverlayTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the socials action opens the social window, which draws its panes, and a second press returns to the screen under it`() {
        SignedInBackend("Alex").use {
            val minecraft = Minecraft.getInstance()
            val socials = Controllers.register("polyplus:open_socials", "", ControllerButton.NONE, "")
            // One press is a tick with Y held and a tick after it is released, so the action sees
            // the button go down and come up again. Each press() toggles the window once.
            fun press() {
                Controllers.held += ControllerButton.Y
                minecraft.tick()
                Controllers.held -= ControllerButton.Y
                minecraft.tick()
            }
            socials.button = ControllerButton.Y
            try {
                val under = minecraft.screen
                press()
                val window = minecraft.screen
                assertTrue(window is SocialOverlayScreen, "opened: $window")
                // The window keeps the screen it was opened over in previous, and the second press
                // must return to that screen.
                assertSame(under, (window as SocialOverlayScreen).previous)
                val scene = ImageComposeScene(854, 480) { window.HostContent() }
                try {
                    // Renders three frames of the window's content at 0, 0.1 and 0.2 seconds
                    // (times in nanoseconds) in an 854x480 offscreen scene. Each image is closed
                    // at once, because only drawing without throwing is checked.
                    repeat(3) { scene.render(it * 100_000_000L).close() }
                } finally {
                    scene.close()
                }
                press()
                assertSame(under, minecraft.screen)
            } finally {
                // Unbinding and releasing Y even when an assertion failed keeps later tests' ticks
                // from firing the action.
                socials.button = ControllerButton.NONE
                Controllers.held.clear()
            }
        }
    }

    /** Runs [actions] over the social window drawn [width] px wide, its group chat Trip opened as a click on its row opens it. */
    private fun overAChat(width: Int, actions: Drawn.(SocialOverlayScreen) -> Unit) {
        // Reconnects and waits until the backend's realtime side reports services.steve's profile
        // online before creating Trip with the second account as a member. join() waits for the
        // create call to finish before the window opens.
        SignedInBackend("Alex", "Bea").use { services ->
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(services.steve.getProfileId()!!) }
            runBlocking { GroupsRepository.createGroup("Trip", listOf(services.accounts[1].getProfileId().toString())) {}.join() }
            val minecraft = Minecraft.getInstance()
            SocialOverlay.open()
            val window = minecraft.screen as SocialOverlayScreen
            try {
                // The width picks the layout: the Escape test uses 540 px for the single-pane
                // window, and the Enter test uses 1600.
                drawn({ window.HostContent() }, width) {
                    waitFor { shows("Trip") }
                    click("Trip")
                    waitFor { shows("Message Trip") }
                    actions(window)
                }
            } finally {
                // Closing the screen and dropping Trip from the cached group pages keep this
                // test's window and group out of later tests.
                minecraft.gui.setScreen(null)
                GroupsRepository.groupsPaging.removeIf { it.name == "Trip" }
            }
        }
    }

    @Test
    fun `in the single-pane window, Escape from a chat steps back to the list, and then closes the window`() = overAChat(540) { window ->
        key(java.awt.event.KeyEvent.VK_ESCAPE)
        // After the first Escape the same window is still open, back on the list: Trip's row
        // shows, but the chat's "Message Trip" text does not.
        assertTrue(Minecraft.getInstance().screen === window && !shows("Message Trip") && shows("Trip"), "Escape from the chat left ${Minecraft.getInstance().screen}")
        key(java.awt.event.KeyEvent.VK_ESCAPE)
        assertTrue(Minecraft.getInstance().screen !is SocialOverlayScreen, "the second Escape left the window open")
    }

    @Test
    fun `Enter with a chat open focuses its composer's text, as a click on it does`() = overAChat(1600) {
        key(java.awt.event.KeyEvent.VK_ENTER)
        assertTrue(TextInputFocus.isTyping(), "Enter left the composer's text unfocused")
    }

    @Test
    fun `in a world, joining a friend's hosted world from the social window asks there to leave this world, and Cancel stays`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            runBlocking {
                // Bea signs in to send the invite to Alex's profile, then the session goes back to
                // Alex, so the window shows it as Alex's incoming invite.
                services.signInAs(bea)
                SessionsApi.invite("bea-world", alex.getProfileId().toString()).getOrThrow()
                services.signInAs(alex)
            }
            PolyConnection.reconnect()
            waitFor { services.backend.realtime.isOnline(alex.getProfileId()!!) }
            val minecraft = Minecraft.getInstance()
            // A non-null level puts the client in a world, which is the case where Join must first
            // ask to leave.
            minecraft.level = ClientLevel()
            try {
                SocialOverlay.open()
                val window = minecraft.screen as SocialOverlayScreen
                drawn({ window.HostContent() }) {
                    waitFor { shows("Invites 1") }
                    click("Join")
                    assertTrue(shows("Leave this world?"))
                    val cancel = bounds("Cancel")
                    tap(cancel.center.x, cancel.center.y)
                    // Cancel must clear PartyJoin.pending as well as close the question.
                    assertTrue(PartyJoin.pending == null && !shows("Leave this world?"))
                }
                assertSame(window, minecraft.screen)
            } finally {
                // Cancelling the join and clearing the screen and level here reset the shared
                // state even when the Cancel path failed.
                PartyJoin.cancel()
                minecraft.gui.setScreen(null)
                minecraft.level = null
            }
        }
    }

    @Test
    fun `in one open window, hosting again after Stop hosting starts from the flow's start and invites again`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val bea = services.accounts[1].getProfileId().toString()
            services.signInAs(services.accounts[0])
            val minecraft = Minecraft.getInstance()
            // Starts an integrated server so there is a current world to host.
            minecraft.launchIntegratedServer("rehost", "Alex's World", null)
            try {
                startEos(services)
                SocialOverlay.openHostCurrentWorld(minecraft.screen)
                val window = minecraft.screen as SocialOverlayScreen
                drawn({ window.HostContent() }) {
                    // Two rounds in one window. Bea's invite count on the backend must reach the
                    // round number, 1 and then 2, so the second Host must send a new invite from
                    // the flow's start.
                    for (round in 1..2) {
                        // As a friend row's "Invite to world" does.
                        (window.fieldValue("window") as SocialWindowState).showWorld(listOf(bea))
                        click("Next")
                        click("Host")
                        waitFor { services.backend.sessions.invites.count { it.first == bea } == round }
                        waitFor { shows("Stop hosting") }
                        click("Stop hosting")
                    }
                }
            } finally {
                // Shuts down P2P sessions and clears the polyplus.eos.relay system property so
                // neither carries into later tests, then leaves the world.
                P2PSessionManager.shutdown()
                System.clearProperty("polyplus.eos.relay")
                minecraft.gui.setScreen(null)
                minecraft.loadLevel(null, "test")
            }
        }
    }

    @Test
    fun `asking for Voice or hosting while the social window shows leaves a later opening on its usual view`() {
        val minecraft = Minecraft.getInstance()
        SocialOverlay.open(null)
        val shown = minecraft.screen as SocialOverlayScreen
        // Voice and hosting are both asked for while the window already shows; neither may leave
        // its view behind for the next opening.
        SocialOverlay.openVoice(shown)
        SocialOverlay.openHostCurrentWorld(shown)
        try {
            minecraft.gui.setScreen(null)
            SocialOverlay.open(null)
            val window = minecraft.screen as SocialOverlayScreen
            // A null view is the view a fresh opening must have.
            assertNull((window.fieldValue("window") as SocialWindowState).view)
        } finally {
            minecraft.gui.setScreen(null)
        }
    }
}
