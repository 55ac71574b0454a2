package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import java.nio.file.Path
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.ui.v1.components.ProvidePopupSounds
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.oneconfig.internal.OneConfigConfig
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyPage
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyRoot
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyShell
import org.melmevik.polyplus.client.gui.lobbyshell.StartupAccessibility
import org.melmevik.polyplus.client.gui.screens.packs.PackDrops
import org.melmevik.polyplus.client.lobby.LobbyAntics
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.StartupOverlay

/**
 * The lobby screen. It draws no blur, dim or vanilla background of its own; the lobby
 * scene and the composed shell paint the whole frame.
 */
class PolyPlusLobbyScreen(
    firstPage: LobbyPage,
) : OneConfigComposeScreen() {
    /** The shell's page, modal and feed state for this screen's lifetime. */
    internal val lobby = LobbyShell(this, firstPage)

    /**
     * Opens on the Home page.
     */
    constructor() : this(LobbyPage.Home)

    // Escape is routed through the shell instead.
    override val closeOnEscape: Boolean
        get() = false

    override val blurBackground: Boolean
        get() = false

    override val dimBackground: Boolean
        get() = false

    override fun init() {
        // The shell is opened before the base class initialises the screen.
        lobby.open()
        super.init()
    }

    // Dropped resource packs are installed; anything else goes to the default handling.
    override fun onFilesDrop(files: List<Path>) {
        if (!PackDrops.drop(files)) super.onFilesDrop(files)
    }

    override fun removed() {
        // The shell is closed before the base class tears the screen down.
        lobby.close()
        super.removed()
    }

    override fun tick() {
        super.tick()
        // When the lobby scene cannot run, hand back to the vanilla menu.
        if (LobbyScene.cannotRun()) MainMenuReplacement.fallBackToVanilla() else lobby.tick()
    }

    override fun handleMouseClicked(button: Int): Boolean {
        // A click returns the user to the pointer, so Enter stops following keyboard focus.
        keyNavigated = false
        // Clicks are consumed while the startup overlay is up or when they skip the intro.
        return StartupOverlay.active || lobby.skipIntro()
    }

    /**
     * Set by a focus-moving key, cleared by a click. While set, Enter activates the focused
     * element instead of opening the social overlay.
     */
    private var keyNavigated = false

    override fun handleKeyPressed(key: Int, modifiers: Int): Boolean {
        // Set before any early return, so navigation keys that a later handler consumes still
        // count.
        if (key in navigationKeys) keyNavigated = true
        // Sees every key, including ones consumed below.
        LobbyAntics.key(key, lobby.calm())
        // During setup, the onboarding handlers see every key first.
        if (lobby.setup && StartupAccessibility.handleKey(key, modifiers)) return true
        if (lobby.setup && OnboardingKeyCapture.capture(key)) return true
        // Any key skips the intro.
        if (lobby.skipIntro()) return true
        // The OneConfig bind is ignored during setup and while a text field has input focus.
        if (!lobby.setup && !TextInputFocus.isTyping && opensOneConfig(key, modifiers)) {
            PolyPlusOneConfigIntegration.openSettingsReturning()
            return true
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && lobby.escape()) return true
        // Enter and numpad-Enter open the social overlay, unless keyboard navigation has
        // focused an element (and no tour is running).
        val enter = key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
        // A running tour always lets Enter open the social overlay; otherwise Enter does so only
        // when input is pointer-driven or nothing holds keyboard focus.
        if (enter && (lobby.tour != null || !keyNavigated || !LobbyA11y.keyboardFocused())) {
            if (lobby.openSocial()) return true
        }
        return super.handleKeyPressed(key, modifiers)
    }

    override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Called every frame, before the showing check.
        LobbyScene.start()
        // Solid fill when the scene is not showing.
        if (!LobbyScene.showing()) ctx.fill(0, 0, width, height, 0xFF11171C.toInt())
        // Pull feed state before the composition's pass and push it after.
        lobby.feed.pull()
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)
        lobby.feed.push()
        StartupAccessibility.frame()
        LobbyA11y.frame()
        // Drawn last, over the composition.
        StartupOverlay.screenFrame(this.client, ctx)
    }

    // Intentionally empty: no vanilla background.
    override fun extractBackground(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
    }

    @Composable
    override fun Content() {
        ProvidePopupSounds(false) { LobbyRoot(lobby, this) }
        WheelOverlay.LobbyLayer()
    }

    /** Switches the lobby to [page]. */
    internal fun showPage(page: LobbyPage) {
        lobby.show(page)
    }

    /** Whether the emote wheel may take input: the scene is showing, past its intro and the startup
     *  overlay, on an unfrosted page, and calm. */
    internal fun emoteWheelReady(): Boolean =
        LobbyScene.showing() && !LobbyScene.introPlaying() && !StartupOverlay.active && !lobby.page.frosted && lobby.calm()

    /**
     * Whether [key] completes OneConfig's open keybind with the currently held keys. Binds
     * that include a mouse button never match here.
     */
    private fun opensOneConfig(key: Int, modifiers: Int): Boolean {
        val bind = OneConfigConfig.oneConfigKeybind
        // With no key codes configured the bind never matches.
        val configured = bind.keyCodes ?: return false
        if (key !in configured) return false
        if (bind.mouseBtns?.isNotEmpty() == true) return false
        // The pressed key is added to the held set. Only the four modifier bits pass:
        // Shift|Control gives 0x1|0x2 = 3, while Caps Lock (0x10) and Num Lock (0x20) are dropped.
        return bind.test(KeybindManager.heldKeys + key, emptySet(), (modifiers and MODIFIER_MASK).toByte())
    }

    private companion object {
        /** The GLFW modifier bits passed on to the keybind test. */
        const val MODIFIER_MASK = GLFW.GLFW_MOD_SHIFT or GLFW.GLFW_MOD_CONTROL or
            GLFW.GLFW_MOD_ALT or GLFW.GLFW_MOD_SUPER

        /** Focus-moving keys. */
        val navigationKeys = intArrayOf(
            GLFW.GLFW_KEY_TAB, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN,
            GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT,
        )
    }
}
