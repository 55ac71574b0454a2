package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable

import net.minecraft.class_332

import org.melmevik.oneconfig.api.ui.v1.theme.ProvideOneConfigTheme
import org.melmevik.oneconfig.internal.ui.compose.ComposeScreen
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyRoot
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.lobby.LobbyScene

/**
 * The main menu / lobby — a thin host over [LobbyShell].
 *
 * It displays [lobby] through [LobbyRoot] and forwards input to it.
 */
class PolyPlusLobbyScreen(firstPage: org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage = org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage.Home) : ComposeScreen(ComposeScreen.RenderMode.ON_DEMAND) {

    internal val lobby = LobbyShell(this, firstPage)

    /**
     * Escape does not close the screen by itself. It is routed to lobby.escape in
     * handleKeyPressed.
     */
    override fun method_25422(): Boolean = false

    /**
     * The shell opens before the base screen initializes and closes before the base teardown.
     */
    override fun method_25426() { lobby.open(); super.method_25426() }
    override fun method_25432() { lobby.close(); super.method_25432() }

    override fun method_25393() {
        super.method_25393()
        // While the scene can't run, lobby.tick is skipped for that tick.
        if (LobbyScene.cannotRun()) {
            // The lobby scene can't run, so fall back to the vanilla menu.
            MainMenuReplacement.fallBackToVanilla()
        } else {
            lobby.tick()
        }
    }

    override fun handleMouseClicked(button: Int): Boolean {
        // A click is consumed while the startup overlay is up or when it skips the intro.
        if (org.melmevik.polyplus.client.lobby.StartupOverlay.active) return true
        if (lobby.skipIntro()) return true
        return false
    }

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // LobbyAntics sees every key before any handler below can consume it.
        org.melmevik.polyplus.client.lobby.LobbyAntics.key(key, lobby.calm())
        // During setup the startup accessibility handler gets the key first.
        if (lobby.setup && org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility.handleKey(key, modifiers)) return true
        // Assign a pending key-capture binding before any other lobby shortcut runs.
        if (lobby.setup && OnboardingKeyCapture.capture(key)) return true
        // The intro skip gets a key only after the setup handlers have declined it.
        if (lobby.skipIntro()) return true
        // 256 = Escape
        if (key == 256 && lobby.escape()) return true
        // 257 = Enter, 335 = keypad Enter
        if (key == 257 || key == 335) {
            // Enter opens Social while the tour is showing, or when no button has keyboard focus.
            if ((lobby.tour != null || !LobbyA11y.keyboardFocused()) && lobby.openSocial()) return true
        }
        // Keys that no lobby shortcut claims go to the base screen.
        return super.handleKeyPressed(key, modifiers)
    }

    override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // This is called on every frame, before anything is drawn.
        org.melmevik.polyplus.client.lobby.LobbyScene.start()
        // Clear the frame only while the scene isn't showing.
        if (!org.melmevik.polyplus.client.lobby.LobbyScene.showing()) ctx.method_25294(0, 0, field_22789, field_22790, 0xFF11171C.toInt())
        // pull and push bracket the base render, so the compose pass runs between them.
        lobby.feed.pull()
        super.method_25394(ctx, mouseX, mouseY, tickDelta)
        lobby.feed.push()
        org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility.frame()
        LobbyA11y.frame()
        // The startup overlay draws last, on top of the compose content.
        org.melmevik.polyplus.client.lobby.StartupOverlay.screenFrame(getClient(), ctx)
    }

    override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Intentionally a no-op: the vanilla background is not drawn.
    }

    @Composable
    override fun compose() {
        ProvideOneConfigTheme {
            LobbyRoot(lobby, this)
        }
    }

    /** Jump the lobby to a page. */
    internal fun showPage(page: org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage) = lobby.show(page)
}
