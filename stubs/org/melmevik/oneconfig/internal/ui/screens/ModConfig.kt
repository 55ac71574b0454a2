// Stand-in for OneConfig's config page body (the maker's library, not served): the options of the
// registered config [configId], one row each under its title: a checkbox for an on/off option, a button
// named by its declared label that picks the next value for a dropdown, a slider in its declared range and
// step with its value (set in the option's own type) for a slider option, else its value as text (a
// keybind's keys); a change is saved at once (a slider's as the drag or click ends). Hidden options, those
// only on the keybinds page and values saved without an option (no title) are left out, and so, while the
// shell's search has a query, are options whose title lacks it.
package org.melmevik.oneconfig.internal.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.melmevik.design.ui.components.Slider
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.config.v1.Property
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.ToggleRow
import org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.internal.ui.components.localizedString
import org.melmevik.oneconfig.internal.ui.shell.localShell

@Composable
fun ModConfig(configId: String) {
    val tree = ConfigManager.active().trees().firstOrNull { it.id == configId }
    if (tree == null) {
        EmptyState("No settings", Modifier.fillMaxWidth(), "No config named $configId is loaded.")
        return
    }
    var changes by remember { mutableIntStateOf(0) }
    val theme = OneConfigTheme.current
    val query = localShell.current.search.query.trim()
    ScrollContainer {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed on the change count, so the rows read the options again after each change.
            key(changes) {
                for (option in tree.options()) {
                    val title = localizedString(option.getMetadata("titleKey"), option.title).trim()
                    option.revaluateDisplay()
                    if (title.isEmpty() || option.display == Property.Display.HIDDEN || option.getMetadata("keybindsPageOnly") == true ||
                        !title.contains(query, ignoreCase = true)
                    ) continue
                    val value = option.get()
                    if (value is Boolean) {
                        ToggleRow(title, value, { on ->
                            option.setAs(on)
                            ConfigManager.active().save(tree)
                            changes++
                        })
                    } else {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(title, Modifier.weight(1f), color = theme.text)
                            if (value is Enum<*>) {
                                // A dropdown's button, named by its declared label for the value (by index, blank or
                                // missing: the value itself): each click picks its next value.
                                val label = (option.getMetadata("options") as? Array<*>)?.getOrNull(value.ordinal)?.toString()
                                TextButton(label?.takeIf { it.isNotBlank() } ?: value.toString(), {
                                    val values = value.declaringJavaClass.enumConstants
                                    option.setAs(values[(value.ordinal + 1) % values.size])
                                    ConfigManager.active().save(tree)
                                    changes++
                                })
                            } else if (value is Number && option.getMetadata("visualizer") == "Slider") {
                                var shown by remember(option) { mutableFloatStateOf(value.toFloat()) }
                                fun typed(v: Float): Number = when (value) { is Int -> v.roundToInt(); is Long -> v.roundToLong(); is Double -> v.toDouble(); else -> v }
                                Slider(shown, { shown = it; option.setAs(typed(it)) }, Modifier.width(160.dp),
                                    option.getMetadata("min") as Float..option.getMetadata("max") as Float, option.getMetadata("step") as Float, {
                                        ConfigManager.active().save(tree)
                                        changes++
                                    })
                                Text(typed(shown).toString(), Modifier.padding(start = 8.dp), color = theme.mutedText)
                            } else {
                                Text(if (value is OneConfigKeybind) value.displayName().ifEmpty { "None" } else value.toString(), color = theme.mutedText)
                            }
                        }
                    }
                }
            }
        }
    }
}
