/*
 * Draws player avatars for social views. SocialAvatar turns a player id into a UUID through
 * parsePlayerUuid and hands it to PlayerHead, and falls back to showing the raw id as a name when
 * the id does not parse. SocialGroupAvatar builds on it, packing up to four member heads into one
 * rounded tile whose layout depends on the member count.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.melmevik.oneconfig.api.ui.v1.components.PlayerHead
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import java.util.UUID

@Composable
fun SocialAvatar(playerId: String, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on playerId, so the string is re-parsed only when the id changes, not on every
    // recomposition.
    val uuid = remember(playerId) { parsePlayerUuid(playerId) }
    PlayerHead(
        uuid = uuid,
        size = size,
        modifier = modifier,
        fallbackName = if (uuid == null) playerId else null,
        shape = OneConfigTheme.shape(size / 4),
        null,
    )
}

// Accepts both dashed and undashed (32 hex chars) UUID strings.
private fun parsePlayerUuid(id: String): UUID? {
    val trimmed = id.trim()
    // A 32-character id with no dashes is split 8-4-4-4-12 into canonical form; any other input
    // passes through trimmed.
    val dashed = if (trimmed.length == 32 && !trimmed.contains('-')) {
        "${trimmed.substring(0, 8)}-${trimmed.substring(8, 12)}-${trimmed.substring(12, 16)}-" +
            "${trimmed.substring(16, 20)}-${trimmed.substring(20)}"
    } else {
        trimmed
    }
    // Only the 36-character canonical form reaches UUID.fromString, so shorter dashed strings are
    // rejected here rather than parsed.
    if (dashed.length != 36) return null
    // Non-hex characters make fromString throw; runCatching turns that into null, which
    // SocialAvatar shows as a name.
    return runCatching { UUID.fromString(dashed) }.getOrNull()
}

@Composable
fun SocialGroupAvatar(
    memberIds: List<String>,
    size: Dp,
    modifier: Modifier = Modifier,
    ringColor: Color = socialCardBackground,
    grid: Boolean = false,
) {
    val shape = OneConfigTheme.shape(size / 4)
    // Members past the fourth are dropped, so the largest layout is a 2x2 grid.
    val members = memberIds.take(4)

    // An empty list draws a blank tile in the control background, and a single member gets one
    // full-size head.
    if (members.size <= 1) {
        val only = members.firstOrNull()
        if (only != null) {
            SocialAvatar(playerId = only, size = size, modifier = modifier)
        } else {
            Box(
                modifier = modifier
                    .size(size)
                    .clip(shape)
                    .background(socialControlBackground),
            )
        }
        return
    }

    // These are fractions of the tile size. For a 40dp tile, grid heads are 18.4dp, pair heads
    // 24.8dp, three-member heads 20dp, and the inset is 2.8dp.
    val avatarSize = size * 0.46f
    val pair = size * 0.62f
    val padding = size * 0.07f
    val threeSize = size * 0.50f

    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(ringColor),
        contentAlignment = Alignment.TopStart,
    ) {
        when (members.size) {
            // The two heads sit on a diagonal and overlap. At 40dp the first ends at 27.6dp, while
            // the second starts at 12.4dp.
            2 -> {
                SocialAvatar(
                    playerId = members[0],
                    size = pair,
                    modifier = Modifier.align(Alignment.TopStart).padding(start = padding, top = padding),
                )
                SocialAvatar(
                    playerId = members[1],
                    size = pair,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(end = padding, bottom = padding),
                )
            }

            3 -> {
                // With grid set, three members fill three corners of a 2x2 grid. Otherwise they
                // form a triangle with one head centred on top.
                if (grid) {
                    SocialAvatar(playerId = members[0], size = avatarSize, modifier = Modifier.align(Alignment.TopStart).padding(start = padding, top = padding))
                    SocialAvatar(playerId = members[1], size = avatarSize, modifier = Modifier.align(Alignment.TopEnd).padding(top = padding, end = padding))
                    SocialAvatar(playerId = members[2], size = avatarSize, modifier = Modifier.align(Alignment.BottomStart).padding(start = padding, bottom = padding))
                } else {
                    SocialAvatar(playerId = members[0], size = threeSize, modifier = Modifier.align(Alignment.TopCenter).padding(top = padding))
                    SocialAvatar(playerId = members[1], size = threeSize, modifier = Modifier.align(Alignment.BottomStart).padding(start = padding, bottom = padding))
                    SocialAvatar(playerId = members[2], size = threeSize, modifier = Modifier.align(Alignment.BottomEnd).padding(end = padding, bottom = padding))
                }
            }

            else -> {
                SocialAvatar(playerId = members[0], size = avatarSize, modifier = Modifier.align(Alignment.TopStart).padding(start = padding, top = padding))
                SocialAvatar(playerId = members[1], size = avatarSize, modifier = Modifier.align(Alignment.TopEnd).padding(top = padding, end = padding))
                SocialAvatar(playerId = members[2], size = avatarSize, modifier = Modifier.align(Alignment.BottomStart).padding(start = padding, bottom = padding))
                SocialAvatar(playerId = members[3], size = avatarSize, modifier = Modifier.align(Alignment.BottomEnd).padding(end = padding, bottom = padding))
            }
        }
    }
}
