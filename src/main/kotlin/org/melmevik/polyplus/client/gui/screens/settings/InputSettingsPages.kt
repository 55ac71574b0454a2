/*
 * Supplies the settings pages and search entries for the Controls, Skin, Accessibility and
 * Language categories, reading every value from InputSettingsPlatform. InputSettingsPages routes a
 * category either to a flat list of search items or to a composable page. Each page keys its reads
 * on two counters. rememberRefresh ticks every 500 ms so values the game changes show up. A local
 * touch counter is bumped on each edit so the page re-reads at once. InputPageScroll picks one or
 * two columns from the window width and hands that number to every SectionBlock.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.EmptyState
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SearchField
import org.melmevik.oneconfig.api.ui.v1.components.SectionHeader
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigUITheme
import org.melmevik.polyplus.client.gui.lobbyshell.card

/**
 * Both search and Page branch on the same four categories that handles accepts. Any other category
 * yields an empty list or draws nothing.
 */
object InputSettingsPages : SettingsPageProvider {
    private val categories = setOf(
        SettingsCategory.Controls,
        SettingsCategory.Skin,
        SettingsCategory.Accessibility,
        SettingsCategory.Language,
    )

    override fun handles(category: SettingsCategory): Boolean = category in categories

    /**
     * Builds search items from freshly read platform sections on every call, so results reflect
     * current values rather than a cached page.
     */
    override fun search(category: SettingsCategory, parent: () -> Screen): List<SettingsSearchItem> =
        when (category) {
            // Key binding rows come after the section items.
            SettingsCategory.Controls -> searchItems(InputSettingsPlatform.controlsSections()) + keyBindItems()
            SettingsCategory.Skin -> searchItems(InputSettingsPlatform.skinSections())
            SettingsCategory.Accessibility -> searchItems(InputSettingsPlatform.accessibilitySections())
            // Only the font section is searchable here; the language list itself produces no
            // search items.
            SettingsCategory.Language -> searchItems(listOf(InputSettingsPlatform.fontSection()))
            else -> emptyList()
        }

    /**
     * For each key binding row, detail is the owner alone when unbound, otherwise owner and key
     * joined by a space, such as "Movement W" for owner "Movement" and key "W". The focus string
     * is the row id prefixed with "keybind:", and the query is the name only.
     */
    private fun keyBindItems(): List<SettingsSearchItem> =
        KeyBindsPlatform.rows().map {
            SettingsSearchItem(
                label = it.name,
                detail = if (it.unbound) it.owner else "${it.owner} ${it.key}",
                section = it.category,
                focus = "keybind:${it.id}",
                query = it.name,
            )
        }

    @Composable
    override fun Page(category: SettingsCategory, parent: () -> Screen) {
        when (category) {
            SettingsCategory.Controls -> ControlsPage()
            // Skin gets a lambda rather than a list, so the page can call it again to re-read its
            // sections.
            SettingsCategory.Skin -> SkinSettingsPage { InputSettingsPlatform.skinSections() }
            // The parent lambda is passed through for the guide button, which needs a screen to
            // open from.
            SettingsCategory.Accessibility -> AccessibilityPage(parent)
            SettingsCategory.Language -> LanguagePage()
            else -> Unit
        }
    }
}

const val KEYBINDS_TITLE = "Keybinds"

/**
 * Width threshold for InputPageScroll: a 620 dp body gets two columns, a 619 dp body gets one.
 */
private val TwoColumnWidth = 620.dp

private val SectionGap = 20.dp

/**
 * Search input is cut to this many characters as it is typed, so a 70-character paste keeps its
 * first 64.
 */
private const val MAX_QUERY = 64

/** Ticks every [REFRESH_MILLIS] so pages re-read values the game can change. */
@Composable
fun rememberRefresh(): Int {
    // The counter lives in composition state, so each increment recomposes the caller and
    // invalidates every remember keyed on the returned value.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once when the caller enters composition and its coroutine
    // is cancelled when it leaves, ending the infinite loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(REFRESH_MILLIS)
            tick++
        }
    }
    return tick
}

/** The standard page header; [actions] default to an empty row. */
@Composable
fun InputPageHeader(title: String, subtitle: String, actions: (@Composable RowScope.() -> Unit)? = {}) {
    SettingsPageHeader(title, subtitle, actions = actions)
}

/** Scrolling page body: two columns on wide windows, a single column when narrow. */
@Composable
fun InputPageScroll(content: @Composable ColumnScope.(columns: Int) -> Unit) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth is the space BoxWithConstraints measured for this page, so the column count
        // follows window resizes.
        val columns = if (maxWidth >= TwoColumnWidth) 2 else 1
        // The scroll position starts at the top and is remembered across recompositions, so
        // refresh ticks do not reset it.
        ScrollContainer(state = rememberScrollState(0), modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(SectionGap),
            ) {
                content(columns)
            }
        }
    }
}

/** A page of setting sections, re-read on every refresh tick or change. */
@Composable
private fun OptionsPage(
    title: String,
    subtitle: String,
    sections: () -> List<SettingSection>,
) {
    // The refresh tick and touch together key the section read: the tick catches outside changes
    // within 500 ms, and touch catches this page's own edits immediately.
    val refresh = rememberRefresh()
    var touch by remember { mutableIntStateOf(0) }
    val resolved = remember(refresh, touch) { sections() }
    // Remembered so the same lambda instance reaches every SectionBlock on each recomposition.
    val onChange: () -> Unit = remember { { touch++ } }
    InputPageScroll { columns ->
        InputPageHeader(title, subtitle)
        resolved.forEach { section ->
            SectionBlock(section = section, columns = columns, changed = onChange)
        }
    }
}

/** Keybinds page: keymap preview, the control sections, then the key binding list. */
@Composable
internal fun ControlsPage() {
    val refresh = rememberRefresh()
    var touch by remember { mutableIntStateOf(0) }
    val sections = remember(refresh, touch) { InputSettingsPlatform.controlsSections() }
    val onChange: () -> Unit = remember { { touch++ } }
    // Remembered once, so key binding state survives refresh ticks. The keymap and list get the
    // tick to re-read bindings themselves.
    val keys = remember { KeyBindsState() }
    InputPageScroll { columns ->
        InputPageHeader(KEYBINDS_TITLE, "Changes apply as you make them.")
        KeyBindsKeymap(keys, refresh)
        // Control sections sit between the keymap preview and the binding list.
        sections.forEach { section -> SectionBlock(section = section, columns = columns, changed = onChange) }
        KeyBindsSection(state = keys, refresh = refresh)
    }
}

/** Accessibility page: its setting sections plus a button that opens the accessibility guide. */
@Composable
internal fun AccessibilityPage(parent: () -> Screen?) {
    val refresh = rememberRefresh()
    var touch by remember { mutableIntStateOf(0) }
    val sections = remember(refresh, touch) { InputSettingsPlatform.accessibilitySections() }
    val onChange: () -> Unit = remember { { touch++ } }
    InputPageScroll { columns ->
        InputPageHeader(
            title = "Accessibility",
            subtitle = "Changes apply as you make them.",
            actions = {
                TextButton(
                    text = InputSettingsPlatform.accessibilityGuideLabel(),
                    onClick = { parent()?.let(InputSettingsPlatform::openAccessibilityGuide) },
                )
            },
        )
        sections.forEach { section -> SectionBlock(section = section, columns = columns, changed = onChange) }
    }
}

/**
 * Interval used by rememberRefresh, giving two re-reads per second on each open page.
 */
private const val REFRESH_MILLIS = 500L

@Composable
internal fun LanguagePage() {
    val theme = OneConfigTheme.current
    val refresh = rememberRefresh()
    var touch by remember { mutableIntStateOf(0) }
    // The active language is re-read on every tick and after every change, so it tracks changes
    // made elsewhere.
    val current = remember(refresh, touch) { InputSettingsPlatform.currentLanguage() }
    // The pending choice is seeded once from the active language and then kept across ticks until
    // the user picks another row.
    var selected by remember { mutableStateOf(InputSettingsPlatform.currentLanguage()) }
    var search by remember { mutableStateOf("") }
    // The language list and warning are re-read only when touch changes, after Apply or a font
    // edit, not on refresh ticks.
    val languages = remember(touch) { InputSettingsPlatform.languages() }
    val font = remember(refresh, touch) { InputSettingsPlatform.fontSection() }
    val warning = remember(touch) { InputSettingsPlatform.languageWarning() }
    // The query is trimmed and lower-cased before matching, so "  EN " searches for "en". A blank
    // query shows every language.
    val needle = search.trim().lowercase()
    val filtered = if (needle.isEmpty()) languages else languages.filter { needle in it.search }
    InputPageScroll { columns ->
        InputPageHeader(
            title = "Language",
            subtitle = warning,
            actions = {
                TextButton(
                    text = "Apply",
                    style = ControlStyle.Primary,
                    enabled = selected != current,
                    onClick = {
                        InputSettingsPlatform.applyLanguage(selected)
                        touch++
                    },
                )
            },
        )
        // Font edits also bump touch, which refreshes the language list and warning as well as the
        // font section.
        SectionBlock(section = font, columns = columns, changed = { touch++ })
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SectionHeader(
                    text = InputSettingsPlatform.text("options.language"),
                    modifier = Modifier.padding(start = 4.dp).weight(1f),
                    contentPadding = PaddingValues(0.dp),
                )
                SearchField(
                    value = search,
                    onValueChange = { search = it.take(MAX_QUERY) },
                    placeholder = "Search languages",
                    modifier = Modifier.weight(1f),
                    size = ControlSize.Regular,
                )
            }
            // The empty state replaces the list card only when the query matches nothing.
            if (filtered.isEmpty()) {
                EmptyState(
                    title = "No languages match",
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    description = "Try a different search.",
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().card(14.dp).padding(6.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    filtered.forEach { entry ->
                        val active = entry.code == selected
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(36.dp)
                                .selectableRow(
                                    selected = active,
                                    onClick = { selected = entry.code },
                                    contentDescription = entry.label,
                                    shape = theme.sideBarNavigationEntryShape,
                                )
                                .padding(horizontal = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = entry.label,
                                modifier = Modifier.weight(1f),
                                color = SelectionDefaults.itemContentColor(active),
                                style = theme.typography.body,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                            )
                            if (entry.code == current) Badge("Current", tone = BadgeTone.Neutral)
                        }
                    }
                }
            }
        }
    }
}
