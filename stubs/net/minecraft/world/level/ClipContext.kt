// Stand-in for Minecraft's ray context (host class, not rebuilt): a segment to clip against the
// world's blocks, the shapes and fluids it stops at, and the entity it is cast for.
package net.minecraft.world.level

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.minecraft.world.phys.shapes.CollisionContext

class ClipContext(private val from: Vec3, private val to: Vec3, val block: Block, val fluid: Fluid, val entity: Entity?) {
    constructor(from: Vec3, to: Vec3, block: Block, fluid: Fluid, collision: CollisionContext) : this(from, to, block, fluid, null)

    fun getFrom(): Vec3 = from

    fun getTo(): Vec3 = to

    enum class Block {
        OUTLINE, VISUAL;

        companion object {
            /** Intermediary name of [OUTLINE]. */
            val field_17559: Block get() = OUTLINE
        }
    }

    enum class Fluid {
        ANY, NONE;

        companion object {
            /** Intermediary name of [ANY]. */
            val field_1347: Fluid get() = ANY

            /** Intermediary name of [NONE]. */
            val field_1348: Fluid get() = NONE
        }
    }

    companion object {
        /** Intermediary names of [Block] and [Fluid], reached as `class_3959.class_3960` and `class_3959.class_242`. */
        val class_3960: Block.Companion get() = Block
        val class_242: Fluid.Companion get() = Fluid
    }
}
