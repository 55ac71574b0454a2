/*
 * Adds the Argentum mod's video pages to the settings screen and draws them with one-config
 * controls. entries turns each bridge page into an entry inside the Video tab, and search flattens
 * the same groups into search items. Opening the category starts a bridge session and closing it
 * applies changes. The page polls the bridge every 500 ms, rebuilds its groups and dirty flag on
 * each revision, and shows a button that opens the host's own screen when the bridge or its groups
 * are missing. Every bridge call goes through ArgentumBridge.guard with a default value.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.unmapped.C_85740840
import org.melmevik.polyplus.compat.Mods
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.minecraft.unmapped.C_76792751
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.TooltipBox
import org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.polyplus.client.gui.lobbyshell.DrillRow
import org.melmevik.polyplus.client.gui.lobbyshell.card

object ArgentumSettingsPages : SettingsEntryProvider {

    fun register() {
        // Without the mod loaded the provider is never registered, so none of its entries, search
        // items or pages appear.
        if (!Mods.loaded("argentum")) return
        SettingsPages.register(this)
    }

    /**
     * Both guard's default and an unusable bridge yield no entries, and the Video tab then keeps
     * its own content.
     */
    override fun entries(): List<SettingsEntry> = ArgentumBridge.guard(emptyList()) { bridge ->
        if (!bridge.usable()) return@guard emptyList()
        val video = SettingsCategory.Video.entryId
        // Holds the id of the last mapped page: for pages a, b, c the placements are
        // Replace(video), After(a), After(b).
        var previous: String? = null
        bridge.pages().map { page ->
            // The first page replaces the video tab; each later page follows the one before it.
            val placement = SettingsPlacement.TabIn(
                video,
                previous?.let { SettingsPlacement.After(it) } ?: SettingsPlacement.Replace(video),
            )
            // Must come after the placement is built; updating it earlier would place each page
            // after itself.
            previous = page.id
            SettingsEntry(
                id = page.id,
                label = page.label,
                icon = page.icon,
                owner = page.owner,
                group = SettingsGroup.Game,
                placement = placement,
            )
        }
    }

    override fun opened(categoryId: String) {
        // categoryId is ignored; every Argentum page shares one bridge session.
        ArgentumBridge.guard(Unit) { it.begin() }
    }

    override fun closed(categoryId: String) {
        // Leaving the category commits pending changes, which is what the header's "leave Video"
        // text relies on.
        ArgentumBridge.guard(Unit) { it.apply() }
    }

    override fun search(entry: SettingsEntry, parent: () -> C_85740840): List<SettingsSearchItem> {
        // An id with no groups produces no search results at all.
        val groups = argentumGroups(entry.id) ?: return emptyList()
        return groups.flatMap { group ->
            group.rows.map { row ->
                SettingsSearchItem(
                    SettingsLabels.label(row.key, row.label),
                    row.hint,
                    group.title,
                    row.key,
                )
            } + group.actions.map { action ->
                SettingsSearchItem(action.label, action.hint, group.title, actionFocusKey(action.key))
            }
        }
    }

    @Composable
    override fun Page(entry: SettingsEntry, parent: () -> C_85740840) {
        // A missing bridge skips ArgentumPage and its polling loop entirely.
        if (ArgentumBridge.get() == null) {
            ArgentumFallback(parent)
            return
        }
        ArgentumPage(entry, parent)
    }
}

/** How often the Argentum pages pick up a new bridge revision. */
private const val ARGENTUM_REFRESH_MILLIS = 500L

/**
 * The width from which the Video page is laid out in two columns; narrower
 * windows get a single column.
 */
private val ArgentumTwoColumnWidth = 620.dp

/**
 * The vertical space between the header and each group block.
 */
private val ArgentumSectionGap = 20.dp

/**
 * The Video page's groups, rebuilt from the live host on every bridge revision.
 * Returns null when the bridge has no groups for [id].
 */
internal fun argentumGroups(id: String): List<ArgentumGroup>? = ArgentumBridge.guard(null) { bridge ->
    val groups = bridge.groups(id) ?: return@guard null
    // Only the first page's id gets the extra group; any other id, or a bridge with no pages,
    // returns the host groups unchanged.
    if (bridge.pages().firstOrNull()?.id != id) return@guard groups
    // The host's first page also gets the FOV control, as its own group ahead
    // of the host's groups.
    listOf(fovGroup()) + groups
}

/** The FOV control as its own group, ahead of the host's switches. */
private fun fovGroup(): ArgentumGroup = ArgentumGroup(
    title = null,
    rows = listOfNotNull(SettingsLegacyOptions.row(C_76792751.C_92207510.f_03048628, true)),
    actions = emptyList(),
)

/**
 * The host engine's pages, drawn with one-config controls in one or two columns.
 *
 * If [argentumGroups] comes back null, this page falls back to a button that
 * opens the host's own screen instead of drawing a blank page.
 */
@Composable
internal fun ArgentumPage(entry: SettingsEntry, parent: () -> C_85740840) {
    // Bumping this counter invalidates the remembered groups and dirty flag, so the bridge is
    // queried again.
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop starts once and is cancelled when the page leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(ARGENTUM_REFRESH_MILLIS)
            revision++
        }
    }
    val groups = remember(revision) { argentumGroups(entry.id) }

    // The groups can disappear between revisions; the page then switches to the fallback instead
    // of drawing nothing.
    if (groups == null) {
        ArgentumFallback(parent)
        return
    }

    val dirty = remember(revision) { ArgentumBridge.guard(false) { it.dirty() } }
    // Bumps the revision right after an edit, so changes show without waiting up to 500 ms.
    // Remembered without keys, the lambda keeps one identity, so the children's remember(changed)
    // callbacks are not rebuilt.
    val changed: () -> Unit = remember { { revision++ } }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, a 700 dp wide page gets two columns and a 600 dp wide page gets one.
        val columns = if (maxWidth >= ArgentumTwoColumnWidth) 2 else 1
        ScrollContainer(scrollState = rememberScrollState(), modifier = Modifier.fillMaxSize(), showScrollbar = true) {
            Column(
                Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(ArgentumSectionGap),
            ) {
                ArgentumHeader(entry, dirty, changed)

                // Blocks are keyed by position, so their state follows the index when a revision
                // adds or removes groups.
                groups.forEachIndexed { index, group ->
                    key(index) { ArgentumGroupBlock(group, columns, parent, changed) }
                }
            }
        }
    }
}

@Composable
private fun ArgentumHeader(entry: SettingsEntry, dirty: Boolean, changed: () -> Unit) {
    SettingsPageHeader(
        title = entry.tabLabel ?: entry.label,
        subtitle = if (dirty) {
            "You have changes that are not applied yet."
        } else {
            "Changes apply when you press Apply or leave ${SettingsCategory.Video.label}."
        },
        owner = entry.owner,
    ) {
        if (ArgentumBridge.restartPending) {
            // A blank platform notice falls back to the built-in text.
            Badge(SettingsPlatform.restartNotice().ifBlank { "Restart needed" }, tone = BadgeTone.Warning)
        }
        // Undo appears only while changes are pending, while Apply is always shown but is enabled
        // only when changes are pending.
        if (dirty) {
            TextButton(
                label = "Undo",
                onClick = remember(changed) { { ArgentumBridge.guard(Unit) { it.undo() }; changed() } },
                style = ControlStyle.Ghost,
                size = ControlSize.Regular,
            )
        }
        TextButton(
            label = "Apply",
            onClick = remember(changed) { { ArgentumBridge.guard(Unit) { it.apply() }; changed() } },
            enabled = dirty,
            style = ControlStyle.Primary,
            size = ControlSize.Regular,
        )
    }
}

@Composable
private fun ArgentumGroupBlock(
    group: ArgentumGroup,
    columns: Int,
    parent: () -> C_85740840,
    changed: () -> Unit,
) {
    // A block with nothing to show is skipped, header included.
    if (group.rows.isEmpty() && group.actions.isEmpty()) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        group.title?.let { title ->
            SectionHeader(
                title = title,
                modifier = Modifier.padding(start = 4.dp),
                contentPadding = PaddingValues(0.dp),
            )
        }
        Column(
            Modifier.fillMaxWidth().card(14.dp).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for (rowLine in lines(group.rows, columns)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (row in rowLine) {
                        // Every cell takes an equal weighted share of the line's width.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            key(row.key) { SettingControl(row, changed) }
                        }
                    }
                    // A wide row owns the line; otherwise an odd sibling must
                    // not stretch across it and crush the other column.
                    if (!rowLine.first().wide) {
                        // With two columns and one normal row on a line, one spacer fills the
                        // empty half; with one column no spacer is added.
                        repeat(columns - rowLine.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            for (action in group.actions) {
                key(action.key) {
                    SettingsFocusTarget(actionFocusKey(action.key)) {
                        TooltipBox(
                            text = action.hint,
                            maxWidth = 320.dp,
                            placement = TooltipPlacement.AboveCenter,
                        ) {
                            DrillRow(
                                null,
                                action.label,
                                null,
                                onClick = remember(action, parent, changed) { { action.run(parent()); changed() } },
                                enabled = action.enabled,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ArgentumFallback(parent: () -> C_85740840) {
    // The name falls back to the literal name when the bridge reports none.
    val name = ArgentumBridge.modName ?: "Argentum"
    EmptyState(
        title = "$name handles video settings",
        icon = SettingsCategory.Video.icon,
        description = "Video settings open in $name's own screen.",
        modifier = Modifier.fillMaxSize(),
        action = {
            TextButton(
                label = "Open video settings",
                onClick = remember(parent) { { ArgentumBridge.openArgentum(parent()) } },
                style = ControlStyle.Primary,
                size = ControlSize.Large,
            )
        },
    )
}
