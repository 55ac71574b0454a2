// Stand-in for OneConfig's player head (the maker's library, not served): skins aren't fetched
// here, so a head is a plain placeholder, a solid square in a colour taken from the player's id,
// with the initial of the player's name when one is given.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.UUID

@Composable
fun PlayerHead(
    uuid: UUID? = null,
    size: Dp,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(4.dp),
    name: String? = null,
    playerUuid: UUID? = null,
    playerId: UUID? = null,
    id: UUID? = null,
    seed: UUID? = null,
    player: UUID? = null,
    fallbackName: String? = name,
) {
    val who = uuid ?: playerUuid ?: playerId ?: id ?: seed ?: player
    val fill = if (who == null) Color.Gray else Color.hsv(Math.floorMod(who.hashCode(), 360).toFloat(), 0.45f, 0.55f)
    Box(modifier.size(size).clip(shape).background(fill), contentAlignment = Alignment.Center) {
        if (!fallbackName.isNullOrBlank()) Text(fallbackName.take(1).uppercase(), color = Color.White)
    }
}

/** A head given the player's name before its shape. */
@Composable
fun PlayerHead(uuid: UUID?, size: Dp, modifier: Modifier, name: String?, shape: Shape) =
    PlayerHead(uuid, size, modifier, shape, name)
