package org.melmevik.polyplus.client.gui.replays

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton

// Button that rescans the replay library.
internal val tryAgainButton: @Composable () -> Unit = {
    val onClick = remember {
        { ReplayLibrary.reload() }
    }
    TextButton("Try again", null, Modifier.height(BUTTON_HEIGHT), ButtonStyle.Primary, true, onClick)
}
