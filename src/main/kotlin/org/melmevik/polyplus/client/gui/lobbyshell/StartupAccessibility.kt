/*
 * Runs a keyboard-navigable accessibility intro shown at startup before the main menu. It exposes
 * Compose state for focus, labels and the reduced-motion flag, and it speaks the related
 * narration. A host calls attach with a leave callback, then frame on each render, routes key
 * presses through handleKey and calls detach when the intro is hidden. While no callback is
 * attached, keys go to OnboardingKeys and frame does nothing. Controls either change settings in
 * place, open vanilla option screens whose parent is the current screen, or invoke the leave
 * callback.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mojang.text2speech.Narrator
import net.minecraft.client.Minecraft
import net.minecraft.client.NarratorStatus
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen
import net.minecraft.client.gui.screens.options.LanguageSelectScreen
import net.minecraft.client.gui.screens.options.SoundOptionsScreen
import net.minecraft.client.resources.language.I18n
import net.minecraft.sounds.SoundSource
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.OnboardingKeys
import org.melmevik.polyplus.client.lobby.StartupOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Narration and focus for the startup accessibility intro before the main menu. */
object StartupAccessibility {
    var focus by mutableStateOf(Control.Continue)
        private set
    /**
     * Set on the first handled key, so the focus highlight from focused only appears once the
     * keyboard has been used.
     */
    var keyboardUsed by mutableStateOf(false)
        private set
    var narratorLabel by mutableStateOf("")
        private set
    var reducedMotion by mutableStateOf(ThemeConfig.reducedMotion)
        private set

    /**
     * Holds the translated language label and stays empty until the first refresh, so label and
     * promptText return empty strings until attach runs; as Compose state, a change in language
     * makes readers recompose.
     */
    private var languageStamp by mutableStateOf("")
    private var leave: (() -> Unit)? = null
    /**
     * Initial focus and the narrator snapshot are taken only on the first attach, so reattaching
     * after a settings screen keeps the user's focus.
     */
    private var attachedOnce = false
    private var done = false
    private var promptFrames = 0
    private var promptSpoken = false
    /**
     * Narrator-on state seen last frame, used by frame to detect an off-to-on switch.
     */
    private var narrating = false

    /**
     * The list order is the cycling order used by move.
     */
    fun controls(): List<Control> = buildList {
        if (narratorSupported()) add(Control.Narrator); add(Control.Sounds)
        if (narratorSupported()) add(Control.Accessibility)
        add(Control.Language); add(Control.ReducedMotion); add(Control.Standard); add(Control.Skip); add(Control.Continue)
    }

    /**
     * True until finish runs, and only while the overlay is enabled and the vanilla options still
     * request accessibility onboarding.
     */
    fun pending() = !done && StartupOverlay.enabled() && Minecraft.getInstance().options.onboardAccessibility

    @JvmStatic
    fun replacesVanilla() = StartupOverlay.enabled() && MainMenuReplacement.enabled() && !StartupOverlay.quickPlaying()

    fun attach(onLeave: () -> Unit) {
        leave = onLeave
        refreshLanguage()
        reducedMotion = ThemeConfig.reducedMotion
        if (attachedOnce) return
        attachedOnce = true
        focus = if (narratorAvailable()) Control.Narrator else Control.Continue
        narratorLabel = narratorText()
        // Seeding this with the current state stops frame from announcing the focus on the first
        // frame when the narrator is already on.
        narrating = narratorOn()
    }

    fun detach() { leave = null }
    fun focused(control: Control) = keyboardUsed && focus == control
    fun selected(control: Control) = control == Control.ReducedMotion && reducedMotion
    fun narratorSupported() = VANILLA_SOUND_BUTTON
    fun narratorAvailable() = Minecraft.getInstance().narrator.isActive()
    fun promptText(): String {
        if (languageStamp.isEmpty() || !narratorSupported()) return ""
        // Keeps only the text after the last blank-line break of the onboarding title; with no
        // break, substringAfterLast returns the whole title.
        return Platform.i18n().getUnformattedText(I18n.get("accessibility.onboarding.screen.title").substringAfterLast(PARAGRAPH))
    }
    fun continueLabel() = label(Control.Continue)
    private fun continueText() = Platform.i18n().getUnformattedText(I18n.get("gui.continue"))

    fun label(control: Control): String {
        if (languageStamp.isEmpty()) return ""
        return when (control) {
            Control.Narrator -> narratorLabel
            Control.Sounds -> Platform.i18n().getUnformattedText(I18n.get("options.sounds"))
            Control.Accessibility -> Platform.i18n().getUnformattedText(I18n.get("options.accessibility"))
            Control.Language -> Platform.i18n().getUnformattedText(I18n.get("options.language"))
            Control.ReducedMotion -> "Reduced motion: ${Platform.i18n().getUnformattedText(I18n.get(if (reducedMotion) "options.on" else "options.off"))}"
            Control.Standard -> "Use Minecraft's standard startup"
            Control.Skip -> "Skip"
            Control.Continue -> continueText()
        }
    }

    /**
     * Focus is moved first, so a mouse activation also places keyboard focus on that control.
     */
    fun activate(control: Control) {
        focus = control
        when (control) {
            Control.Narrator -> cycleNarrator()
            Control.Sounds, Control.Accessibility, Control.Language -> openSettings(control)
            Control.ReducedMotion -> toggleReducedMotion()
            Control.Standard -> useStandardStartup()
            Control.Skip, Control.Continue -> leave?.invoke()
        }
    }

    fun handleKey(key: Int, modifiers: Int): Boolean {
        // With no leave callback, OnboardingKeys decides the result; otherwise unhandled keys
        // return false without marking keyboard use.
        val exit = leave ?: return OnboardingKeys.handle(key)
        when (key) {
            GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> move(1)
            GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> move(-1)
            // Bit 0 of the GLFW modifier mask is Shift, so Shift+Tab moves backwards.
            GLFW.GLFW_KEY_TAB -> move(if (modifiers and SHIFT_MODIFIER != 0) -1 else 1)
            GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> activate(focus)
            GLFW.GLFW_KEY_ESCAPE -> exit.invoke()
            else -> return false
        }
        keyboardUsed = true
        return true
    }

    fun finish() {
        done = true
        Minecraft.getInstance().options.onboardingAccessibilityFinished()
        // Clears queued speech so onboarding narration does not carry over after the intro ends.
        Narrator.getNarrator().clear()
    }

    fun frame() {
        if (leave == null) return
        refreshLanguage()
        // Rebuilt every frame because the narrator option can change outside this object.
        narratorLabel = narratorText()
        speakPrompt()
        val on = narratorOn()
        // Speaks the focused control once when the narrator turns on, except on the Narrator
        // button, whose own label already reflects the change.
        if (on && !narrating && focus != Control.Narrator) A11y.say(buttonNarration(label(focus)))
        narrating = on
    }

    private fun refreshLanguage() {
        val stamp = I18n.get("options.language")
        if (stamp != languageStamp) languageStamp = stamp
    }

    private fun move(by: Int) {
        // Hides Narrator when it is unavailable; mod keeps the index non-negative, e.g. with all
        // eight shown, moving forward from Continue gives (7+1).mod(8)=0, which is Narrator, and
        // if focus is absent from the list, indexOf gives -1 and moving back gives (-2).mod(7)=5,
        // which is Skip.
        val shown = controls().filter { it != Control.Narrator || narratorAvailable() }
        focus = shown[(shown.indexOf(focus) + by).mod(shown.size)]
        announce(buttonNarration(label(focus)))
    }

    private fun openSettings(control: Control) {
        // Does nothing when no screen is current; the current screen becomes the parent so closing
        // the settings returns here.
        val parent = ClientPlatform.currentScreen() ?: return
        val mc = Minecraft.getInstance()
        Narrator.getNarrator().clear()
        ClientPlatform.setScreen(when (control) {
            Control.Sounds -> SoundOptionsScreen(parent, mc.options)
            Control.Accessibility -> AccessibilityOptionsScreen(parent, mc.options)
            else -> LanguageSelectScreen(parent, mc.options, mc.languageManager)
        })
    }

    private fun toggleReducedMotion() {
        reducedMotion = !reducedMotion
        val config = ThemeConfig
        // Persists through the config tree property and saves when it is found; otherwise only the
        // in-memory field changes.
        val property = config?.tree?.getProp("reducedMotion")
        if (config != null && property != null) {
            property.setAs(reducedMotion)
            config.save()
        } else {
            ThemeConfig.reducedMotion = reducedMotion
        }
        announce(buttonNarration(label(Control.ReducedMotion)))
    }

    private fun useStandardStartup() {
        // Turns off the branded startup persistently, then opens the vanilla onboarding screen,
        // whose close callback restores the screen that was current.
        PolyPlusConfig.brandedStartup = false
        PolyPlusConfig.save()
        Narrator.getNarrator().clear()
        val parent = ClientPlatform.currentScreen()
        ClientPlatform.setScreen(AccessibilityOnboardingScreen(Minecraft.getInstance().options) { ClientPlatform.setScreen(parent) })
    }

    private fun narratorText(): String {
        val mc = Minecraft.getInstance()
        // Shows the current narrator status name when the narrator is active, or the not-available
        // text otherwise.
        val state = if (mc.narrator.isActive()) {
            (mc.options.narrator().get() as NarratorStatus).getName().string
        } else I18n.get("options.narrator.notavailable")
        return I18n.get("options.generic_value", I18n.get("options.narrator"), state)
    }

    private fun narratorOn() = Minecraft.getInstance().options.narrator().get() != NarratorStatus.OFF

    private fun cycleNarrator() {
        if (!narratorAvailable()) return
        val options = Minecraft.getInstance().options
        // Advances to the status whose id is one higher and saves the options so the choice
        // persists.
        options.narrator().set(NarratorStatus.byId((options.narrator().get() as NarratorStatus).getId() + 1))
        options.save()
        narratorLabel = narratorText()
    }

    private fun buttonNarration(label: String) = I18n.get("narration.button", label)
    /**
     * Passes true so the announcement interrupts current speech.
     */
    private fun announce(text: String) = A11y.say(text, true)

    private fun speakPrompt() {
        if (promptSpoken || !narratorAvailable() || !StartupOverlay.promptAllowed()) return
        // Waits 40 frame calls, counted only while the narrator is available and the prompt is
        // allowed, then waits for window focus, and speaks once.
        if (promptFrames < PROMPT_FRAMES) {
            promptFrames++
            return
        }
        if (!Minecraft.getInstance().isWindowActive) return
        say(I18n.get("accessibility.onboarding.screen.narrator"), true)
        promptSpoken = true
    }

    private fun say(text: String, interrupt: Boolean) {
        // Speaks at the final VOICE sound-source volume.
        Narrator.getNarrator().say(text, interrupt, Minecraft.getInstance().options.getFinalSoundSourceVolume(SoundSource.VOICE))
    }

    /**
     * The when in label is an expression and must cover every constant, so a new constant also
     * needs a label branch.
     */
    enum class Control { Narrator, Sounds, Accessibility, Language, ReducedMotion, Standard, Skip, Continue }
}

private const val VANILLA_SOUND_BUTTON = true
private const val SHIFT_MODIFIER = 1 shl 0
private const val PROMPT_FRAMES = 40
private const val PARAGRAPH = "\n\n"
