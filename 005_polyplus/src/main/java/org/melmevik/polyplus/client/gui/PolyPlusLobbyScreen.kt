/*
 * Hosts the lobby shell in a OneConfig Compose screen and ties the shell to the screen's
 * lifecycle: it is opened at setup, ticked each tick and closed on removal. Key and mouse input
 * pass through a fixed priority chain: the open emote wheel, the wheel's bind, the setup handlers,
 * intro skipping, hidden-UI handling, OneConfig's bind, Escape and Enter, and finally the
 * superclass. The keyNavigated flag decides whether Enter opens social or is left to the focused
 * element. Each frame the scene is started and the feed is pulled before the Compose content draws
 * and pushed after it.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import net.minecraft.class_332
import java.nio.file.Path
import org.lwjgl.glfw.GLFW
import org.melmevik.compose.host.controller.ControllerGuide
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.design.ui.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.oneconfig.internal.OneConfigConfig
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyRoot
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility
import org.melmevik.polyplus.client.gui.screens.packs.PackDrops
import org.melmevik.polyplus.client.lobby.LobbyAntics
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.StartupOverlay

/**
 * The lobby screen: hosts the [LobbyShell] and routes input between the emote wheel, the startup flow
 * and the lobby pages.
 */
class PolyPlusLobbyScreen(firstPage: LobbyPage) : OneConfigComposeScreen(parent = null) {
    constructor() : this(LobbyPage.Home)

    /** The lobby state, opened, ticked and closed along with this screen. */
    internal val lobby: LobbyShell = LobbyShell(this, firstPage)

    /**
     * True after a navigation key or controller input and false again after a mouse click; read
     * when Enter arrives.
     */
    private var keyNavigated = false

    /** Escape is handled by the lobby itself rather than closing the screen. */
    override fun getCloseOnEscape(): Boolean = false

    /** No backdrop blur behind the lobby. */
    override val blurBackground: Boolean get() = false

    /** No dim behind the lobby. */
    override val dimBackground: Boolean get() = false

    /** Controller hints sit at the bottom centre. */
    override val controllerGuide: ControllerGuide get() = ControllerGuide.BottomCenter

    /**
     * Opens the lobby shell before the superclass setup; the close below mirrors it before
     * teardown.
     */
    override fun method_25426() {
        lobby.open()
        super.method_25426()
    }

    /**
     * Dropped files go to [PackDrops] first; anything it does not take falls through to the default handling.
     */
    override fun method_29638(files: List<Path>): Unit {
        if (PackDrops.drop(files)) return
        super.method_29638(files)
    }

    override fun method_25432() {
        lobby.close()
        super.method_25432()
    }

    /**
     * The superclass ticks first; if the scene cannot run, control goes back to the vanilla menu
     * and the lobby is not ticked on that pass.
     */
    override fun method_25393() {
        super.method_25393()
        if (LobbyScene.cannotRun()) MainMenuReplacement.fallBackToVanilla()
        else lobby.tick()
    }

    override fun handleMouseClicked(button: Int): Boolean {
        if (WheelOverlay.isOpenOverLobby()) {
            WheelOverlay.consumeButton(button, true)
            return true
        }
        // When the wheel may take input and its bind includes this mouse button, the click is
        // consumed here and goes no further.
        if (emoteWheelReady() && EmoteWheelKeybind.claimsButton(button)) return true

        keyNavigated = false
        // The click is consumed while the startup overlay is up; otherwise it is consumed only if
        // lobby.skipIntro() returns true.
        return StartupOverlay.active || lobby.skipIntro()
    }

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        if (WheelOverlay.isOpenOverLobby()) {
            // While the wheel is open, Escape closes it, wheel keys are left unconsumed and every other
            // key is swallowed
            if (key == GLFW.GLFW_KEY_ESCAPE) WheelOverlay.consumeEscape()
            return key !in wheelKeys
        }
        if (emoteWheelReady() && EmoteWheelKeybind.claimsKey(key, modifiers)) {
            return true
        }

        // Controller input counts as navigation even for keys outside navigationKeys.
        if (key in navigationKeys || Controllers.isDispatching()) {
            keyNavigated = true
        }
        // Every key that gets past the wheel reaches LobbyAntics, along with whether the lobby is
        // calm, before any handler below can consume it.
        LobbyAntics.key(key, lobby.calm())

        // The setup handlers run before intro skipping and the hide-UI toggle, so accessibility
        // keys and onboarding capture win during setup.
        if (lobby.setup && StartupAccessibility.handleKey(key, modifiers)) return true
        if (lobby.setup && OnboardingKeyCapture.capture(key)) return true
        if (lobby.skipIntro()) return true

        // While the UI is hidden, Escape or the hide-UI key brings it back and every other key is swallowed
        if (lobby.uiHidden) {
            if (key == GLFW.GLFW_KEY_ESCAPE || lobby.hidesUi(key)) lobby.showUi()
            return true
        }
        // The hide-UI key hides the UI only when the lobby allows it; otherwise the key falls
        // through to the handlers below.
        if (lobby.hidesUi(key) && lobby.canHideUi()) {
            lobby.hideUi()
            return true
        }

        // OneConfig's own bind opens its settings pane, except during setup or while typing
        if (!lobby.setup && !TextInputFocus.isTyping() && opensOneConfig(key, modifiers)) {
            PolyPlusOneConfigIntegration.openSettingsReturning()
            return true
        }

        if (key == GLFW.GLFW_KEY_ESCAPE && lobby.escape()) return true

        val enter = key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
        // Enter is keyboard-only when no controller is dispatching and either the last input was a
        // click or no lobby element has keyboard focus. For example, Tab then Enter on a focused
        // element leaves Enter to that element, while a click then Enter tries openSocial.
        val keyboardOnly = !Controllers.isDispatching() && (!keyNavigated || !LobbyA11y.keyboardFocused())
        // During a tour Enter always tries openSocial; the key is consumed only when that call
        // returns true.
        if (enter && (lobby.tour != null || keyboardOnly) && lobby.openSocial()) return true

        return super.handleKeyPressed(key, modifiers)
    }

    override fun method_25394(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float): Unit {
        LobbyScene.start()

        // Paint a plain backdrop only when the scene is not drawing
        if (!LobbyScene.showing()) ctx.method_25294(0, 0, field_22789, field_22790, 0xFF11171C.toInt())
        // The feed brackets the superclass draw: it is pulled before the content draws and pushed
        // after it.
        lobby.feed.pull()
        super.method_25394(ctx, mouseX, mouseY, tickDelta)
        lobby.feed.push()
        // The accessibility and startup overlay frame work runs after the content has drawn this
        // frame.
        StartupAccessibility.frame()
        LobbyA11y.frame()
        StartupOverlay.screenFrame(client, ctx)
    }

    /**
     * Background drawing is empty, so the backdrop comes only from the scene or the plain fill in
     * the render method.
     */
    override fun method_25420(ctx: class_332, mouseX: Int, mouseY: Int, tickDelta: Float): Unit = Unit

    @Composable
    fun Content() {
        // Popup sounds stay off for the lobby's own chrome
        ProvidePopupSounds(false) {
            LobbyRoot(lobby, this)
        }
        // Drawn after the shell so the wheel sits on top of it
        WheelOverlay.LobbyLayer()
    }

    /** Switches the lobby to [page]. */
    internal fun showPage(page: LobbyPage): Unit = lobby.show(page)

    /** Whether the emote wheel may take input: the scene is showing, past its intro and the startup
     *  overlay, on an unfrosted page, and calm. */
    internal fun emoteWheelReady(): Boolean =
        LobbyScene.showing() && !LobbyScene.introPlaying() && !StartupOverlay.active && !lobby.page.frosted && lobby.calm()

    /** Whether [key], held with [modifiers], completes OneConfig's own bind. Binds that include mouse
     *  buttons never open from a key press. */
    private fun opensOneConfig(key: Int, modifiers: Int): Boolean {
        val bind = OneConfigConfig.oneConfigKeybind
        // A bind with no key codes never opens. Otherwise the test sees the held keys plus this
        // key and an empty mouse set.
        val keys = bind.keyCodes ?: return false
        if (key !in keys) return false
        if (bind.mouseBtns?.isNotEmpty() == true) return false
        // Modifiers are masked before the byte conversion, so shift with caps lock on (0x01 |
        // 0x10) tests as plain shift, 0x01.
        return bind.test(
            KeybindManager.getHeldKeys() + key,
            emptySet(),
            (modifiers and MODIFIER_MASK).toByte(),
        )
    }

    private companion object {
        /** GLFW's shift, control, alt and super modifier bits. */
        const val MODIFIER_MASK = GLFW.GLFW_MOD_SHIFT or GLFW.GLFW_MOD_CONTROL or GLFW.GLFW_MOD_ALT or GLFW.GLFW_MOD_SUPER

        /**
         * Keys whose press marks input as keyboard navigation; they also form the first part of
         * wheelKeys.
         */
        val navigationKeys = intArrayOf(
            GLFW.GLFW_KEY_TAB,
            GLFW.GLFW_KEY_UP,
            GLFW.GLFW_KEY_DOWN,
            GLFW.GLFW_KEY_LEFT,
            GLFW.GLFW_KEY_RIGHT,
        )

        /** Keys left to the emote wheel while it is open: navigation, confirm, space and the digit rows. */
        val wheelKeys = navigationKeys + intArrayOf(
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE,
            GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4,
            GLFW.GLFW_KEY_5, GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7, GLFW.GLFW_KEY_8, GLFW.GLFW_KEY_9,
            GLFW.GLFW_KEY_KP_0, GLFW.GLFW_KEY_KP_1, GLFW.GLFW_KEY_KP_2, GLFW.GLFW_KEY_KP_3,
            GLFW.GLFW_KEY_KP_4, GLFW.GLFW_KEY_KP_5, GLFW.GLFW_KEY_KP_6, GLFW.GLFW_KEY_KP_7,
            GLFW.GLFW_KEY_KP_8, GLFW.GLFW_KEY_KP_9,
        )
    }
}
