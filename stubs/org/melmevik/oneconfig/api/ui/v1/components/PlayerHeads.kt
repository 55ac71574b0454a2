// Stand-in for OneConfig's player head source (the maker's library, not served): skins aren't
// fetched here, so a player's face is the placeholder PlayerHead shows, an 8×8 square in the
// colour taken from the player's id.
package org.melmevik.oneconfig.api.ui.v1.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object PlayerHeads {
    private val faces = ConcurrentHashMap<UUID, ImageBitmap>()

    /** The face of the player [uuid]. */
    fun face(uuid: UUID): ImageBitmap? = faces.getOrPut(uuid) {
        ImageBitmap(8, 8).also { Canvas(it).drawRect(Rect(0f, 0f, 8f, 8f), Paint().apply { color = Color.hsv(Math.floorMod(uuid.hashCode(), 360).toFloat(), 0.45f, 0.55f) }) }
    }
}
