package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer

private val TwoColumnWidth = 1100.dp
/** Vertical gap between video content blocks. */
private val SectionGap = 16.dp

/** Renders the loaded Video settings page body. */
@Composable
private fun VideoPage() {
    // Keeps a video session open for as long as the page is shown.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the session opens once when the page enters composition, not on each
        // recomposition, and is closed when the page leaves.
        val session = SettingsPlatform.beginVideo()
        onDispose { session.close() }
    }
    val registry = VideoSettingRegistry.registry
    val changed = rememberSettingsMutationTick()
    val restart = registry.restartRequired
    val sections = registry.sections
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, 1100dp gives two columns and 1099dp gives one.
        val columns = if (maxWidth >= TwoColumnWidth) 2 else 1
        ScrollContainer(rememberScrollState(), Modifier.fillMaxSize(), showScrollbar = true) {
            Column(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(SectionGap),
            ) {
                VideoHeader(restart)
                sections.forEach { section -> SectionBlock(section, columns, changed) }
            }
        }
    }
    registry.pendingDialog?.let { spec ->
        val onResult = remember(spec) {
            { accepted: Boolean ->
                spec.onResult(accepted)
                // Runs after spec.onResult so the tick advances only once the dialog's choice has
                // been applied.
                changed()
            }
        }
        SettingsDialog(spec, onResult)
    }
}

@Composable
private fun VideoHeader(restart: Boolean) {
    SettingsPageHeader(SettingsPlatform.videoTitle(), SettingsPlatform.videoDescription()) {
        if (restart) {
            Badge(SettingsPlatform.restartNotice(), tone = BadgeTone.Warning)
        }
    }
}
