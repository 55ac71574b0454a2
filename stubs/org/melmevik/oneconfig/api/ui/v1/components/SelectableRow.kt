// Stand-in for OneConfig's selectable row modifier (the maker's library, not served): a row that is
// clicked within its shape, filled while selected (SelectionDefaults' look) or hovered, and tells a
// screen reader its label, role and whether it is selected.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.selected as selectedState
import androidx.compose.ui.semantics.semantics
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

fun Modifier.selectableRow(
    selected: Boolean,
    onClick: () -> Unit,
    label: String? = null,
    shape: Shape = RectangleShape,
    enabled: Boolean = true,
    role: A11yRole? = null,
    contentDescription: String? = label,
    style: ItemSelectionStyle = SelectionDefaults.itemStyle,
    interactionSource: MutableInteractionSource? = null,
): Modifier = composed {
    val theme = OneConfigTheme.current
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val fill = if (!selected && hovered && enabled) theme.control.copy(alpha = 0.5f) else SelectionDefaults.itemBackground(selected, style)
    alpha(if (enabled) 1f else theme.disabledAlpha).clip(shape).background(fill)
        .semantics { selectedState = selected }
        .hoverable(source, enabled).focusRing(shape).clickable(source, null, enabled, contentDescription, role?.role, onClick)
}
