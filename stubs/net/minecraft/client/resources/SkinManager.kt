// Stand-in for Minecraft's skin manager (host class, not rebuilt): a profile's skin as its signed
// "textures" property names it (skin and cape addresses, arm model), else the default skin for its
// id. Nothing is downloaded here: the textures stay addresses.
package net.minecraft.client.resources

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.authlib.GameProfile
import java.util.Base64
import java.util.function.Supplier
import net.minecraft.core.ClientAsset
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.player.PlayerModelType
import net.minecraft.world.entity.player.PlayerSkin

class SkinManager {
    /** The skin of [profile]; an unsigned textures property counts only when [requireSecure] is false. */
    fun createLookup(profile: GameProfile, requireSecure: Boolean): Supplier<PlayerSkin> {
        val skin = fromTextures(profile, requireSecure) ?: DefaultPlayerSkin.get(profile.id())
        return Supplier { skin }
    }

    /** Intermediary name: [profile]'s skin, signed or not. */
    fun method_52862(profile: GameProfile): PlayerSkin = createLookup(profile, false).get()

    private fun fromTextures(profile: GameProfile, requireSecure: Boolean): PlayerSkin? {
        val property = profile.properties().get(TEXTURES).firstOrNull() ?: return null
        if (requireSecure && !property.hasSignature()) return null
        val textures = runCatching {
            JsonParser.parseString(String(Base64.getDecoder().decode(property.value()))).asJsonObject.getAsJsonObject("textures")
        }.getOrNull() ?: return null
        val skin = textures.getAsJsonObject("SKIN") ?: return null
        val model = skin.getAsJsonObject("metadata")?.get("model")?.asString
        return PlayerSkin(
            texture("skins", skin) ?: return null,
            texture("capes", textures.getAsJsonObject("CAPE")),
            texture("elytras", textures.getAsJsonObject("ELYTRA")),
            if (model == "slim") PlayerModelType.SLIM else PlayerModelType.WIDE,
            property.hasSignature(),
        )
    }

    private fun texture(folder: String, entry: JsonObject?): ClientAsset.Texture? {
        val url = entry?.get("url")?.asString ?: return null
        val hash = Integer.toHexString(url.hashCode())
        return ClientAsset.DownloadedTexture(Identifier.fromNamespaceAndPath("minecraft", "$folder/$hash"), url)
    }

    private companion object {
        const val TEXTURES = "textures"
    }
}
