package org.melmevik.polyplus.client.ping

import kotlin.math.max
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06774341
import net.minecraft.unmapped.C_23805538
import net.minecraft.unmapped.C_24654288
import net.minecraft.unmapped.C_28786548
import net.minecraft.unmapped.C_31762546
import net.minecraft.unmapped.C_40996800
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_46126015
import net.minecraft.unmapped.C_72103717
import net.minecraft.unmapped.C_74425583
import net.minecraft.unmapped.C_81592558
import net.minecraft.unmapped.C_82690114
import net.minecraft.unmapped.C_94584382
import org.melmevik.polyplus.client.lobby.LobbyI18n

/**
 * Resolves what the crosshair points at into a [PingHit].
 *
 * While the camera is detached, the ray uses the camera's own eye and
 * direction instead of the player's body.
 */
object PingTargeting {
    /** Minimum margin added around an entity's hitbox. */
    private const val ENTITY_MARGIN = 0.3

    /** Extra height added to an entity marker. */
    private const val LABEL_LIFT = 0.25

    private const val LOOK_MATCH = 0.9999f

    /** Hazardous blocks: ping as Danger. */
    private val DANGER_BLOCKS = setOf(
        "lava",
        "flowing_lava",
        "fire",
        "soul_fire",
        "cactus",
        "magma_block",
        "tnt",
        "powder_snow",
        "sweet_berry_bush",
        "wither_rose",
        "campfire",
        "soul_campfire",
        "pointed_dripstone"
    )

    /** Containers: ping as Loot. */
    private val CONTAINER_BLOCKS = setOf(
        "chest",
        "trapped_chest",
        "barrel",
        "ender_chest",
        "furnace",
        "lit_furnace",
        "blast_furnace",
        "smoker",
        "hopper",
        "dispenser",
        "dropper",
        "brewing_stand",
        "crafter",
        "decorated_pot",
        "chiseled_bookshelf"
    )

    /**
     * Any id ending in shulker_box also counts, so prefixed variants match without being listed.
     */
    private fun isContainer(path: String): Boolean =
        path in CONTAINER_BLOCKS || path.endsWith("shulker_box")

    /**
     * Ores: ids ending in `_ore`, plus the listed ids without that suffix.
     */
    private fun isOre(path: String): Boolean = path.endsWith("_ore") || path in ORE_BLOCKS

    private val ORE_BLOCKS = setOf("ancient_debris")

    /**
     * Legacy translation keys such as `tile.torch.name`; the group captures
     * the part right before `.name`.
     */
    private val LEGACY_KEY = Regex("""(?:entity|item|tile)\.(?:[A-Za-z0-9_]+\.)*?([A-Za-z0-9_]+)\.name""")

    /**
     * Word boundaries of an internal identifier: camel-case humps and
     * underscores.
     */
    private val WORD_BREAK = Regex("""(?<=[a-z0-9])(?=[A-Z])|_""")

    /**
     * Renders a legacy translation key through the lobby translations. When no
     * translation exists, the key's embedded name is split into capitalized
     * words. Other labels pass through unchanged.
     */
    fun localLabel(label: String?): String? {
        if (label == null) return null
        // Only a whole-string key qualifies. A blank translation, or one equal to the key, counts
        // as missing, so "tile.stone_slab.name" falls back to "Stone Slab" and
        // "entity.ArmorStand.name" to "Armor Stand".
        LEGACY_KEY.matchEntire(label)?.let {
            return LobbyI18n[label]
                .takeIf { text -> text.isNotBlank() && text != label }
                ?: WORD_BREAK.split(it.groupValues[1]).filter(String::isNotEmpty)
                    .joinToString(" ") { word -> word.replaceFirstChar(Char::uppercaseChar) }
        }
        // A non-matching label, such as an already readable name, is returned as is.
        return label
    }

    /** Minimum ray length in blocks. */
    private const val MIN_REACH = 64.0

    /** The ray length: the view distance, floored so short pings still reach. */
    fun reach(): Double = max(MIN_REACH, viewDistance())

    /** Render distance in blocks. */
    fun viewDistance(): Double {
        val mc = Minecraft.m_20213497()
        // The setting is scaled by 16 blocks per chunk, so 12 gives 192.0. Below 4 it drops under
        // MIN_REACH, and reach() lifts the ray to 64.
        return mc.f_58088711.f_97289845 * 16.0
    }

    /**
     * A hazardous block pings Danger at the struck point, while a container or
     * ore pings Loot at the block center ([bx],[by],[bz] is its integer
     * position). Any other block pings Go: a top-face hit is centered on the
     * block horizontally at the struck height, any other face keeps the struck
     * point.
     */
    private fun blockHit(
        id: String,
        label: String,
        hitX: Double,
        hitY: Double,
        hitZ: Double,
        bx: Int,
        by: Int,
        bz: Int,
        top: Boolean,
    ): PingHit {
        // Strips the namespace, so "minecraft:lava" matches "lava". An id without a colon is kept
        // whole.
        val path = id.substringAfter(':')
        val type = PingTargetType.BLOCK
        return when {
            // Danger is tested first, so it would win over Loot if an id fell in both groups.
            path in DANGER_BLOCKS -> PingHit(PingKind.DANGER, hitX, hitY, hitZ, PingTarget(type, id), label)
            isContainer(path) || isOre(path) ->
                PingHit(PingKind.LOOT, bx + .5, by + .5, bz + .5, PingTarget(type, id), label)
            top -> PingHit(PingKind.GO, bx + .5, hitY, bz + .5, PingTarget(type, id), label)
            else -> PingHit(PingKind.GO, hitX, hitY, hitZ, PingTarget(type, id), label)
        }
    }

    /**
     * Resolves the crosshair's target, or null when nothing is hit within
     * reach. The nearest entity or block along the ray wins; entities beyond
     * the view distance are skipped.
     */
    fun raycast(partialTicks: Float): PingHit? {
        val mc = Minecraft.m_20213497()
        val world = mc.f_26407825 ?: return null
        // The camera entity, falling back to the player.
        val camera = mc.m_67314413() ?: mc.f_28396371 ?: return null
        val reach = reach()
        // While detached, resolve against the camera's own eye and forward
        // vector rather than the body's, so the ray (and the entity sweep, which
        // shares these endpoints) follows the view the user is looking through.
        val view = PingProjection.detachedView(partialTicks)
        val eye = if (view != null) {
            C_94584382(view.x, view.y, view.z)
        } else {
            camera.m_53162711(partialTicks)
        }
        val look = if (view != null) {
            C_94584382(view.forwardX, view.forwardY, view.forwardZ)
        } else {
            camera.m_95361306(partialTicks)
        }
        // The far end of the ray is eye + look * reach.
        val end = eye.m_88858529(look.f_96140729 * reach, look.f_95060918 * reach, look.f_88390642 * reach)

        // When not detached, trust vanilla's crosshair entity hit if that entity
        // is pingable. Detached, vanilla's hit is measured from the body, so the
        // camera ray below decides.
        if (view == null) {
            val vanilla = mc.f_81460813
            // Only an entity-type hit is reused. A missing hit point falls back to the eye.
            if (vanilla != null && vanilla.f_92820457 == C_24654288.C_25850426.f_19478796) {
                val entity = vanilla.f_38514196
                if (entity != null && pingable(entity, camera)) {
                    // A projectile pings as its owner, not as itself.
                    return entityHit(owner(entity), (vanilla.f_94083482 ?: eye))
                }
            }
        }

        // With no block hit, nearest starts at reach squared, so entities are still limited to
        // reach.
        val blocks = world.m_39818017(eye, end, true, false, false)
        val blockFound = blocks != null && blocks.f_92820457 == C_24654288.C_25850426.f_13890456
        // Distances here are squared, matching reach * reach and sight. An entity must be strictly
        // closer than the struck block to win, so the block wins ties.
        var nearest = if (blockFound) blocks!!.f_94083482.m_07468360(eye) else reach * reach
        var picked: C_42232651? = null
        var pickedAt = eye
        // Both branches enclose the whole ray. Inflating by 1.0 keeps entities whose padded box
        // only grazes the ray.
        val area = (if (view != null) {
            C_82690114(
                eye.f_96140729, eye.f_95060918, eye.f_88390642,
                end.f_96140729, end.f_95060918, end.f_88390642
            )
        } else {
            camera.m_41837471().m_92810883(look.f_96140729 * reach, look.f_95060918 * reach, look.f_88390642 * reach)
        }).m_76425512(1.0, 1.0, 1.0)
        val sight = viewDistance() * viewDistance()
        for (entity in world.m_31939869(camera, area)) {
            if (!pingable(entity, camera)) continue
            // Padding is at least 0.3, so thin entities can still be hit. A margin of 0.1 becomes
            // 0.3.
            val margin = max(entity.m_27118460(), ENTITY_MARGIN)
            val box = entity.m_41837471().m_76425512(margin, margin, margin)
            // With the eye inside the padded box, the distance is zero and that entity wins. A box
            // the segment misses is skipped.
            val at = if (box.m_95858943(eye)) eye else box.m_06512568(eye, end)?.f_94083482 ?: continue
            val distance = at.m_07468360(eye)
            // sight is squared view distance, so entities past the render distance are skipped
            // even inside reach.
            if (distance < nearest && distance <= sight) {
                nearest = distance
                picked = entity
                pickedAt = at
            }
        }
        picked?.let { return entityHit(owner(it), pickedAt) }
        // With no entity and no block, nothing is pinged.
        if (!blockFound) return null
        // blockFound already implies blocks is non-null.
        val pos = blocks!!.m_76126067()
        val block = world.m_77852500(pos).m_41958956()
        // A block with no registry id yields no ping.
        val id = C_81592558.f_83036452.m_55287479(block)?.toString() ?: return null
        val point = blocks.f_94083482
        val label = localLabel(block.m_72526337()) ?: block.m_72526337()
        // The last argument tells whether the top face was struck.
        return blockHit(
            id,
            label,
            point.f_96140729,
            point.f_95060918,
            point.f_88390642,
            pos.m_32364273(),
            pos.m_62825721(),
            pos.m_23514936(),
            blocks.f_72698539 == C_28786548.f_59813843,
        )
    }

    /** Whether [entity] can be pinged: never the camera or the player itself. */
    private fun pingable(entity: C_42232651, camera: C_42232651): Boolean {
        val mc = Minecraft.m_20213497()
        return entity !== camera && entity !== mc.f_28396371 && !entity.f_42219270 &&
            !(entity is C_40996800 && entity.m_13836848()) && !entity.m_69151229() &&
            (entity.m_23617273() || entity is C_06774341)
    }

    /** Projectiles ping as their owner when it is an entity. */
    internal fun owner(entity: C_42232651): C_42232651 =
        (entity as? C_23805538)?.f_53833258 as? C_42232651 ?: entity

    /**
     * Builds the hit for a resolved entity, anchored slightly above it. Item
     * drops carry their item's label; entities of no matched class are raised
     * to at least the struck point.
     */
    private fun entityHit(entity: C_42232651, at: C_94584382): PingHit {
        val uuid = entity.m_90846921().toString()
        val net = entity.m_27036738()
        val anchorX = entity.f_78826675
        val anchorY = entity.f_31030949 + entity.f_80245663 + LABEL_LIFT
        val anchorZ = entity.f_97691941
        val stubId = C_72103717.m_81044490(entity)
        val label = localLabel(entity.m_98997855())
        // The first matching class decides the kind.
        return when (entity) {
            is C_06774341 -> PingHit(
                PingKind.LOOT, anchorX, anchorY, anchorZ,
                PingTarget(PingTargetType.ITEM, null, uuid, net),
                localLabel(entity.m_93160078()?.m_33380262())
            )
            is C_40996800 -> PingHit(
                PingKind.LOOK, anchorX, anchorY, anchorZ,
                PingTarget(PingTargetType.PLAYER, null, uuid, net), label
            )
            is C_46126015 -> PingHit(PingKind.ENEMY, anchorX, anchorY, anchorZ, PingTarget(PingTargetType.ENTITY, stubId, uuid, net), label)
            is C_31762546 -> PingHit(PingKind.LOOT, anchorX, anchorY, anchorZ, PingTarget(PingTargetType.ENTITY, stubId, uuid, net), label)
            is C_74425583 -> PingHit(
                PingKind.LOOK, anchorX, anchorY, anchorZ,
                PingTarget(PingTargetType.ENTITY, stubId, uuid, net), label
            )
            else -> PingHit(
                PingKind.LOOK, anchorX, max(anchorY, at.f_95060918), anchorZ,
                PingTarget(PingTargetType.ENTITY, stubId, uuid, net), label
            )
        }
    }
}
