package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

/**
 * The caller owns the interaction source, so it can read this pill's hover and press state. The
 * leading and trailing slots have no defaults.
 */
@Composable
private fun EdgePinnedPill(
    label: String,
    onClick: () -> Unit,
    interactionSource: MutableInteractionSource,
    contentDescription: String? = null,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
) {
    // Styling is fixed here, and the label keeps its given casing.
    TextButton(
        text = label,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().menuButtonFrost(),
        style = ControlStyle.Secondary,
        size = ControlSize.ExtraLarge,
        leading = leading,
        trailing = trailing,
        interactionSource = interactionSource,
        contentDescription = contentDescription,
        textStyle = menuButtonLabel,
        uppercase = false,
        rounding = 6.dp,
        centerContent = true,
    )
}
