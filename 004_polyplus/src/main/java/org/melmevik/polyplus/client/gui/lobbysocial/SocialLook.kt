package org.melmevik.polyplus.client.gui.lobbysocial

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.lobbyshell.lobbyHover
import org.melmevik.polyplus.client.gui.lobbyshell.panel

/**
 * Defaults to the lobby look. Being static, changing it recomposes the whole subtree below the
 * provider, so it suits values that rarely change.
 */
internal val LocalSocialLook = staticCompositionLocalOf { SocialLook.lobby }

/** The card fill under [Modifier.panel] for [SocialSurface.Glass] looks, none otherwise. */
@Composable
fun Modifier.socialSurface(): Modifier =
    if (LocalSocialLook.current.surface == SocialSurface.Glass) panel() else this

/**
 * True only for a selected row under the Fill selection style.
 */
@Composable
internal fun socialRowFilled(selected: Boolean): Boolean =
    selected && LocalSocialLook.current.selection == SocialSelection.Fill

/**
 * A social list row's selection and hover treatment, per [SocialLook.selection]: an accent-filled
 * selected row, or an accent edge when selected and a border-colored edge on hover.
 */
fun Modifier.socialSelectableRow(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    shape: Shape? = null,
    interactionSource: MutableInteractionSource? = null,
): Modifier = composed {
    val shape = shape ?: socialFieldShape
    // One source feeds both hoverable and oneConfigClickable, so the hover edge and the click
    // share the same interactions. A caller-supplied source lets the caller watch that hover too.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val filled = socialRowFilled(selected)
    // A filled selected row gets no edge because the fill already marks it. Hover shows an edge
    // only on unselected rows.
    val edge = when {
        selected && !filled -> OneConfigTheme.accent
        hovered && !selected -> OneConfigTheme.current.borderColor
        else -> Color.Transparent
    }
    // Clip comes first so the fill and the click feedback stay inside the shape.
    clip(shape)
        .background(if (filled) OneConfigTheme.accent else Color.Transparent)
        .border(1.dp, edge, shape)
        .hoverable(source)
        // The row draws its own hover edge above.
        .oneConfigClickable(
            label,
            onClick,
            role = A11yRole.Option,
            selected = selected,
            shape = shape,
            hoverEffect = false,
            interactionSource = source,
        )
}

/** The social scene items' hover, when [SocialLook.sceneHover] is on. */
@Composable
fun socialHover(name: String?): Modifier =
    if (LocalSocialLook.current.sceneHover) lobbyHover(name) else Modifier

/** The pane's edge inset: wider on the surface-less looks. */
internal val SocialLook.paneEdge get() = if (surface == SocialSurface.None) 24.dp else 12.dp

/** The social thread list's time text: the thread's clock or its time, per [SocialLook.time]. */
@Composable
internal fun threadTime(thread: SocialThread): String? =
    if (LocalSocialLook.current.time == SocialTimeStyle.Clock) thread.clock else thread.time
