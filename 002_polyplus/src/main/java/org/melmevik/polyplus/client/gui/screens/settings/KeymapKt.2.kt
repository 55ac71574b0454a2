/*
 * Builds the keymap settings panel in Compose: a column that stacks a header of controls, a
 * width-constrained body and a footer, plus the body of each placed key, drawn either as an arrow
 * glyph or as a labelled keycap. The header's layout selector reads and writes KeymapStore.layout
 * directly, with null standing for the automatic choice. Clicking a key toggles its selection
 * through view.onSelect.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ArrowKey
import org.melmevik.oneconfig.api.ui.v1.components.Chip
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.KeyCap
import org.melmevik.oneconfig.api.ui.v1.components.Select
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable

@Composable
private fun KeymapContent(
    modifier: Modifier,
    showFree: Boolean,
    onShowFree: (Boolean) -> Unit,
    layout: KeymapLayout,
    wordFit: WordFit,
    auto: Boolean,
    index: Map<String, KeyState>,
    mouseTargets: List<KeyTarget>,
) {
    // Children are spaced 12 dp apart and start-aligned, and the column fills the width allowed by
    // the caller's modifier.
    Column(modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Start) {
        KeymapHeader(showFree, onShowFree)
        // The body sits in a full-width BoxWithConstraints, so its content is composed inside a
        // scope that knows the available constraints.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            KeymapBodyContent(layout, wordFit, auto, index, mouseTargets)
        }
        // The footer gets the same showFree flag that the header chip toggles.
        KeymapFooter(showFree)
    }
}


/** The section's right slot: the free-keys chip and the layout selector, which writes to [KeymapStore]. */
@Composable
private fun RowScope.KeymapHeader(
    showFree: Boolean,
    onShowFree: (Boolean) -> Unit,
    auto: String,
) {
    // The chip keeps no state of its own: a click passes the inverted flag to onShowFree.
    Chip("Show free keys", showFree, onClick = { onShowFree(!showFree) }, size = ControlSize.Compact)
    // Null is put first as the automatic option, so with two layout entries the list holds three
    // options, null first.
    val options = listOf<KeymapLayout?>(null) + KeymapLayout.entries
    Select(
        selected = KeymapStore.layout,
        options = options,
        onSelected = { KeymapStore.layout = it },
        modifier = Modifier.width(220.dp),
        summary = { it?.title ?: auto },
        size = ControlSize.Compact,
    )
}

@Composable
private fun PlacedKeyBody(
    state: KeyState,
    view: KeymapView,
    isSelected: Boolean,
    target: KeyTarget,
    interaction: MutableInteractionSource,
    spec: KeySpec,
    width: Dp,
    tint: Color,
    height: Dp,
    hovered: State<Boolean>,
) {
    // Dimmed keys fade back unless they are hovered or selected.
    val backdrop =
        if (dimmed(state, view) && !hovered.value && !isSelected) 0.40f else 1f

    // An empty label is announced as "Space".
    val announcedName = target.label.ifEmpty { "Space" }

    // Alpha is applied before the click modifier, so the whole key fades. Clicking a key that is
    // already selected passes null, which clears the selection.
    val click = Modifier.alpha(backdrop).oneConfigClickable(
        displayName = announcedName,
        onClick = { view.onSelect(if (isSelected) null else target.id) },
        focusable = false,
        interaction = interaction,
    )

    // A spec with an arrow is drawn as an ArrowKey and the function returns early, so arrow keys
    // ignore height and draw no legend.
    val arrow = spec.arrow
    if (arrow != null) {
        ArrowKey(arrow = arrow, modifier = click, width = width, colour = tint)
        return
    }

    KeyCap(
        modifier = click,
        width = width,
        height = height,
        colour = tint,
    ) {
        // Every other key is a keycap of the given width and height, with its label and state
        // drawn as the legend.
        KeyLegend(target.label, state)
    }
}
