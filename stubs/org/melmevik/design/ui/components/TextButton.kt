// Stand-in for org.melmevik.design's text button (the maker's library, not served): OneConfig's
// text button, given its style before its size (its icon also as iconName); an active button
// shows in the accent colour.
package org.melmevik.design.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton as OneConfigTextButton

@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ControlStyle = ControlStyle.Secondary,
    size: ControlSize = ControlSize.Medium,
    enabled: Boolean = true,
    icon: String? = null,
    contentDescription: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    textStyle: TextStyle? = null,
    uppercase: Boolean = false,
    active: Boolean = false,
    iconName: String? = icon,
    fillWidth: Boolean = false,
) = OneConfigTextButton(
    if (uppercase) text.uppercase() else text, onClick, modifier, size, if (active) ControlStyle.Primary else style, enabled, iconName,
    leadingIcon = leadingIcon, textStyle = textStyle, contentDescription = contentDescription, fillWidth = fillWidth,
)

/** A text button given its icon before its handler. */
@Composable
fun TextButton(
    text: String,
    icon: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ControlStyle = ControlStyle.Secondary,
    size: ControlSize = ControlSize.Medium,
    enabled: Boolean = true,
) = OneConfigTextButton(text, icon, onClick, modifier, style, size, enabled)

/** A text button given whether it fills its width last (the events page's claim reveal). */
@Composable
fun TextButton(text: String, onClick: () -> Unit, modifier: Modifier, style: ControlStyle, size: ControlSize, enabled: Boolean, fillWidth: Boolean) =
    OneConfigTextButton(text, onClick, modifier, style, size, enabled, fillWidth)

/** A text button given its text as label (the wardrobe's redeem form). */
@Composable
fun TextButton(label: String, onClick: () -> Unit, style: ControlStyle = ControlStyle.Secondary, enabled: Boolean = true, fillWidth: Boolean = false) =
    TextButton(text = label, onClick = onClick, style = style, enabled = enabled, fillWidth = fillWidth)
