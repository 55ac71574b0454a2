package org.melmevik.polyplus.client.gui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.minecraft.client.gui.screens.Screen

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * The footer band - logo and platform label bottom-left, copyright bottom-right.
 */
@Composable
private fun Footer(modifier: Modifier, screen: Screen, edgeX: (Float) -> Dp, edgeY: (Float) -> Dp) {
    Box(modifier) {
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding(start = edgeX(24f), bottom = edgeY(18f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon("assets/polyplus/mainmenu/footer-logo.svg", OneConfigTheme.current.onMedia, Modifier.size(25.dp))
            FooterBrandText("${platformLabel()}   Gala V2", color = OneConfigTheme.current.onMedia.copy(alpha = 0.7f))
        }
        // Uses the same 24/18 edge insets and 0.7 alpha as the left row, so both corners line up.
        CopyrightText(
            screen,
            fontSize = 13.sp,
            color = OneConfigTheme.current.onMedia.copy(alpha = 0.7f),
            align = TextAlign.Center,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = edgeX(24f), bottom = edgeY(18f)),
        )
    }
}

@Composable
private fun DropdownPill(
    label: String,
    leadingIcon: String,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // The chevron turns half a turn when expanded, so it points the opposite way while the menu is
    // open and animates back on close.
    val chevronAngle by Motion.animateFloatAsState(if (expanded) 180f else 0f, label = "chevron")
    // Its interactionSource is handed to the pill below, so hover.hovered follows the pointer over
    // the whole pill, not just the chevron.
    val hover = rememberHoverState()
    val ink = ButtonDefaults.contentColor(ControlStyle.Secondary)
    // The chevron is muted at rest and takes the full button ink only while the pill is hovered,
    // fading between the two with menuFade().
    val chevronTint by androidx.compose.animation.animateColorAsState(
        if (hover.hovered) ink else menuMutedIcon,
        menuFade(),
    )
    EdgePinnedPill(
        label,
        onClick,
        hover.interactionSource,
        leadingIcon = { dropdownPillLeadingIcon(leadingIcon, ink) },
        trailing = { dropdownPillChevron(chevronTint, chevronAngle) },
    )
}
