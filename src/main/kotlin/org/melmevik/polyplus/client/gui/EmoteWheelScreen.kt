/*
 * Builds the contents of three radial HUD wheels (PolyPlus emote slots, Emotecraft emotes and the
 * partner picker) as lists of RadialMenuItem, each with a title, subtitle and optional page dots,
 * and hands them to HudRadialMenu with the caller's WheelSession. The emote wheel keeps a per-slot
 * state list and polls it once per frame while any slot is still loading. The partner wheel
 * retries highlighting a preselected partner for a few frames. Icons switch to the pixel star
 * under the Minecraft theme.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.design.ui.components.PageDots
import org.melmevik.design.ui.components.RadialMenuItem
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.EmoteLoads
import org.melmevik.polyplus.client.emotes.EmoteWheels
import kotlin.math.roundToInt

private const val EMOTE_ICON = "assets/polyplus/mainmenu/play-circle.svg"
private const val PIXEL_EMOTE_ICON = "/assets/oneconfig/ico/minecraft/star.svg"
private const val EMPTY_ICON = "assets/polyplus/mainmenu/plus.svg"
private const val DUO_ICON = "assets/polyplus/mainmenu/users-01.svg"
private const val PARTNER_ICON = "assets/polyplus/mainmenu/user-01.svg"

/** Frames to keep retrying the partner preselect. */
private const val PRESELECT_FRAMES = 10
private const val LOAD_FAILED = "That emote didn't load. Try again."
private const val PARTNER_PAGE = 8
private const val LOAD_ATTEMPTS = 3
private const val LOBBY_DUO_NOTE = "Duo emotes only play in game"

@Composable
internal fun EmoteWheelContent(session: WheelSession, lobby: Boolean) {
    val page = EmoteWheels.activeIndex
    val pages = EmoteWheelOverlay.pageCount
    // Slot ids are fetched again only when the active page index or the page count changes; other
    // recompositions reuse the cached list.
    val slots = remember(page, pages) { EmoteWheels.slots(page) }
    val emoteIcon = if (isMinecraftTheme()) PIXEL_EMOTE_ICON else EMOTE_ICON
    val duoIcon = if (isMinecraftTheme()) PIXEL_EMOTE_ICON else DUO_ICON
    // Keeps one entry per slot, null where the slot has no id, so indexes line up with the slots
    // and with kinds.
    val loads = remember(slots) {
        slots.map { id -> id?.let { CosmeticCatalog.getEmoteDefinition(it) } }
    }
    // Keyed on loads, so moving to another page resets the slot states instead of carrying over
    // the old page's list.
    var kinds by remember(loads) { mutableStateOf(loads.map { EmoteWheelOverlay.wheelSlot(it) }) }

    // Re-check the slot states each frame until none is still loading.
    LaunchedEffect(loads) {
        // Awaits one frame per pass, so the check runs at most once a frame. If no slot starts as
        // Loading the effect ends at once, and a change to loads cancels it and starts a new one.
        while (kinds.any { it == EmoteLoads.WheelSlot.Loading }) {
            withFrameNanos { }
            val next = loads.map { EmoteWheelOverlay.wheelSlot(it) }
            // Assigning only on change avoids a recomposition on frames where nothing moved.
            if (next != kinds) kinds = next
        }
    }

    val entries = remember(loads, kinds, emoteIcon, duoIcon, lobby) {
        loads.mapIndexed { index, def ->
            // In the lobby a Duo slot says it only plays in game instead of asking for a partner.
            if (def == null) RadialMenuItem("Empty", EMPTY_ICON, enabled = false)
            else when (kinds[index]) {
                // A slot can have a definition and still report Empty, so both paths show the same
                // disabled entry.
                EmoteLoads.WheelSlot.Empty -> RadialMenuItem("Empty", EMPTY_ICON, enabled = false)
                // Loading and lobby Duo entries pass false as the fourth argument, the same flag
                // the Empty entries set through enabled = false.
                EmoteLoads.WheelSlot.Loading -> RadialMenuItem(def.name, emoteIcon, "Loading\u2026", false)
                EmoteLoads.WheelSlot.Unloaded -> RadialMenuItem(def.name, emoteIcon, "Didn't load. Release to try again")
                EmoteLoads.WheelSlot.Duo -> if (lobby) RadialMenuItem(def.name, duoIcon, LOBBY_DUO_NOTE, false)
                    else RadialMenuItem(def.name, duoIcon, "Release to pick a partner")
                EmoteLoads.WheelSlot.Solo -> RadialMenuItem(def.name, emoteIcon, "Release to play")
            }
        }
    }
    // Also true when there are no slots at all, since all on an empty list is true.
    val empty = loads.all { it == null }
    val duoHere = lobby && kinds.any { it == EmoteLoads.WheelSlot.Duo }
    // For example, on page 0 of 3 in the lobby with a Duo slot, the subtitle is "Wheel 1 of 3 ·
    // Duo emotes only play in game". With a controller active, the scroll hint is left off.
    val subtitle = when {
        empty -> null
        pages > 1 && duoHere -> "Wheel ${page + 1} of $pages · $LOBBY_DUO_NOTE"
        pages > 1 && Controllers.isActive() -> "Wheel ${page + 1} of $pages"
        pages > 1 -> "Wheel ${page + 1} of $pages · Scroll for more"
        duoHere -> LOBBY_DUO_NOTE
        else -> null
    }
    val dots: (@Composable () -> Unit)? = if (pages > 1) {
        { PageDots(pages, page, Modifier, true, glass = liquidGlassTheme && hudBackdropGlass) }
    } else null
    HudRadialMenu(entries, session, if (empty) "No emotes yet" else "Emotes", subtitle, dots)
}

/** Wheel for Emotecraft's emotes, numbered after the PolyPlus wheels. */
@Composable
internal fun EmotecraftWheelContent(session: WheelSession) {
    val page = EmoteWheelOverlay.emotecraftPage
    val pages = EmoteWheelOverlay.pageCount
    // Numbering continues after the PolyPlus wheels. With 2 PolyPlus wheels and Emotecraft page 0,
    // this is wheel 3, and the dots mark index 2.
    val wheelNumber = EmoteWheels.wheelCount + page + 1
    val emotes = EmoteWheelOverlay.emotecraftEmotes(page)
    val icon = if (isMinecraftTheme()) PIXEL_EMOTE_ICON else EMOTE_ICON
    val entries = remember(emotes, icon) { emotes.map { RadialMenuItem(it.name, icon, "Release to play") } }
    HudRadialMenu(
        entries,
        session,
        "Emotecraft",
        if (Controllers.isActive()) "Wheel $wheelNumber of $pages"
        else "Wheel $wheelNumber of $pages · Scroll for more",
        { PageDots(pages, wheelNumber - 1, Modifier, true, glass = liquidGlassTheme && hudBackdropGlass) },
    )
}

@Composable
internal fun PartnerWheelContent(session: WheelSession, pages: PartnerPages) {
    val page = pages.page
    val entries = remember(pages, page) {
        pages.shown(page).map { RadialMenuItem(it.name, PARTNER_ICON, distanceText(it.distance)) }
    }
    // Highlights the preselected partner, retrying for a few frames until the wheel accepts it.
    LaunchedEffect(pages, page) {
        // A negative index means there is nothing to preselect.
        val id = pages.preselected(page)
        if (id < 0) return@LaunchedEffect
        // Tries for up to PRESELECT_FRAMES frames and stops at the first frame where highlight
        // returns true. If it never does, nothing stays highlighted.
        repeat(PRESELECT_FRAMES) {
            withFrameNanos { }
            if (session.state.highlight(id)) return@LaunchedEffect
        }
    }

    val subtitle = when {
        // A single page shows the click instructions in place of the page count.
        pages.count > 1 -> "Page ${page + 1} of ${pages.count} · Scroll for more"
        else -> "Click to ask, right click to cancel"
    }
    val dots: (@Composable () -> Unit)? = if (pages.count > 1) {
        { PageDots(pages.count, page, Modifier, true, glass = liquidGlassTheme && hudBackdropGlass) }
    } else null
    HudRadialMenu(entries, session, "Who with?", subtitle, dots)
}

private fun distanceText(distance: Double): String {
    // Rounds to the nearest block, so 0.4 gives "Right next to you" and 1.6 gives "2 blocks away".
    val blocks = distance.roundToInt()
    return when (blocks) {
        0 -> "Right next to you"
        1 -> "1 block away"
        else -> "$blocks blocks away"
    }
}
