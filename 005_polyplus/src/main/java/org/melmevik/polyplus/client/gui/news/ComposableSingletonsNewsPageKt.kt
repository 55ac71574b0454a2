/*
 * Keeps two composable button lambdas as fields of one object, so each is built once and every
 * caller shares the same instance. The row-scoped one shows a large secondary button that calls
 * NewsFeed.openBlog. The other shows a large primary button that calls NewsFeed.refresh with true.
 */
package org.melmevik.polyplus.client.gui.news

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton

/**
 * Neither lambda captures outside state; NewsFeed is reached only inside the click handlers, at
 * click time.
 */
internal object `ComposableSingletons$NewsPageKt` {
    // Header action that opens the blog
    internal val `lambda$-1551559608`: @Composable RowScope.() -> Unit = {
        TextButton(
            "Open blog",
            "assets/polyplus/mainmenu/link-external-01.svg",
            { NewsFeed.openBlog() },
            style = ControlStyle.Secondary,
            size = ControlSize.Large
        )
    }

    // Retry button that forces a feed refresh
    internal val `lambda$1641017423`: @Composable () -> Unit = {
        TextButton(
            "Try again",
            { NewsFeed.refresh(true) },
            style = ControlStyle.Primary,
            size = ControlSize.Large
        )
    }
}
