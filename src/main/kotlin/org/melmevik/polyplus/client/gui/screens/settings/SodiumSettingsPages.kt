package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen
import org.melmevik.polyplus.compat.Mods
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
import net.minecraft.class_310
import net.minecraft.class_437
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.EmptyState
import org.melmevik.design.ui.components.TooltipBox
import org.melmevik.design.ui.components.SectionHeader
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.ScrollContainer
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.TooltipPlacement
import org.melmevik.polyplus.client.gui.lobbyshell.DrillRow
import org.melmevik.polyplus.client.gui.lobbyshell.card

/**
 * Lifts Sodium's own settings pages into PolyPlus's settings UI.
 */
object SodiumSettingsPages : SettingsEntryProvider {

    @Volatile private var pages: Map<String, SodiumPageRef> = emptyMap()
    @Volatile var firstPageId: String? = null
        private set

    fun register() {
        if (Mods.loaded("sodium")) SettingsPages.register(this)
    }

    override fun entries(): List<SettingsEntry> = SodiumBridge.guard(emptyList()) { bridge ->
        if (!bridge.usable()) return@guard emptyList<SettingsEntry>()
        val refs = bridge.pages()
        // entries() also refreshes the lookup that search() and Page() read, so a page is only
        // found after entries() has listed it.
        pages = refs.associateBy { it.id }
        // Pages with an external opener are skipped, so the FOV group goes on the first page that
        // renders in-app.
        firstPageId = refs.firstOrNull { it.external == null }?.id
        val video = SettingsCategory.Video.entryId
        var previous: String? = null
        refs.map { ref ->
            // Each page follows the previous one; the first takes the Video entry's place.
            val anchor = previous?.let { SettingsPlacement.After(it) } ?: SettingsPlacement.Replace(video)
            previous = ref.id
            SettingsEntry(
                ref.id,
                ref.label,
                ref.icon,
                ref.owner,
                SettingsGroup.Game,
                SettingsPlacement.TabIn(video, anchor),
                ref.external?.let { open -> { host: Screen? -> if (host != null) open.accept(host) } },
                tabLabel = tabLabel(ref),
            )
        }
    }

    override fun opened(categoryId: String) {
        SodiumBridge.guard(Unit) { it.begin() }
    }

    override fun closed(categoryId: String) {
        SodiumBridge.guard(Unit) { it.apply() }
    }

    private fun tabLabel(ref: SodiumPageRef): String {
        val label = ref.label.trim()
        val normalized = label.lowercase()
        return when {
            // Checked first, so any page whose label mentions shaders gets the "Shaders" tab, even
            // a Sodium page.
            normalized.contains("shader") -> "Shaders"
            ref.id.startsWith("sodium:sodium/") -> label
            normalized in GENERIC_LABELS || label.equals(ref.owner.name, ignoreCase = true) ->
                ref.owner.name
            else -> label
        }
    }

    override fun search(entry: SettingsEntry, parent: () -> Screen): List<SettingsSearchItem> {
        val ref = pages[entry.id] ?: return emptyList()
        val groups = SodiumBridge.guard(null) { it.groups(ref.page, parent) } ?: return emptyList()
        // Only that first in-app page gets the FOV group, placed ahead of Sodium's own groups.
        val allGroups = if (ref.id == firstPageId) listOf(fovGroup()) + groups else groups
        return allGroups.flatMap { group ->
            group.rows.map { SettingsSearchItem(SettingsLabels.label(it.key, it.label), it.hint, group.title, it.key) } +
                group.actions.map { SettingsSearchItem(it.label, it.hint, group.title, actionFocusKey(it.key)) }
        }
    }

    @Composable
    override fun Page(entry: SettingsEntry, parent: () -> Screen) {
        val ref = pages[entry.id]
        // An unknown id or a missing bridge shows the fallback screen.
        if (ref == null || SodiumBridge.get() == null) {
            SodiumFallback(parent)
            return
        }
        SodiumPage(ref, entry.tabLabel ?: ref.label, parent)
    }
}

/*
 * Renders one Sodium video-settings page as a Compose UI. It pulls option groups and a dirty flag
 * through SodiumBridge.guard, and shows a link to the native video screen instead when the group
 * read yields null. SodiumPage keeps a revision counter that the ticker and every control bump,
 * and groups and dirty state are re-read only when that counter moves. SodiumHeader offers Undo
 * and Apply against the bridge. SodiumGroupBlock lays each group's rows out in one or two columns
 * by available width and lists its actions, and every click calls the shared changed lambda to
 * force an immediate re-read.
 */
/**
 * Width at or above which groups lay their rows out in two columns; below it they use one column.
 */
private val SodiumTwoColumnWidth = 620.dp
private val SodiumSectionGap = 20.dp

// Interval at which the page re-reads its groups and dirty state (2 Hz).
private const val SODIUM_REFRESH_MILLIS = 500L

private const val SODIUM_PAGE_PREFIX = "sodium:sodium/"

// Labels considered too generic to name a page.
internal val GENERIC_LABELS = setOf("settings", "options", "config", "configuration", "general", "main", "mod settings")

@Composable
internal fun SodiumPage(
    ref: SodiumPageRef,
    title: String,
    parent: () -> class_437,
) {
    // This counter is the remember key for groups and dirty, so each increment forces a fresh
    // bridge read, while other recompositions reuse the last result.
    var revision by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so a single ticker runs for as long as the page stays in composition and is
    // cancelled with it; the loop never exits on its own.
    LaunchedEffect(Unit) {
        while (true) {
            delay(SODIUM_REFRESH_MILLIS)
            revision++
        }
    }
    // A null result means the page could not be read, which routes to SodiumFallback below instead
    // of drawing the groups.
    val groups = remember(revision) {
        SodiumBridge.guard(null) { it.groups(ref.page, parent) }?.let { groups ->
            // The first page also carries the vanilla FOV slider, which applies immediately.
            if (ref.id == SodiumSettingsPages.firstPageId) listOf(fovGroup()) + groups else groups
        }
    }
    if (groups == null) {
        SodiumFallback(parent)
        return
    }
    // Uses the same revision as groups, so both reflect one read. It defaults to false, which
    // hides Undo and disables Apply.
    val dirty = remember(revision) { SodiumBridge.guard(false) { it.dirty() } }
    // Remembered without keys, so every child gets the same lambda instance across recompositions.
    // Calling it bumps revision at once instead of waiting for the next tick.
    val changed: () -> Unit = remember { { revision++ } }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, a maxWidth of 700dp gives 2 columns and 600dp gives 1.
        val columns = if (maxWidth >= SodiumTwoColumnWidth) 2 else 1
        ScrollContainer(
            scroll = rememberScrollState(),
            modifier = Modifier.fillMaxSize(),
            showScrollbar = true,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(SodiumSectionGap),
            ) {
                SodiumHeader(ref, title, dirty, changed)
                // Groups are keyed by position, so composed state follows a group's index rather
                // than its content.
                groups.forEachIndexed { index, group ->
                    key(index) {
                        SodiumGroupBlock(group, columns, parent, changed)
                    }
                }
            }
        }
    }
}

/**
 * Builds an untitled group holding only the FOV row. listOfNotNull drops that row when
 * SettingsOptionRows.row returns null, leaving an empty group that SodiumGroupBlock skips.
 */
private fun fovGroup(): SodiumGroup {
    val fov = class_310.method_1551().field_1690.method_41808()
    return SodiumGroup(
        title = null,
        rows = listOfNotNull(
            SettingsOptionRows.row(
                instance = fov,
                hint = "Applies immediately, without Apply.",
            ),
        ),
        actions = emptyList(),
    )
}

/**
 * Page header with the pending-changes subtitle and the Undo/Apply buttons.
 */
@Composable
private fun SodiumHeader(
    ref: SodiumPageRef,
    title: String,
    dirty: Boolean,
    changed: () -> Unit,
) {
    // The subtitle follows the dirty flag read at the current revision, so an edit made outside
    // these controls can lag by up to one tick.
    val subtitle = if (dirty) "You have changes that are not applied yet."
    else "Changes apply when you press Apply or leave ${SettingsCategory.Video.label}."
    SettingsPageHeader(title, subtitle, owner = ref.owner) {
        // restartPending is read directly on each recomposition, not through the revision-keyed
        // remember.
        if (SodiumBridge.restartPending) {
            Badge(SettingsPlatform.restartNotice(), tone = BadgeTone.Warning)
        }
        // Undo appears only while changes are pending; Apply below is always shown but disabled
        // when nothing is pending.
        if (dirty) {
            TextButton(
                text = "Undo",
                onClick = {
                    SodiumBridge.guard(Unit) { it.undo() }
                    changed()
                },
                style = ControlStyle.Ghost,
                size = ControlSize.Regular,
            )
        }
        // After applying, changed forces a re-read so dirty flips and the buttons update without
        // waiting for the ticker.
        TextButton(
            text = "Apply",
            onClick = {
                SodiumBridge.guard(Unit) { it.apply() }
                changed()
            },
            style = ControlStyle.Primary,
            size = ControlSize.Regular,
            enabled = dirty,
        )
    }
}

@Composable
private fun SodiumGroupBlock(
    group: SodiumGroup,
    columns: Int,
    parent: () -> class_437,
    changed: () -> Unit,
) {
    // A group with neither rows nor actions renders nothing, not even its title.
    if (group.rows.isEmpty() && group.actions.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        group.title?.let { groupTitle ->
            SectionHeader(groupTitle, Modifier.padding(start = 4.dp), contentPadding = PaddingValues(0.dp))
        }
        Column(
            modifier = Modifier.fillMaxWidth().card(radius = 14.dp).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Each line becomes one Row, and its cells share the width equally through weight(1f).
            lines(group.rows, columns).forEach { line ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    line.forEach { row ->
                        Box(Modifier.weight(1f)) {
                            key(row.key) {
                                SettingControl(row, changed = changed)
                            }
                        }
                    }
                    // Spacers keep the cells of a short line as wide as those of a full line. For
                    // example, with 2 columns and one narrow row, a single Spacer takes the second
                    // half. A line that starts with a wide row gets no spacers, so that row spans
                    // the full width.
                    if (!line.first().wide) {
                        repeat(columns - line.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            group.actions.forEach { action ->
                key(action.key) {
                    SettingsFocusTarget(
                        focusKey = actionFocusKey(action.key),
                    ) {
                        TooltipBox(
                            text = action.hint,
                            tooltipWidth = 320.dp,
                            placement = TooltipPlacement.AboveCenter,
                        ) {
                            // Actions receive the parent screen resolved at click time; changed
                            // then re-reads the page so it reflects whatever the action did.
                            DrillRow(
                                null,
                                action.label,
                                null,
                                onClick = {
                                    action.run(parent())
                                    changed()
                                },
                                enabled = action.enabled,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Shown when the page can't be read: offers to open the native video settings instead. */
@Composable
internal fun SodiumFallback(parent: () -> class_437) {
    // Uses the literal name when the platform reports no video mod name.
    val name = SettingsPlatform.videoModName ?: "Sodium"
    EmptyState(
        title = "$name handles video settings",
        modifier = Modifier.fillMaxSize(),
        icon = SettingsCategory.Video.icon,
        body = "Video settings open in $name's own screen.",
    ) {
        TextButton(
            text = "Open video settings",
            onClick = { parent()?.let { SettingsPlatform.open(SettingsCategory.Video, it) } },
            style = ControlStyle.Primary,
            size = ControlSize.Large,
        )
    }
}
