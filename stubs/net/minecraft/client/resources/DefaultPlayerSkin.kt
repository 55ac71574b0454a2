// Stand-in for Minecraft's default player skins (host class, not rebuilt): the built-in skin a
// player without one of their own wears, picked from the player's id.
package net.minecraft.client.resources

import java.util.UUID
import net.minecraft.core.ClientAsset
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.player.PlayerModelType
import net.minecraft.world.entity.player.PlayerSkin

object DefaultPlayerSkin {
    private val NAMES = listOf("alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri")
    private val SKINS = PlayerModelType.entries.flatMap { model ->
        NAMES.map { name ->
            val folder = if (model == PlayerModelType.SLIM) "slim" else "wide"
            val body = ClientAsset.ResourceTexture(Identifier.fromNamespaceAndPath("minecraft", "entity/player/$folder/$name"))
            PlayerSkin(body, null, null, model, true)
        }
    }

    @JvmStatic
    fun get(uuid: UUID): PlayerSkin = SKINS[Math.floorMod(uuid.hashCode(), SKINS.size)]
}
