/*
 * Builds the emote wheel's radial menu from the active wheel's slots and adds a dot pager when the
 * player has more than one wheel. EmoteWheelContent reads the active index and wheel count from
 * EmoteWheels and looks up each slot's emote in CosmeticCatalog. It passes the resulting entries,
 * title, subtitle and optional pager footer to RadialWheel. WheelPager draws one PagerDot per
 * wheel, and the active dot animates wider.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.math.max
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.oneconfig.internal.ui.components.liquidGlass
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.emotes.EmoteWheels

/**
 * Content for the emote wheel. It reads the slot layout of the active wheel and rebuilds
 * its entries whenever the active wheel or the number of wheels changes.
 */
@Composable
fun EmoteWheelContent(session: WheelSession) {
    val index = EmoteWheels.activeIndex
    val total = EmoteWheels.wheelCount
    val slots = remember(index, total) { EmoteWheels.slots(index) }
    // The icon is also a remember key for the entries, so switching theme rebuilds them with the
    // other icon.
    val emoteIcon = if (isMinecraftTheme()) PIXEL_EMOTE_ICON else EMOTE_ICON

    val entries = remember(slots, emoteIcon) {
        // Order is kept one entry per slot; a null id and an id with no catalog definition both
        // become a disabled "Empty" entry.
        slots.map { id ->
            val def = id?.let { CosmeticCatalog.getEmoteDefinition(it) }
            if (def == null) RadialWheelEntry(EMPTY_ICON, "Empty", enabled = false)
            else RadialWheelEntry(emoteIcon, def.name, detail = "Release to play")
        }
    }
    // False when every slot is empty or there are no slots, which switches the title and
    // suppresses the subtitle.
    val hasEmotes = entries.any { it.enabled }

    val title = if (hasEmotes) "Emotes" else "No emotes yet"
    val subtitle = when {
        !hasEmotes -> null
        // The index is zero-based, so index 0 with total 3 reads "Wheel 1 of 3".
        total > 1 -> "Wheel ${index + 1} of $total · Scroll for more"
        else -> null
    }
    // Unlike the subtitle, this ignores hasEmotes: several empty wheels still get the pager.
    val footer: (@Composable () -> Unit)? = if (total > 1) {
        { WheelPager(index, total) }
    } else null

    RadialWheel(entries, session, title, subtitle, footer = footer)
}

/** Dot pager showing the active wheel's position among all wheels. */
@Composable
private fun WheelPager(index: Int, count: Int) {
    val theme = OneConfigTheme.current
    val pill = ppShape(10.dp)
    // Glass needs both flags; otherwise the solid popup background below is used.
    val glassOn = liquidGlassTheme && hudBackdropGlass
    Row(
        modifier = Modifier
            .then(if (glassOn) Modifier.liquidGlass(pill, true) else Modifier)
            .clip(pill)
            .background(
                if (glassOn) panelSurface
                else theme.popupBackground
                    .copy(alpha = max(theme.popupBackground.alpha, SURFACE_ALPHA))
            )
            .border(1.dp, theme.borderColor, pill)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the dot whose position equals index is drawn active.
        repeat(count) { i -> PagerDot(active = i == index) }
    }
}

@Composable
private fun PagerDot(active: Boolean) {
    // Width moves between 6dp and 18dp over 140 ms, or jumps at once when reduced motion is on.
    val width by animateDpAsState(
        targetValue = if (active) ACTIVE_DOT_WIDTH else DOT_SIZE,
        animationSpec = if (Motion.reduced) snap() else tween(DOT_MILLIS),
    )
    Box(
        Modifier
            .width(width)
            .height(DOT_SIZE)
            .clip(ppShape(DOT_SIZE / 2))
            .background(
                if (active) OneConfigTheme.accent
                else socialTextSecondary.copy(alpha = 0.4f)
            )
    )
}

/**
 * Serves as both dot height and inactive dot width.
 */
private val DOT_SIZE = 6.dp
private val ACTIVE_DOT_WIDTH = 18.dp

/** Pill-dot animation length, ms. */
private const val DOT_MILLIS = 140

/** Minimum opacity for solid popup surfaces. */
private const val SURFACE_ALPHA = 0.92f

/** Emote icon, shown for populated slots. */
private const val EMOTE_ICON = "assets/polyplus/mainmenu/play-circle.svg"

/** Pixel-style emote icon for OneConfig's Minecraft theme. */
private const val PIXEL_EMOTE_ICON = "/assets/oneconfig/ico/minecraft/star.svg"

/** Add-glyph shown on empty slots. */
private const val EMPTY_ICON = "assets/polyplus/mainmenu/plus.svg"
