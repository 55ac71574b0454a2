package org.melmevik.polyplus.client.lobby

import com.mojang.authlib.GameProfile
import com.mojang.serialization.Codec
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.core.Holder
import net.minecraft.core.SectionPos
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtOps
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.DataLayer
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.chunk.PalettedContainer
import net.minecraft.world.level.chunk.PalettedContainerRO
import net.minecraft.world.level.chunk.UpgradeData
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.scores.Team
import net.minecraft.world.ticks.LevelChunkTicks
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.privacy.PrivacyConsent

object LobbyScene {
    @Volatile
    private var driven: Driven? = null

    private const val SIZE = 16

    private fun populate(level: ClientLevel, root: CompoundTag, center: ChunkPos, radius: Int) {
        val chunks = level.chunkSource
        val light = level.lightEngine
        val containers = LobbyCompat.containers(level)
        val biomes = level.registryAccess().lookupOrThrow(Registries.BIOME)
        val blocks = level.registryAccess().lookupOrThrow(Registries.BLOCK)
        val native = LobbySnapshot.native(root)
        val sky = HashMap<ChunkPos, Int>()

        // The view center is moved first so the columns around center fall inside the client chunk
        // cache when they are loaded.
        chunks.updateViewCenter(center.x, center.z)
        for (entry in compounds(root.getListOrEmpty("chunks"))) {
            val chunk = entry as CompoundTag
            val pos = ChunkPos(chunk.getIntOr("x", 0), chunk.getIntOr("z", 0))
            // Sections missing from the snapshot stay empty.
            val stack = Array(level.sectionsCount) { containers.emptySection() }
            val lighting = ArrayList<Triple<Int, DataLayer?, DataLayer?>>()

            for (section in compounds(chunk.getListOrEmpty("sections"))) {
                val y = section.getIntOr("y", 0)
                val index = level.getSectionIndexFromSectionY(y)
                // Sections outside the level's height range are dropped.
                if (index !in stack.indices) continue

                val states = optCompound(section, "blocks")?.let { tag ->
                    if (native) {
                        // Native snapshots decode with the level's own codec; others are rebuilt
                        // against the block registry.
                        @Suppress("UNCHECKED_CAST")
                        (Codec::class.java.cast(containers.blockCodec) as Codec<PalettedContainer<BlockState>>)
                            .parse(NbtOps.INSTANCE, tag).getOrThrow()
                    } else {
                        LobbySnapshot.foreignBlocks(tag, containers.emptyBlocks(), blocks)
                    }
                } ?: containers.emptyBlocks()
                val biome = LobbySnapshot.knownBiomes(section.getCompoundOrEmpty("biomes"), biomes)

                @Suppress("UNCHECKED_CAST")
                val biomes1 = (Codec::class.java.cast(containers.biomeCodec) as Codec<PalettedContainerRO<Holder<Biome>>>)
                    .parse(NbtOps.INSTANCE, biome)
                    .getOrThrow()

                stack[index] = LevelChunkSection(states, biomes1)
                lighting += Triple(
                    y,
                    LobbySnapshot.readLight(section, "block_light"),
                    LobbySnapshot.readLight(section, "sky_light")
                )
            }

            // If the column could not be placed, its light and block entities are skipped, and it
            // stays out of sky, so the fill pass below tries it again as an empty column.
            val column = load(level, pos, stack) ?: continue

            // The highest section Y with snapshot data marks where full sky light starts; a column
            // with no sections gets one below the world floor, so every section is treated as open
            // sky. Being in this map also marks the column as already loaded.
            sky[pos] = if (lighting.isEmpty()) level.minSectionY - 1 else lighting.maxOf { it.first }
            for ((y, block, skyLight) in lighting) {
                val section1 = SectionPos.of(pos, y)
                if (block != null) light.queueSectionData(LightLayer.BLOCK, section1, block)
                if (skyLight != null) light.queueSectionData(LightLayer.SKY, section1, skyLight)
            }

            for (entity in compounds(chunk.getListOrEmpty("block_entities"))) {
                val at = LobbyCompat.blockEntityPos(pos, entity)
                BlockEntity.loadStatic(at, column.getBlockState(at), entity, level.registryAccess())
                    ?.let(column::addAndRegisterBlockEntity)
            }
        }

        // Fill everything the snapshot left out, so every lighting step below has data to work on.
        for (cx in center.x - radius - 1..center.x + radius + 1) {
            for (cz in center.z - radius - 1..center.z + radius + 1) {
                val pos = ChunkPos(cx, cz)
                // Columns already loaded from the snapshot keep their data; only the gaps get
                // empty columns.
                if (pos in sky) continue
                load(level, pos, Array(level.sectionsCount) { containers.emptySection() })
            }
        }
        for (cx in center.x - radius - 1..center.x + radius + 1) {
            for (cz in center.z - radius - 1..center.z + radius + 1) {
                val pos = ChunkPos(cx, cz)
                val column = chunks.getChunk(cx, cz, ChunkStatus.FULL, false) ?: continue
                val lit = if (level.dimensionType().hasSkyLight()) {
                    sky[pos] ?: (level.minSectionY - 1)
                } else {
                    light.maxLightSection
                }
                // Sections above the top stored one get full sky light (SIZE - 1 = 15). Without
                // sky light, lit equals maxLightSection and this loop does nothing.
                for (section in lit + 1 until light.maxLightSection) {
                    light.queueSectionData(LightLayer.SKY, SectionPos.of(pos, section), DataLayer(SIZE - 1))
                }
                // Light must be enabled for the column before it is marked ready and before
                // section status is updated.
                light.setLightEnabled(pos, true)
                LobbyCompat.lightReady(level, cx, cz)

                // Tells the light engine which sections hold only air.
                column.sections.forEachIndexed { index, section ->
                    light.updateSectionStatus(
                        SectionPos.of(pos, level.getSectionYFromSectionIndex(index)),
                        section.hasOnlyAir()
                    )
                }
            }
        }
        // Finish the queued light updates before the first frame.
        LobbyCompat.drainLight(level)
    }

    /**
     * Builds a full chunk from the given sections and loads it through the same path as a server
     * chunk packet.
     */
    private fun load(level: ClientLevel, pos: ChunkPos, sections: Array<LevelChunkSection>): LevelChunk? {
        val stub = LevelChunk(
            level,
            pos,
            UpgradeData.EMPTY,
            LevelChunkTicks(),
            LevelChunkTicks(),
            0,
            sections,
            null,
            null
        )
        // The packet data is built from the stub's heightmaps, so they must be primed first.
        Heightmap.primeHeightmaps(stub, ChunkStatus.FULL.heightmapsAfter())
        val data = ClientboundLevelChunkPacketData(stub)
        return level.chunkSource.replaceWithPacketData(pos.x, pos.z, data)
    }

    private fun spawnAvatars(
        mc: Minecraft,
        level: ClientLevel,
        connection: ClientPacketListener,
        stage: LobbyStage,
        cast: LobbyCast
    ): List<LobbyAvatar> {
        // The lobby team hides the avatars' name tags.
        connection.scoreboard().addPlayerTeam("lobby").nameTagVisibility = Team.Visibility.NEVER

        return castAvatars(mc, level, connection, stage, cast)
    }

    private fun castAvatars(
        mc: Minecraft,
        level: ClientLevel,
        connection: ClientPacketListener,
        stage: LobbyStage,
        cast: LobbyCast
    ): List<LobbyAvatar> {
        val profile = mc.gameProfile
        val local = mc.skinManager.createLookup(profile, false)
        val localAvatar = LobbyAvatar(level, profile, profile.name(), true, stage.slots.first()) {
            local.get()
        }
        // Entity ids are consecutive from this base: the local avatar takes the base, and each
        // later avatar adds the count already placed, so the third gets base + 2.
        enter(level, connection, localAvatar, 1347174746)
        val avatars = mutableListOf(localAvatar)

        // The first slot is kept for the local avatar; zip stops at the shorter list, so extra
        // friends get no avatar.
        for ((friend, slot) in cast.party.zip(stage.slots.drop(1)) +
                cast.background.zip(stage.background)) {
            val avatar = friendAvatar(level, friend, slot)
            enter(level, connection, avatar, 1347174746 + avatars.size)
            friend.whereabouts?.let(avatar::conjure)
            avatars += avatar
        }
        subscribe(avatars)
        return avatars
    }

    /**
     * Subscribes the non-local avatars to cosmetic updates, only while driven and when online
     * services are allowed.
     */
    private fun subscribe(avatars: List<LobbyAvatar>) {
        if (driven == null || !PrivacyConsent.allowsOnlineServices()) return
        val ids = avatars.filterNot(LobbyAvatar::isLocal).map { it.uuid.toString() }
        if (ids.isNotEmpty()) CosmeticSync.subscribeFriends(ids)
    }

    /** Marks [avatar]'s gaze as driven and runs its emotes on the scene's motion clock. */
    private fun drive(avatar: LobbyAvatar) {
        avatar.gaze.driven = true
        (avatar as PlayerEmotesAccess).`polyplus$emoteController`()
            .clock = { (motionSeconds() * 1000).toLong() }
    }

    /** Builds the avatar for [friend], seated at [slot]. */
    private fun friendAvatar(level: ClientLevel, friend: LobbyFriend, slot: LobbySlot): LobbyAvatar {
        val profile = GameProfile(friend.uuid, friend.name)
        return LobbyAvatar(level, profile, friend.name, false, slot) { LobbyFriends.skin(friend) }
    }

    private fun enter(level: ClientLevel, connection: ClientPacketListener, avatar: LobbyAvatar, id: Int) {
        val slot = avatar.rest
        avatar.id = id
        driven?.let { drive(avatar) }
        LobbyCompat.snapEntity(avatar, slot.pos, slot.yaw)
        avatar.yHeadRot = slot.yaw
        avatar.yBodyRot = slot.yaw
        level.addEntity(avatar)
        // If the lobby team does not exist, the avatar is added without it and its name tag stays
        // visible.
        connection.scoreboard().getPlayerTeam("lobby")?.let { team ->
            connection.scoreboard().addPlayerToTeam(avatar.scoreboardName, team)
        }
    }

    /**
     * Keeps the avatars in step with the friend list while the menu is open.
     */
    private fun syncFriends(mc: Minecraft, scene: Live) {
        // Friends are only synced when the scene is not driven; the list ticks every call, but a
        // recast waits for start and then 40 ticks.
        if (driven != null) return
        LobbyFriends.tick()
        if (!scene.started) return

        // Recast every 40 ticks.
        scene.friendTicks += 1
        if (scene.friendTicks < 40) return
        scene.friendTicks = 0

        recast(mc, scene, LobbyFriends.cast())
    }
}
