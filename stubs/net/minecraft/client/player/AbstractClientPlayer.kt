// Stand-in for Minecraft's client-side player (host class, not rebuilt): the base of the local and the
// remote players a client shows, with the level it is in and its profile (whose id it takes); like the game's
// with the mod's MixinAbstractClientPlayer merged in, its tick ends with that mixin's hook (the emote and linked outfits).
package net.minecraft.client.player

import com.mojang.authlib.GameProfile
import java.util.UUID
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.player.Player

open class AbstractClientPlayer(val clientLevel: ClientLevel?, private val profile: GameProfile) : Player(EntityType.PLAYER) {
    constructor() : this(null, GameProfile(UUID.randomUUID(), "Player"))

    init {
        setLevel(clientLevel)
        setUUID(profile.id())
    }

    fun getGameProfile(): GameProfile = profile

    /** The player's tab-list entry once looked up (intermediary name of playerInfo); the stand-in looks up none. */
    private var field_3901: net.minecraft.client.multiplayer.PlayerInfo? = null

    /** The game's tick, with MixinAbstractClientPlayer's hook at its end: the player's emote advances, and its linked mods' outfits. */
    override fun tick() {
        super.tick()
        (this as org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess).`polyplus$emoteController`().tick(this)
        org.melmevik.polyplus.compat.LinkedModOutfits.tick(this, method_5667(), tickCount)
    }

    /** Intermediary name of [tick]. */
    fun method_5773() = tick()

    override fun nameAndId(): net.minecraft.server.players.NameAndId = net.minecraft.server.players.NameAndId(profile.id(), profile.name())

    /** A player is named by its profile. */
    override fun getName(): net.minecraft.network.chat.Component = net.minecraft.network.chat.Component.literal(profile.name())

    /** A player is filed under its profile's name. */
    override val scoreboardName: String get() = profile.name()

    /** [getGameProfile] in Kotlin's property syntax. */
    @get:JvmName("gameProfileProperty")
    val gameProfile: GameProfile get() = profile

    /** Legacy (hashed) name of [getGameProfile]. */
    fun m_37763343(): GameProfile = getGameProfile()

    /** The skin the player shows: the default one its id picks (the stand-in fetches none). */
    open fun getSkin(): net.minecraft.world.entity.player.PlayerSkin = net.minecraft.client.resources.DefaultPlayerSkin.get(getUUID())

    /** Intermediary name of [getSkin]. */
    open fun method_52814(): net.minecraft.world.entity.player.PlayerSkin = getSkin()
}
