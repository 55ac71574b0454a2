/*
 * Shows an editing panel for the user's custom colours, only while colours.editing is true. It
 * reads the ready and saving state from the shared CustomColours object and passes that same
 * object to SlotList and SaveColoursButton. User actions go back to the object: Cancel calls
 * close, Start over calls resetDraft, and refreshDraft runs whenever ready changes.
 */
package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.SurfaceKind
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.themedSurface
import org.melmevik.design.ui.theme.PolyTheme

@Composable
fun CustomColoursPanel(
    colours: CustomColours,
    onStatus: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This return comes before any composable call, so nothing is emitted while not editing, and
    // the LaunchedEffect below leaves composition and restarts when editing resumes.
    if (!colours.editing) return
    val theme = PolyTheme.current
    val status by rememberUpdatedState(onStatus)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .themedSurface(
                SurfaceKind.Field,
                shape = PolyTheme.shape(12.dp),
            ).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Your colors",
            color = theme.textColorSecondary,
            style = theme.typography.small,
        )
        val ready = colours.ready
        // Keyed on ready, so refreshDraft runs on the first composition and again each time ready
        // changes, for example from false to true.
        LaunchedEffect(ready) { colours.refreshDraft() }
        SlotList(colours)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SaveColoursButton(colours, ready, status)
            TextButton("Cancel", onClick = { colours.close() }, size = ControlSize.Compact)
            // Start over is disabled while colours.saving is true, so the draft cannot be reset
            // during a save.
            TextButton(
                "Start over",
                onClick = { colours.resetDraft() },
                enabled = !colours.saving,
                size = ControlSize.Compact,
            )
        }
    }
}
