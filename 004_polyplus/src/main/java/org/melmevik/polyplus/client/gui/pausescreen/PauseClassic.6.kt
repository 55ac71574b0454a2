package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.StatusDot
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialTextPrimary
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.network.http.responses.GroupSummary
import org.melmevik.polyplus.client.network.http.responses.PartyInvite

private val CLASSIC_EXTRA = 0.dp

// extras
@Composable
private fun ExtraButton(
    icon: String,
    label: String,
    active: Boolean = false,
    badge: String? = null,
    onClick: () -> Unit,
) {
    val hover = rememberHoverState()
    val shape = OneConfigTheme.shape(10.dp)
    // The Box lets the status dot sit over the row's top-right corner instead of taking a slot in
    // the row.
    Box {
        // hover.interactionSource feeds both hoverable and the click modifier, so one hover state
        // drives the frame highlight. Active keeps the frame highlighted without hover. The click
        // label appends the badge, so "Invites" with badge "2" becomes "Invites, 2".
        Row(
            Modifier
                .height(CLASSIC_EXTRA)
                .pauseGlass(radius = 10.dp)
                .rowFrame(false, hovered = hover.hovered || active, shape = shape)
                .hoverable(hover.interactionSource)
                .oneConfigClickable(
                    label = if (badge != null) "$label, $badge" else label,
                    onClick = onClick,
                    interactionSource = hover.interactionSource,
                )
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PauseGlyph(icon, socialTextPrimary, 16.dp)
            Text(label, color = socialTextPrimary, style = OneConfigTheme.current.typography.small.copy(fontWeight = FontWeight.Medium), maxLines = 1)
        }
        // Small accent dot in the top-right corner when there is something pending
        if (badge != null) {
            StatusDot(BadgeTone.Accent, Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 4.dp), 8.dp)
        }
    }
}

private val LEFT_MIN = 210f
private val LEFT_MAX = 360f
private val RIGHT_MIN = 240f
private val RIGHT_MAX = 420f
private val GAP = 12f
internal val SOCIAL_COLLAPSED = 52f
private val STACK_MAX = 960f

private val CLASSIC_SCALE = 0.87f
private val CLASSIC_SCREEN_TO_CENTER = 32f
private fun classicExtrasLambda0(groupsDelegate: State<List<GroupSummary>>): List<GroupSummary> = groupsDelegate.value
private fun classicExtrasLambda1(invitesDelegate: State<List<PartyInvite>>): List<PartyInvite> = invitesDelegate.value
private fun classicScreenLambda20(reveal: Float, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.alpha = reveal
}
private fun classicScreenLambda300(
    reveal: Float,
    rise: Float,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.alpha = reveal
    // Multiplying by density turns rise from dp into pixels, the unit translationY uses.
    graphicsLayer.translationY = rise * graphicsLayer.density
}
private fun classicScreenLambda320(
    reveal: Float,
    widgetsUp: Boolean,
    rise: Float,
    graphicsLayer: GraphicsLayerScope,
) {
    // Alpha follows reveal directly, so the layer fades in while it slides.
    graphicsLayer.alpha = reveal
    // When widgetsUp is true the offset is negated, so the layer slides up instead of down. For
    // example, rise 8 at density 2 gives -16 px up or 16 px down.
    graphicsLayer.translationY = (if (widgetsUp) -rise else rise) * graphicsLayer.density
}
