package org.melmevik.polyplus.client.gui.screens.realms

import androidx.compose.runtime.Composable

import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone

/**
 * Singletons for the Compose lambda slots, so the same composable instances are reused
 * across recompositions.
 *
 * @see androidx.compose.runtime.internal.ComposableLambda
 */
internal object ComposableSingletons {
    /**
     * Built once when the object initializes, so every recomposition reads the same lambda
     * instance.
     */
    val lambda: @Composable () -> Unit = {
        Badge("New", tone = BadgeTone.Accent)
    }
}
