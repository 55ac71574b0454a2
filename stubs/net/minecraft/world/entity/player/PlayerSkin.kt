// Stand-in for Minecraft's player skin (host class, not rebuilt): the body, cape and elytra
// textures, the arm model and whether the skin came signed.
package net.minecraft.world.entity.player

import net.minecraft.core.ClientAsset

data class PlayerSkin(
    val body: ClientAsset.Texture,
    val cape: ClientAsset.Texture?,
    val elytra: ClientAsset.Texture?,
    val model: PlayerModelType,
    val secure: Boolean,
) {
    fun body(): ClientAsset.Texture = body

    fun cape(): ClientAsset.Texture? = cape

    fun elytra(): ClientAsset.Texture? = elytra

    fun model(): PlayerModelType = model

    fun secure(): Boolean = secure
}
