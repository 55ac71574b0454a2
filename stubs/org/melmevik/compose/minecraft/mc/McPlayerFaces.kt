// Stand-in for the maker's Minecraft player-face source (org.melmevik.compose, not served): skins
// aren't fetched here, so a face is an 8×8 square in the colour taken from the player's id (as
// OneConfig's PlayerHeads stand-in draws it).
package org.melmevik.compose.minecraft.mc

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.melmevik.compose.render.PolyBitmap

object McPlayerFaces {
    private val faces = ConcurrentHashMap<UUID, PolyBitmap>()

    fun face(uuid: UUID): PolyBitmap = faces.getOrPut(uuid) {
        val rgb = java.awt.Color.HSBtoRGB(Math.floorMod(uuid.hashCode(), 360) / 360f, 0.45f, 0.55f)
        val pixels = ByteArray(8 * 8 * 4)
        for (i in pixels.indices step 4) {
            pixels[i] = (rgb shr 16).toByte(); pixels[i + 1] = (rgb shr 8).toByte(); pixels[i + 2] = rgb.toByte(); pixels[i + 3] = -1
        }
        PolyBitmap(8, 8, pixels)
    }
}
