/*
 * Collects player name tags during the entity pass instead of drawing them, then draws them after
 * the translucent world pass, farthest first. Calls must come in order: beginEntities opens
 * collection, defer parks a tag, endEntities closes collection, and flush replays the parked tags
 * and then empties the pool. endFrame handles a frame whose parked tags never reached flush.
 * Before a tag is parked, a cached grid walk from the eye to the tag decides whether translucent
 * blocks lie between them. SavedState snapshots GL state around the replay, and any failure
 * latches a flag that keeps collection closed from then on.
 */
package org.melmevik.polyplus.client.nameplate.render

import java.nio.FloatBuffer
import java.util.WeakHashMap

import kotlin.math.abs
import kotlin.math.floor

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_16155876 as LightTexture
import net.minecraft.unmapped.C_23527099 as Player
import net.minecraft.unmapped.C_32594356.C_55814880 as MutableBlockPos
import net.minecraft.unmapped.C_37925375 as GlStateManager
import net.minecraft.unmapped.C_64041439 as BlockGetter
import net.minecraft.unmapped.C_71252617 as EntityRenderer
import net.minecraft.unmapped.C_74425583 as Entity
import net.minecraft.unmapped.C_77523700 as RenderShape

import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11

/**
 * Defers player name tags until after the translucent world pass and replays
 * them far to near with the model-view matrix captured when they were drawn.
 *
 * A tag with translucent blocks between the camera and itself is not deferred
 * and keeps drawing with the entities. If the deferred tags fail to draw, or are
 * never drawn in the frame they were collected in, deferral is switched off for
 * the rest of the session.
 */
object LegacyNameTagDeferral {

    /** A 4x4 matrix stored column-major. */
    private const val MATRIX_FLOATS = 16

    /** The name tag sits this far above the entity's height. */
    private const val TAG_LIFT = 0.5

    /**
     * Used when the entity check in replay is true; replay splits it with LIGHT_SPLIT, so 0xF000F0
     * gives 0xF0 from the remainder and 0xF0 from the quotient.
     */
    private const val FULL_BRIGHT = 0xF000F0
    private const val LIGHT_SPLIT = 0x10000
    /**
     * Paired with GL_GREATER in flush, so fragments with alpha at or below 0.1 are discarded.
     */
    private const val ALPHA_REFERENCE = 0.1f

    /** Up to this many cells are walked when testing whether two points see each other. */
    private const val MAX_STEPS = 256

    /** A cached sight verdict is only reused within the same window of this many world ticks. */
    private const val SIGHT_TICKS = 10L

    /** Bit width used to pack a block cell coordinate into a single long. */
    private const val CELL_BITS = 21

    /**
     * The low 21 bits are set; a negative coordinate keeps its two's-complement low bits, so -1
     * packs as 0x1FFFFF.
     */
    private const val CELL_MASK = (1L shl CELL_BITS) - 1

    // Blend function queries, read through GL11.glGetInteger.
    private const val GL_BLEND_DST_RGB = 0x80C8
    private const val GL_BLEND_SRC_RGB = 0x80C9
    private const val GL_BLEND_DST_ALPHA = 0x80CA
    private const val GL_BLEND_SRC_ALPHA = 0x80CB

    /**
     * One pooled slot, reused across frames. The matrix buffer is allocated once per slot, and
     * clear nulls renderer and entity so that idle slots hold no entities.
     */
    private class Pending {
        val matrix: FloatBuffer = BufferUtils.createFloatBuffer(MATRIX_FLOATS)
        var renderer: EntityRenderer<*>? = null
        var entity: Entity? = null
        var dx = 0.0
        var dy = 0.0
        var dz = 0.0
        var distance = 0.0
    }

    /**
     * The verdict on one entity, reused while the eye and the tag stay in the
     * cells it was computed in and the world time stays in the same window.
     */
    private class Sight(
        val eyeCell: Long,
        val tagCell: Long,
        val frame: Long,
        val blocked: Boolean,
    )

    /**
     * The pool only grows; only the first size slots are live.
     */
    private val pending = ArrayList<Pending>()
    /**
     * Sorts by descending squared distance, so nearer tags are drawn later, over farther ones.
     */
    private val farFirst = Comparator<Pending> { a, b -> b.distance.compareTo(a.distance) }
    /**
     * Weak keys let an entity's cached verdict go away once nothing else holds the entity.
     */
    private val sights = WeakHashMap<Entity, Sight>()
    /**
     * A single mutable position reused by every translucent check, so no position is allocated per
     * cell.
     */
    private val cell = MutableBlockPos()
    private val saved = SavedState()
    private var size = 0
    private var collecting = false
    /**
     * While true, defer returns false, so a tag requested during replay is drawn directly.
     */
    private var replaying = false
    /**
     * Set on a failed or skipped replay and never cleared here, which keeps beginEntities from
     * reopening collection.
     */
    private var broken = false

    @JvmStatic
    fun beginEntities() {
        // Drops anything still parked before a new entity pass begins.
        clear()
        collecting = !broken
    }

    @JvmStatic
    fun endEntities() {
        collecting = false
    }

    /**
     * Try to claim a name tag for replay.
     *
     * @return `true` when the tag was parked for [flush] and the caller must not
     *   draw it now; `false` when the caller draws it as usual.
     */
    @JvmStatic
    fun defer(renderer: EntityRenderer<*>, entity: Entity, dx: Double, dy: Double, dz: Double): Boolean {
        if (!collecting || replaying || entity !is Player || !NameTags.bindable(entity)) return false
        // Not deferred while the Cera shaders manage the frame.
        if (LegacyCeraShaders.managed()) return false
        // When every slot is in use, one more is added; otherwise an earlier slot is reused.
        if (size == pending.size) pending.add(Pending())
        val entry = pending[size]
        entry.matrix.clear()
        // The matrix is captured before the sight test, which reads it. If the test returns true,
        // size is not advanced, so the next tag overwrites this slot.
        GlStateManager.m_29750671(GL11.GL_MODELVIEW_MATRIX, entry.matrix)
        // With dy 0 and the entity field 1.8, tagY is 0 + 1.8 + 0.5 = 2.3.
        val tagY = dy + entity.f_80245663 + TAG_LIFT
        // Tags seen through translucent blocks keep drawing with the entities.
        if (translucentBetween(entity, entry.matrix, dx, tagY, dz)) return false
        entry.renderer = renderer
        entry.entity = entity
        entry.dx = dx
        entry.dy = dy
        entry.dz = dz
        // Squared, because only the ordering matters; offsets (3, 2.3, 4) give 9 + 5.29 + 16 =
        // 30.29.
        entry.distance = dx * dx + tagY * tagY + dz * dz
        size++
        return true
    }

    /** Draw the deferred name tags on top of the translucent geometry. */
    @JvmStatic
    fun flush(tickDelta: Float) {
        collecting = false
        // Nothing was parked, so GL state is left untouched.
        if (size == 0) return
        val minecraft = Minecraft.m_20213497()
        minecraft.f_40149437.m_31706472("polyplus_name_tags")
        // subList is a view, so sorting reorders the first size slots of pending in place.
        val drawn = pending.subList(0, size)
        drawn.sortWith(farFirst)
        // Captured before any state changes and restored in finally, so GL state is put back even
        // when a replay throws.
        saved.capture()
        replaying = true
        try {
            // Light map, culling, depth test and alpha test for the replayed tags.
            minecraft.f_19113424.m_72834990()
            GlStateManager.m_15324905()
            GlStateManager.m_62426402()
            GlStateManager.m_85656715(GL11.GL_LEQUAL)
            GlStateManager.m_65692258()
            GlStateManager.m_65380947(GL11.GL_GREATER, ALPHA_REFERENCE)
            // A throw stops the loop, and the remaining tags in this frame are not drawn.
            for (entry in drawn) replay(entry, tickDelta)
        } catch (e: RuntimeException) {
            // Stop deferring for the rest of the session once a replay fails.
            broken = true
            NameTagSupport.error(
                "Deferred name tags failed to draw; name tags draw with the entities for the rest of this session",
                e,
            )
        } finally {
            replaying = false
            // Runs before restore, so the pool is emptied on both the normal and the failing path.
            clear()
            saved.restore()
            minecraft.f_40149437.m_05582507()
        }
    }

    /**
     * Close out a world draw that never produced a translucent pass, so a name tag
     * parked inside it can never be replayed against a later frame.
     */
    @JvmStatic
    fun endFrame() {
        collecting = false
        if (size == 0) return
        // Stop deferring for the rest of the session.
        broken = true
        clear()
        NameTagSupport.error(
            "Deferred name tags were never drawn; name tags draw with the entities for the rest of this session",
            IllegalStateException("translucent pass skipped"),
        )
    }

    private fun replay(entry: Pending, tickDelta: Float) {
        // A slot without an entity or a usable renderer is skipped.
        val entity = entry.entity ?: return
        @Suppress("UNCHECKED_CAST")
        val renderer = entry.renderer as? EntityRenderer<Entity> ?: return
        // The value is split by LIGHT_SPLIT: 0x00F000F0 % 0x10000 is 0xF0 and 0x00F000F0 / 0x10000
        // is 0xF0.
        val light = if (entity.m_52552341()) FULL_BRIGHT else entity.m_81920515(tickDelta)
        LightTexture.m_37892106(
            LightTexture.f_37399854,
            light % LIGHT_SPLIT,
            light / LIGHT_SPLIT,
        )
        GlStateManager.m_64365553(1.0f, 1.0f, 1.0f, 1.0f)
        GlStateManager.m_55305366()
        try {
            // rewind sets the position back to zero, so GL reads all sixteen floats.
            entry.matrix.rewind()
            // Loading the captured matrix restores the transform from the entity pass, so the
            // stored dx, dy, dz offsets place the tag where it would have been drawn.
            GL11.glLoadMatrix(entry.matrix)
            renderer.m_57999929(entity, entry.dx, entry.dy, entry.dz)
        } finally {
            GlStateManager.m_23590488()
            // Runs even when drawing throws, so the release always follows each replayed tag.
            NameTags.release()
        }
    }

    private fun clear() {
        for (i in 0 until size) {
            pending[i].renderer = null
            pending[i].entity = null
        }
        size = 0
    }

    /**
     * Returns true when the tag should keep drawing with the entities; tx, ty, tz are offsets from
     * the dispatcher origin.
     */
    private fun translucentBetween(
        entity: Entity,
        matrix: FloatBuffer,
        tx: Double,
        ty: Double,
        tz: Double,
    ): Boolean {
        val minecraft = Minecraft.m_20213497()
        // With no world, the tag is treated as unblocked and gets deferred.
        val world = minecraft.f_26407825 ?: return false
        val dispatcher = minecraft.m_64046137()
        val ox = dispatcher.f_38088493
        val oy = dispatcher.f_85335818
        val oz = dispatcher.f_51446732
        // Recover the eye position in world space from the rotation and
        // translation of the captured model-view matrix.
        val m12 = matrix[12].toDouble()
        val m13 = matrix[13].toDouble()
        val m14 = matrix[14].toDouble()
        val ex = ox - (matrix[0] * m12 + matrix[1] * m13 + matrix[2] * m14)
        val ey = oy - (matrix[4] * m12 + matrix[5] * m13 + matrix[6] * m14)
        val ez = oz - (matrix[8] * m12 + matrix[9] * m13 + matrix[10] * m14)
        val px = ox + tx
        val py = oy + ty
        val pz = oz + tz
        // Cells only key the cache; the walk itself uses the exact positions.
        val eyeCell = pack(floor(ex).toInt(), floor(ey).toInt(), floor(ez).toInt())
        val tagCell = pack(floor(px).toInt(), floor(py).toInt(), floor(pz).toInt())
        // Integer division puts world times 1230 to 1239 in window 123, so a verdict lasts up to
        // ten ticks.
        val window = world.m_13949261() / SIGHT_TICKS
        val known = sights[entity]
        if (
            known != null &&
            known.eyeCell == eyeCell &&
            known.tagCell == tagCell &&
            known.frame == window
        ) {
            return known.blocked
        }
        val blocked = march(world, ex, ey, ez, px, py, pz)
        sights[entity] = Sight(eyeCell, tagCell, window, blocked)
        return blocked
    }

    /**
     * Packing (1, 2, 3) gives 1 or (2 shl 21) or (3 shl 42).
     */
    private fun pack(x: Int, y: Int, z: Int): Long {
        return (x.toLong() and CELL_MASK) or
            ((y.toLong() and CELL_MASK) shl CELL_BITS) or
            ((z.toLong() and CELL_MASK) shl (CELL_BITS * 2))
    }

    /**
     * Walks cells along the segment from the eye to the tag. Progress is a parameter that runs
     * from 0 at the eye to 1 at the tag, and each next value is where the line crosses the
     * following cell face on that axis.
     */
    private fun march(
        world: BlockGetter,
        x0: Double,
        y0: Double,
        z0: Double,
        x1: Double,
        y1: Double,
        z1: Double,
    ): Boolean {
        val dx = x1 - x0
        val dy = y1 - y0
        val dz = z1 - z0
        var x = floor(x0).toInt()
        var y = floor(y0).toInt()
        var z = floor(z0).toInt()
        val stepX = if (dx > 0) 1 else -1
        val stepY = if (dy > 0) 1 else -1
        val stepZ = if (dz > 0) 1 else -1
        // Parameter cost of crossing one cell: with dx = 4, each x face is 0.25 apart.
        val spanX = if (dx == 0.0) Double.MAX_VALUE else abs(1.0 / dx)
        val spanY = if (dy == 0.0) Double.MAX_VALUE else abs(1.0 / dy)
        val spanZ = if (dz == 0.0) Double.MAX_VALUE else abs(1.0 / dz)
        // Distance to the first face: with x0 = 0.3, dx = 4, the crossing is at (1 - 0.3) * 0.25 =
        // 0.175.
        var nextX = if (dx == 0.0) Double.MAX_VALUE else ((if (dx > 0) x + 1 - x0 else x0 - x) * spanX)
        var nextY = if (dy == 0.0) Double.MAX_VALUE else ((if (dy > 0) y + 1 - y0 else y0 - y) * spanY)
        var nextZ = if (dz == 0.0) Double.MAX_VALUE else ((if (dz > 0) z + 1 - z0 else z0 - z) * spanZ)
        var step = 0
        while (step < MAX_STEPS) {
            // The eye's cell is tested first, and the tag's cell is tested before the walk ends,
            // so both endpoints count.
            if (translucent(world, x, y, z)) return true
            val entry = minOf(nextX, nextY, nextZ)
            // Once the nearest boundary is past the endpoint there is nothing
            // between the two points worth reading.
            if (entry > 1.0) return false
            when {
                // On ties, x steps first, then y.
                nextX <= nextY && nextX <= nextZ -> {
                    x += stepX
                    nextX += spanX
                }
                nextY <= nextZ -> {
                    y += stepY
                    nextY += spanY
                }
                else -> {
                    z += stepZ
                    nextZ += spanZ
                }
            }
            step++
        }
        // Too many cells walked; treat the path as clear.
        return false
    }

    private fun translucent(world: BlockGetter, x: Int, y: Int, z: Int): Boolean {
        // Only a block whose render shape equals this one constant counts as translucent.
        return world.m_77852500(cell.m_53471696(x, y, z)).m_41958956().m_52943252() ==
            RenderShape.f_89803079
    }

    /** Captures and restores the GL state the replay changes. */
    private class SavedState {
        /**
         * Sixteen entries, since the GL query may write more than one value; only the first value
         * of each query is kept.
         */
        private val ints = BufferUtils.createIntBuffer(16)
        private val floats = BufferUtils.createFloatBuffer(16)
        private var lighting = false
        private var blend = false
        private var depthTest = false
        private var depthMask = false
        private var depthFunc = 0
        private var alphaTest = false
        private var alphaFunc = 0
        private var alphaReference = 0f
        private var cull = false
        private var texture = false
        private var boundTexture = 0
        private var lightMap = false
        private var srcRgb = 0
        private var dstRgb = 0
        private var srcAlpha = 0
        private var dstAlpha = 0

        fun capture() {
            lighting = GL11.glIsEnabled(GL11.GL_LIGHTING)
            blend = GL11.glIsEnabled(GL11.GL_BLEND)
            depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST)
            alphaTest = GL11.glIsEnabled(GL11.GL_ALPHA_TEST)
            cull = GL11.glIsEnabled(GL11.GL_CULL_FACE)
            depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK)
            depthFunc = integer(GL11.GL_DEPTH_FUNC)
            alphaFunc = integer(GL11.GL_ALPHA_TEST_FUNC)
            // The alpha reference is a float, so it is read with glGetFloat.
            floats.clear()
            GL11.glGetFloat(GL11.GL_ALPHA_TEST_REF, floats)
            alphaReference = floats[0]
            srcRgb = integer(GL_BLEND_SRC_RGB)
            dstRgb = integer(GL_BLEND_DST_RGB)
            srcAlpha = integer(GL_BLEND_SRC_ALPHA)
            dstAlpha = integer(GL_BLEND_DST_ALPHA)
            // 2D texture state of the light map unit, then of the default unit,
            // which is left active.
            GlStateManager.m_79158255(LightTexture.f_37399854)
            lightMap = GL11.glIsEnabled(GL11.GL_TEXTURE_2D)
            GlStateManager.m_79158255(LightTexture.f_46745136)
            texture = GL11.glIsEnabled(GL11.GL_TEXTURE_2D)
            boundTexture = integer(GL11.GL_TEXTURE_BINDING_2D)
        }

        fun restore() {
            // Only runs when the light-map unit's texture was off at capture time.
            if (!lightMap) Minecraft.m_20213497().f_19113424.m_43380338()
            // Switches back to the default unit, so the texture toggle and the binding below apply
            // there.
            GlStateManager.m_79158255(LightTexture.f_46745136)
            if (texture) GlStateManager.m_33736929() else GlStateManager.m_52015173()
            GlStateManager.m_20466433(boundTexture)
            if (lighting) GlStateManager.m_58735801() else GlStateManager.m_04437956()
            if (blend) GlStateManager.m_94088189() else GlStateManager.m_72824863()
            GlStateManager.m_55656894(srcRgb, dstRgb, srcAlpha, dstAlpha)
            if (depthTest) GlStateManager.m_62426402() else GlStateManager.m_21251773()
            GlStateManager.m_94091499(depthMask)
            GlStateManager.m_85656715(depthFunc)
            if (alphaTest) GlStateManager.m_65692258() else GlStateManager.m_34926523()
            GlStateManager.m_65380947(alphaFunc, alphaReference)
            if (cull) GlStateManager.m_15324905() else GlStateManager.m_96682108()
            // Colour is not captured, so it is always reset to opaque white.
            GlStateManager.m_64365553(1.0f, 1.0f, 1.0f, 1.0f)
            GlStateManager.m_46595713()
        }

        private fun integer(name: Int): Int {
            // clear resets the position, so each query writes from index zero.
            ints.clear()
            GL11.glGetInteger(name, ints)
            return ints[0]
        }
    }
}
