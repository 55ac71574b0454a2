// Stand-in for Minecraft's paletted container factory (host class, not rebuilt): fresh block
// state containers and the codecs of block and biome containers. A container is stored as its
// palette (block states by id and name, biomes by id) and, with more than one entry, the cells'
// palette indices packed into longs ("data"), as the game stores sections.
package net.minecraft.world.level.chunk

import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.DynamicOps
import net.minecraft.core.Holder
import net.minecraft.core.RegistryAccess
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.util.Mth
import net.minecraft.util.SimpleBitStorage
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.biome.Biomes
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

class PalettedContainerFactory {
    /**
     * Block palette entries keep only the block's Name, and reading ignores any Properties
     * compound and gives the block's default state; the game also saves and reads Properties for
     * blocks that have them.
     */
    private val blockCodec = PaletteCodec<BlockState, PalettedContainer<BlockState>>(
        axis = 16, minBits = 4, unset = { Blocks.AIR.defaultBlockState() },
        write = { state -> CompoundTag().apply { putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()) } },
        read = { tag ->
            (tag as? CompoundTag)?.getString("Name")?.orElse(null)?.let(Identifier::tryParse)
                ?.let { BuiltInRegistries.BLOCK.getOptional(it).orElse(null) }?.defaultBlockState()
        },
    ) { it }
    private val biomeCodec = PaletteCodec<Holder<Biome>, PalettedContainerRO<Holder<Biome>>>(
        axis = 4, minBits = 1, unset = { RegistryAccess.Builtin.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS) },
        write = { biome -> StringTag.valueOf(biome.unwrapKey().map { it.identifier().toString() }.orElse("minecraft:plains")) },
        read = { tag ->
            tag.asString().orElse(null)?.let(Identifier::tryParse)
                ?.let { RegistryAccess.Builtin.lookupOrThrow(Registries.BIOME).get(ResourceKey.create(Registries.BIOME, it)).orElse(null) }
        },
    ) { it as PalettedContainer<Holder<Biome>> }

    fun createForBlockStates(): PalettedContainer<BlockState> = PalettedContainer()

    fun blockStatesContainerCodec(): Codec<PalettedContainer<BlockState>> = blockCodec

    fun biomeContainerCodec(): Codec<PalettedContainerRO<Holder<Biome>>> = biomeCodec

    private class PaletteCodec<T, C : PalettedContainerRO<T>>(
        private val axis: Int,
        private val minBits: Int,
        private val unset: () -> T,
        private val write: (T) -> Tag,
        private val read: (Tag) -> T?,
        private val open: (C) -> PalettedContainer<T>,
    ) : Codec<C> {
        private val cells = axis * axis * axis

        override fun <D> encodeStart(ops: DynamicOps<D>, input: C): DataResult<D> {
            val container = open(input)
            val values = List(cells) { container.get(it) ?: unset() }
            val palette = values.distinct()
            val tag = CompoundTag()
            tag.put("palette", ListTag().apply { palette.forEach { add(write(it)) } })
            if (palette.size > 1) {
                val storage = SimpleBitStorage(maxOf(minBits, Mth.ceillog2(palette.size)), cells)
                val index = palette.withIndex().associate { it.value to it.index }
                values.forEachIndexed { cell, value -> storage.set(cell, index.getValue(value)) }
                tag.putLongArray("data", storage.getRaw())
            }
            return DataResult.success(ops.fromTag(tag))
        }

        @Suppress("UNCHECKED_CAST")
        override fun <D> parse(ops: DynamicOps<D>, input: D): DataResult<C> {
            val tag = ops.toTag(input) as? CompoundTag ?: return DataResult.error("Not a compound: $input")
            val entries = tag.getListOrEmpty("palette")
            val palette = entries.map { read(it) ?: return DataResult.error("Unknown palette entry: $it") }
            if (palette.isEmpty()) return DataResult.error("Empty palette")
            val container = PalettedContainer<T>(axis)
            val data = tag.getLongArray("data").orElse(null)
            val storage = data?.let { SimpleBitStorage(maxOf(minBits, Mth.ceillog2(palette.size)), cells, it) }
            for (cell in 0 until cells) container.set(cell, palette.getOrElse(storage?.get(cell) ?: 0) { palette[0] })
            return DataResult.success(container as C)
        }
    }
}
