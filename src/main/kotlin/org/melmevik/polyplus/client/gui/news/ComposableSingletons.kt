/*
 * Holds the composable content for two large news-screen buttons: a primary "Try again" button
 * that calls NewsFeed.refresh(true), and a secondary "Open blog" button with an external-link icon
 * that calls NewsFeed.openBlog().
 */
package org.melmevik.polyplus.client.gui.news

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

/**
 * Each lambda is stored in a val on this object, so one instance is created and reused wherever it
 * is referenced, and remember keeps each click handler stable across recompositions.
 */
public object ComposableSingletons {
    // Retry button shown when the news feed failed to load; forces a refresh.
    internal val `lambda$1641017423`: @Composable () -> Unit = {
        TextButton(
            "Try again",
            remember { { NewsFeed.refresh(true) } },
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
    }

    // Header button that opens the blog externally.
    internal val `lambda$-1551559608`: @Composable RowScope.() -> Unit = {
        TextButton(
            "Open blog",
            "assets/polyplus/mainmenu/link-external-01.svg",
            remember { { NewsFeed.openBlog() } },
            style = ControlStyle.Secondary,
            size = ControlSize.Large,
        )
    }
}
