// Stand-in for Minecraft's block list (host class, not rebuilt): the blocks the lobby scene names,
// each registered in BuiltInRegistries.BLOCK under minecraft:<its name in lower case>.
package net.minecraft.world.level.block

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier

object Blocks {
    @JvmField val AIR = register("air")
    @JvmField val AMETHYST_BLOCK = register("amethyst_block")
    @JvmField val AMETHYST_CLUSTER = register("amethyst_cluster")
    @JvmField val AZALEA = register("azalea")
    @JvmField val AZALEA_LEAVES = register("azalea_leaves")
    @JvmField val BIG_DRIPLEAF = register("big_dripleaf")
    @JvmField val BIG_DRIPLEAF_STEM = register("big_dripleaf_stem")
    @JvmField val BRICKS = register("bricks")
    @JvmField val BUDDING_AMETHYST = register("budding_amethyst")
    @JvmField val CACTUS = register("cactus")
    @JvmField val CAVE_VINES = register("cave_vines")
    @JvmField val CAVE_VINES_PLANT = register("cave_vines_plant")
    @JvmField val COBBLESTONE = register("cobblestone")
    @JvmField val CRIMSON_FUNGUS = register("crimson_fungus")
    @JvmField val CRIMSON_ROOTS = register("crimson_roots")
    @JvmField val CRYING_OBSIDIAN = register("crying_obsidian")
    @JvmField val DRIPSTONE_BLOCK = register("dripstone_block")
    @JvmField val FLOWERING_AZALEA = register("flowering_azalea")
    @JvmField val FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves")
    @JvmField val GLASS = register("glass")
    @JvmField val GLASS_PANE = register("glass_pane")
    @JvmField val GLOWSTONE = register("glowstone")
    @JvmField val GLOW_LICHEN = register("glow_lichen")
    @JvmField val HANGING_ROOTS = register("hanging_roots")
    @JvmField val LANTERN = register("lantern")
    @JvmField val LARGE_AMETHYST_BUD = register("large_amethyst_bud")
    @JvmField val LAVA = register("lava")
    @JvmField val MAGMA_BLOCK = register("magma_block")
    @JvmField val MANGROVE_ROOTS = register("mangrove_roots")
    @JvmField val MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud")
    @JvmField val MOSS_BLOCK = register("moss_block")
    @JvmField val MOSS_CARPET = register("moss_carpet")
    @JvmField val MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots")
    @JvmField val NETHER_SPROUTS = register("nether_sprouts")
    @JvmField val POINTED_DRIPSTONE = register("pointed_dripstone")
    @JvmField val ROOTED_DIRT = register("rooted_dirt")
    @JvmField val SHROOMLIGHT = register("shroomlight")
    @JvmField val SMALL_AMETHYST_BUD = register("small_amethyst_bud")
    @JvmField val SMALL_DRIPLEAF = register("small_dripleaf")
    @JvmField val SNOW = register("snow")
    @JvmField val SOUL_FIRE = register("soul_fire")
    @JvmField val SPORE_BLOSSOM = register("spore_blossom")
    @JvmField val SPRUCE_FENCE = register("spruce_fence")
    @JvmField val STONE = register("stone")
    @JvmField val STONE_BRICKS = register("stone_bricks")
    @JvmField val TORCH = register("torch")
    @JvmField val TWISTING_VINES = register("twisting_vines")
    @JvmField val TWISTING_VINES_PLANT = register("twisting_vines_plant")
    @JvmField val WARPED_FUNGUS = register("warped_fungus")
    @JvmField val WARPED_ROOTS = register("warped_roots")
    @JvmField val WEEPING_VINES = register("weeping_vines")
    @JvmField val WEEPING_VINES_PLANT = register("weeping_vines_plant")

    /** Legacy (hashed) names of the 1.8.9 blocks the legacy lobby names; flowing lava is a block of its own there. */
    @JvmField val f_11276734 = AIR
    @JvmField val f_01150505 = LAVA
    @JvmField val f_64157935 = register("flowing_lava")
    @JvmField val f_47633165 = SNOW
    @JvmField val f_48033448 = CACTUS
    @JvmField val f_23829904 = SPRUCE_FENCE
    @JvmField val f_49757434 = TORCH
    @JvmField val f_75048302 = GLASS
    @JvmField val f_11500421 = GLASS_PANE
    @JvmField val f_41203815 = BRICKS
    @JvmField val f_25346866 = STONE_BRICKS
    @JvmField val f_57569845 = COBBLESTONE

    private fun register(name: String): Block =
        Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), Block())
}
