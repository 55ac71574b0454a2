// Stand-in for Minecraft's local player (host class, not rebuilt): the player this client plays,
// its input, and whether it sneaks (the shift key it sends); like the game's with the mod's
// MixinAbstractClientPlayer merged in, it has its emote controller and cosmetics; and like it with wWaypoints'
// toggle-sneak fix (compat MixinLocalPlayer, its superclass) merged in, that wrap runs around whether it sneaks.
package net.minecraft.client.player

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.compat.wwaypoints.MixinLocalPlayer


open class LocalPlayer(level: net.minecraft.client.multiplayer.ClientLevel?, profile: com.mojang.authlib.GameProfile) : MixinLocalPlayer(level, profile),
    org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess, org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess {
    private val emoteController by lazy { org.melmevik.polyplus.client.emotes.playback.EmoteController() }
    private val cosmeticEquipment by lazy { org.melmevik.polyplus.client.cosmetics.CosmeticEquipment() }

    override fun `polyplus$emoteController`() = emoteController

    override fun `polyplus$cosmeticEquipment`() = cosmeticEquipment

    constructor() : this(null, com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Player"))

    @JvmField
    var input = ClientInput()

    open fun isShiftKeyDown(): Boolean = MixinHandlers.call(this, "polyplus\$followSentInput", Operation<Boolean> { input.keyPresses.shift() }) as Boolean

    /** What chat the player may send and receive, under its chat visibility setting. */
    fun chatAbilities(): net.minecraft.client.multiplayer.chat.ChatAbilities? =
        net.minecraft.client.multiplayer.chat.ChatAbilities(net.minecraft.client.Minecraft.getInstance().options.f_29432737)

    /** The owner of a singleplayer world with commands on is an operator of the top level (4). */
    override fun permissions(): net.minecraft.server.permissions.PermissionSet {
        val server = net.minecraft.client.Minecraft.getInstance().singleplayerServer
        return if (server != null && server.worldData.isAllowCommands && server.isSingleplayerOwner(nameAndId())) {
            net.minecraft.server.permissions.PermissionSet(4)
        } else super.permissions()
    }
}
