/*
 * Adds a reset button to a preview box, shown only while the caller's rotation state reports user
 * rotation.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.preview.PreviewRotation

// Reset-view button shown in the top-right corner once the preview has been rotated by the user.
@Composable
fun BoxScope.ResetRotationButton(rotation: PreviewRotation?, onReset: () -> Unit) {
    // A null rotation makes the comparison false, so nothing is drawn.
    if (rotation?.userRotated == true) {
        Box(
            Modifier.align(Alignment.TopEnd).padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Holds no state: the button hides only after the caller supplies a rotation not
            // marked userRotated.
            TextButton("Reset view", "refresh", onReset)
        }
    }
}
