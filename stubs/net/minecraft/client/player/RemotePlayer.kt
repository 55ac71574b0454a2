// Stand-in for Minecraft's remote player (host class, not rebuilt): another player a client shows; like the
// game's with the mod's MixinAbstractClientPlayer merged in, it has its emote controller and cosmetics.
package net.minecraft.client.player

import com.mojang.authlib.GameProfile
import net.minecraft.client.multiplayer.ClientLevel
import org.melmevik.polyplus.client.cosmetics.CosmeticEquipment
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.playback.EmoteController

open class RemotePlayer(level: ClientLevel, profile: GameProfile) : AbstractClientPlayer(level, profile), PlayerEmotesAccess, PlayerCosmeticsAccess {
    private val emoteController by lazy { EmoteController() }
    private val cosmeticEquipment by lazy { CosmeticEquipment() }

    override fun `polyplus$emoteController`() = emoteController

    override fun `polyplus$cosmeticEquipment`() = cosmeticEquipment
}
