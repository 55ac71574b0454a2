// Stand-in for Minecraft's block list (host class, not rebuilt): the blocks the lobby scene and the superflat presets name,
// each registered in BuiltInRegistries.BLOCK under minecraft:<its name in lower case>, with the
// game's collision, light and fluid for it.
package net.minecraft.world.level.block

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.level.material.FluidState

object Blocks {
    @JvmField val AIR = register("air", Block.Properties(collides = false, replaceable = true, air = true))
    @JvmField val AMETHYST_BLOCK = register("amethyst_block")
    @JvmField val AMETHYST_CLUSTER = register("amethyst_cluster", Block.Properties(lightEmission = 5))
    @JvmField val AZALEA = register("azalea")
    @JvmField val BEDROCK = register("bedrock")
    @JvmField val AZALEA_LEAVES = register("azalea_leaves")
    @JvmField val BIG_DRIPLEAF = register("big_dripleaf")
    @JvmField val BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", PLANT)
    @JvmField val BRICKS = register("bricks")
    @JvmField val BUDDING_AMETHYST = register("budding_amethyst")
    @JvmField val CACTUS = register("cactus")
    @JvmField val CAVE_VINES = register("cave_vines", PLANT)
    @JvmField val CAVE_VINES_PLANT = register("cave_vines_plant", PLANT)
    @JvmField val COBBLESTONE = register("cobblestone")
    @JvmField val CRIMSON_FUNGUS = register("crimson_fungus", PLANT)
    @JvmField val CRIMSON_ROOTS = register("crimson_roots", Block.Properties(collides = false, replaceable = true))
    @JvmField val CRYING_OBSIDIAN = register("crying_obsidian", Block.Properties(lightEmission = 10))
    @JvmField val DIRT = register("dirt")
    @JvmField val DRIPSTONE_BLOCK = register("dripstone_block")
    @JvmField val FLOWERING_AZALEA = register("flowering_azalea")
    @JvmField val FLOWERING_AZALEA_LEAVES = register("flowering_azalea_leaves")
    @JvmField val GLASS = register("glass")
    /**
     * Glass panes, like every other block registered here with the default properties (fences,
     * carpets, cactus, pointed dripstone), collide as a full cube in this stub, unlike the game,
     * which gives them their own thinner or taller collision shapes.
     */
    @JvmField val GLASS_PANE = register("glass_pane")
    @JvmField val GLOWSTONE = register("glowstone", Block.Properties(lightEmission = 15))
    @JvmField val GLOW_LICHEN = register("glow_lichen", Block.Properties(collides = false, lightEmission = 7, replaceable = true))
    @JvmField val GRASS_BLOCK = register("grass_block")
    @JvmField val HANGING_ROOTS = register("hanging_roots", Block.Properties(collides = false, replaceable = true))
    @JvmField val LANTERN = register("lantern", Block.Properties(lightEmission = 15))
    @JvmField val LARGE_AMETHYST_BUD = register("large_amethyst_bud", Block.Properties(lightEmission = 4))
    /** The invisible light block, lighting its cell by its [LightBlock.LEVEL] (full light in the stand-in). */
    @JvmField val LIGHT = register("light", Block.Properties(collides = false, lightEmission = 15, replaceable = true))
    @JvmField val LAVA = register("lava", Block.Properties(collides = false, lightEmission = 15, replaceable = true, fluid = FluidState.LAVA))
    @JvmField val MAGMA_BLOCK = register("magma_block", Block.Properties(lightEmission = 3))
    @JvmField val MANGROVE_ROOTS = register("mangrove_roots")
    @JvmField val MEDIUM_AMETHYST_BUD = register("medium_amethyst_bud", Block.Properties(lightEmission = 2))
    @JvmField val MOSS_BLOCK = register("moss_block")
    @JvmField val MOSS_CARPET = register("moss_carpet")
    @JvmField val MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots")
    @JvmField val NETHER_SPROUTS = register("nether_sprouts", Block.Properties(collides = false, replaceable = true))
    @JvmField val POINTED_DRIPSTONE = register("pointed_dripstone")
    @JvmField val ROOTED_DIRT = register("rooted_dirt")
    @JvmField val SAND = register("sand")
    @JvmField val SANDSTONE = register("sandstone")
    @JvmField val SHROOMLIGHT = register("shroomlight", Block.Properties(lightEmission = 15))
    @JvmField val SMALL_AMETHYST_BUD = register("small_amethyst_bud", Block.Properties(lightEmission = 1))
    @JvmField val SMALL_DRIPLEAF = register("small_dripleaf", PLANT)
    @JvmField val SNOW = register("snow", Block.Properties(collides = false, replaceable = true))
    @JvmField val SOUL_FIRE = register("soul_fire", Block.Properties(collides = false, lightEmission = 10, replaceable = true))
    @JvmField val SPORE_BLOSSOM = register("spore_blossom", PLANT)
    @JvmField val SPRUCE_FENCE = register("spruce_fence")
    @JvmField val STONE = register("stone")
    @JvmField val STONE_BRICKS = register("stone_bricks")
    @JvmField val TORCH = register("torch", Block.Properties(collides = false, lightEmission = 14))
    @JvmField val TWISTING_VINES = register("twisting_vines", PLANT)
    @JvmField val TWISTING_VINES_PLANT = register("twisting_vines_plant", PLANT)
    @JvmField val WARPED_FUNGUS = register("warped_fungus", PLANT)
    @JvmField val WARPED_ROOTS = register("warped_roots", Block.Properties(collides = false, replaceable = true))
    @JvmField val WATER = register("water", Block.Properties(collides = false, replaceable = true, fluid = FluidState.WATER))
    @JvmField val WEEPING_VINES = register("weeping_vines", PLANT)
    @JvmField val WEEPING_VINES_PLANT = register("weeping_vines_plant", PLANT)

    /** Legacy (hashed) names of the 1.8.9 blocks the legacy lobby names; flowing lava is a block of its own there. */
    @JvmField val f_11276734 = AIR
    @JvmField val f_01150505 = LAVA
    /**
     * Registers minecraft:flowing_lava in the same BLOCK registry as the current blocks, though
     * the current game has no block with that id.
     */
    @JvmField val f_64157935 = register("flowing_lava", Block.Properties(collides = false, lightEmission = 15, replaceable = true, fluid = FluidState.LAVA))
    @JvmField val f_47633165 = SNOW
    @JvmField val f_48033448 = CACTUS
    @JvmField val f_23829904 = SPRUCE_FENCE
    @JvmField val f_49757434 = TORCH
    @JvmField val f_75048302 = GLASS
    @JvmField val f_11500421 = GLASS_PANE
    @JvmField val f_41203815 = BRICKS
    @JvmField val f_25346866 = STONE_BRICKS
    @JvmField val f_57569845 = COBBLESTONE

    /** Intermediary names of [LIGHT], [WATER] and [LAVA]. */
    val field_31037 get() = LIGHT
    val field_10382 get() = WATER
    val field_10164 get() = LAVA

    /** Plants and vines: no collision. */
    private val PLANT get() = Block.Properties(collides = false)

    private fun register(name: String, properties: Block.Properties = Block.Properties()): Block =
        Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), Block(properties))
}
