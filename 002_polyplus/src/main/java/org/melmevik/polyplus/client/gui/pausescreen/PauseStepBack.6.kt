package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlin.comparisons.minOf
import kotlin.ranges.coerceIn
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.gui.menuPreviewSpec
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.preview.PlayerPreview
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource

/**
 * The stage column of the flattened layout, centred at 35% of the full width and kept left of
 * the menu, with the avatar card sitting above the model so it reads as the player's tag.
 */
@Composable
private fun BoxScope.FlatAvatar(
    where: String,
    maxWidth: Dp,
    maxHeight: Dp,
    menuReserve: Dp,
) {
    val spec = menuPreviewSpec()
    val top = LobbyLayout.navbarHeight + LobbyLayout.gap
    val bottom = LobbyLayout.pageBottom
    // The room left of the menu, below the navbar, above the page bottom, minus the tag card's room.
    val right = maxWidth - menuReserve - LobbyLayout.gap
    val usableWidth = right - LobbyLayout.margin
    val usableHeight = maxHeight - top - bottom - FLAT_TAG_ROOM
    // The model keeps the preview column's aspect and fills at most 85% of the room's height.
    val modelHeight = minOf(usableHeight * 0.85f, usableWidth / (FLAT_PREVIEW_COLUMN / spec.height))
    // Returns without drawing anything when the room is too small for a model of the minimum
    // height, so a cramped window shows no avatar at all.
    if (modelHeight < FLAT_AVATAR_MIN) return
    // Since modelHeight is at most usableWidth divided by this ratio, modelWidth never exceeds
    // usableWidth, so the clamp bounds below never cross and coerceIn cannot throw.
    val modelWidth = modelHeight * (FLAT_PREVIEW_COLUMN / spec.height)
    // Centred at 35% of the width, clamped so the model stays inside the room left of the menu.
    val anchor =
        (maxWidth * 0.35f).coerceIn(
            LobbyLayout.margin + modelWidth / 2,
            right - modelWidth / 2,
        )
    // Uses the same top and bottom insets that were subtracted from usableHeight, so the column is
    // centred vertically within the measured room.
    Box(
        modifier =
            Modifier
                .matchParentSize()
                .padding(top = top, bottom = bottom),
    ) {
        // The box has no horizontal padding, so the offset is measured from the parent's left edge
        // and puts the column's centre at anchor.
        Column(
            modifier =
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = anchor - modelWidth / 2)
                    .width(modelWidth),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AvatarTagCard(where, Modifier)
            Spacer(Modifier.height(FLAT_TAG_GAP))
            // Animation follows the reduced-motion setting.
            PlayerPreview(
                modifier =
                    Modifier
                        .width(modelWidth)
                        .height(modelHeight),
                source = PlayerPreviewSource.LocalLive,
                animate = !Motion.reduced,
                modelScale = spec.modelScale,
                opacity = 1f,
                rotation = 202.9f,
                fade = true,
                fadeFrom = 1f - spec.fadeStart,
            )
        }
    }
}
