/*
 * Lays out the skin settings page as a header above a row that holds a live, non-interactive
 * preview of the local player on the left and a scrollable list of setting sections on the right.
 * The section list comes from the sections lambda and is fetched again when the refresh ticker
 * changes or when any section reports a change through onChanged, which bumps a local revision
 * counter. The right-hand area switches between one and two section columns depending on its
 * measured width.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.polyplus.client.gui.lobbyshell.card
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource

/** Upper bound for the width of the preview card. */
private val SkinPreviewMaxWidth = 320.dp
/** Minimum width at which the sections are laid out in two columns. */
private val SkinTwoColumnWidth = 620.dp
/** Share of the row width taken by the player preview. */
private const val SKIN_PREVIEW_SHARE = 0.38f

// ---------------------------------------------------------------------------
// Player skin
// ---------------------------------------------------------------------------

@Composable
fun SkinSettingsPage(sections: () -> List<SettingSection>) {
    val ticker = rememberRefresh()
    // Bumped by onChanged; because it is a key of the remember below, each bump makes sections()
    // run again, so edits show without waiting for the ticker.
    var revision by remember { mutableIntStateOf(0) }
    // sections() runs on the first composition and again only when ticker or revision changes;
    // other recompositions reuse the cached list.
    val current = remember(ticker, revision) { sections() }
    // Remembered without keys, so every SectionBlock gets the same lambda instance across
    // recompositions; it still increments the live revision state.
    val onChanged: () -> Unit = remember { { revision++ } }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        SettingsPageHeader(SettingsCategory.Skin.label, "Pick which skin layers others see.")
        Row(
            Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The scale and yaw are fixed values passed straight to PlayerPreview, with
            // fitToBounds set.
            PlayerPreview(
                // Player preview sits on a card surface.
                Modifier.fillMaxWidth(SKIN_PREVIEW_SHARE)
                    .widthIn(max = SkinPreviewMaxWidth)
                    .fillMaxHeight()
                    .card(radius = 14.dp),
                PlayerPreviewSource.LocalLive,
                interactive = false,
                scale = 0.35f,
                yaw = 202.9f,
                fitToBounds = true,
            )
            BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                // Decided from the width left to this box after the preview and spacing: for
                // example, 700dp gives 2 columns, 600dp gives 1, and exactly 620dp counts as two.
                val cols = if (maxWidth >= SkinTwoColumnWidth) 2 else 1
                val scroll = rememberScrollState()
                ScrollContainer(scrollState = scroll, modifier = Modifier.fillMaxSize(), vertical = true) {
                    Column(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        // Every section gets the same column count and onChanged, so a change
                        // reported by any section fetches the whole list again.
                        current.forEach { section -> SectionBlock(section, cols, onChanged) }
                    }
                }
            }
        }
    }
}
