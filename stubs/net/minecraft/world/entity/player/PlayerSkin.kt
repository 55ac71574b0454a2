// Stand-in for Minecraft's player skin (host class, not rebuilt): the body, cape and elytra
// textures, the arm model and whether the skin came signed.
package net.minecraft.world.entity.player

import net.minecraft.core.ClientAsset
import net.minecraft.resources.Identifier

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

    /** The intermediary (class_8685) form: texture ids, the skin's address, the model and the signature. */
    constructor(
        texture: Identifier,
        textureUrl: String?,
        capeTexture: Identifier?,
        elytraTexture: Identifier?,
        model: PlayerModelType,
        secure: Boolean,
    ) : this(
        textureUrl?.let { ClientAsset.DownloadedTexture(texture, it) } ?: Located(texture),
        capeTexture?.let(::Located),
        elytraTexture?.let(::Located),
        model,
        secure,
    )

    /** The intermediary form with the cape as an asset and the body and elytra by the ids [comp_1626]/[comp_1628] hand. */
    constructor(texture: Identifier, cape: ClientAsset.Texture?, elytraTexture: Identifier?, model: PlayerModelType, secure: Boolean) :
        this(Located(texture), cape, elytraTexture?.let(::Located), model, secure)

    /** Intermediary names: the body, cape and elytra texture ids, the skin's address, the model and the signature. */
    fun comp_1626(): Identifier = body.texturePath()

    fun comp_1911(): String? = (body as? ClientAsset.DownloadedTexture)?.url

    fun comp_1627(): Identifier? = cape?.texturePath()

    fun comp_1628(): Identifier? = elytra?.texturePath()

    fun comp_1629(): PlayerModelType = model

    fun comp_1630(): Boolean = secure

    /** A texture known only by its id. */
    private data class Located(private val path: Identifier) : ClientAsset.Texture {
        override fun id(): Identifier = path

        override fun texturePath(): Identifier = path
    }
}
