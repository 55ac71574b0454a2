package org.melmevik.polyplus.client.gui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.minecraft.client.Minecraft
import org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.sceneBlur

/**
 * Account button showing the signed-in user's head, the given name and a dropdown chevron.
 */
@Composable
private fun AccountPill(name: String, onClick: () -> Unit) {
    // Profile id of the signed-in user, or null when it can't be read.
    val localId = runCatching { Minecraft.getInstance().user.profileId }.getOrNull()
    val headShape = OneConfigTheme.current.checkBoxShape
    // The same hover source is passed to the pill, so hovering anywhere on the pill brightens the
    // chevron.
    val hover = rememberHoverState()
    val ink = ButtonDefaults.contentColor(ControlStyle.Secondary)
    // Fades between the muted colour and the secondary button ink as hover changes.
    val chevronTint by animateColorAsState(
        if (hover.hovered) ink else menuMutedIcon,
        menuFade(),
    )
    EdgePinnedPill(
        name = name,
        onClick = onClick,
        interactionSource = hover.interactionSource,
        contentDescription = "Accounts, $name",
        leading = {
            SkinFace(
                uuid = localId,
                shape = headShape,
                size = 28.dp,
            )
        },
        trailing = { Icon("keyboard_arrow_down", chevronTint, Modifier) },
    )
}

@Composable
private fun AccountsDialog(onClose: () -> Unit) {
    val actions = rememberAccountActions()
    AccountSwitcherContent(actions, onClose)
}

@Composable
private fun MenuIconButton(
    icon: String,
    label: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    tooltip: String = label,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.BelowEnd,
    onClick: () -> Unit = {},
) {
    val theme = OneConfigTheme.current
    // Own source, shared with IconButton, so the hover state read here is the button's own hover.
    val iconInteractionSource = remember { MutableInteractionSource() }
    val iconHovered by iconInteractionSource.collectIsHoveredAsState()
    // Only danger buttons use this colour, and it differs from the text colour only while hovered.
    // Other icons take the tint IconButton passes in.
    val dangerTint by animateColorAsState(
        if (danger && iconHovered) socialDangerText else theme.textColor,
        menuFade(),
    )
    IconButton(
        contentDescription = label,
        tooltip = tooltip,
        tooltipPlacement = tooltipPlacement,
        interactionSource = iconInteractionSource,
        style = IconButtonStyle.Framed,
        size = ControlSize.ExtraLarge,
        onClick = onClick,
        modifier = modifier.sceneBlur(theme.buttonShape),
        shape = theme.buttonShape,
        tint = theme.textColor,
        blur = false,
    ) { tint ->
        Icon(icon, if (danger) dangerTint else tint, Modifier.size(18.dp))
    }
}
