package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.Composable
import org.melmevik.design.ui.components.DialogTitle

/** Shared composable lambdas used by the wardrobe capes screen. */
object ComposableSingletonsWardrobeCapes {
    /** Title of the cape order dialog. */
    val lambda: @Composable () -> Unit = {
        DialogTitle("Cape order")
    }
}
