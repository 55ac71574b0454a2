package org.melmevik.polyplus.client.gui.menuwardrobe

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.EscapeCloses
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.CustomizeKit
import org.melmevik.polyplus.client.gui.lobbyshell.DrillRow
import org.melmevik.polyplus.client.gui.lobbyshell.PanelPageColumn
import org.melmevik.polyplus.client.gui.lobbyshell.PanelSection
import org.melmevik.polyplus.client.gui.lobbyshell.panel

/** Duration of a page's open transition, in milliseconds. */
private const val PAGE_MILLIS = 180

/** Horizontal travel distance of a page's open transition. */
private val PAGE_SHIFT = 24.dp

/** Header strip height. */
private val HEADER_HEIGHT = 56.dp

/** Wardrobe drawer corner radius. */
private val PANEL_RADIUS = 20.dp

/** Height of a slot page's "wearing" strip above the picker. */
private val WEARING_HEIGHT = 40.dp

/**
 * The wardrobe drawer panel. [state]'s current [DrawerPage] fades in with a short
 * travel in the navigation direction; a header carries a back button on subpages
 * and the current page's title; ESC backs out of subpages.
 *
 * [content] renders the active page, so the caller decides what [DrawerPage.Home]
 * holds and what each subpage shows (for example [DrawerSlotPage] around a picker).
 */
@Composable
fun WardrobeDrawer(
    state: DrawerState,
    modifier: Modifier,
    content: @Composable (DrawerPage) -> Unit,
) {
    val page = state.page
    // ESC is only registered on subpages; on home this drawer does not handle it.
    if (page != DrawerPage.Home) {
        EscapeCloses(state::back)
    }
    // pointerInput eats hover/clicks so they can't reach what lies behind the panel.
    Column(modifier
        .panel(PANEL_RADIUS)
        .pointerInput(Unit) {
            awaitPointerEventScope {
                // The loop never returns, so this handler stays active for as long as the panel is
                // shown.
                while (true) awaitPointerEvent()
            }
        }) {
        DrawerHeader(state)
        // The page body fills the height below the header.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Fresh entry per page: keyed content disposes on navigation, so this
            // animation always plays. The page fades in while travelling a short
            // distance in the navigation direction.
            key(page) {
                // Under reduced motion the animation starts at 1f, so animateTo has nothing to do
                // and the page appears at full opacity in place.
                val enter = remember { Animatable(if (Motion.reduced) 1f else 0f) }
                // Keyed on Unit, the effect runs once per page entry and is not restarted by
                // recomposition.
                LaunchedEffect(Unit) {
                    enter.animateTo(1f, tween(PAGE_MILLIS, easing = FastOutSlowInEasing))
                }
                val direction = if (state.forward) 1f else -1f
                Box(Modifier.fillMaxSize().graphicsLayer {
                    alpha = enter.value
                    // Offset shrinks to zero as enter reaches 1. At 0.25 going forward it is 0.75
                    // × 24.dp = 18.dp to the right, so the page slides left into place; going
                    // back, it starts on the left.
                    translationX = (1f - enter.value) * direction * PAGE_SHIFT.toPx()
                }) {
                    content(page)
                }
            }
        }
    }
}

/** Back button on subpages (absent on home) and the page's title. */
@Composable
private fun DrawerHeader(state: DrawerState) {
    val subpage = state.page != DrawerPage.Home
    Row(
        Modifier.fillMaxWidth().height(HEADER_HEIGHT)
            .padding(start = if (subpage) 8.dp else CustomizeKit.inset, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (subpage) {
            IconButton("assets/polyplus/mainmenu/chevron-left.svg", "Back", state::back)
        }
        // The title takes the remaining width and stays on one line, with an ellipsis when it is
        // too long.
        Text(
            state.page.title,
            Modifier.weight(1f),
            color = OneConfigTheme.current.textColor,
            style = OneConfigTheme.current.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shared layout of a drawer home page: [top], the library rows (one per
 * [WardrobeView], opening its view subpage), then an optional [bottom] section.
 */
@Composable
fun DrawerHomePage(
    state: DrawerState,
    top: @Composable () -> Unit,
    bottom: (@Composable () -> Unit)?,
    /** False suppresses the library rows. */
    libraries: Boolean,
) {
    PanelPageColumn {
        top()
        if (libraries) {
            PanelSection {
                // One row for each WardrobeView entry, in declaration order; each opens that
                // view's library subpage.
                for (view in WardrobeView.entries) {
                    DrillRow(
                        view.icon,
                        view.label,
                        null,
                        { state.open(DrawerPage.Library(view)) },
                    )
                }
            }
        }
        if (bottom != null) {
            PanelSection {
                bottom()
            }
        }
    }
}

/**
 * Drawer subpage body for one library [model]: the "wearing" strip names what is
 * currently equipped, with an Unequip button when a [SlotWearing.onUnequip] is
 * wired; the picker fills the rest of the page.
 */
@Composable
internal fun DrawerSlotPage(model: PickerModel, wearing: SlotWearing) {
    val theme = OneConfigTheme.current
    Column(
        Modifier.fillMaxSize().padding(
            start = CustomizeKit.inset, end = CustomizeKit.inset, bottom = CustomizeKit.inset,
        ),
    ) {
        Row(
            Modifier.fillMaxWidth().height(WEARING_HEIGHT),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                wearing.name?.let { "Wearing: $it" } ?: "Nothing equipped",
                Modifier.weight(1f),
                color = theme.textColorSecondary,
                style = theme.typography.body,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The Unequip button appears only when onUnequip is set.
            wearing.onUnequip?.let { unequip ->
                TextButton("Unequip", onClick = unequip, size = ControlSize.Compact)
            }
        }
        // The picker gets all the height left below the 40.dp wearing strip.
        SlotPicker(model, Modifier.fillMaxWidth().weight(1f))
    }
}
