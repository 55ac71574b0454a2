// Stand-in for Minecraft's texture manager (host class, not rebuilt): the textures registered by id;
// registering over an id or releasing it closes the texture it held.
package net.minecraft.client.renderer.texture

import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.Identifier

class TextureManager {
    private val textures = ConcurrentHashMap<Identifier, AbstractTexture>()

    fun register(id: Identifier, texture: AbstractTexture) {
        textures.put(id, texture)?.takeIf { it !== texture }?.close()
    }

    /** Registers [texture] under [id] and loads its contents from the game's resources. */
    fun registerAndLoad(id: Identifier, texture: ReloadableTexture) {
        texture.reload(net.minecraft.server.packs.resources.ResourceManager.CLASSPATH)
        register(id, texture)
    }

    /** The texture registered under [id]; an empty one (registered there) when none is. A null id fails, as the game's Java does. */
    fun getTexture(id: Identifier?): AbstractTexture = textures.computeIfAbsent(checkNotNull(id)) { object : AbstractTexture() {} }

    fun release(id: Identifier) {
        textures.remove(id)?.close()
    }

    /** Intermediary names of [register] and [release]. */
    fun method_4616(id: Identifier, texture: AbstractTexture) = register(id, texture)

    fun method_4615(id: Identifier) = release(id)
}
