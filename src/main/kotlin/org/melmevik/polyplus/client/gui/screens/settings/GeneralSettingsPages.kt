/*
 * Renders the settings page for general categories and supplies the matching search entries, both
 * built from GeneralOptions sections. The page keeps a revision counter that a timer bumps every
 * 500 ms and any control change bumps at once; each bump rebuilds the section list so the page
 * shows current option values. The options are saved when the page leaves composition. Width picks
 * one or two columns, and each section is drawn either as a plain section block or as a card of
 * rows followed by clickable action rows.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.lobbyshell.DrillRow
import org.melmevik.polyplus.client.gui.lobbyshell.card

/**
 * renders general category settings from existing GeneralOptions instance data.
 */
internal object GeneralSettingsPages : SettingsPageProvider {
    override fun handles(category: SettingsCategory): Boolean = GeneralOptions.supports(category)

    /**
     * Each block contributes its section's row entries first, then one entry per action whose
     * focus key matches the SettingsFocusTarget wrapping that action in GeneralBlock, so a search
     * hit can focus the button.
     */
    override fun search(category: SettingsCategory, parent: () -> Screen): List<SettingsSearchItem> =
        GeneralOptions.sections(category, parent).flatMap { block ->
            searchItems(listOf(block.section)) + block.actions.map { action ->
                SettingsSearchItem(
                    label = SettingsLabels.label(action.key, action.label),
                    detail = action.hint,
                    section = block.section.title,
                    focus = actionFocusKey(action.key),
                )
            }
        }

    @Composable
    override fun Page(category: SettingsCategory, parent: () -> Screen) {
        // Only read as the remember key for sections, so every increment forces the section list
        // to be rebuilt.
        val revision = remember { mutableIntStateOf(0) }
        // Keyed on Unit, so the loop starts once when the page enters composition and is cancelled
        // when it leaves, which is the only way it stops.
        LaunchedEffect(Unit) { pageRevisionEffect(revision) }
        // The options are saved when this page leaves composition.
        DisposableEffect(Unit) { onDispose { GeneralOptions.save() } }

        // Without the revision key this list would be built once and keep showing the values it
        // first read.
        val sections = remember(revision.intValue) { GeneralOptions.sections(category, parent) }
        // Remembered so the same lambda instance is passed down on every recomposition.
        val onChanged: () -> Unit = remember { { revision.intValue++ } }

        BoxWithConstraints(Modifier.fillMaxSize()) {
            // At exactly 620 dp or wider the layout uses two columns, for example 700 dp gives 2
            // and 600 dp gives 1.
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

private val GeneralTwoColumnWidth = 620.dp

private val GeneralSectionGap = 20.dp

private const val GENERAL_REFRESH_MILLIS = 500L

/** Bumps [revision] every [GENERAL_REFRESH_MILLIS], so the page reads the options again. */
private suspend fun pageRevisionEffect(revision: MutableIntState) {
    // Never ends by itself; delay throws on cancellation, which exits the loop.
    while (true) {
        delay(GENERAL_REFRESH_MILLIS)
        revision.intValue++
    }
}

@Composable
internal fun GeneralHeader(title: String) {
    SettingsPageHeader(title, "Changes apply as you make them.")
}

/**
 * One block over [columns] columns - the section heading, then its rows
 * and any action buttons inside a card beneath it.
 */
@Composable
internal fun GeneralBlock(block: GeneralSection, columns: Int, changed: () -> Unit) {
    val section = block.section
    // no actions, so the plain section block is enough
    if (block.actions.isEmpty()) {
        SectionBlock(section, columns, changed)
        return
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionHeader(section.title, Modifier.padding(start = 4.dp), contentPadding = PaddingValues(0.dp))
        Column(Modifier.fillMaxWidth().card(14.dp).padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for (line in lines(section.rows, columns)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    for (row in line) {
                        // Equal weights split the row width evenly among the controls and any
                        // filler spacers.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Keying by row.key keeps each control's composition state attached to
                            // its row if the rows change order.
                            key(row.key) { SettingControl(row, changed) }
                        }
                    }
                    // Pads a short line with empty weighted spacers so its controls keep their
                    // column width, for example a single row with two columns gets one spacer and
                    // takes half the width; a wide first row gets no spacers and fills the line.
                    if (!line.first().wide) {
                        repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            for (action in block.actions) key(action.key) {
                SettingsFocusTarget(actionFocusKey(action.key)) {
                    TooltipBox(action.hint, 320.dp, placement = TooltipPlacement.AboveCenter) {
                        DrillRow(
                            icon = null,
                            title = SettingsLabels.label(action.key, action.label),
                            desc = null,
                            onClick = { action.run(); changed() },
                            enabled = action.enabled
                        )
                    }
                }
            }
        }
    }
}
