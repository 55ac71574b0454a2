package org.melmevik.polyplus.client.gui.menuwardrobe

import com.mojang.blaze3d.platform.NativeImage
import net.minecraft.client.Minecraft
import net.minecraft.core.ClientAsset
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier
import org.melmevik.polyplus.client.gui.preview.PreviewSkin

/**
 * A placeholder skin backed by a blank, zero-filled 64x64 texture, registered with the texture
 * manager on first use.
 */
internal object BareSkin {
    /**
     * Lazy, so the texture is created and registered only once, on first access, after the client
     * instance exists.
     */
    val skin: PreviewSkin by lazy {
        val id = Identifier.fromNamespaceAndPath("polyplus", "lobby/bare_skin")
        // The true flag zero-fills the pixels, leaving the skin fully transparent.
        val image = NativeImage(64, 64, true)
        val tex = DynamicTexture({ id.toString() }, image)
        Minecraft.getInstance().textureManager.register(ClientAsset.ResourceTexture(id).texturePath(), tex)

        PreviewSkin(id, slim = false)
    }
}
