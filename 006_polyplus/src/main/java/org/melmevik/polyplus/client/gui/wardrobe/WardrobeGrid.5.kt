package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.ConsentStep

// Shows a note with a button; the button opens the consent step for online services.
@Composable
private fun ConsentNote(text: String, onConsent: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    if (open) {
        // The first lambda only cancels, so it is remembered once. The second is rebuilt when
        // onConsent changes, so a stale callback is never called. It closes the step before
        // calling onConsent.
        ConsentStep(
            "Gala capes and cosmetics need online services.",
            Modifier.fillMaxWidth(),
            remember { { open = false } },
            remember(onConsent) { { open = false; onConsent() } }
        )
        // The consent step takes the note's place. The row below is skipped until the step closes.
        return
    }
    // Clip and border share this shape so the outline follows the rounded corners.
    val shape = OneConfigTheme.shape(16.dp)
    Row(
        Modifier.fillMaxWidth().height(57.dp).clip(shape).border(1.dp, OneConfigTheme.current.borderColor, shape).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight lets the text take the leftover width, which keeps the button at the end.
        Text(text, Modifier.weight(1f), OneConfigTheme.current.textColorSecondary, OneConfigTheme.current.typography.small)
        TextButton("Turn on online services", remember { { open = true } }, Modifier, ControlStyle.Primary, ControlSize.Large)
    }
}

// Full-span entries take the whole grid row.
private fun LazyGridItemSpanScope.span(entry: WardrobeEntry): GridItemSpan =
    if (entry.fullSpan) GridItemSpan(maxLineSpan) else GridItemSpan(1)
