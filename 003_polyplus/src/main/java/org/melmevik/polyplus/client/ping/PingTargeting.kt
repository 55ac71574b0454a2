package org.melmevik.polyplus.client.ping

import net.minecraft.class_1074
import net.minecraft.class_1297
import net.minecraft.class_1309
import net.minecraft.class_1508
import net.minecraft.class_1542
import net.minecraft.class_1569
import net.minecraft.class_1657
import net.minecraft.class_1676
import net.minecraft.class_2350
import net.minecraft.class_239
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_3959
import net.minecraft.class_3965
import net.minecraft.class_3966
import net.minecraft.class_7265
import net.minecraft.class_7923

/**
 * Classifies the thing under the cursor into a [PingHit]. Blocks are keyed off the path of their
 * registry id (lava, chest, diamond_ore, …) so behaviour is data‑driven, not a pile of
 * instanceof checks.
 */
object PingTargeting {
    private const val MIN_REACH = 64.0
    private const val ENTITY_MARGIN = 0.3
    private const val LABEL_LIFT = 0.25

    /**
     * Block id paths that are dangerous to walk into → DANGER marker. Matched by the bare path
     * regardless of namespace.
     */
    private val DANGER_BLOCKS = setOf(
        "lava", "flowing_lava", "fire", "soul_fire", "cactus", "magma_block",
        "tnt", "powder_snow", "sweet_berry_bush", "wither_rose", "campfire",
        "soul_campfire", "pointed_dripstone",
    )

    /**
     * Block id paths that are worth *looting*. A match (plus any `*shulker_box`, see
     * [isContainer]) raises the LOOT path.
     */
    private val CONTAINER_BLOCKS = setOf(
        "chest", "trapped_chest", "barrel", "ender_chest", "furnace", "lit_furnace",
        "blast_furnace", "smoker", "hopper", "dispenser", "dropper", "brewing_stand",
        "crafter", "decorated_pot", "chiseled_bookshelf",
    )

    /** Non-`_ore` blocks that should read as a loot source. */
    private val ORE_BLOCKS = setOf("ancient_debris")

    // A legacy translation key (entity./item./tile.….name); the group captures its last segment.
    private val LEGACY_KEY = Regex("(?:entity|item|tile)\\.(?:[A-Za-z0-9_]+\\.)*?([A-Za-z0-9_]+)\\.name")
    /**
     * The lookarounds split without consuming characters, so letters stay while underscores are
     * removed.
     */
    private val WORD_BREAK = Regex("(?<=[a-z0-9])(?=[A-Z])|_")

    /**
     * Turns an unresolved legacy translation key into a readable name: the game's own translation
     * when it has one, else the key's last segment split into capitalized words. Anything that
     * isn't such a key is returned unchanged.
     */
    fun localLabel(label: String?): String? {
        label ?: return null
        // Only a whole-string match counts. For "item.foo.bar.name" the group is "bar", because
        // the lazy prefix still has to reach the final ".name".
        val isKey = LEGACY_KEY.matchEntire(label) ?: return label
        // The game's own lang holds the local translation (unknown → the key itself).
        val translated = class_1074.method_4662(label)
        // A blank result, or one equal to the key itself, means no translation exists, so the
        // fallback name is built instead.
        if (translated.isNotBlank() && translated != label) return translated
        // For example, "PigZombie" becomes "Pig Zombie" and "stone_brick" becomes "Stone Brick".
        // Doubled underscores leave empty pieces, which are dropped.
        return isKey.groupValues[1]
            .split(WORD_BREAK)
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
    }

    /** True for a listed container or any `*shulker_box` (color-prefixed or bare). */
    private fun isContainer(path: String): Boolean =
        path in CONTAINER_BLOCKS || path.endsWith("shulker_box")

    /** Heuristic: any block whose id ends with `_ore`, plus the exact [ORE_BLOCKS] names. */
    private fun isOre(path: String): Boolean =
        path.endsWith("_ore") || path in ORE_BLOCKS

    fun reach(): Double {
        val mc = class_310.method_1551()
        // Reach is never below MIN_REACH. For example, an option value of 12 gives 192.0, while 2
        // gives 32.0 and is raised to 64.0.
        return maxOf(MIN_REACH, mc.field_1690.method_38521() * 16.0)
    }

    /**
     * Classify a raycast *block* face into GO / DANGER / LOOT. [top] is whether the face was
     * struck from above.
     */
    private fun blockHit(
        id: String, label: String, hitX: Double, hitY: Double, hitZ: Double,
        bx: Int, by: Int, bz: Int, top: Boolean,
    ): PingHit {
        // An id without ':' is used whole as its path.
        val path = id.substringAfter(':')
        val target = PingTarget(PingTargetType.BLOCK, id)
        return when {
            // Danger is tested first, so it takes precedence over any loot match.
            path in DANGER_BLOCKS -> PingHit(PingKind.DANGER, hitX, hitY, hitZ, target, label)

            // Containers and ores both read as loot sources, marked at the block centre.
            isContainer(path) || isOre(path) ->
                PingHit(PingKind.LOOT, bx + 0.5, by + 0.5, bz + 0.5, target, label)

            // Ground on top, otherwise the struck face (wall / underside) itself.
            top -> PingHit(PingKind.GO, bx + 0.5, hitY, bz + 0.5, target, label)

            else -> PingHit(PingKind.GO, hitX, hitY, hitZ, target, label)
        }
    }

    fun raycast(partialTicks: Float): PingHit? {
        val mc = class_310.method_1551()
        val level = mc.field_1687 ?: return null
        // Without a camera entity the local player is used. With neither, no ping is made.
        val camera = mc.method_1560() ?: mc.field_1724 ?: return null

        val reach = reach()
        val eye = camera.method_5836(partialTicks)
        val look = camera.method_5828(partialTicks)
        val end = eye.method_1031(look.field_1352 * reach, look.field_1351 * reach, look.field_1350 * reach)

        // The vanilla crosshair target wins outright when it's a pingable entity.
        val vanilla = mc.field_1765
        if (vanilla is class_3966) {
            val entity = vanilla.method_17782()
            if (pingable(entity, camera)) {
                return entityHit(owner(entity), vanilla.method_17784())
            }
        }

        // Block under the crosshair, out to the full reach.
        val blocks = level.method_17742(
            class_3959(eye, end, class_3959.class_3960.field_17559, class_3959.class_242.field_1347, camera)
        )
        var bestBlock: class_3965? = null
        // Distances here are kept squared, matching this reach*reach start. With no block hit,
        // only entities inside the reach can win.
        var bestDistance = reach * reach
        // A miss leaves bestBlock null, so only an entity can be returned.
        if (blocks.method_17783() != class_239.class_240.field_1333) {
            bestBlock = blocks
            bestDistance = blocks.method_17784().method_1025(eye)
        }

        // Entities along the ray, searched in the camera box swept along the look vector.
        val reaching = camera.method_5829()
            .method_1012(look.field_1352 * reach, look.field_1351 * reach, look.field_1350 * reach)
            .method_1014(1.0)

        var bestEntity: class_1297? = null
        var bestEntityPos: class_243? = null

        // The same pingable filter as the crosshair path applies here.
        val candidates = level.method_8333(camera, reaching) { pingable(it, camera) }
        for (entity in candidates) {
            // Hitbox inflated by the entity's pick radius, but at least ENTITY_MARGIN.
            val hitBox = entity.method_5829().method_1014(maxOf(entity.method_5871().toDouble(), ENTITY_MARGIN))
            // When the eye is already inside the box, the hit point is the eye itself at distance
            // zero, so that entity beats everything else. A box the ray misses is skipped.
            val pos = if (hitBox.method_1006(eye)) eye else hitBox.method_992(eye, end).orElse(null) ?: continue
            val d = pos.method_1025(eye)
            // The comparison is strict, so an entity only wins when it is nearer than the block
            // hit. On a tie the block is used.
            if (d < bestDistance) {
                bestDistance = d
                bestEntity = entity
                bestEntityPos = pos
            }
        }

        // The nearest target wins.
        bestEntity?.let { return entityHit(owner(it), bestEntityPos!!) }

        bestBlock?.let { hit ->
            val pos = hit.method_17777()
            val state = level.method_8320(pos)
            // This id has the form namespace:path, which blockHit splits at ':'.
            val id = class_7923.field_41175.method_10221(state.method_26204()).toString()
            val at = hit.method_17784()
            return blockHit(
                id, state.method_26204().method_9518().string, at.field_1352, at.field_1351, at.field_1350,
                pos.method_10263(), pos.method_10264(), pos.method_10260(), hit.method_17780() == class_2350.field_11036,
            )
        }
        // Nothing pingable lies within reach.
        return null
    }

    /**
     * Valid crosshair targets — never the camera or yourself, a removed, spectating or invisible
     * entity, or a projectile; otherwise anything pickable, plus dropped items.
     */
    private fun pingable(entity: class_1297, camera: class_1297): Boolean {
        val mc = class_310.method_1551()
        if (entity === camera || entity === mc.field_1724) return false // your own body
        if (entity.method_31481()) return false // gone
        if (entity.method_7325()) return false // spectating
        if (entity.method_5767()) return false // invisible
        if (entity is class_1676) return false // arrows, snowballs, thrown items
        return entity.method_5863() || entity is class_1542
    }

    /** A dragon part maps to the dragon it belongs to. */
    internal fun owner(entity: class_1297): class_1297 = (entity as? class_1508)?.field_7007 ?: entity

    private fun entityHit(entity: class_1297, at: class_243): PingHit {
        val uuid = entity.method_5667().toString()
        val nid = entity.method_5628()
        val height = entity.method_17682().toDouble()
        val x = entity.method_23317()
        // For example, a height of 1.8 places the label 2.05 above the entity's y.
        val y = entity.method_23318() + height + LABEL_LIFT // label floats just above the head
        val z = entity.method_23321()
        val typeId = class_7923.field_41177.method_10221(entity.method_5864()).toString()
        val label = entity.method_5477().string

        // Branches are tested in order, so an entity matching several types takes the first match.
        // The final branch lifts the label to at least the ray hit's height.
        return when (entity) {
            is class_1542 -> {
                val stack = entity.method_6983()
                val itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString()
                PingHit(
                    PingKind.LOOT, x, y, z,
                    PingTarget(PingTargetType.ITEM, itemId, uuid, nid),
                    stack.method_7964().string,
                )
            }

            is class_1657 ->
                PingHit(PingKind.LOOK, x, y, z, PingTarget(PingTargetType.PLAYER, null, uuid, nid), label)

            is class_1569 ->
                PingHit(PingKind.ENEMY, x, y, z, PingTarget(PingTargetType.ENTITY, typeId, uuid, nid), label)

            // Container entities read as loot sources.
            is class_7265 ->
                PingHit(PingKind.LOOT, x, y, z, PingTarget(PingTargetType.ENTITY, typeId, uuid, nid), label)

            is class_1309 ->
                PingHit(PingKind.LOOK, x, y, z, PingTarget(PingTargetType.ENTITY, typeId, uuid, nid), label)

            // Anything else pickable — a plain look arrow.
            else ->
                PingHit(
                    PingKind.LOOK, x, maxOf(y, at.field_1351), z,
                    PingTarget(PingTargetType.ENTITY, typeId, uuid, nid),
                    label,
                )
        }
    }
}
