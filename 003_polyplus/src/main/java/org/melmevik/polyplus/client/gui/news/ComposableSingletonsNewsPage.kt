/*
 * Holds one shared composable that draws a primary "Try again" text button at ButtonHeight and
 * calls NewsFeed.refresh with force set to true when clicked.
 */
package org.melmevik.polyplus.client.gui.news

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

/**
 * As a Kotlin object, this is built once, so every use gets the same lambda instance.
 */
object `ComposableSingletons$NewsPageKt` {
    // Retry button content shown when the news feed fails to load.
    internal val `lambda$1641017423`: @Composable () -> Unit = {
        val modifier = Modifier.height(ButtonHeight)
        TextButton("Try again", null, modifier, ButtonStyle.Primary, true) { NewsFeed.refresh(force = true) }
    }
}
