/*
 * Builds the header and footer that frame a keyboard-and-mouse keymap view. The header's
 * auto-detect switch writes KeymapStore.auto directly. Its free-keys switch only reports changes
 * through onShowFree, so the caller owns showFree and should pass the same value to KeymapFooter
 * to keep the legend matching.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeaderDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

@Composable
internal fun KeymapHeader(showFree: Boolean, onShowFree: (Boolean) -> Unit) {
    // The label is rebuilt on every recomposition, so it shows whatever KeymapStore.detected
    // currently holds.
    val autoLabel = "Auto-detect (${KeymapStore.detected.title})"
    SectionHeader(
        title = "Keyboard and mouse",
        icon = "keyboard",
        padding = PaddingValues(),
        labelStyle = SectionHeaderDefaults.labelStyle,
        labelColor = OneConfigTheme.current.textColorSecondary,
        divider = false,
        iconSize = 18.dp,
        actions = {
            IconSwitch(autoLabel, Symbols.icon("developer_board"), KeymapStore.auto) { KeymapStore.auto = it }
            IconSwitch("Show free keys", Symbols.icon("keep_off"), showFree, onCheckedChange = onShowFree)
        }
    )
}

/**
 * The success colour for the "Free" swatch is kept in one place here.
 */
@Composable
private fun freeColor(): Color = OneConfigTheme.current.success

@Composable
internal fun KeymapFooter(showFree: Boolean) {
    val theme = OneConfigTheme.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LegendItem(OneConfigTheme.accent, "In use")
        LegendItem(theme.error, "Clashing")
        // With showFree off, the swatch uses a muted grey 20% of the way from componentBackground
        // to textColor. With it on, it uses the success colour.
        LegendItem(if (showFree) freeColor() else lerp(theme.componentBackground, theme.textColor, 0.2F), "Free")
        // The weighted spacer pushes the hint to the right edge. With maxLines 1 and softWrap off,
        // a narrow row cuts the hint short with an ellipsis instead of wrapping it.
        Spacer(Modifier.weight(1F))
        Text(
            text = "Hover a key to see what it does. Click it to filter the list.",
            color = theme.textColorSecondary,
            style = theme.typography.caption,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

@Composable
private fun LegendItem(color: Color, label: String) {
    val theme = OneConfigTheme.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 7dp circle filled with the given colour, drawn before each label.
        Box(Modifier.size(7.dp).background(color, theme.shapes.circle))
        Text(
            text = label,
            color = theme.textColorSecondary,
            style = theme.typography.caption,
            maxLines = 1
        )
    }
}
