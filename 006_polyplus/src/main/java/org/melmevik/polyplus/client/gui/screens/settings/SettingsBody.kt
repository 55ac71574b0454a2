package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.Surface
import org.melmevik.oneconfig.api.ui.v1.components.TabItem
import org.melmevik.oneconfig.api.ui.v1.components.Tabs

private val TabGap = 0.dp

@Composable
private fun ColumnScope.CategoryContent(node: SettingsNode, tab: SettingsTab, pick: (SettingsTab) -> Unit, leaving: () -> Screen?) {
    // Keying on the node id drops the tab scroll state and restarts CategorySession whenever the
    // node changes.
    key(node.id) {
        CategorySession(node)
        // The tab bar only shows when the node has more than one tab.
        if (node.tabs.size > 1) {
            val tabScroll = rememberScrollState()
            ScrollContainer(
                state = tabScroll,
                modifier = Modifier.fillMaxWidth().wheelScrollsHorizontally(tabScroll),
                direction = Orientation.Horizontal,
                showScrollbar = tabScroll.maxValue > 0,
                enabled = true,
                reverseScrolling = false,
            ) {
                Tabs(
                    items = node.tabs.map { it.item() },
                    selected = tab.id,
                    onSelect = { id -> pick(node.tabs.first { it.id == id }) },
                    surface = Surface.Secondary,
                )
            }
            Spacer(Modifier.height(TabGap))
        }

        // weight(1f): the body takes the space left under the tab bar.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The tab's owner is provided to everything the body composes.
            CompositionLocalProvider(LocalSettingsOwner provides tab.entry.owner) {
                CategoryPage(tab, leaving)
            }
        }
    }
}

/** Measures the child without constraints and reports only the parent's minimum size. */
private fun Modifier.unplaced(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(Constraints())
    // The child is placed at the origin at its unconstrained size and may draw past the reported
    // bounds.
    layout(constraints.minWidth, constraints.minHeight) { placeable.placeRelative(IntOffset.Zero) }
}

/** Maps a saved id that names a tab to the node holding that tab; anything else stays as saved. */
private fun resolve(nodes: List<SettingsNode>, saved: SettingsSelection): SettingsSelection {
    if (nodes.any { it.id == saved.category }) return saved
    // A saved tab id becomes (its node, that tab); for example, "fog" under node "video" resolves
    // to ("video", "fog").
    val home = nodes.firstOrNull { node -> node.tabs.any { it.id == saved.category } } ?: return saved
    return SettingsSelection(home.id, saved.category)
}

private fun SettingsTab.item(): TabItem<String> = TabItem(
    key = id,
    label = label,
    // External entries tell on the tab where they open.
    tooltip = if (entry.external != null) "Opens in ${entry.owner.name}'s own screen." else null,
)

/** Swaps the render interpolation target while settings is open and restores it on dispose. */
@Composable
private fun CategorySession(node: SettingsNode) {
    // The previous target is captured per session and put back on dispose, so nested or successive
    // sessions restore in order.
    DisposableEffect(Unit) {
        val previous = Settings.renderInterpolationTarget
        Settings.renderInterpolationTarget = Settings.Entity.NULL_ATTACHES
        onDispose { Settings.renderInterpolationTarget = previous }
    }
}

/**
 * Turns vertical wheel input into horizontal scrolling of [state]. The wheel is consumed only
 * when it moves the row; at either end it stays unconsumed for an outer scroller.
 */
private fun Modifier.wheelScrollsHorizontally(state: ScrollState): Modifier =
    pointerInput(state) {
        var target = 0f
        coroutineScope {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.type != PointerEventType.Scroll) continue
                    val delta = event.changes[0].scrollDelta
                    // While no animation runs, the target resyncs to the real offset;
                    // mid-animation, wheel ticks add onto the pending target so fast wheeling adds
                    // up instead of restarting from the current offset.
                    if (!state.isScrollInProgress) target = state.value.toFloat()
                    // Each wheel unit moves touchSlop pixels against delta.y. For example, with a
                    // slop of 8 px, a delta.y of -3 raises the target by 24 px, clamped to
                    // 0..maxValue.
                    val next = (target - delta.y * viewConfiguration.touchSlop)
                        .coerceIn(0f, state.maxValue.toFloat())
                    // At either end the clamp leaves the target unchanged, so the event stays
                    // unconsumed and an outer scroller can use it.
                    if (next == target) continue
                    target = next
                    event.changes.forEach { it.consume() }
                    // Each launch animates toward the latest target; a newer scroll on the same
                    // state takes over from the running animation.
                    launch { state.animateScrollTo(target.roundToInt()) }
                }
            }
        }
    }

@Composable
private fun EntryPage(entry: SettingsEntry, provider: SettingsEntryProvider?, parent: () -> Screen?) {
    val category = entry.category
    // A provider takes precedence over the category. With neither, nothing is shown.
    if (provider != null) {
        provider.Page(entry, parent)
    } else if (category == SettingsCategory.Video) {
        if (SettingsPlatform.sodium) {
            ExternalVideo(
                onOpen = remember(parent, category) {
                    { parent()?.let { SettingsPlatform.open(category, it) } }
                },
            )
        } else {
            VideoPage()
        }
    } else if (category != null) {
        SettingsPages.provider(category)?.Page(category, parent)
    }
}
