package org.melmevik.polyplus.client.cosmetics.assets

import io.ktor.client.request.get
import io.ktor.client.statement.readRawBytes
import io.ktor.http.isSuccess
import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.PolyPlusClient

/**
 * The textures the mod makes at runtime, by id: downloaded skins and capes, recoloured cosmetic
 * palettes, effect and emote frames. Renderers ask whether an id is registered before they draw
 * with it, and whether it has partial alpha (then it takes a translucent render type).
 */
object RemoteTextures {
    /** Each registered id, with whether it has partial alpha. */
    private val textures = ConcurrentHashMap<Identifier, Boolean>()

    fun isRegistered(id: Identifier): Boolean = textures.containsKey(id)

    fun isTranslucent(id: Identifier): Boolean = textures[id] == true

    /**
     * Registers the PNG at [file] under [id]. A [skin]'s base layer is drawn opaque, so a skin never
     * counts as translucent. Throws when the file is no image.
     */
    fun register(id: Identifier, file: Path, skin: Boolean = false) {
        val image = ImageIO.read(file.toFile()) ?: throw IOException("Not an image: $file")
        textures[id] = !skin && partialAlpha(image)
    }

    /** Registers [url]'s PNG under [id], downloading it into [file] first unless it is cached there. */
    suspend fun register(id: Identifier, url: String, file: Path) {
        if (!Files.isRegularFile(file)) {
            val response = PolyPlusClient.HTTP.get(url)
            if (!response.status.isSuccess()) throw IOException("Texture download failed with ${response.status.value}")
            val bytes = response.readRawBytes()
            withContext(Dispatchers.IO) {
                Files.createDirectories(file.toAbsolutePath().parent)
                Files.write(file, bytes)
            }
        }
        withContext(Dispatchers.IO) { register(id, file) }
    }

    /** Registers [width] x [height] RGBA8 pixels under [id] and returns the id. */
    fun registerPixels(id: Identifier, width: Int, height: Int, rgba: ByteArray): Identifier {
        require(width > 0 && height > 0 && rgba.size >= width * height * 4) { "Pixel data doesn't fill $width x $height" }
        var translucent = false
        for (at in 3 until width * height * 4 step 4) {
            if ((rgba[at].toInt() and 0xFF) in 1..254) { translucent = true; break }
        }
        textures[id] = translucent
        return id
    }

    fun release(id: Identifier) {
        textures.remove(id)
    }

    /** Whether any pixel is neither fully clear nor fully opaque. */
    private fun partialAlpha(image: BufferedImage): Boolean {
        if (!image.colorModel.hasAlpha()) return false
        for (y in 0 until image.height) for (x in 0 until image.width) {
            if ((image.getRGB(x, y) ushr 24) in 1..254) return true
        }
        return false
    }
}
