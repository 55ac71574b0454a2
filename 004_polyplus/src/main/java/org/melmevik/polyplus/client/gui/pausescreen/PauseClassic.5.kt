package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.socialDangerFill
import org.melmevik.polyplus.client.gui.socialDangerLine
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialTextPrimary

/** "More" button that toggles the MorePopup. */
@Composable
private fun MoreButton(screen: OneClientPauseScreen, layout: ClassicLayout, modifier: Modifier) {
    // The focus trigger is armed only while the popup is open and was not opened as linked.
    Box(
        modifier.focusRequester(rememberMoreTrigger(screen.moreOpen && !screen.moreLinked)),
        contentAlignment = Alignment.TopStart
    ) {
        ClassicButton(
            label = "More",
            modifier = Modifier.fillMaxWidth(),
            onClick = { toggleMore(screen) }
        )
        // The popup sits inside this Box, so it takes the Box's TopStart alignment relative to the
        // button. The language entry is left out, and tools listed in layout.hidden are not shown.
        if (screen.moreOpen) {
            MorePopup(
                screen,
                rememberToolAnchor(true),
                includeConnectUpload = true,
                includeLanguage = false,
                hiddenToolIds = layout.hidden
            )
        }
    }
}

/** Opens or closes the More popup. */
private fun toggleMore(screen: OneClientPauseScreen) {
    // Clear the linked flag first so that a click here always leaves the popup unlinked. The focus
    // trigger above then follows moreOpen alone.
    screen.moreLinked = false
    screen.moreOpen = !screen.moreOpen
}

/** A hover-highlighted menu button. [accent] and [danger] restyle it; [enabled] false renders it disabled (no hover highlight, muted text). An optional [tooltip] is shown centered above the button. */
@Composable
private fun ClassicButton(
    label: String,
    modifier: Modifier,
    enabled: Boolean = true,
    tooltip: String? = null,
    accent: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val hover = rememberHoverState()
    val interaction = hover.interactionSource
    // Hover is ignored while disabled, so a disabled button never highlights.
    val hovered = hover.hovered && enabled
    val shape = OneConfigTheme.shape(10.dp)
    val disabledAlpha = OneConfigTheme.current.disabledAlpha
    // Label color per state.
    val ink = when {
        // Accent is checked before danger, so a button with both flags uses the accent label
        // color.
        accent -> OneConfigTheme.current.accentTextColor
        danger -> socialDangerText
        else -> socialTextPrimary
    }
    TooltipBox(
        text = tooltip,
        modifier = modifier,
        placement = TooltipPlacement.AboveCenter,
    ) {
        Box(
        // Fill width, then center the label.
        Modifier
            .fillMaxWidth()
            .hoverTransition(
                hovered = hovered,
                saturate = false,
                enabled = enabled,
            )
            .heightIn(min = 34.dp)
            .background(
                when {
                    // Same order as the label: when both flags are set, the accent fill wins over
                    // the danger fill.
                    accent -> OneConfigTheme.current.accentColor
                    danger -> socialDangerFill
                    else -> OneConfigTheme.current.elevatedSurfaceColor
                },
                shape,
            )
            .border(
                1.dp,
                if (enabled) (if (danger) socialDangerLine else (if (accent) OneConfigTheme.current.accentOutlineColor else OneConfigTheme.current.controlBorderColor)) else OneConfigTheme.current.controlBorderColor,
                shape,
            )
            .clip(shape)
            .hoverMelt(surface = Color.Transparent, hover = Color.Transparent, outline = OneConfigTheme.current.controlBorderColor, hoverOutline = if (danger) socialDangerLine else Color.Transparent, hovered = hovered, innerOutline = if (danger) socialDangerLine else Color.Unspecified)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(vertical = 8.dp, horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the label is dimmed when disabled. The background and border keep full opacity.
        BasicText(
            text = label,
            style = OneConfigTheme.current.typography.rowTitle.copy(color = ink, textAlign = TextAlign.Center),
            modifier = Modifier.alpha(if (enabled) 1f else disabledAlpha),
        )
    }
}
}
