package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Shared composable lambdas for the connection card: two empty ColumnScope
// slots and the TerrainCard content.
internal object `ComposableSingletons$ConnectionCardKt` {
    /**
     * Empty slot; renders nothing in its column.
     */
    internal val `lambda$-141110863`: @Composable (ColumnScope.() -> Unit) = {
    }

    internal val `lambda$1141729837`: @Composable (ColumnScope.() -> Unit) = {
    }

    /**
     * Stored once in the object, so every use shares this lambda.
     */
    internal val `lambda$1978958378`: @Composable () -> Unit = @Composable {
        TerrainCard.Content()
    }
}
