/*
 * Draws one event requirement as a row holding a status marker, the requirement's label and one
 * trailing element, with an optional progress bar underneath. The `met` flag decides the marker,
 * the label's colour and weight, and the bar's colour. The `open` flag only changes the ring
 * highlight and whether the generic Link button appears. Tapping either link action goes back to
 * the caller through `onLinkAccount`.
 */
package org.melmevik.polyplus.client.gui.events

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Icon
import org.melmevik.design.ui.components.ProgressBar
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.socialSuccessColor
import org.melmevik.polyplus.client.network.http.responses.RequirementProgress
import org.melmevik.polyplus.client.network.http.responses.RequirementType

@Composable
private fun RequirementRow(
    requirement: RequirementProgress,
    open: Boolean,
    onLinkAccount: () -> Unit,
) {
    val theme = PolyTheme.current
    // One read of `met` drives every met/unmet branch below, so the marker, text styling, trailing
    // element and bar colour always agree.
    val met = requirement.met
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (met) {
                Icon("tick", "Done", modifier = Modifier.size(14.dp), tint = socialSuccessColor)
            } else {
                // Empty ring marking an unmet requirement; highlighted while the event is open
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .semantics {
                        }
                        .border(1.5.dp, if (open) theme.warning else theme.mutedText, theme.circleShape),
                )
            }
            // `weight(1f)` lets the label take the width left in the row, so the marker sits at
            // the start and the trailing action or progress text at the end.
            Text(
                label(requirement),
                modifier = Modifier.weight(1f),
                color = if (met) theme.mutedText else theme.textColor,
                typography = theme.typography.body.copy(
                    fontWeight = if (met) FontWeight.Normal else FontWeight.Medium,
                ),
                maxLines = 2,
            )
            // Only unmet linked-account requirements get a link action here; met ones, and all
            // other types, fall through to the progress text.
            if (!met && requirement.type == RequirementType.LinkedAccount) {
                // Discord is matched case-insensitively and gets its own action even when the
                // event is closed; other providers show a Link button only while open, and
                // otherwise nothing.
                if (requirement.provider.equals("discord", ignoreCase = true)) {
                    LinkDiscordAction(onOpenAccounts = onLinkAccount)
                } else if (open) {
                    TextButton(
                        text = "Link",
                        style = ControlStyle.Primary,
                        size = ControlSize.Compact,
                        onClick = onLinkAccount,
                    )
                }
            } else {
                val progress = progressText(requirement)
                // A null from `progressText` leaves the trailing slot empty.
                if (progress != null) Text(
                    progress,
                    color = if (met) theme.mutedText else theme.textColor,
                    typography = theme.typography.small,
                    maxLines = 1,
                )
            }
        }
        // The bar appears only when `share` returns a fraction. Its 22dp start padding equals the
        // 14dp marker plus the 8dp row spacing, so the bar lines up under the label.
        share(requirement)?.let { fraction ->
            ProgressBar(
                fraction = fraction,
                modifier = Modifier.fillMaxWidth().padding(start = 22.dp),
                color = if (met) socialSuccessColor else Color.Unspecified,
            )
        }
    }
}
