/*
 * Keeps a single RowScope composable that shows one line of small, muted theme text, cut with an
 * ellipsis instead of wrapping.
 */
package org.melmevik.polyplus.client.gui.stats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme

/**
 * The lambda is stored once in this object, so every reference shares the same instance.
 */
object ComposableSingletonsStatsPageKt {
    // Panel header hint telling that the stats are kept locally
    internal val `lambda$809117782`: @Composable RowScope.() -> Unit = {
        Text(
            "Saved only on this PC", style = OneConfigTheme.current.typography.small,
            color = OneConfigTheme.current.mutedText, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
    }
}
