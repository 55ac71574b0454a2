// Stand-in for OneConfig's clickable modifier (the maker's library, not served): the element is
// clicked within its shape, hovered through the given interaction source, and tells a screen
// reader its label, role and selected, checked or expanded state; the label (or tooltip) is also
// the hover tooltip's text in OneConfig, which this stand-in leaves to TooltipBox. A given indication
// (lift) grows the element a little while hovered; one without a handler is not clicked. The callers name the label and shape in more
// than one way.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole

fun Modifier.oneConfigClickable(
    label: String? = null,
    onClick: (() -> Unit)?,
    enabled: Boolean = true,
    selected: Boolean? = null,
    shape: Shape? = null,
    interactionSource: MutableInteractionSource? = null,
    role: A11yRole? = null,
    a11yRole: A11yRole? = role,
    checked: Boolean? = null,
    expanded: Boolean? = null,
    showFocusRing: Boolean = true,
    tooltip: String? = null,
    text: String? = null,
    contentDescription: String? = null,
    clipShape: Shape? = null,
    ripple: Boolean = true,
    hoverEffect: Boolean = true,
    reportHover: Boolean = true,
    highlight: Boolean = true,
    lift: ControlIndication? = null,
    animation: ControlIndication? = lift,
    indication: ControlIndication? = animation,
): Modifier = composed {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val spoken = label ?: tooltip ?: text ?: contentDescription
    val outline = shape ?: clipShape
    // An indication lifts the element by its scale while hovered.
    val hovered by source.collectIsHoveredAsState()
    val grow = if (hovered && enabled && indication != null) 1f + indication.scale else 1f
    val shaped = (if (outline != null) clip(outline) else this).graphicsLayer { scaleX = grow; scaleY = grow }
    shaped.semantics {
        if (spoken != null) this.contentDescription = spoken
        if (selected != null) this.selected = selected
        if (checked != null) stateDescription = if (checked) "checked" else "not checked"
        if (expanded != null) stateDescription = if (expanded) "expanded" else "collapsed"
    }.hoverable(source, enabled).then(if (showFocusRing) Modifier.focusRing(outline ?: RectangleShape) else Modifier).clickable(source, null, enabled && onClick != null, spoken, a11yRole?.role) { onClick?.invoke() }
}

/** A clickable element given its handler last. */
fun Modifier.oneConfigClickable(label: String?, enabled: Boolean = true, onClick: () -> Unit): Modifier =
    oneConfigClickable(label, onClick, enabled)
