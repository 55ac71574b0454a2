package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.oneconfig.internal.OneConfigConfig
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyRoot
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility
import org.melmevik.polyplus.client.lobby.LobbyAntics
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.StartupOverlay
import net.minecraft.unmapped.C_85740840

/**
 * The PolyPlus main menu: the startup overlay, onboarding and the lobby, all composed
 * inside [LobbyRoot].
 *
 * While the startup overlay is up it swallows clicks; a click or key may skip the intro
 * ([LobbyShell.skipIntro]); otherwise input reaches the lobby.
 */
class PolyPlusLobbyScreen(firstPage: LobbyPage = LobbyPage.Home) : OneConfigComposeScreen(parent = null) {

    internal val lobby = LobbyShell(this, firstPage)
    /**
     * Set by a Tab or arrow key press and cleared by a click; see the Enter handling in
     * [handleKeyPressed].
     */
    private var keyNavigated = false

    /**
     * Escape is not left to the base screen; handleKeyPressed claims it and routes it through
     * lobby.escape().
     */
    override val closeOnEscape: Boolean get() = false

    override val blurBackground: Boolean get() = false

    override val dimBackground: Boolean get() = false

    override fun m_41805697() {
        // The shell opens before the base screen's own handling, and m_47002234 closes it before
        // the base screen's handling too.
        lobby.open()
        super.m_41805697()
    }

    override fun m_47002234() {
        lobby.close()
        super.m_47002234()
    }

    override fun m_53520780() {
        super.m_53520780()
        // When the lobby scene cannot run, drop back to the vanilla menu.
        if (LobbyScene.cannotRun()) MainMenuReplacement.fallBackToVanilla() else lobby.tick()
    }

    /**
     * A click is swallowed while the startup overlay is up, or when it skips the intro.
     */
    override fun handleMouseClicked(button: Int): Boolean {
        // A click clears the flag even when it is swallowed, so after any click Enter opens the
        // social view again whatever has keyboard focus.
        keyNavigated = false
        return StartupOverlay.active || lobby.skipIntro()
    }

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // Record a keyboard cursor move before anything is routed.
        if (key in navigationKeys) keyNavigated = true

        // This runs before any routing can return, so LobbyAntics sees every key, including ones
        // claimed below.
        LobbyAntics.key(key, lobby.calm())

        // During setup, flow keys first, then the keys the current slide captures.
        if (lobby.setup && StartupAccessibility.handleKey(key, modifiers)) return true

        if (lobby.setup && OnboardingKeyCapture.capture(key)) return true

        // Any key may skip the intro; a key that does is claimed.
        if (lobby.skipIntro()) return true

        // Outside setup and text input, OneConfig's keybind opens the settings screen.
        if (!lobby.setup && !TextInputFocus.isTyping() && opensOneConfig(key, modifiers)) {
            PolyPlusOneConfigIntegration.openSettingsReturning()
            return true
        }

        // Escape steps back through the lobby and is always swallowed.
        if (key == 41) {
            return if (lobby.escape()) true else true
        }

        // Enter or keypad Enter opens the social view, unless a keyboard move has left
        // focus on a lobby control outside a tour.
        val enter = key == 40 || key == 88
        // After Tab, with no tour and a control focused, Enter falls through to the base screen.
        // During a tour Enter always tries openSocial. If openSocial returns false, the key still
        // falls through.
        if (enter && (lobby.tour != null || !keyNavigated || !LobbyA11y.keyboardFocused()) && lobby.openSocial()) return true
        return super.handleKeyPressed(key, modifiers)
    }

    // The dark backdrop is not drawn while the loading scene is showing.
    override fun m_93956703(mouseX: Int, mouseY: Int, tickDelta: Float) {
        // start() is called on every frame, before showing() is checked.
        LobbyScene.start()
        if (!LobbyScene.showing()) {
            // 0xFF11171C is too large for Int, so it is a Long; toInt() keeps its low 32 bits,
            // giving an opaque ARGB fill over the whole screen.
            C_85740840.m_57734177(
                0, 0, this.f_05230747, this.f_07021018,
                0xFF11171C.toInt(),
            )
        }
        // pull and push bracket the base screen's draw.
        lobby.feed.pull()
        super.m_93956703(mouseX, mouseY, tickDelta)
        lobby.feed.push()
        StartupAccessibility.frame()
        LobbyA11y.frame()
        StartupOverlay.legacyFrame()
    }

    /**
     * True when [key] completes OneConfig's keybind together with the held keys and the
     * low modifier bits of [modifiers].
     */
    private fun opensOneConfig(key: Int, modifiers: Int): Boolean {
        val bind = OneConfigConfig.oneConfigKeybind
        // Keyboard-only bindings: one with a mouse-button part never opens settings from here.
        if (bind.keyCodes?.contains(key) != true) return false
        if (!bind.mouseBtns.isNullOrEmpty()) return false
        // Only the low four modifier bits are passed; for example, 0x13 becomes 0x03, which always
        // fits in a byte.
        return bind.test(KeybindManager.heldKeys + key, emptySet(), (modifiers and MODIFIER_MASK).toByte())
    }

    @Composable
    override fun Content() {
        ProvidePopupSounds(enabled = false) {
            LobbyRoot(lobby, this@PolyPlusLobbyScreen)
        }
    }

    private companion object {
        const val MODIFIER_MASK = 0x0F

        /**
         * Keys that count as a keyboard cursor move: Tab and the arrow keys. Escape is
         * not among them.
         */
        val navigationKeys = intArrayOf(
            43, // Tab
            82, // Up
            81, // Down
            80, // Left
            79, // Right
        )
    }

    internal fun showPage(page: LobbyPage) {
        lobby.show(page)
    }
}
