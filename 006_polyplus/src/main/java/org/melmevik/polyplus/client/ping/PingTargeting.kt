/*
 * Works out, on the client, what the crosshair is over and turns it into a PingHit with a kind, an
 * anchor point, a target and a label. raycast first accepts the entity the vanilla crosshair
 * already targets. Otherwise it clips blocks out to reach() and scans entities along the same ray,
 * keeping whichever is nearer. Entity hits pass through owner() and then entityHit, which chooses
 * the kind by class; block hits go to blockHit, which chooses it by the id path. localLabel is
 * used on its own, to make legacy translation keys readable.
 */
package org.melmevik.polyplus.client.ping

import net.minecraft.client.Minecraft
import net.minecraft.client.resources.language.I18n
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.Projectile
import net.minecraft.world.entity.vehicle.ContainerEntity
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.max

/**
 * The client-only half of pings: a block-priority ruleset for classifying what
 * you point at, and a field raycast that finds it.
 */
object PingTargeting {
    /**
     * Reach floor: at 2 chunks of render distance (32 blocks), reach() still returns 64.
     */
    private const val MIN_REACH = 64.0
    /**
     * Minimum padding around entity boxes, so entities with a small pickRadius are still easy to
     * hit.
     */
    private const val ENTITY_MARGIN = 0.3
    /**
     * Raises entity labels this far above the top of the bounding box.
     */
    private const val LABEL_LIFT = 0.25

    /**
     * These sets are matched against the id path only, so "minecraft:lava" and "othermod:lava"
     * both count as danger.
     */
    private val DANGER_BLOCKS = setOf(
        "lava", "flowing_lava", "fire", "soul_fire", "cactus", "magma_block",
        "tnt", "powder_snow", "sweet_berry_bush", "wither_rose", "campfire",
        "soul_campfire", "pointed_dripstone",
    )
    private val CONTAINER_BLOCKS = setOf(
        "chest", "trapped_chest", "barrel", "ender_chest", "furnace", "lit_furnace",
        "blast_furnace", "smoker", "hopper", "dispenser", "dropper",
        "brewing_stand", "crafter", "decorated_pot", "chiseled_bookshelf",
    )
    /**
     * Holds ores whose path lacks the "_ore" suffix that isOre checks for.
     */
    private val ORE_BLOCKS = setOf("ancient_debris")

    // Legacy raw keys (e.g. `item.minecraft.golden_sword.name`) map back to
    // their generic id after translation fails; modern keys
    // (`block.namespace.path`) and plain text fall through untouched.
    private val LEGACY_KEY = Regex("""(?:entity|item|tile)\.(?:[A-Za-z0-9_]+\.)*?([A-Za-z0-9_]+)\.name""")
    /**
     * Splits at a lowercase-or-digit to uppercase boundary (zero width) or on an underscore, so
     * "goldenSword" and "golden_sword" both give two words.
     */
    private val WORD_BREAK = Regex("(?<=[a-z0-9])(?=[A-Z])|_")

    /**
     * Client-local translation for a label: legacy raw keys are translated,
     * or turned into readable words when no translation exists.
     */
    fun localLabel(label: String?): String? {
        if (label == null) return null
        // Anything that is not a whole legacy key is returned unchanged.
        val key = LEGACY_KEY.matchEntire(label) ?: return label
        // A missing translation comes back as the key itself, which is why the result is compared
        // with label.
        val translated = I18n.get(label)
        if (translated.isNotBlank() && translated != label) return translated
        // The lazy prefix leaves group 1 as the segment just before ".name": for
        // "item.minecraft.golden_sword.name" this gives "golden_sword", and the code below turns
        // it into "Golden Sword".
        val path = key.groupValues[1]
        // Empty pieces, such as those from a leading or doubled underscore, are dropped before
        // each word is capitalised.
        return WORD_BREAK.split(path).filter { it.isNotEmpty() }
            .joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
    }

    /**
     * The suffix test also covers every coloured shulker box.
     */
    private fun isContainer(path: String) = path in CONTAINER_BLOCKS || path.endsWith("shulker_box")
    private fun isOre(path: String) = path.endsWith("_ore") || path in ORE_BLOCKS

    /** Raycast reach: max(64, render distance in blocks). */
    fun reach(): Double {
        val renderChunks = Minecraft.getInstance().options.effectiveRenderDistance
        // Chunks are converted to blocks: 12 chunks gives 192, which beats the 64 floor.
        return max(MIN_REACH, renderChunks * 16.0)
    }

    /** The client-side label assignment table for blocks. */
    private fun blockHit(
        blockIdString: String,
        blockLabel: String,
        hitX: Double,
        hitY: Double,
        hitZ: Double,
        bx: Int,
        by: Int,
        bz: Int,
        top: Boolean,
    ): PingHit {
        // If the id has no colon, the whole string is used as the path.
        val path = blockIdString.substringAfter(':')
        val target = PingTarget(PingTargetType.BLOCK, blockIdString)
        // The first branch that matches wins, so danger is checked before loot and loot before GO.
        return when {
            path in DANGER_BLOCKS -> PingHit(PingKind.DANGER, hitX, hitY, hitZ, target, blockLabel)
            // Loot pings snap to the block centre rather than the exact face point.
            isContainer(path) || isOre(path) -> PingHit(
                PingKind.LOOT,
                bx + 0.5, by + 0.5, bz + 0.5,
                target,
                blockLabel,
            )

            // A hit on the top face is centred horizontally but keeps the hit height; hits on side
            // and bottom faces keep the exact point.
            top -> PingHit(
                PingKind.GO,
                bx + 0.5, hitY, bz + 0.5,
                target,
                blockLabel,
            )

            else -> PingHit(PingKind.GO, hitX, hitY, hitZ, target, blockLabel)
        }
    }

    /** What the crosshair is over, or null when there's nothing to ping. */
    fun raycast(partialTicks: Float): PingHit? {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return null
        // Falls back to the player when there is no camera entity.
        val camera = mc.cameraEntity ?: mc.player ?: return null
        val reach = reach()
        val eye = camera.getEyePosition(partialTicks)
        val look = camera.getViewVector(partialTicks)
        val end = eye.add(look.x * reach, look.y * reach, look.z * reach)

        // Prefer the entity vanilla's crosshair already targets.
        (mc.hitResult as? EntityHitResult)?.let { vanilla ->
            val entity = vanilla.entity
            // A pingable vanilla target returns at once with the vanilla hit location, skipping
            // both clip and scan.
            if (pingable(entity, camera)) return entityHit(owner(entity), vanilla.location)
        }

        // OUTLINE shapes and Fluid.ANY mean any fluid surface stops the ray as well.
        val blocks = level.clip(
            ClipContext(
                eye,
                end,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.ANY,
                camera,
            ),
        )
        // The cap is a squared distance: reach² on a miss, otherwise the squared distance to the
        // block hit.
        var maxDistSqr = if (blocks.type == HitResult.Type.MISS) reach * reach else blocks.location.distanceToSqr(eye)

        // Entities: nearest ray hit along the path, closer than the block hit.
        var hitEntity: Entity? = null
        var hitPos = eye
        // The search box is the camera box swept along the whole ray, plus one block of padding.
        val scan = camera.boundingBox.expandTowards(look.x * reach, look.y * reach, look.z * reach).inflate(1.0)
        for (entity in level.getEntities(camera, scan) { pingable(it, camera) }) {
            // Padding uses whichever is larger, the entity's pickRadius or 0.3.
            val box = entity.boundingBox.inflate(max(entity.pickRadius.toDouble(), ENTITY_MARGIN))
            // An inflated box can contain the eye; clip() returns empty then,
            // but that is a hit at distance 0, not a miss.
            val pos = if (box.contains(eye)) eye else box.clip(eye, end).orElse(null) ?: continue
            val distSqr = pos.distanceToSqr(eye)
            // Strict less-than: a block at exactly the same distance beats the entity, and among
            // entities the nearest one wins.
            if (distSqr < maxDistSqr) {
                maxDistSqr = distSqr
                hitEntity = entity
                hitPos = pos
            }
        }

        // A dragon part is mapped to its parent only after the nearest part has been chosen.
        hitEntity?.let { return entityHit(owner(it), hitPos) }

        // Blocks: MISS means nothing ahead
        if (blocks.type == HitResult.Type.MISS) return null
        val blockPos = blocks.blockPos
        val blockState = level.getBlockState(blockPos)
        val blockIdString = BuiltInRegistries.BLOCK.getKey(blockState.block).toString()
        val at = blocks.location
        return blockHit(
            blockIdString,
            blockState.block.name.string,
            at.x, at.y, at.z,
            blockPos.x, blockPos.y, blockPos.z,
            blocks.direction == Direction.UP,
        )
    }

    // Dragon parts resolve to the parent boss.
    internal fun owner(entity: Entity): Entity = (entity as? EnderDragonPart)?.parentMob ?: entity

    private fun pingable(entity: Entity, camera: Entity): Boolean {
        val mc = Minecraft.getInstance()
        // Never targets the camera, the local player or removed entities.
        if (entity === camera || entity === mc.player || entity.isRemoved) return false
        if (entity.isSpectator || entity.isInvisible || entity is Projectile) return false
        // Item entities are included even when they are not pickable.
        return entity.isPickable || entity is ItemEntity
    }

    private fun entityHit(entity: Entity, hitPos: Vec3): PingHit {
        val uuid = entity.uuid.toString()
        val netId = entity.id // session-local id
        val x = entity.x
        // The label sits on the entity's feet position, lifted by its height plus LABEL_LIFT.
        val y = entity.y + entity.bbHeight + LABEL_LIFT
        val z = entity.z
        val entityTypeString = BuiltInRegistries.ENTITY_TYPE.getKey(entity.type).toString()
        val entityName = entity.getName().string
        // Branches are tested in order, so an entity matching several types takes the first one.
        // Items carry their item id and stack name, and players have no type id.
        return when (entity) {
            is ItemEntity -> PingHit(
                PingKind.LOOT,
                x, y, z,
                PingTarget(
                    PingTargetType.ITEM,
                    BuiltInRegistries.ITEM.getKey(entity.item.item).toString(),
                    uuid,
                    netId,
                ),
                entity.item.hoverName.string,
            )

            is Player -> PingHit(
                PingKind.LOOK,
                x, y, z,
                PingTarget(PingTargetType.PLAYER, null, uuid, netId),
                entityName,
            )

            is Enemy -> PingHit(
                PingKind.ENEMY,
                x, y, z,
                PingTarget(PingTargetType.ENTITY, entityTypeString, uuid, netId),
                entityName,
            )

            is ContainerEntity -> PingHit(
                PingKind.LOOT,
                x, y, z,
                PingTarget(PingTargetType.ENTITY, entityTypeString, uuid, netId),
                entityName,
            )

            is LivingEntity -> PingHit(
                PingKind.LOOK,
                x, y, z,
                PingTarget(PingTargetType.ENTITY, entityTypeString, uuid, netId),
                entityName,
            )

            // Other entities: keep the label no lower than the hit point
            else -> PingHit(
                PingKind.LOOK,
                x,
                max(y, hitPos.y),
                z,
                PingTarget(PingTargetType.ENTITY, entityTypeString, uuid, netId),
                entityName,
            )
        }
    }
}
