// Stand-in for OneConfig's select (the maker's library, not served): a button showing the label of
// the chosen value; clicking it opens a list of the options below it, and picking one calls the
// handler; Escape closes the list first. The callers name the value, handler, labels and description
// in more than one way; each form is an overload over the first.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
fun <T> Select(
    value: T,
    options: List<T>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: (T) -> String? = { it.toString() },
    size: ControlSize = ControlSize.Medium,
    enabled: Boolean = true,
    contentDescription: String? = null,
    contentAlignment: SelectValueAlignment = SelectValueAlignment.Start,
    openStyle: SelectOpenStyle = SelectOpenStyle.Default,
    a11yLabel: String? = contentDescription,
    source: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    val theme = OneConfigTheme.current
    var open by remember { mutableStateOf(false) }
    if (open) EscapeCloses { open = false }
    val fill = if (open && openStyle == SelectOpenStyle.Accent) theme.primary else theme.control
    Box(modifier) {
        Row(
            Modifier.height(size.height).background(fill, theme.buttonShape)
                .focusRing(theme.buttonShape).clickable(source, null, enabled && options.isNotEmpty(), role = Role.DropdownList) { open = true }
                .semantics { a11yLabel?.let { this.contentDescription = it } }
                .alpha(if (enabled) 1f else 0.5f).padding(horizontal = 10.dp),
            horizontalArrangement = when (contentAlignment) {
                SelectValueAlignment.Start -> Arrangement.spacedBy(6.dp, Alignment.Start)
                SelectValueAlignment.Center -> Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally)
                SelectValueAlignment.End -> Arrangement.spacedBy(6.dp, Alignment.End)
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label(value).orEmpty(), Modifier.weight(1f, fill = false), color = theme.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(if (open) "▴" else "▾", color = theme.mutedText)
        }
        DropdownMenu(open, { open = false }, Modifier.widthIn(min = 160.dp, max = 320.dp)) {
            for (option in options) {
                MenuItem(text = label(option).orEmpty(), selected = option == value, onClick = { open = false; onSelect(option) })
            }
        }
    }
}

/** A select whose handler is named onValueChange. */
@Composable
fun <T> Select(
    value: T,
    options: List<T>,
    onValueChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: (T) -> String? = { it.toString() },
    size: ControlSize = ControlSize.Medium,
    contentDescription: String? = null,
    contentAlignment: SelectValueAlignment = SelectValueAlignment.Start,
    openStyle: SelectOpenStyle = SelectOpenStyle.Default,
) = Select(value, options, onSelect = onValueChange, modifier, label, size, true, contentDescription, contentAlignment, openStyle)

/** A select whose labels come from labelOf. */
@Composable
fun <T> Select(
    value: T,
    options: List<T>,
    onSelect: (T) -> Unit,
    labelOf: (T) -> String,
    modifier: Modifier = Modifier,
    size: ControlSize = ControlSize.Medium,
) = Select(value, options, onSelect, modifier, label = labelOf, size = size)

/** A select given its value as selected, its labels as optionLabel, its interaction source and its accessible name as ariaLabel (the voice pane's device pickers). */
@Composable
fun <T> Select(
    selected: T,
    options: List<T>,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    optionLabel: (T) -> String = { it.toString() },
    interactionSource: MutableInteractionSource,
    ariaLabel: String? = null,
) = Select(selected, options, onSelect, modifier, label = optionLabel, contentDescription = ariaLabel, source = interactionSource)

/** A select given its value as selected, its handler as onSelected and its labels as itemText. */
@Composable
fun <T> Select(
    selected: T,
    options: List<T>,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    itemText: (T) -> String = { it.toString() },
    enabled: Boolean = true,
    accessibilityLabel: String? = null,
) = Select(selected, options, onSelect = onSelected, modifier, label = itemText, enabled = enabled, contentDescription = accessibilityLabel)

/** A select over [items] with its narrator label (the server edit form's pack policy); [trigger] is the word its opener speaks, which this stand-in's narrator-less select does not. */
@Composable
fun <T> Select(
    value: T,
    items: List<T>,
    onValueChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    label: (T) -> String? = { it.toString() },
    size: ControlSize = ControlSize.Medium,
    accessibilityLabel: String? = null,
    trigger: String? = null,
) = Select(value, items, onSelect = onValueChange, modifier, label, size, contentDescription = accessibilityLabel)
