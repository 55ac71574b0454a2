// Stand-in for org.melmevik.design's control modifier (the maker's library, not served): makes an
// element a clickable control with its label and role for screen readers, a faint highlight while
// hovered (unless turned off) in the given shape, through the caller's interaction source if any.
package org.melmevik.design.ui.components

import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.Indication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import org.melmevik.design.ui.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.focusRing

fun Modifier.control(
    label: String?,
    onClick: () -> Unit,
    role: A11yRole = A11yRole.Button,
    focusRing: Boolean = true,
    shape: Shape = RectangleShape,
    interactionSource: MutableInteractionSource? = null,
    highlight: Boolean = true,
    indication: Indication? = null,
    enabled: Boolean = true,
    selected: Boolean? = null,
    focusable: Boolean = true,
): Modifier = composed {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    this.semantics {
        label?.let { contentDescription = it }
        selected?.let { this.selected = it }
    }
        .then(if (focusable) Modifier else Modifier.focusProperties { canFocus = false })
        .background(if (highlight && hovered && enabled) Color.White.copy(alpha = 0.08f) else Color.Transparent, shape)
        .hoverable(source)
        .then(if (focusRing) Modifier.focusRing(shape) else Modifier)
        .clickable(source, indication, enabled, role = role.role, onClick = onClick)
}
