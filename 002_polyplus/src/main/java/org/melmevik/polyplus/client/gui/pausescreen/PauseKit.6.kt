package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.MenuCustomItem
import org.melmevik.oneconfig.api.ui.v1.components.MenuHeading
import org.melmevik.oneconfig.api.ui.v1.components.MenuItemSize
import org.melmevik.oneconfig.api.ui.v1.components.MenuList
import org.melmevik.oneconfig.api.ui.v1.components.MenuSeparator
import org.melmevik.polyplus.client.gui.lobbyshell.rememberModMenu
import org.melmevik.polyplus.compat.LinkedModMenus

/**
 * The "More" menu of the pause screen. Game entries (Advancements, Statistics) lead, followed by
 * the mod integration button, then the linked mods' entries under a heading, then the captured
 * entries grouped by their section, and a footer row last. When the screen shows linked mods
 * only, their entries replace the whole list.
 *
 * @param routes whether the linked mods' entries are listed under their heading.
 * @param game whether the Game entries show; defaults to [routes].
 * @param hidden keys of captured entries hidden from this menu.
 */
@Composable
fun MorePanel(
    screen: OneClientPauseScreen,
    modifier: Modifier = Modifier,
    routes: Boolean = false,
    game: Boolean = routes,
    hidden: Set<Int> = emptySet(),
) {
    // The linked mod entries, read once.
    val linked = remember { pauseLinkedEntries() }
    // Every row closes the menu through this callback, kept per screen so the rebuilt items
    // don't get a fresh lambda on each recomposition.
    val close = remember(screen) { { screen.moreOpen = false } }
    val menu = modifier.width(MORE_MENU_WIDTH).heightIn(max = MORE_MENU_MAX_HEIGHT)
    // Linked mods only: their entries replace the whole list.
    if (screen.moreLinked && linked.isNotEmpty()) {
        MenuList(
            linked.map { entry -> MenuCustomItem { entryItem(entry, close) } },
            remember { {} },
            menu,
            MenuItemSize.Regular,
            MoreSurface,
            true,
        )
        // The linked-only list skips the Game entries, mod button, sections and footer.
        return
    }
    val modMenu = rememberModMenu()
    // Entries the mod button already covers are left out while it shows, as are hidden keys.
    val entries = screen.capture.more.filterNot { (modMenu != null && it.modMenu) || it.key in hidden }
    // Slots the capture didn't find are dropped rather than shown empty.
    val gameEntries = if (game) listOfNotNull(
        screen.capture.entry(PauseSlot.ADVANCEMENTS),
        screen.capture.entry(PauseSlot.STATS),
    ) else emptyList()
    val routed = if (routes) linked else emptyList()
    val items = buildList {
        for (entry in gameEntries) {
            add(MenuCustomItem { gameEntryItem(entry, close) })
        }
        if (modMenu != null) {
            val (button, logo) = modMenu
            add(MenuCustomItem { modIntegrationItem(close, button, screen, logo) })
        }
        if (routed.isNotEmpty()) {
            // The heading gets a separator only when Game entries or the mod button sit above it.
            if (gameEntries.isNotEmpty() || modMenu != null) add(MenuSeparator)
            add(MenuHeading(LinkedModMenus.displayName ?: "More from your mods"))
            for (entry in routed) {
                add(MenuCustomItem { routedEntryItem(entry, close) })
            }
        }
        // A separator goes in only when some group sits above and captured entries follow, so the
        // list never opens with one or has one before nothing.
        if ((gameEntries.isNotEmpty() || modMenu != null || routed.isNotEmpty()) && entries.isNotEmpty()) add(
            MenuSeparator,
        )
        // groupBy keeps sections in the order they first appear in the captured list, and each
        // section keeps its entries' order.
        for ((section, rows) in entries.groupBy { it.section }) {
            add(MenuHeading(section))
            for (entry in rows) {
                add(MenuCustomItem { sectionEntryItem(entry, close) })
            }
        }
        // The footer is always added, so the menu is never empty; it gets its own separator only
        // when sections came before it.
        if (entries.isNotEmpty()) add(MenuSeparator)
        add(
            MenuCustomItem {
                footerItem(screen)
            },
        )
    }
    // Dismissing does nothing here; the menu closes only through a row's close callback.
    val onDismiss: () -> Unit = remember { {} }
    MenuList(
        items,
        onDismiss,
        menu,
        MenuItemSize.Regular,
        MoreSurface,
        true,
    )
}

// The surface drawn behind [MorePanel]'s menu.
private val MoreSurface = @Composable { mod: Modifier ->
    mod.surfaceBackground(MenuTheme.corner)
}

// The width of [MorePanel]'s menu.
private val MORE_MENU_WIDTH = 125.dp
// The maximum height of [MorePanel]'s menu.
private val MORE_MENU_MAX_HEIGHT = 160.dp
