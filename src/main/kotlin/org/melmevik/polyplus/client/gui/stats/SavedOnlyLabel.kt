/*
 * Shows a one-line muted notice that something is saved only on this PC.
 */
package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * As a RowScope extension it can only be placed inside a Row; overflow ends in an ellipsis.
 */
@Composable
fun RowScope.SavedOnlyLabel() {
    Text(
        "Saved only on this PC",
        color = OneConfigTheme.current.mutedText,
        style = OneConfigTheme.current.typography.small,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
    )
}
