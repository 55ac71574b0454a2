package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

// The parts the wardrobe's rename popup (RenamePopup, in WardrobeGrid.kt) and its dialogs' action
// buttons are drawn with.

/** Icon names of the popup's actions, as Icon takes them. */
internal object Flaticon {
    const val CheckAll = "check-all"
    const val Rubbish = "rubbish"
    const val Export = "export"
    const val ArrowRotate = "arrow-rotate"
}

/** Rounds the corners to [radius]; what is drawn after it is clipped to them. */
internal fun Modifier.cornerRadius(radius: Dp): Modifier = clip(RoundedCornerShape(radius))

/** A 1 dp outline in [color] at [alpha] of its opacity, round corners of [radius]. */
internal fun Modifier.panelBorder(color: Color, radius: Dp, alpha: Float): Modifier =
    border(1.dp, color.copy(alpha = color.alpha * alpha), RoundedCornerShape(radius))

/** Fills the element with [color]. */
internal fun Modifier.color(color: Color): Modifier = background(color)

/** Runs [onClick] when the element is clicked. */
internal fun Modifier.onClick(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/** The label colour of the popup's action tabs. */
internal fun actionTabTint(theme: OneConfigTheme.Theme): Color = theme.textColorSecondary

/** One of the popup's action tabs: [icon] then [label] in [tint]; a click runs [onClick]. */
@Composable
internal fun Button(icon: @Composable () -> Unit, label: String, tint: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxHeight().clickable(onClick = onClick).padding(horizontal = 8.dp),
        Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        Alignment.CenterVertically,
    ) {
        icon()
        Text(label, color = tint, style = OneConfigTheme.current.typography.small, maxLines = 1)
    }
}

/** A text-only action button (the cape order sheet's Close). */
@Composable
internal fun Button(text: String, onClick: () -> Unit) = Button({}, text, OneConfigTheme.current.textColor, onClick)
