// Stand-in for OneConfig's keybinds page (the maker's library, not served; "oneconfig:keybinds"):
// every config keybind (KeybindManager's) by title with its keys. A click on its keys records the
// next chord: the keys and mouse buttons pressed until all of them are let go, keybinds held back
// meanwhile (an input capture); Escape clears the keybind instead. A change is saved in the
// config that holds the keybind.
package org.melmevik.oneconfig.internal.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.function.BooleanSupplier
import org.lwjgl.glfw.GLFW
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.event.v1.events.KeyInputEvent
import org.melmevik.oneconfig.api.event.v1.events.MouseInputEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.oneconfig.api.ui.v1.page.OneConfigPage
import org.melmevik.oneconfig.api.ui.v1.page.PageGroup
import org.melmevik.oneconfig.api.ui.v1.page.PageText
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

object KeybindsPage : OneConfigPage("oneconfig:keybinds", PageText.translatable("oneconfig.page.keybinds", "Keybinds"), "keyboard", PageGroup.PERSONALIZATION) {
    private const val ESCAPE = GLFW.GLFW_KEY_ESCAPE

    /** After the mod pages of the group. */
    override val order: Int get() = 200

    /** The keybind recording its chord, or null. */
    private var recording: KeybindManager.ConfigKeybind? by mutableStateOf(null)
    private val keys = LinkedHashSet<Int>()
    private val buttons = LinkedHashSet<Int>()

    /** The chord's keys and buttons (as -1 - button) held now. */
    private val held = HashSet<Int>()

    /** Counts the changes, so the rows read the keybinds again. */
    private var changes by mutableIntStateOf(0)

    private val capture = BooleanSupplier { recording != null }

    private val keyHandler = object : EventHandler<KeyInputEvent>() {
        override fun handle(event: KeyInputEvent): Boolean {
            if (event.key != ESCAPE) record(keys, event.key, event.key, event.action)
            return false
        }
    }

    private val mouseHandler = object : EventHandler<MouseInputEvent>() {
        override fun handle(event: MouseInputEvent): Boolean {
            record(buttons, event.button, -1 - event.button, event.action)
            return false
        }
    }

    /** A press joins the chord; once all its keys and buttons are let go, the chord is set. */
    private fun record(chord: MutableSet<Int>, code: Int, input: Int, action: Int) {
        if (recording == null) return
        if (action == GLFW.GLFW_PRESS) {
            chord += code
            held += input
        } else if (action == GLFW.GLFW_RELEASE && held.remove(input) && held.isEmpty()) {
            finish(keys.toIntArray(), buttons.toIntArray())
        }
    }

    private fun finish(keyCodes: IntArray, mouseBtns: IntArray) {
        val bind = recording ?: return
        bind.keybind.set(keyCodes, mouseBtns, 0)
        stop()
        changes++
        val profile = ConfigManager.active()
        profile.trees().firstOrNull { tree -> tree.options().any { it.get() === bind.keybind } }?.let(profile::save)
    }

    private fun stop() {
        recording = null
        keys.clear()
        buttons.clear()
        held.clear()
    }

    @Composable
    override fun Content() {
        val theme = OneConfigTheme.current
        DisposableEffect(Unit) {
            keyHandler.register()
            mouseHandler.register()
            KeybindManager.addInputCapture(capture)
            onDispose {
                stop()
                keyHandler.unregister()
                mouseHandler.unregister()
                KeybindManager.removeInputCapture(capture)
            }
        }
        if (recording != null) EscapeCloses { finish(intArrayOf(), intArrayOf()) }
        ScrollContainer {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                key(changes) {
                    for (bind in KeybindManager.configKeybinds()) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(bind.title, Modifier.weight(1f), color = theme.text)
                            val text = when {
                                recording === bind -> "Press a key…"
                                bind.keybind.isBound -> bind.keybind.displayName()
                                else -> "None"
                            }
                            TextButton(text, { if (recording === bind) stop() else { stop(); recording = bind } }, contentDescription = bind.title)
                        }
                    }
                }
            }
        }
    }
}
