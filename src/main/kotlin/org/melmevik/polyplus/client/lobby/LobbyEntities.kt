package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.IntArrayTag
import net.minecraft.nbt.ListTag
import net.minecraft.util.ProblemReporter
import net.minecraft.world.entity.Display
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntitySpawnReason
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.decoration.ArmorStand
import net.minecraft.world.entity.decoration.HangingEntity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.vehicle.VehicleEntity
import net.minecraft.world.level.storage.TagValueInput
import net.minecraft.world.level.storage.TagValueOutput
import net.minecraft.world.phys.Vec3

/**
 * Captures the entities around a lobby anchor and stages them again in the client world.
 */
object LobbyEntities {
    /** The entity list inside a frame. */
    const val KEY = "entities"

    private const val RADIUS = 32.0

    /** At most this many entities are kept. */
    private const val MAX_COUNT = 48


    private const val CLEARANCE = 1.5

    /** One entity: its saved NBT and its head and body rotation. */
    private const val DATA = "data"
    private const val HEAD = "head"
    private const val BODY = "body"

    /** The source world's owner id, replaced rather than dropped. */
    private const val OWNER = "Owner"

    /** Keys removed from every saved entity. */
    private val DROPPED = listOf(
        "UUID", "Passengers", "Motion",
        "Fire", "HurtTime", "HurtByTimestamp", "DeathTime",
        "Brain", "Offers", "Gossips", "Items", "Inventory", "leash", "Leash",
        "FallDistance", "fall_distance", "PortalCooldown",
        "Air", "Thrower",
        "LoveCause", "Trusted",
        "AngryAt", "angry_at", "anger_end_time",
        "Tags",
    )

    /** Keys additionally removed for a server-private lobby. */
    private val SERVER_DROPPED = listOf("CustomName", "CustomNameVisible")

    /** Item components kept by [scrub]; all others are removed. */
    private val RENDERED_COMPONENTS = setOf(
        "minecraft:dyed_color", "minecraft:enchantment_glint_override",
        "minecraft:enchantments", "minecraft:stored_enchantments",
        "minecraft:trim", "minecraft:banner_patterns", "minecraft:base_color", "minecraft:profile",
        "minecraft:custom_model_data", "minecraft:item_model",
        "minecraft:potion_contents", "minecraft:map_color",
        "minecraft:firework_explosion",
        "minecraft:block_state", "minecraft:pot_decorations",
        "minecraft:charged_projectiles",
        "minecraft:equippable",
    )

    private const val FIRST_PROP_ID = 0x50524F50 // 'PROP'
    private var nextPropId = FIRST_PROP_ID

    /** Scratch list for [tick], reused across calls. */
    private val ticking = ArrayList<Entity>()

    /**
     * The entities standing close enough to the anchor to be part of this lobby.
     */
    fun gather(level: ClientLevel, anchor: BlockPos, minSection: Int, topSection: Int, privacy: LobbyPrivacy): ArrayDeque<Entity> {
        val x = anchor.x + 0.5
        val z = anchor.z + 0.5
        val minY = SectionPos.sectionToBlockCoord(minSection)
        // The top bound is exclusive. With minSection -4 and topSection 19, Y must fall in [-64,
        // 320).
        val maxY = SectionPos.sectionToBlockCoord(topSection + 1)

        val found = level.entitiesForRendering()
            .filter { kept(it, privacy) }
            .filter { val (dx, dz) = it.x - x to it.z - z; dx * dx + dz * dz <= RADIUS * RADIUS }
            .filter { it.y >= minY && it.y < maxY }
            .sortedBy { val (dx, dz) = it.x - x to it.z - z; dx * dx + dz * dz }
            .take(MAX_COUNT)

        return ArrayDeque(found)
    }

    /** Saves a live entity as one lobby frame entry. */
    fun save(level: ClientLevel, entity: Entity, privacy: LobbyPrivacy): CompoundTag? {
        if (!kept(entity, privacy)) return null
        // A throw, or a false result from saveAsPassenger, skips the entity.
        val data = runCatching { write(level, entity) }.getOrNull() ?: return null
        DROPPED.forEach(data::remove)
        // The source world's owner id is replaced with a stand-in.
        if (data.contains(OWNER)) data.put(OWNER, IntArrayTag(STAND_IN_OWNER.copyOf()))
        if (privacy == LobbyPrivacy.SERVER) SERVER_DROPPED.forEach(data::remove)
        scrub(data)

        return CompoundTag().apply {
            put(DATA, data)
            if (entity is LivingEntity) {
                putFloat(HEAD, entity.yHeadRot)
                putFloat(BODY, entity.yBodyRot)
            }
        }
    }

    /** Placeholder owner id written in place of the source world's. */
    private val STAND_IN_OWNER = intArrayOf(0, 0, 0, 1)

    /**
     * Builds the entities a frame recorded, posed as they were saved.
     *
     * A frame without them simply has none.
     */
    fun load(level: ClientLevel, root: CompoundTag, stage: LobbyStage): List<Entity> {
        val entries = root.getListOrEmpty(KEY)
        // A frame that is not native yields no entities, even when the list is filled.
        if (entries.isEmpty() || !LobbySnapshot.native(root)) return emptyList()

        // Entities in the camera's way are left out.
        val camera = stage.camera()

        return buildList {
            for (entry in entries.compounds()) {
                // The cap is applied again on load. Entries that fail to build or are in the way
                // do not count toward it.
                if (size >= MAX_COUNT) break
                // A missing data compound, an unknown type or a throw skips the entry.
                val entity = runCatching { create(level, entry.getCompoundOrEmpty(DATA)) }
                    .getOrNull() ?: continue
                if (inTheWay(entity, stage, camera)) continue
                pose(entity, entry)
                add(entity)
            }
        }
    }

    /**
     * Admits an entity to the client world, whose entities must carry an id of their own.
     *
     * Ids are counted up from [FIRST_PROP_ID].
     */
    fun enter(level: ClientLevel, entity: Entity) {
        // The id is taken before the render check, so a rejected entity still uses one up. Ids run
        // FIRST_PROP_ID, FIRST_PROP_ID + 1, and so on.
        entity.id = nextPropId++
        // An entity its renderer cannot extract is not admitted.
        if (!renders(entity, 1f)) return
        level.addEntity(entity)

        // Displays are ticked once on entry.
        if (entity is Display) runCatching { level.tickNonPassenger(entity) }
    }

    /**
     * Ticks the client level's rendered entities that are neither removed, passengers nor frozen.
     * An entity whose tick throws is reported and dropped.
     */
    fun tick(level: ClientLevel) {
        val entities = ticking
        entities.addAll(level.entitiesForRendering())

        try {
            // The loop runs over a copy in the scratch list, so ticks that add or remove level
            // entities cannot disturb it. The list is cleared in finally, so it holds no entities
            // between calls even if a check throws. A nested call would share this list.
            for (i in 0..<entities.size) {
                val entity = entities[i]
                if (entity.isRemoved || entity.isPassenger) continue
                if (level.tickRateManager().isEntityFrozen(entity)) continue
                if (!level.isTickingEntity(entity)) continue
                runCatching { level.tickNonPassenger(entity) }.onFailure { drop(level, entity, "tick", it) }
            }
        } finally {
            entities.clear()
        }
    }

    /**
     * Removes every entity, other than lobby avatars, that its renderer fails to extract.
     * Returns whether any was removed.
     */
    fun purge(level: ClientLevel, partialTicks: Float): Boolean {
        var any = false

        // Iterates over a snapshot because removeEntity changes the level's entity collection.
        for (entity in level.entitiesForRendering().toList()) {
            // Lobby avatars are never purged, even when extraction fails.
            if (entity is LobbyAvatar || entity.isRemoved || renders(entity, partialTicks)) continue
            level.removeEntity(entity.id, Entity.RemovalReason.DISCARDED)
            any = true
        }

        return any
    }

    private fun renders(entity: Entity, partialTicks: Float): Boolean = runCatching {
        Minecraft.getInstance().entityRenderDispatcher.extractEntity(entity, partialTicks)
    }.fold(onSuccess = { true }, onFailure = { report(entity, "render", it); false })

    /**
     * Reports a failure and removes the entity, unless it is a lobby avatar.
     */
    private fun drop(level: ClientLevel, entity: Entity, phase: String, error: Throwable) {
        report(entity, phase, error)
        if (entity is LobbyAvatar) return
        level.removeEntity(entity.id, Entity.RemovalReason.DISCARDED)
    }

    private val reported = HashSet<String>()

    private fun report(entity: Entity, phase: String, error: Throwable) {
        // Warns once per phase and entity type pair. The set is never cleared.
        if (reported.add("$phase ${EntityType.getKey(entity.type)}"))
            LOBBY_LOGGER.warn("Lobby entity {} failed during {}", EntityType.getKey(entity.type), phase, error)
    }

    private fun kept(entity: Entity, privacy: LobbyPrivacy): Boolean {
        // Passengers are skipped because "Passengers" is stripped from saves and they would lose
        // their vehicle.
        if (entity.isRemoved || entity.isPassenger || !entity.type.canSerialize()) return false
        return when (entity) {
            // Text displays are kept only for the player's own world.
            is Display.TextDisplay -> privacy == LobbyPrivacy.OWN_WORLD
            is Mob,
            is ArmorStand,
            is HangingEntity,
            is Display,
            is VehicleEntity,
            is ItemEntity -> true
            else -> false
        }
    }

    /**
     * Strips every `components` compound in the tree down to [RENDERED_COMPONENTS], recursing into
     * nested compounds and lists.
     */
    private fun scrub(tag: CompoundTag) {
        for (key in tag.keyNames().toList()) {
            val value = tag.get(key)
            when (key) {
                "components" if value is CompoundTag -> {
                    // filterNot builds a separate list first, so removing ids does not disturb
                    // iteration over the key set.
                    for (id in value.keyNames().filterNot(RENDERED_COMPONENTS::contains)) value.remove(id)
                }

                else -> when (value) {
                    is CompoundTag -> scrub(value)
                    is ListTag -> for (entry in value.compounds()) scrub(entry)
                }
            }
        }
    }

    /** Whether the entity, with some clearance, blocks the camera, its aim, or a marker. */
    private fun inTheWay(entity: Entity, stage: LobbyStage, camera: Vec3): Boolean {
        // CLEARANCE is added on every side, so a 0.6-wide box becomes 3.6 wide.
        val box = entity.boundingBox.inflate(CLEARANCE)
        // Catches a box that contains the camera or crosses the line from the camera to the aim
        // point.
        if (box.contains(camera) || box.clip(camera, stage.aim).isPresent) return true
        // Nor may it cover a slot or background marker.
        return stage.slots.any { box.contains(it.pos) } || stage.background.any { box.contains(it.pos) }
    }

    /** Restores the saved head and body rotation and silences the entity. */
    private fun pose(entity: Entity, entry: CompoundTag) {
        entity.isSilent = true
        if (entity is LivingEntity) {
            // Rotations missing from the entry, as for entities saved as non-living, fall back to
            // yRot.
            val head = entry.getFloatOr(HEAD, entity.yRot)
            val body = entry.getFloatOr(BODY, entity.yRot)
            entity.yHeadRot = head
            // The previous-tick values are set too, so the first rendered frame does not
            // interpolate from a stale rotation.
            entity.yHeadRotO = head
            entity.yBodyRot = body
            entity.yBodyRotO = body
        }
        // Same for position and rotation, so the entity does not appear to slide in.
        entity.setOldPosAndRot()
    }

    private fun write(level: ClientLevel, entity: Entity): CompoundTag? {
        val output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess())
        return if (entity.saveAsPassenger(output)) output.buildResult() else null
    }

    private fun create(level: ClientLevel, data: CompoundTag): Entity? {
        val input = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data)
        val type = EntityType.by(input).orElse(null) ?: return null
        return EntityType.create(type, input, level, EntitySpawnReason.LOAD).orElse(null)
    }
}
