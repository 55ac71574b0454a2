/*
 * Holds the observable state and key handling for the keyboard and narrator layer of the startup
 * onboarding, which the UI reads through focus, labels and flags. attach binds the leave callback
 * and picks the initial focus on the first attach only; detach unbinds it. While attached, frame
 * runs each frame to refresh labels, speak the prompt once and announce the focus when the
 * narrator turns on. handleKey and activate turn input into focus moves, narrator cycling,
 * settings screens, reduced motion, the standard startup or leaving. finish marks the onboarding
 * done so pending turns false.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.mojang.text2speech.Narrator

import net.minecraft.class_1074
import net.minecraft.class_310
import net.minecraft.class_315
import net.minecraft.class_3419
import net.minecraft.class_4065
import net.minecraft.class_4189
import net.minecraft.class_426
import net.minecraft.class_437
import net.minecraft.class_443
import net.minecraft.class_4667
import net.minecraft.class_8032

import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.OnboardingKeys
import org.melmevik.polyplus.client.lobby.StartupOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The keyboard/narrator layer drawn over Poly Plus's replacement startup UI.
 */
internal object StartupAccessibility {
    enum class Control { Narrator, Sounds, Accessibility, Language, ReducedMotion, Standard, Skip, Continue }

    /** The focused control, kept for the whole launch across re-attaches. */
    var focus by mutableStateOf(Control.Continue)
        private set

    /**
     * Set only after handleKey consumes a key and not reset here, so focused() shows no highlight
     * until the keyboard has been used.
     */
    var keyboardUsed by mutableStateOf(false)
        private set
    var narratorLabel by mutableStateOf("")
        private set

    /** Mirrors OneConfig's reduced-motion setting. */
    var reducedMotion by mutableStateOf(ThemeConfig.reducedMotion)
        private set

    /** Forces recomposition of the selected language's labels. */
    private var languageStamp by mutableStateOf("")

    /**
     * Non-null only between attach and detach. While it is null, handleKey defers to
     * OnboardingKeys and frame does nothing.
     */
    private var leave: (() -> Unit)? = null
    /**
     * Lets attach choose the initial focus just once per launch, even though a settings screen can
     * rebuild the surface and re-attach.
     */
    private var attachedOnce = false
    /**
     * Set by finish, after which pending() returns false.
     */
    private var done = false

    /** Whether the accessibility onboarding still has to be shown. */
    fun pending() = !done && StartupOverlay.enabled() && class_310.method_1551().field_1690.field_41785

    fun attach(onLeave: () -> Unit) {
        leave = onLeave
        refreshLanguage()
        reducedMotion = ThemeConfig.reducedMotion
        // A setting can rebuild the surface, so the callback is rebound every time while the
        // initial focus is only chosen once.
        if (attachedOnce) return
        attachedOnce = true
        // Focus starts on Narrator when the narrator is available, otherwise on Continue.
        focus = if (narratorAvailable()) Control.Narrator else Control.Continue
        narratorLabel = narratorText()
        // Seeds the last narrator state so the first frame does not treat an already enabled
        // narrator as just switched on.
        narrating = narratorOn()
    }

    fun detach() { leave = null }

    /** Focusable controls in traversal order; Continue is always last. */
    fun controls() = buildList {
        // narratorSupported() returns true, so the list is always Narrator, Accessibility,
        // Language, ReducedMotion, Standard, Skip, Continue, with seven entries.
        if (narratorSupported()) add(Control.Narrator)
        if (narratorSupported()) add(Control.Accessibility)
        add(Control.Language)
        add(Control.ReducedMotion)
        add(Control.Standard)
        add(Control.Skip)
        add(Control.Continue)
    }

    fun focused(control: Control): Boolean = keyboardUsed && focus == control
    fun selected(control: Control): Boolean = control == Control.ReducedMotion && reducedMotion

    fun narratorSupported(): Boolean = true
    fun narratorAvailable(): Boolean = class_310.method_1551().method_44713().method_1791()

    /**
     * Takes the text after the last blank line of the translated title, or the whole title if it
     * has none. The result is empty until refreshLanguage has set the stamp.
     */
    fun promptText(): String = if (languageStamp.isEmpty() || !narratorSupported()) "" else Platform.i18n()
        .getUnformattedText(class_1074.method_4662("accessibility.onboarding.screen.title").substringAfterLast(PARAGRAPH))

    fun continueLabel(): String = label(Control.Continue)

    private fun continueText(): String =
        Platform.i18n().getUnformattedText(class_1074.method_4662("gui.continue"))

    /**
     * Reading languageStamp here makes Compose recompose every label when the language changes.
     * Every label is empty before the first refresh.
     */
    fun label(control: Control): String {
        if (languageStamp.isEmpty()) return ""
        return when (control) {
            Control.Narrator -> narratorLabel
            Control.Sounds -> Platform.i18n().getUnformattedText(class_1074.method_4662("options.sounds"))
            Control.Accessibility -> Platform.i18n().getUnformattedText(class_1074.method_4662("options.accessibility"))
            Control.Language -> Platform.i18n().getUnformattedText(class_1074.method_4662("options.language"))
            Control.ReducedMotion -> "Reduced motion: " + Platform.i18n()
                .getUnformattedText(class_1074.method_4662(if (reducedMotion) "options.on" else "options.off"))
            Control.Standard -> "Use Minecraft's standard startup"
            Control.Skip -> "Skip"
            Control.Continue -> continueText()
        }
    }

    fun activate(control: Control) {
        // Focus moves first, so activating a control by mouse also moves keyboard focus there.
        focus = control
        when (control) {
            Control.Narrator -> cycleNarrator()
            Control.Sounds, Control.Accessibility, Control.Language -> openSettings(control)
            Control.ReducedMotion -> toggleReducedMotion()
            Control.Standard -> useStandardStartup()
            Control.Skip, Control.Continue -> leave?.invoke()
        }
    }

    /** Keyboard navigation over the startup controls; returns whether the key was consumed. */
    fun handleKey(key: Int, modifiers: Int): Boolean {
        val exit = leave ?: return OnboardingKeys.handle(key)
        when (key) {
            // Shift is the bit 1 of modifiers. Shift+Tab steps back and Tab steps forward.
            GLFW.GLFW_KEY_TAB -> move(if ((modifiers and SHIFT_MODIFIER) != 0) -1 else 1)
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> activate(focus)
            // Escape leaves regardless of which control has focus.
            GLFW.GLFW_KEY_ESCAPE -> exit()
            GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> move(1)
            GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> move(-1)
            else -> return false
        }
        // This is reached only for handled keys, since every other key returns false above.
        keyboardUsed = true
        return true
    }

    /** Ends the startup onboarding and clears any pending narration. */
    fun finish() { done = true; class_310.method_1551().field_1690.method_61127(); Narrator.getNarrator().clear() }

    /** Per-frame update of the language, narrator label and prompt while attached. */
    fun frame() {
        leave ?: return
        refreshLanguage()
        narratorLabel = narratorText()
        speakPrompt()
        // Announce the focused control once the narrator has just been switched on.
        val on = narratorOn()
        // Speaks only on an off-to-on change of the narrator, and not when focus is on Narrator
        // itself.
        if (on && !narrating && focus != Control.Narrator) {
            A11y.say(buttonNarration(label(focus)))
        }
        narrating = on
    }

    private fun refreshLanguage() {
        val current = class_1074.method_4662("options.language")
        // The translation of "options.language" changes with the language, so a new value marks a
        // language switch.
        if (current == languageStamp) return
        languageStamp = current
    }

    private fun move(by: Int) {
        val visible = controls().filterNot { it == Control.Narrator && !narratorAvailable() }
        // mod keeps the index non-negative, so focus wraps around. With seven visible controls, +1
        // from Continue at index 6 gives 7 mod 7 = 0 (Narrator), and -1 from index 0 gives 6
        // (Continue).
        focus = visible[(visible.indexOf(focus) + by).mod(visible.size)]
        announce(buttonNarration(label(focus)))
    }

    private fun openSettings(control: Control) {
        // Does nothing when no screen is open. Otherwise the current screen becomes the parent of
        // the settings screen.
        val parent: class_437 = ClientPlatform.currentScreen() ?: return
        val client = class_310.method_1551()
        // Pending speech is cleared before the screen changes.
        Narrator.getNarrator().clear()
        val screen: class_4667 = when (control) {
            Control.Sounds -> class_443(parent, client.field_1690)
            Control.Accessibility -> class_4189(parent, client.field_1690)
            else -> class_426(parent, client.field_1690, client.method_1526())
        }
        ClientPlatform.setScreen(screen)
    }

    private fun toggleReducedMotion() {
        reducedMotion = !reducedMotion
        // Persist through the theme's config tree when it is available; otherwise only set the live flag.
        val config: ThemeConfig? = ThemeConfig.INSTANCE
        val prop = config?.tree?.getProp("reducedMotion")
        // When the config tree and its reducedMotion property both exist, the value is set there
        // and saved. Otherwise only the live ThemeConfig flag changes.
        if (config != null && prop != null) { prop.setAs(reducedMotion); config.save() } else ThemeConfig.reducedMotion = reducedMotion
        announce(buttonNarration(label(Control.ReducedMotion)))
    }

    private fun useStandardStartup() {
        // The branded startup is turned off and saved before leaving. The new screen's callback
        // restores the screen that was open before it.
        PolyPlusConfig.setBrandedStartup(false)
        PolyPlusConfig.save()
        Narrator.getNarrator().clear()
        val parent = ClientPlatform.currentScreen()
        ClientPlatform.setScreen(class_8032(
            class_310.method_1551().field_1690,
        ) { ClientPlatform.setScreen(parent) })
    }

    private fun narratorText(): String {
        val client = class_310.method_1551()
        // The value is the narrator option's text when the narrator is available, else the "not
        // available" string. It is then formatted through "options.generic_value" with the option
        // name.
        val value = if (client.method_44713().method_1791())
            client.field_1690.method_42476().method_41753().method_18511().string
        else
            class_1074.method_4662("options.narrator.notavailable")
        return class_1074.method_4662("options.generic_value", class_1074.method_4662("options.narrator"), value)
    }

    /**
     * True whenever the narrator option differs from class_4065.field_18176.
     */
    private fun narratorOn(): Boolean = class_310.method_1551().field_1690.method_42476().method_41753() != class_4065.field_18176

    private fun cycleNarrator() {
        if (!narratorAvailable()) return
        val options: class_315 = class_310.method_1551().field_1690
        // Sets the option from the current one's id plus one, calls method_1640 on the options,
        // then refreshes the label.
        options.method_42476().method_41748(class_4065.method_18510(options.method_42476().method_41753().method_18509() + 1))
        options.method_1640()
        narratorLabel = narratorText()
    }

    private fun buttonNarration(text: String): String =
        class_1074.method_4662("narration.button", text)

    private fun announce(text: String) = A11y.say(text, interrupt = true)

    /**
     * Counts frame calls toward PROMPT_FRAMES and stops counting once it reaches that value.
     */
    private var promptFrames = 0
    private var promptSpoken = false
    /**
     * The narrator state seen on the previous frame, used by frame to detect a switch-on.
     */
    private var narrating = false

    /** Speaks the onboarding prompt once, after [PROMPT_FRAMES] frames have passed. */
    private fun speakPrompt() {
        // While the narrator is unavailable or the prompt is not allowed, nothing is counted or
        // spoken.
        if (promptSpoken || !narratorAvailable() || !StartupOverlay.promptAllowed()) return
        // The first 40 calls only count up to 40. From the 41st call on, the prompt is spoken once
        // method_1569() returns true, and it is retried on later frames until then.
        if (promptFrames < PROMPT_FRAMES) {
            promptFrames++
            return
        }
        if (!class_310.method_1551().method_1569()) return
        say(class_1074.method_4662("accessibility.onboarding.screen.narrator"), interrupt = true)
        promptSpoken = true
    }

    /**
     * JvmStatic exposes this as a static method to Java callers.
     */
    @JvmStatic
    fun replacesVanilla(): Boolean = StartupOverlay.enabled() && MainMenuReplacement.enabled() && !StartupOverlay.quickPlaying()

    private fun say(text: String, interrupt: Boolean) {
        // Passes the interrupt flag and a value read from the options for class_3419.field_15246.
        Narrator.getNarrator().say(
            text, interrupt, class_310.method_1551().field_1690.method_71978(class_3419.field_15246),
        )
    }

}

private const val VANILLA_SOUND_BUTTON = false

/**
 * Bit tested in modifiers by handleKey to reverse Tab.
 */
private const val SHIFT_MODIFIER = 1

/** Frames to wait before speaking the onboarding prompt. */
private const val PROMPT_FRAMES = 40

/**
 * promptText keeps only the text after the last occurrence of this separator.
 */
private const val PARAGRAPH = "\n\n"
