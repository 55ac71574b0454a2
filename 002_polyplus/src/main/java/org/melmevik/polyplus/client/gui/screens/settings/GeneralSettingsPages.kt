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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.minecraft.client.gui.screens.Screen

import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer

/**
 * renders general category settings from existing GeneralOptions instance data.
 */
internal object GeneralSettingsPages : SettingsPageProvider {
    override fun handles(category: SettingsCategory): Boolean = GeneralOptions.supports(category)

    /**
     * each section yields its own search items plus one per action, tagged with that section's
     * title.
     */
    override fun search(category: SettingsCategory, parent: () -> Screen?): List<SettingsSearchItem> =
        GeneralOptions.sections(category, parent).flatMap { block ->
            searchItems(listOf(block.section)) + block.actions.map { action ->
                SettingsSearchItem(
                    title = SettingsLabels.label(action.key, action.label),
                    tooltip = action.hint,
                    sectionTitle = block.section.title,
                    focusKey = actionFocusKey(action.key),
                )
            }
        }

    @Composable
    override fun Page(category: SettingsCategory, parent: () -> Screen?) {
        val revision = remember { mutableIntStateOf(0) }
        // keyed on Unit, so this runs once per page and is not restarted when revision changes.
        LaunchedEffect(Unit) { pageRevisionEffect(revision) }
        // onSettingsUiDisposed runs when this page leaves composition.
        DisposableEffect(Unit) { onDispose { onSettingsUiDisposed() } }

        // sections are rebuilt from GeneralOptions only when revision changes, so a setting edit
        // must bump revision to show updated values.
        val sections = remember(revision.intValue) { GeneralOptions.sections(category, parent) }
        // remembered once so every block gets the same callback; each call bumps revision and
        // triggers the rebuild above.
        val onChanged = remember { { revision.intValue++ } }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            // a width at or above GeneralTwoColumnWidth gives two columns, anything narrower gives
            // one.
            val columns = if (maxWidth >= GeneralTwoColumnWidth) 2 else 1

            ScrollContainer(
                state = rememberScrollState(),
                modifier = Modifier.fillMaxSize(),
                vertical = true,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(GeneralSectionGap),
                ) {
                    GeneralHeader(category.label)
                    sections.forEach { GeneralBlock(it, columns, onChanged) }
                }
            }
        }
    }
}
