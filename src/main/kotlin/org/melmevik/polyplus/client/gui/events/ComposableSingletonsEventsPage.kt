package org.melmevik.polyplus.client.gui.events

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.TextButton
import org.melmevik.polyplus.client.events.EventsRepository

/** composable lambdas of the events page, created once */
internal object ComposableSingletonsEventsPage {
    /** a button that forces the events to refresh */
    val retryButton: @Composable () -> Unit = {
        TextButton(
            text = "Try again",
            onClick = remember { { EventsRepository.refresh(true) } },
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
    }
}
