package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.PlayButton

/**
 * Row height for the wide layout, 400 dp column.
 */
private val CLASSIC_ROW = 44.dp
/**
 * Row height for the narrow layout, 340 dp column.
 */
private val TIGHT_ROW = 36.dp

/**
 * One step-back pane: the eyebrow, the page title, the detail line, the live state line, then
 * Resume as a full-width button, followed by the action rows.
 */
@Composable
private fun StepBackPanel(
    place: PausePlace,
    state: PauseState,
    narrow: Boolean,
    screen: OneClientPauseScreen,
) {
    // Top aligned and left justified.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Zero padding keeps the eyebrow flush with the title's left edge.
        SectionHeader(
            text = place.eyebrow,
            padding = PaddingValues(0.dp),
        )
        Spacer(Modifier.height(6.dp))
        // The page name, large.
        Text(
            text = place.title,
            style = OneConfigTheme.current.typography.body.copy(fontSize = 24.sp, fontWeight = FontWeight.Medium),
            maxLines = 1,
            softWrap = false,
        )
        Spacer(Modifier.height(2.dp))
        // The detail line is only shown when it has text.
        if (place.detail.isNotBlank()) {
            Text(
                text = place.detail,
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        Spacer(Modifier.height(6.dp))
        PauseStateLine(state)
        // Narrow layouts tighten the gap before Resume, 12 dp instead of 18 dp.
        Spacer(Modifier.height(if (narrow) 12.dp else 18.dp))

        // Resume is the primary button under the state line.
        val resumeModifier = Modifier.fillMaxWidth()
        // The label comes from the resume entry, falling back to "Back to Game".
        val resumeLabel = screen.capture.entry(PauseSlot.RESUME)?.label ?: "Back to Game"
        // Reports the button's real bounds once it is placed.
        val onResumePositioned = remember(screen) {
            { coordinates: LayoutCoordinates -> onResumeButtonPositioned(screen, coordinates) }
        }
        // onGloballyPositioned runs again whenever the button's position changes, so the reported
        // bounds follow scrolling and resizing.
        PlayButton(
            modifier = resumeModifier
                .onGloballyPositioned(onResumePositioned),
            label = resumeLabel,
            null,
            onClick = { screen.onResume() },
        )
        Spacer(Modifier.height(if (narrow) 8.dp else 12.dp))

        // Narrow layouts use 36 dp rows instead of 44 dp so more actions fit in the 340 dp column.
        StepBackRows(screen, rowHeight = if (narrow) TIGHT_ROW else CLASSIC_ROW)
    }
}

/**
 * The step-back column as one scroll container, placed at the content's trailing edge and faded
 * out by [away].
 */
@Composable
private fun BoxWithConstraintsScope.StepBackScroll(
    narrow: Boolean,
    away: Float,
    place: PausePlace,
    state: PauseState,
    screen: OneClientPauseScreen,
) {
    // Remembered so the scroll position survives recomposition of this pane.
    val scroll = rememberScrollState()
    // Keying the layer lambda on away rebuilds it only when the fade value changes, not on every
    // recomposition.
    ScrollContainer(
        state = scroll,
        modifier = Modifier.align(Alignment.CenterEnd)
            .padding(top = 68.dp, end = if (narrow) 28.dp else 72.dp)
            .width(if (narrow) 340.dp else 400.dp)
            .graphicsLayer(remember<GraphicsLayerScope.() -> Unit>(away) { { alphaLayer(away) } }),
        snap = false,
    ) {
        StepBackPanel(place, state, narrow, screen)
    }
}

private fun GraphicsLayerScope.alphaLayer(away: Float) {
    // away runs from 0, fully opaque, to 1, fully hidden, so 0.25 gives alpha 0.75.
    alpha = 1f - away
}
