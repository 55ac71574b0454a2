package org.melmevik.polyplus.client.lobby

import kotlin.collections.ArrayDeque

import net.minecraft.class_11352
import net.minecraft.class_11362
import net.minecraft.class_1297
import net.minecraft.class_1299
import net.minecraft.class_1308
import net.minecraft.class_1309
import net.minecraft.class_1530
import net.minecraft.class_1531
import net.minecraft.class_1542
import net.minecraft.class_2338
import net.minecraft.class_243
import net.minecraft.class_2487
import net.minecraft.class_2495
import net.minecraft.class_2499
import net.minecraft.class_3730
import net.minecraft.class_4076
import net.minecraft.class_638
import net.minecraft.class_8113
import net.minecraft.class_8836
import net.minecraft.class_8942

/**
 * The entities a lobby carries: gathered around the lobby anchor, written as entity NBT and
 * recreated in the lobby's client level.
 */
internal object LobbyEntities {

    const val KEY = "entities"
    private const val RADIUS = 32.0
    private const val MAX_COUNT = 48
    private const val CLEARANCE = 1.5
    private const val DATA = "data"
    private const val HEAD = "head"
    private const val BODY = "body"
    private const val OWNER = "Owner"

    // Persistent trivia and runtime motion; the dropped ID stops duplicate-UUID loads.
    private val DROPPED = listOf(
        "UUID", "Passengers", "Motion", "Fire",
        "HurtTime", "HurtByTimestamp", "DeathTime",
        "Brain", "Offers", "Gossips", "Items", "Inventory",
        "leash", "Leash", "FallDistance", "fall_distance", "PortalCooldown",
        "Air", "Thrower", "LoveCause", "Trusted",
        "AngryAt", "angry_at", "anger_end_time",
        "Tags",
    )

    // Own-world snapshots may keep names; server-owned entities are anonymous.
    private val SERVER_DROPPED = listOf("CustomName", "CustomNameVisible")

    // Item components kept on captured items; every other component is dropped.
    private val RENDERED_COMPONENTS = setOf(
        "minecraft:dyed_color", "minecraft:enchantment_glint_override",
        "minecraft:enchantments", "minecraft:stored_enchantments", "minecraft:trim",
        "minecraft:banner_patterns", "minecraft:base_color",
        "minecraft:profile", "minecraft:custom_model_data",
        "minecraft:item_model", "minecraft:potion_contents", "minecraft:map_color",
        "minecraft:firework_explosion",
        "minecraft:block_state", "minecraft:pot_decorations", "minecraft:charged_projectiles",
        "minecraft:equippable",
    )

    // Placeholder UUID written over any captured owner.
    private val STAND_IN_OWNER = intArrayOf(0, 0, 0, 1)

    // One line per entity type and phase; repeated failures add no signal.
    private val reported = HashSet<String>()

    // Entity IDs handed to lobby residents, counting up from a fixed base.
    private const val FIRST_PROP_ID = 1347571536
    private var nextPropId = FIRST_PROP_ID
    private val ticking = ArrayList<class_1297>()

    /** Entities accepted by [kept] within [RADIUS] blocks of the anchor and inside the section
     *  range, nearest first, capped at [MAX_COUNT]. */
    fun gather(level: class_638, anchor: class_2338, minSection: Int, topSection: Int, privacy: LobbyPrivacy): ArrayDeque<class_1297> {
        // Half a block is added to aim at the anchor block's centre: x = 10 gives 10.5.
        val centerX = anchor.method_10263() + 0.5
        val centerZ = anchor.method_10260() + 0.5
        val floor = class_4076.method_18688(minSection).toDouble()
        // Bounds are taken from minSection and topSection + 1, and y must be below ceil, so
        // topSection is included and the next section up is excluded.
        val ceil = class_4076.method_18688(topSection + 1).toDouble()
        val found = ArrayList<class_1297>()
        for (entity in level.method_18112()) {
            if (!kept(entity, privacy)) continue
            val dx = entity.method_23317() - centerX
            val dz = entity.method_23321() - centerZ
            // Squared horizontal distance avoids a square root; height plays no part. Example: dx
            // = 20, dz = 25 gives 1025, over 1024, so the entity is left out.
            if (dx * dx + dz * dz <= RADIUS * RADIUS &&
                entity.method_23318() >= floor && entity.method_23318() < ceil) found += entity
        }
        // Nearest first, so the cap below keeps the closest entities; fewer than MAX_COUNT are all
        // kept.
        found.sortBy {
            val dx = it.method_23317() - centerX
            val dz = it.method_23321() - centerZ
            dx * dx + dz * dz
        }
        return ArrayDeque(found.take(MAX_COUNT))
    }

    /** Capturable entities only; derived identifiers and room-owned names stay behind. */
    fun save(level: class_638, entity: class_1297, privacy: LobbyPrivacy): class_2487? {
        if (!kept(entity, privacy)) return null
        // A throw or a false result from write skips this entity instead of failing the whole
        // save.
        val data = runCatching { write(level, entity) }.getOrNull() ?: return null
        DROPPED.forEach { data.method_10551(it) }
        // The owner is replaced rather than removed, so the entity still has one. Each tag gets
        // its own copy of the array, so changes made through one tag never reach STAND_IN_OWNER.
        if (data.method_10545(OWNER)) data.method_10566(OWNER, class_2495(STAND_IN_OWNER.clone()))
        if (privacy == LobbyPrivacy.SERVER) SERVER_DROPPED.forEach { data.method_10551(it) }
        scrub(data)
        // Head and body angles sit beside the entity data, not inside it, and only for living
        // entities.
        return class_2487().also {
            it.method_10566(DATA, data)
            if (entity is class_1309) {
                it.method_10548(HEAD, entity.field_6241)
                it.method_10548(BODY, entity.field_6283)
            }
        }
    }

    /** Recreates stored entities, at most [MAX_COUNT], skipping any that would be in the way
     *  of the camera or the stage. Only native snapshots are read. */
    fun load(level: class_638, root: class_2487, stage: LobbyStage): List<class_1297> {
        val list = root.method_68569(KEY)
        // An empty list or a snapshot that is not native loads nothing.
        if (list.isEmpty() || !LobbySnapshot.native(root)) return emptyList()
        val camera = stage.camera()
        val loaded = ArrayList<class_1297>()
        for (wrapper in list.compounds()) {
            // The cap counts loaded entities only, so entries skipped below do not use it up.
            if (loaded.size >= MAX_COUNT) break
            // A bad entry is skipped; the remaining entries still load.
            val entity = runCatching { create(level, wrapper.method_68568(DATA)) }.getOrNull() ?: continue
            if (inTheWay(entity, stage, camera)) continue
            pose(entity, wrapper)
            loaded += entity
        }
        return loaded
    }

    /** Adds one entity to the level under a fresh ID from the lobby's own range. */
    fun enter(level: class_638, entity: class_1297) {
        val id = nextPropId
        ++nextPropId
        entity.method_5838(id)
        level.method_53875(entity)
        // Display entities are ticked once on entry; a failure here is ignored.
        if (entity is class_8113) runCatching { level.method_18646(entity) }
    }

    /** Ticks every entity in the level once, skipping removed ones, passengers, cat-owned
     *  ones and frozen ones. */
    fun tick(level: class_638) {
        // Ticking works on a copy of the level's entities, so removals made through drop never
        // change the collection being walked.
        ticking.addAll(level.method_18112())
        try {
            for (index in ticking.indices) {
                val entity = ticking[index]
                if (entity.method_31481() || entity.method_5765() || LobbyCats.owns(entity) ||
                    level.method_54719().method_54746(entity)
                ) continue
                try {
                    level.method_18646(entity)
                } catch (error: Throwable) {
                    drop(level, entity, "tick", error)
                }
            }
        } finally {
            // The shared list is cleared even after a throw; otherwise the next call would tick
            // the leftover entities a second time.
            ticking.clear()
        }
    }

    /** Reports the failure and removes the entity, unless it is an avatar. */
    private fun drop(level: class_638, entity: class_1297, phase: String, error: Throwable) {
        report(entity, phase, error)
        // Avatars stay in the level after a failure, so they are retried each tick; the report
        // still appears only once.
        if (entity !is LobbyAvatar) level.method_2945(entity.method_5628(), class_1297.class_5529.field_26999)
    }

    private fun report(entity: class_1297, phase: String, error: Throwable) {
        // The key is phase plus entity type, and reported is never cleared, so each type warns at
        // most once per phase.
        val kind = phase + ' ' + class_1299.method_5890(entity.method_5864())
        if (reported.add(kind)) LOBBY_LOGGER.warn(
            "Lobby entity {} failed during {}", class_1299.method_5890(entity.method_5864()), phase, error
        )
    }

    /** Live, unmounted, serializable entities of a kind the lobby shows; item displays only
     *  in the player's own world. */
    private fun kept(entity: class_1297, privacy: LobbyPrivacy): Boolean =
        !entity.method_31481() && !entity.method_5765() && entity.method_5864().method_5893() && when (entity) {
            is class_8113.class_8123 -> privacy == LobbyPrivacy.OWN_WORLD
            is class_1308, is class_1531, is class_1530, is class_8113, is class_8836, is class_1542 -> true
            else -> false
        }

    /** Strips every item component outside [RENDERED_COMPONENTS], at any depth. */
    private fun scrub(tag: class_2487) {
        for (key in tag.keyNames().toList()) when (val child = tag.method_10580(key)) {
            is class_2487 -> if (key == "components") {
                child.keyNames()
                    .filterNot { it in RENDERED_COMPONENTS }
                    .forEach { child.method_10551(it) }
            } else {
                scrub(child)
            }
            is class_2499 -> child.compounds().forEach(::scrub)
            else -> Unit
        }
    }

    private fun inTheWay(entity: class_1297, stage: LobbyStage, camera: class_243): Boolean {
        val box = entity.method_5829().method_1014(CLEARANCE)
        // A hit between the camera and stage.aim counts as in the way, as does the camera point
        // itself.
        if (box.method_1006(camera) || box.method_992(camera, stage.aim).isPresent) return true
        if (stage.slots.any { box.method_1006(it.pos) }) return true
        return stage.background.any { box.method_1006(it.pos) }
    }

    private fun pose(entity: class_1297, tag: class_2487) {
        entity.method_5803(true)
        if (entity is class_1309) {
            // A wrapper without HEAD or BODY falls back to the method_36454 value for that angle.
            val head = tag.method_66563(HEAD, entity.method_36454())
            val body = tag.method_66563(BODY, entity.method_36454())
            entity.field_6241 = head
            entity.field_6259 = head
            entity.field_6283 = body
            entity.field_6220 = body
        }
        entity.method_22862()
    }

    private fun write(level: class_638, entity: class_1297): class_2487? {
        val output = class_11362.method_71459(class_8942.field_60348, level.method_30349())
        return if (entity.method_5786(output)) output.method_71475() else null
    }

    fun create(level: class_638, data: class_2487): class_1297? {
        val input = class_11352.method_71417(class_8942.field_60348, level.method_30349(), data)
        // An unknown type or a failed creation gives null instead of throwing.
        val type = class_1299.method_17684(input).orElse(null) ?: return null
        return class_1299.method_72384(type, input, level, class_3730.field_52444).orElse(null)
    }
}
