/*
 * Runs the keyboard-driven onboarding controls of a startup screen that takes the place of the
 * vanilla menu, keeping focus, labels and the reduced-motion flag in Compose state so the UI
 * recomposes when they change. The owning screen calls attach with its exit callback, then frame
 * each frame while shown, handleKey for key input and activate for clicks, and detach when it goes
 * away. Each activation either leaves through that callback, opens a settings screen, toggles and
 * saves reduced motion, or switches off branded startup. finish marks the flow done so pending
 * reports false afterwards.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.jvm.JvmStatic
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_79360482
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y
import org.melmevik.oneconfig.internal.ThemeConfig
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.OnboardingKeys
import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.StartupOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

private const val PROMPT_FRAMES = 40

private const val SHIFT_MODIFIER = 3

private const val VANILLA_SOUND_BUTTON = false

private const val PARAGRAPH = "\n\n"

object StartupAccessibility {

    enum class Control {
        Narrator,
        Sounds,
        Accessibility,
        Language,
        ReducedMotion,
        Standard,
        Skip,
        Continue,
    }

    /**
     * Read by the UI through focused(), which only shows focus once a key has been consumed.
     */
    var focus: Control by mutableStateOf(Control.Continue)
        private set
    var keyboardUsed by mutableStateOf(false)
        private set
    var narratorLabel by mutableStateOf("")
        private set
    var reducedMotion by mutableStateOf(ThemeConfig.reducedMotion)
        private set
    /**
     * Holds the localized "options.language" text; while it is empty, label and promptText return
     * empty strings, and any change to it recomposes readers of those labels.
     */
    private var languageStamp by mutableStateOf("")

    /**
     * Non-null only between attach and detach; frame and handleKey use it to tell whether the
     * screen is attached.
     */
    private var leave: (() -> Unit)? = null
    /**
     * Initial focus and narrator state are set on the first attach only, so re-attaching after
     * returning from a settings screen keeps the current focus.
     */
    private var attachedOnce = false
    private var done = false
    private var promptFrames = 0
    private var promptSpoken = false
    private var narrating = false

    fun pending(): Boolean = !done && StartupOverlay.enabled() && !PolyPlusConfig.onboardingCompleted

    @JvmStatic
    fun replacesVanilla(): Boolean =
        StartupOverlay.enabled() && MainMenuReplacement.enabled() && !StartupOverlay.quickPlaying()

    /** Called as the replacement takes the screen; the owner supplies how to leave it. */
    fun attach(onLeave: () -> Unit) {
        // The language stamp and reduced-motion flag are refreshed before the attachedOnce check,
        // so they update on every attach.
        leave = onLeave
        refreshLanguage()
        reducedMotion = ThemeConfig.reducedMotion
        if (attachedOnce) return
        attachedOnce = true
        focus = if (narratorAvailable()) Control.Narrator else Control.Continue
        narratorLabel = narratorText()
        narrating = narratorOn()
    }

    fun detach() {
        leave = null
    }

    /**
     * The list order is the traversal order used by move.
     */
    fun controls(): List<Control> = buildList {
        if (narratorSupported()) add(Control.Narrator)
        if (narratorSupported()) add(Control.Accessibility)
        add(Control.Language)
        add(Control.ReducedMotion)
        add(Control.Standard)
        add(Control.Skip)
        add(Control.Continue)
    }

    fun focused(control: Control) = keyboardUsed && focus == control

    fun selected(control: Control) = control == Control.ReducedMotion && reducedMotion

    fun narratorSupported(): Boolean = false

    fun narratorAvailable(): Boolean = false

    fun promptText(): String =
        if (languageStamp.isEmpty() || !narratorSupported()) ""
        else Platform.i18n().getUnformattedText(LobbyI18n.get("accessibility.onboarding.screen.title").substringAfterLast(PARAGRAPH))

    fun continueLabel(): String = label(Control.Continue)

    private fun continueText(): String = Platform.i18n().getUnformattedText(LobbyI18n.get("gui.done"))

    /**
     * Reading languageStamp here also makes every label depend on it, so labels recompose after a
     * language change.
     */
    fun label(control: Control): String {
        if (languageStamp.isEmpty()) return ""
        return when (control) {
            Control.Narrator -> narratorLabel
            Control.Sounds -> Platform.i18n().getUnformattedText(LobbyI18n.get("options.sounds"))
            Control.Accessibility -> Platform.i18n().getUnformattedText(LobbyI18n.get("options.accessibility"))
            Control.Language -> Platform.i18n().getUnformattedText(LobbyI18n.get("options.language"))
            Control.ReducedMotion ->
                "Reduced motion: ${Platform.i18n().getUnformattedText(LobbyI18n.get(if (reducedMotion) "options.on" else "options.off"))}"
            Control.Standard -> "Use Minecraft's standard startup"
            Control.Skip -> "Skip"
            Control.Continue -> continueText()
        }
    }

    fun activate(control: Control) {
        focus = control
        when (control) {
            Control.Narrator -> cycleNarrator()
            // openSettings builds the same screen for all three of these controls, since its when
            // has only an else branch.
            Control.Sounds, Control.Accessibility, Control.Language -> openSettings(control)
            Control.ReducedMotion -> toggleReducedMotion()
            Control.Standard -> useStandardStartup()
            Control.Skip, Control.Continue -> leave?.invoke()
        }
    }

    /** Keyboard navigation; returns whether the key was consumed. */
    fun handleKey(key: Int, modifiers: Int): Boolean {
        // While detached, the key goes to OnboardingKeys and its result is returned as is.
        val exit = leave ?: return OnboardingKeys.handle(key)
        when (key) {
            41 -> exit()
            40, 88, 44 ->
                activate(focus)
            // Moves backward when modifiers shares any bit with SHIFT_MODIFIER, e.g. modifiers 1
            // gives 1 and 3 = 1, so the step is -1.
            43 ->
                move(if ((modifiers and SHIFT_MODIFIER) != 0) -1 else 1)
            79, 81 -> move(1)
            80, 82 -> move(-1)
            else -> return false
        }
        // Only reached for consumed keys; nothing in this object sets it back to false.
        keyboardUsed = true
        return true
    }

    fun finish() {
        done = true
    }

    /** Refreshes language-dependent state each frame while attached. */
    fun frame() {
        if (leave == null) return
        refreshLanguage()
        narratorLabel = narratorText()
    }

    private fun refreshLanguage() {
        val stamp = LobbyI18n.get("options.language")
        // Writes only on change, so an unchanged stamp causes no recomposition.
        if (stamp != languageStamp) languageStamp = stamp
    }

    private fun move(by: Int) {
        // floorMod wraps in both directions: with five shown controls and focus on Continue at
        // index 4, +1 gives floorMod(5, 5) = 0, Language; from Language, -1 gives 4. A focus not
        // in the list has index -1, so +1 lands on index 0.
        val shown = controls().filterNot { it == Control.Narrator && !narratorAvailable() }
        focus = shown[Math.floorMod(shown.indexOf(focus) + by, shown.size)]
        announce(buttonNarration(label(focus)))
    }

    private fun openSettings(control: Control) {
        // Does nothing when no screen is current; the current screen is passed to the new one as
        // its parent.
        val parent = ClientPlatform.currentScreen() ?: return
        val minecraft = Minecraft.m_20213497()
        ClientPlatform.setScreen(
            when (control) {
                else -> C_79360482(parent, minecraft.f_58088711, minecraft.m_38958848())
            }
        )
    }

    private fun toggleReducedMotion() {
        reducedMotion = !reducedMotion
        val config: ThemeConfig? = ThemeConfig.INSTANCE
        val property = config?.tree?.getProp("reducedMotion")
        // The new value is stored and saved through the config tree only when both the instance
        // and the property exist; otherwise only the static field is set, and nothing is saved
        // here.
        if (config != null && property != null) {
            property.setAs(reducedMotion)
            config.save()
        } else {
            ThemeConfig.reducedMotion = reducedMotion
        }
        announce(buttonNarration(label(Control.ReducedMotion)))
    }

    private fun useStandardStartup() {
        // The config is saved before leaving so the choice persists.
        PolyPlusConfig.brandedStartup = false
        PolyPlusConfig.save()
        leave?.invoke()
    }

    private fun narratorText(): String = ""

    private fun narratorOn(): Boolean = false

    private fun cycleNarrator() {
        if (!narratorAvailable()) return
    }

    /**
     * Wraps the label into the "narration.button" text, passing the label as its argument.
     */
    private fun buttonNarration(label: String) = LobbyI18n.get("narration.button", label)

    private fun announce(text: String) {
        A11y.say(text, true)
    }
}
