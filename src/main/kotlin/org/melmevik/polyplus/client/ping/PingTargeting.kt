/*
 * Turns what the player is looking at into a ping. raycast casts a ray from the camera, or from
 * the camera entity's eyes when the view is not detached. Any pingable entity closer than the
 * first block hit wins; otherwise the hit block is classified. entityHit and blockHit turn the
 * winner into a PingHit with a kind, an anchor position, a target and a label. owner sends
 * class_1508 parts to field_7007, reach and viewDistance bound the ray, and localLabel makes
 * legacy translation keys readable.
 */
package org.melmevik.polyplus.client.ping

import kotlin.math.max
import net.minecraft.class_1074
import net.minecraft.class_1297
import net.minecraft.class_1309
import net.minecraft.class_1508
import net.minecraft.class_1542
import net.minecraft.class_1569
import net.minecraft.class_1657
import net.minecraft.class_1676
import net.minecraft.class_238
import net.minecraft.class_239
import net.minecraft.class_243
import net.minecraft.class_2350
import net.minecraft.class_310
import net.minecraft.class_3959
import net.minecraft.class_3966
import net.minecraft.class_7265
import net.minecraft.class_7923
import org.joml.Vector3f
import org.melmevik.polyplus.client.lobby.LobbyCompat

object PingTargeting {
    /**
     * Lower bound for the ray length, so that a small view distance still gives a usable reach.
     */
    private const val MIN_REACH = 64.0
    private const val ENTITY_MARGIN = 0.3
    private const val LABEL_LIFT = 0.25
    /**
     * Threshold for the dot product of the camera and entity look directions; anything below it
     * counts as a detached view.
     */
    private const val LOOK_MATCH = 0.9999f

    /**
     * Matched against the block id path with the namespace removed, so "minecraft:lava" matches
     * "lava".
     */
    private val DANGER_BLOCKS = setOf(
        "lava", "flowing_lava", "fire", "soul_fire", "cactus", "magma_block",
        "tnt", "powder_snow", "sweet_berry_bush", "wither_rose", "campfire",
        "soul_campfire", "pointed_dripstone"
    )
    private val CONTAINER_BLOCKS = setOf(
        "chest", "trapped_chest", "barrel", "ender_chest", "furnace", "lit_furnace",
        "blast_furnace", "smoker", "hopper", "dispenser", "dropper", "brewing_stand",
        "crafter", "decorated_pot", "chiseled_bookshelf"
    )
    private val ORE_BLOCKS = setOf("ancient_debris")

    // Legacy translation keys such as "entity.Zombie.name", and the breaks between words of their last part
    private val LEGACY_KEY = Regex("(?:entity|item|tile)\\.(?:[A-Za-z0-9_]+\\.)*?([A-Za-z0-9_]+)\\.name")
    private val WORD_BREAK = Regex("(?<=[a-z0-9])(?=[A-Z])|_")

    /**
     * Returns null for null, and any label that is not a whole legacy key unchanged. A real
     * translation is used when one exists; otherwise the last key part is split into capitalised
     * words.
     */
    fun localLabel(label: String?): String? {
        label ?: return null
        val match = LEGACY_KEY.matchEntire(label) ?: return label
        // Falls back to splitting only when the translation is blank or equal to the key itself.
        val translated = class_1074.method_4662(label)
        if (translated.isNotBlank() && translated != label) return translated
        val part = match.groupValues[1]
        // For example, "item.GoldenApple.name" gives "Golden Apple", and "tile.snow_layer.name"
        // gives "Snow Layer".
        return part.split(WORD_BREAK).filter { it.isNotEmpty() }
            .joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }
    }

    /**
     * Any path ending in "shulker_box" counts, so prefixed variants match without being listed.
     */
    private fun isContainer(path: String) = path in CONTAINER_BLOCKS || path.endsWith("shulker_box")
    private fun isOre(path: String) = path.endsWith("_ore") || path in ORE_BLOCKS

    /**
     * For example, a view setting of 12 gives 192 blocks, while 2 gives 32, which is raised to 64.
     */
    fun reach(): Double = max(MIN_REACH, viewDistance())

    fun viewDistance(): Double {
        val minecraft = class_310.method_1551()
        return minecraft.field_1690.method_38521() * 16.0
    }

    private fun blockHit(
        id: String, label: String, hitX: Double, hitY: Double, hitZ: Double,
        x: Int, y: Int, z: Int, top: Boolean
    ): PingHit {
        val path = id.substringAfter(':')
        val target = PingTarget(PingTargetType.BLOCK, id)
        // The first matching branch wins. Danger pings anchor at the exact hit point, and loot
        // pings anchor at the block centre.
        return when {
            path in DANGER_BLOCKS -> PingHit(PingKind.DANGER, hitX, hitY, hitZ, target, label)
            isContainer(path) || isOre(path) ->
                PingHit(PingKind.LOOT, x + 0.5, y + 0.5, z + 0.5, target, label)
            // A hit on the top face keeps the hit height but centres the column: block (3,64,-2)
            // hit at (3.7,65.0,-1.2) gives (3.5,65.0,-1.5).
            top -> PingHit(PingKind.GO, x + 0.5, hitY, z + 0.5, target, label)
            else -> PingHit(PingKind.GO, hitX, hitY, hitZ, target, label)
        }
    }

    fun raycast(partialTicks: Float): PingHit? {
        val minecraft = class_310.method_1551()
        val level = minecraft.field_1687 ?: return null
        val camera = minecraft.method_1560() ?: minecraft.field_1724 ?: return null
        val reach = reach()
        val rotation = LobbyCompat.camera(minecraft.field_1773)
        // The camera rotation is applied to the forward vector (0,0,-1) to get the direction the
        // view actually faces.
        val cameraLook = Vector3f(0f, 0f, -1f).rotate(rotation.method_23767())
        val entityLook = camera.method_5828(partialTicks)
        // The view is detached when the camera no longer looks where the camera entity looks
        val detached = cameraLook.x * entityLook.field_1352 + cameraLook.y * entityLook.field_1351 +
                cameraLook.z * entityLook.field_1350 < LOOK_MATCH
        // A detached view casts from the camera's own position and direction; otherwise it casts
        // from the entity's eyes along its look.
        val eye = if (detached) LobbyCompat.cameraPosition(minecraft.field_1773) else camera.method_5836(partialTicks)
        val look = if (detached) class_243(cameraLook.x.toDouble(), cameraLook.y.toDouble(), cameraLook.z.toDouble()) else entityLook
        val end = eye.method_1031(look.field_1352 * reach, look.field_1351 * reach, look.field_1350 * reach)

        // From the entity's own eyes, the vanilla crosshair target takes priority.
        if (!detached) {
            // The entity under the crosshair is returned at once, if it is pingable, skipping the
            // block and entity search.
            val targeted = minecraft.field_1765 as? class_3966
            if (targeted != null) {
                val entity = targeted.method_17782()
                if (pingable(entity, camera)) {
                    val target = owner(entity)
                    return entityHit(target, targeted.method_17784())
                }
            }
        }

        val blocks = level.method_17742(
            class_3959(eye, end, class_3959.class_3960.field_17559, class_3959.class_242.field_1347, camera)
        )
        val blockMissed = blocks.method_17783() == class_239.class_240.field_1333
        // All distances are squared. Nearest starts at reach² on a miss, or at the squared
        // distance to the block hit, so only entities in front of that block can win.
        var nearest = if (blockMissed) reach * reach else blocks.method_17784().method_1025(eye)
        var picked: class_1297? = null
        var pickedAt = eye
        // The search box covers the whole ray, either eye to end or the camera entity's box
        // stretched along it, and is grown by 1 on every side.
        val area = (if (detached) {
            class_238(eye, end)
        } else {
            camera.method_5829().method_1012(look.field_1352 * reach, look.field_1351 * reach, look.field_1350 * reach)
        }).method_1014(1.0)
        val candidates = level.method_8333(camera, area) { pingable(it, camera) }
        val sight = viewDistance() * viewDistance()
        for (candidate in candidates) {
            // Each box is grown by at least ENTITY_MARGIN, so small entities are easier to hit.
            val box = candidate.method_5829().method_1014(max(candidate.method_5871().toDouble(), ENTITY_MARGIN))
            // An eye inside the box counts as a hit at distance 0; a ray that misses the box skips
            // the candidate.
            val at = if (box.method_1006(eye)) eye else box.method_992(eye, end).orElse(null) ?: continue
            val distance = at.method_1025(eye)
            // Entities beyond the view distance are ignored even within reach: with viewDistance
            // 128, anything over 16384 squared is skipped.
            if (distance < nearest && distance <= sight) {
                nearest = distance
                picked = candidate
                pickedAt = at
            }
        }

        // An entity hit beats the block; with neither, there is no ping.
        picked?.let { return entityHit(owner(it), pickedAt) }
        if (blockMissed) return null

        val pos = blocks.method_17777()
        val state = level.method_8320(pos)
        val id = class_7923.field_41175.method_10221(state.method_26204()).toString()
        val at = blocks.method_17784()
        val label = state.method_26204().method_9518().string
        // The top flag is true only when the block was hit on field_11036, which selects the
        // centred GO anchor.
        return blockHit(
            id, label, at.field_1352, at.field_1351, at.field_1350,
            pos.method_10263(), pos.method_10264(), pos.method_10260(),
            blocks.method_17780() == class_2350.field_11036
        )
    }

    private fun pingable(entity: class_1297, camera: class_1297): Boolean {
        val minecraft = class_310.method_1551()
        // Rejects the camera entity, field_1724 and class_1676 instances, plus anything for which
        // method_31481, method_7325 or method_5767 is true. Otherwise it needs method_5863, and
        // class_1542 is accepted regardless.
        return entity !== camera && entity !== minecraft.field_1724 && !entity.method_31481() &&
                !entity.method_7325() && !entity.method_5767() && entity !is class_1676 &&
                (entity.method_5863() || entity is class_1542)
    }

    // A dragon part resolves to the dragon it belongs to.
    internal fun owner(entity: class_1297): class_1297 = if (entity is class_1508) {
        // When field_7007 is null, the part itself is used.
        entity.field_7007 ?: entity
    } else {
        entity
    }

    private fun entityHit(entity: class_1297, at: class_243): PingHit {
        val uuid = entity.method_5667().toString()
        val id = entity.method_5628()
        val x = entity.method_23317()
        // Labels sit LABEL_LIFT above the top of the entity box, for example an entity at y 70
        // with height 1.8 gives 72.05.
        val y = entity.method_23318() + entity.method_17682() + LABEL_LIFT
        val z = entity.method_23321()
        val entityId = class_7923.field_41177.method_10221(entity.method_5864()).toString()
        val name = entity.method_5477().string
        // The first matching type wins, so the branch order decides the kind. class_1542 becomes a
        // LOOT ping named after its stack's item. The final fallback raises the anchor to the hit
        // point when that point lies higher.
        return when (entity) {
            is class_1542 -> {
                val stack = entity.method_6983()
                val itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString()
                PingHit(
                    PingKind.LOOT, x, y, z,
                    PingTarget(PingTargetType.ITEM, itemId, uuid, id),
                    stack.method_7964().string
                )
            }
            is class_1657 -> PingHit(
                PingKind.LOOK, x, y, z, PingTarget(PingTargetType.PLAYER, null, uuid, id), name
            )
            is class_1569 -> PingHit(
                PingKind.ENEMY, x, y, z, PingTarget(PingTargetType.ENTITY, entityId, uuid, id), name
            )
            is class_7265 -> PingHit(
                PingKind.LOOT, x, y, z, PingTarget(PingTargetType.ENTITY, entityId, uuid, id), name
            )
            is class_1309 -> PingHit(
                PingKind.LOOK, x, y, z, PingTarget(PingTargetType.ENTITY, entityId, uuid, id), name
            )
            else -> PingHit(
                PingKind.LOOK, x, maxOf(y, at.field_1351), z,
                PingTarget(PingTargetType.ENTITY, entityId, uuid, id), name
            )
        }
    }
}
