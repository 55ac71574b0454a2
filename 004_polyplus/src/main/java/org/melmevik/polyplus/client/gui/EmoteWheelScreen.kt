package org.melmevik.polyplus.client.gui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.melmevik.oneconfig.api.ui.v1.components.PageDots
import org.melmevik.oneconfig.api.ui.v1.components.RadialMenuItem
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.EmoteWheels

private const val EMOTE_ICON = "assets/polyplus/mainmenu/play-circle.svg"

private const val PIXEL_EMOTE_ICON = "/assets/oneconfig/ico/minecraft/star.svg"

private const val EMPTY_ICON = "assets/polyplus/mainmenu/plus.svg"

@Composable
fun EmoteWheelContent(session: WheelSession) {
    val wheel = EmoteWheels.activeIndex
    val wheelCount = EmoteWheels.wheelCount
    // Keyed on the wheel index and count, so slots are reloaded only when the active wheel or the
    // number of wheels changes.
    val slots = remember(wheel, wheelCount) { EmoteWheels.slots(wheel) }
    // The Minecraft theme uses its own star icon for emotes.
    val emoteIcon = if (isMinecraftTheme()) PIXEL_EMOTE_ICON else EMOTE_ICON
    val items = remember(slots, emoteIcon) {
        slots.map { id ->
            val emote = id?.let { CosmeticCatalog.getEmoteDefinition(it) }
            // A null slot id and an id with no catalog definition both show as a disabled Empty
            // item.
            if (emote == null) RadialMenuItem("Empty", EMPTY_ICON, enabled = false)
            else RadialMenuItem(emote.name, emoteIcon, "Release to play")
        }
    }
    // Empty slots are disabled, so a wheel without any enabled item has no emotes.
    val empty = items.none { it.enabled }
    HudRadialMenu(
        items = items,
        session = session,
        title = if (empty) "No emotes yet" else "Emotes",
        subtitle = when {
            empty -> null
            // The index is zero-based, so index 0 of 3 wheels reads "Wheel 1 of 3".
            wheelCount > 1 -> "Wheel ${wheel + 1} of $wheelCount · Scroll for more"
            else -> null
        },
        // Page dots are only shown when there is more than one wheel.
        centerAbove = if (wheelCount > 1) ({
            PageDots(wheelCount, wheel, highlighted = true, liquid = liquidGlassTheme && hudBackdropGlass)
        }) else null,
    )
}
