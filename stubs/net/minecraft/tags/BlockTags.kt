// Stand-in for Minecraft's block tags (host class, not rebuilt): the tags the lobby tests, each
// holding those of the stand-in's blocks (net.minecraft.world.level.block.Blocks) that the game's
// own tag lists hold.
package net.minecraft.tags

import net.minecraft.resources.Identifier
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks

object BlockTags {
    /** Before the tags: each tag's blocks are filed here as it is created. */
    private val members = HashMap<TagKey<Block>, Set<Block>>()

    @JvmField val BEDS = create("beds")
    @JvmField val CAMPFIRES = create("campfires")
    @JvmField val DOORS = create("doors")
    @JvmField val FENCES = create("fences", Blocks.SPRUCE_FENCE)
    @JvmField val LEAVES = create("leaves", Blocks.AZALEA_LEAVES, Blocks.FLOWERING_AZALEA_LEAVES)
    @JvmField val LOGS = create("logs")
    @JvmField val PLANKS = create("planks")
    @JvmField val SLABS = create("slabs")
    @JvmField val STAIRS = create("stairs")
    @JvmField val TRAPDOORS = create("trapdoors")
    @JvmField val WALLS = create("walls")
    @JvmField val WOOL = create("wool")

    /** Whether [block] is in [tag]. */
    fun contains(tag: TagKey<Block>, block: Block): Boolean = block in members[tag].orEmpty()

    private fun create(name: String, vararg blocks: Block): TagKey<Block> =
        TagKey<Block>(Identifier.fromNamespaceAndPath("minecraft", name)).also { members[it] = blocks.toSet() }
}
