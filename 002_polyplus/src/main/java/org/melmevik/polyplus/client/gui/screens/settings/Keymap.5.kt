/*
 * Draws one clickable mouse-button shape on the keymap screen and builds key targets from key
 * specs. MouseButton reads the shared keymap view from composition and tints its face and rim from
 * the target's binding state, hover and selection. Clicking it toggles the view's selection
 * through onSelect. The target helper picks a display label and attaches the rows bound to the
 * spec's id.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
internal fun MouseButton(target: KeyTarget, at: Offset, width: Dp, height: Dp, shape: Shape) {
    // Without a keymap view in composition nothing is drawn.
    val view = LocalKeymapView.current ?: return
    val theme = OneConfigTheme.current
    val state = target.state

    val selected = view.selected == target.id
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // A null tint leaves the neutral base colors in place.
    val tint = hoverTint(stateColor(state, view.showFree), hovered || selected)
    // The base colors are mixed 6% and 20% toward the text color and forced opaque.
    val baseFace = lerp(theme.componentBackground, theme.textColor, 0.06f).copy(alpha = 1f)
    val baseRim = lerp(theme.componentBackground, theme.textColor, 0.20f).copy(alpha = 1f)
    // The rim takes 55% of the tint but the face only 16%, so state shows mainly on the border.
    val face = tint?.let { lerp(baseFace, it, 0.16f) } ?: baseFace
    val rim = tint?.let { lerp(baseRim, it, 0.55f) } ?: baseRim

    Box(modifier = Modifier.offset(at.x.dp, at.y.dp)) {
        KeyTooltip(target) {
            Box(
                modifier = Modifier
                    .size(width, height)
                    .clip(shape)
                    .background(face)
                    .border(1.dp, rim, shape)
                    .hoverable(source)
                    .clickable(role = androidx.compose.ui.semantics.Role.Button) {
                        // Clicking the already selected button passes null, which clears the
                        // selection.
                        view.onSelect(if (selected) null else target.id)
                    },
            ) {}
        }
    }
}

// Glyph the platform prints for a keyboard position, upper-cased.
private fun printedLabel(position: String): String? =
    KeyBindsPlatform.keyLabel("key.keyboard.$position")?.trim()?.uppercase()

private fun target(auto: Boolean, index: Map<String, List<KeyBindRow>>, spec: KeySpec): KeyTarget {
    // The platform label is used only when it is exactly one code point; a two-character label
    // falls back to spec.label.
    val printed = if (auto && spec.printed) KeyBindsPlatform.keyLabel(spec.id)?.takeIf { it.codePointCount(0, it.length) == 1 } ?: spec.label else spec.label
    // An id with no bound rows gets an empty list.
    return KeyTarget(spec.id, printed, index[spec.id].orEmpty())
}
