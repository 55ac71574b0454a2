/*
 * Renders the tooltip card for one keyboard key: a key cap with a status line, up to five bound
 * rows with their categories, and a hint about what clicking does. It reads the surrounding
 * KeymapView from a composition local that defaults to null, so the card still renders without a
 * provider, with no selection and showFree taken as false.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.KeyCap
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * Static local: changing the provided value recomposes everything under the provider rather than
 * only the readers.
 */
internal val LocalKeymapView = staticCompositionLocalOf<KeymapView?> { null }

@Composable
internal fun KeyTooltipCard(target: KeyTarget) {
    val theme = OneConfigTheme.current
    val view = LocalKeymapView.current
    val state = target.state
    // Decides which click hint appears at the bottom of the card.
    val selected = view?.selected == target.id
    Column(
        Modifier.widthIn(min = 200.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty label is shown as "Space" so the cap is never blank.
            KeyCap(target.label.ifEmpty { "Space" }, color = stateColor(state, view?.showFree ?: false))
            Text(
                stateText(target),
                fontSize = theme.typography.smallMedium,
                color = if (state == KeyState.Conflict) theme.error else theme.textColor
            )
        }
        // The divider and row list appear only when the key has bound rows.
        if (target.rows.isNotEmpty()) {
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(theme.borderColor.copy(alpha = 0.6f))
            )
            // Only the first five rows are listed; eight rows show five, then "and 3 more".
            target.rows.take(5).forEach { row ->
                val conflict = row.conflicts.isNotEmpty()
                Column {
                    Text(
                        row.name,
                        fontSize = theme.typography.small,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        color = theme.textColor
                    )
                    // Any conflict on a row appends ", clashes" and switches to the error colour.
                    Text(
                        text = if (conflict) "${row.category}, clashes" else row.category,
                        fontSize = theme.typography.caption,
                        maxLines = 1,
                        color = if (conflict) theme.error else theme.textColorSecondary
                    )
                }
            }
            if (target.rows.size > 5) {
                Text(
                    "and ${target.rows.size - 5} more",
                    fontSize = theme.typography.caption,
                    color = theme.textColorSecondary
                )
            }
        }
        Text(
            when {
                selected -> "Click to show every key bind again"
                target.rows.isEmpty() -> "Click to filter the list to this key"
                else -> "Click to show only these key binds"
            },
            fontSize = theme.typography.caption,
            color = theme.textColorSecondary
        )
    }
}
