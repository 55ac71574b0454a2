package org.melmevik.polyplus.client.lobby

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.HolderGetter
import net.minecraft.core.HolderLookup
import net.minecraft.core.SectionPos
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.nbt.NbtOps
import net.minecraft.nbt.StringTag
import net.minecraft.nbt.Tag
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.util.Mth
import net.minecraft.util.SimpleBitStorage
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.Property
import net.minecraft.world.level.chunk.DataLayer
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.chunk.PalettedContainer
import org.melmevik.polyplus.client.party.PartyScene

/**
 * Wire format for a lobby capture. One gzipped NBT compound per scene, holding the captured
 * whole-section chunk columns with their blocks, biomes, light and block entities, together
 * with the scene's metadata.
 */
public object LobbySnapshot {
    // Format 4 stores the captured whole-section chunk columns.
    public const val FORMAT = 4
    // Formats this reader accepts.
    private val READABLE = intArrayOf(2, FORMAT)

    public const val DEFAULT_RADIUS: Int = 6
    public const val MIN_RADIUS: Int = 4
    public const val BELOW_ANCHOR: Int = 16
    public const val ABOVE_ANCHOR: Int = 48

    // Substituted for any biome id the local game doesn't know, so a scene recorded with
    // foreign biome data still loads.
    private const val FALLBACK_BIOME = "minecraft:plains"

    // The 16×16×16 section grid chunks are stored in.
    private const val SECTION_AXIS = 15
    private const val SECTION_SHIFT = 4

    public val dataVersion: Int get() = LobbyCompat.dataVersion()

    // Copy one captured section and its block and sky light layers; a missing light layer stays null.
    public fun copySection(level: ClientLevel, pos: ChunkPos, sectionY: Int, section: LevelChunkSection): LobbySectionCopy {
        val lightPos = SectionPos.of(pos, sectionY)
        val engine = level.lightEngine
        return LobbySectionCopy(
            sectionY,
            LobbyCompat.copySection(section),
            engine.getLayerListener(LightLayer.BLOCK).getDataLayerData(lightPos)?.copy(),
            engine.getLayerListener(LightLayer.SKY).getDataLayerData(lightPos)?.copy(),
        )
    }

    // Drop every key that isn't on the privacy level's keep-list.
    public fun clean(tag: CompoundTag, privacy: LobbyPrivacy): CompoundTag {
        tag.keyNames()
            .filterNot { it in privacy.kept }
            .forEach { tag.remove(it) }
        return tag
    }

    // Encode the copied chunks and wrap them in the scene header.
    public fun encode(chunks: List<LobbyChunkCopy>, meta: Meta, factory: LobbyContainers): CompoundTag {
        val chunkTags = ListTag().apply { chunks.forEach { add(encodeChunk(it, factory)) } }
        return header(chunkTags, meta)
    }

    private fun header(chunkTags: ListTag, meta: Meta): CompoundTag = CompoundTag().apply {
        putInt("format", FORMAT)
        putInt("data_version", dataVersion)
        putIntArray("anchor", intArrayOf(meta.anchor.x, meta.anchor.y, meta.anchor.z))
        putLong("time", meta.clock)
        putInt("radius", meta.radius)
        putInt("min_section", meta.minSection)
        putInt("max_section", meta.maxSection)
        putString("biome", meta.biome)
        putString("privacy", meta.privacy.name)
        if (meta.dimension.isNotEmpty()) putString("dimension", meta.dimension)
        meta.stage?.let { put("stage", it) }
        meta.entities?.takeIf { it.size > 0 }?.let { put("entities", it) }
        // A pack manifest is written together with the capturing game's Minecraft version.
        if (meta.packs.isNotEmpty()) {
            put("packs", LobbyPacks.write(meta.packs))
            putString("game_version", PartyScene.mcVersion)
        }
        put("chunks", chunkTags)
    }

    // Store one chunk column: each section's blocks, biomes and light, plus the block entities.
    // All-air sections omit their block data.
    private fun encodeChunk(chunk: LobbyChunkCopy, factory: LobbyContainers): CompoundTag {
        val sections = ListTag().apply {
            chunk.sections.forEach { copy ->
                add(CompoundTag().apply {
                    putInt("y", copy.y)
                    if (!copy.section.hasOnlyAir()) {
                        put("blocks", factory.blockCodec.encodeStart(NbtOps.INSTANCE, copy.section.states).orThrow)
                    }
                    put("biomes", factory.biomeCodec.encodeStart(NbtOps.INSTANCE, copy.section.biomes).orThrow)
                    putLight(this, "block_light", copy.blockLight)
                    putLight(this, "sky_light", copy.skyLight)
                })
            }
        }
        return CompoundTag().apply {
            putInt("x", chunk.x)
            putInt("z", chunk.z)
            put("sections", sections)
            put("block_entities", chunk.blockEntities)
        }
    }

    // A light layer is one nibble per block. A layer whose nibbles all hold the same value is
    // stored as that single value; any other layer is stored as its raw bytes.
    private fun putLight(tag: CompoundTag, name: String, layer: DataLayer?) {
        if (layer == null) return
        val bytes = layer.data
        val low = bytes[0].toInt() and 0x0F
        val high = (bytes[0].toInt() shr 4) and 0x0F
        if (low == high && bytes.all { it == bytes[0] }) {
            tag.putByte("${name}_fill", (bytes[0].toInt() and 0x0F).toByte())
        } else {
            tag.putByteArray(name, bytes)
        }
    }

    // Restore a light layer from either stored representation.
    public fun readLight(section: CompoundTag, name: String): DataLayer? {
        section.optByteArray(name)?.let { return DataLayer(it.copyOf()) }
        return section.optByte("${name}_fill")?.let { filledLight(it) }
    }

    private fun filledLight(value: Byte): DataLayer =
        DataLayer(value.toInt())

    // Replace any biome id the local game doesn't know with the fallback biome.
    public fun knownBiomes(biomes: CompoundTag, lookup: HolderLookup<Biome>): CompoundTag {
        val palette = biomes.getListOrEmpty("palette")
        val fixed = ListTag()
        var changed = false
        for (index in 0 until palette.size) {
            var id = palette.getStringOr(index, FALLBACK_BIOME)
            val known = Identifier.tryParse(id)?.let { lookup.get(ResourceKey.create(Registries.BIOME, it)).isPresent } == true
            if (!known) {
                id = FALLBACK_BIOME
                changed = true
            }
            fixed.add(StringTag.valueOf(id))
        }
        if (!changed) return biomes
        return biomes.copy().apply { put("palette", fixed) }
    }

    // Decode a stored block section into the target container, resolving its palette against the
    // local registry. A section without a data array is filled with its first palette entry; an
    // empty palette leaves the target untouched.
    public fun foreignBlocks(
        blocks: CompoundTag,
        target: PalettedContainer<BlockState>,
        lookup: HolderGetter<Block>,
    ): PalettedContainer<BlockState> {
        val palette = blocks.getListOrEmpty("palette").let { list ->
            List(list.size) { paletteState(list[it], lookup) }
        }
        val fill = palette.firstOrNull() ?: return target
        val storage = blocks.optLongArray("data")?.let {
            SimpleBitStorage(paletteBits(palette.size, it.size), 16 * 16 * 16, it)
        }
        for (index in 0 until 16 * 16 * 16) {
            val state = storage?.get(index)?.let(palette::get) ?: fill
            target.set(index and 15, (index shr 8) and 15, (index shr 4) and 15, state)
        }
        return target
    }

    // Find the bit width whose packing of 4096 entries matches the stored long count.
    private fun paletteBits(size: Int, longs: Int): Int =
        (maxOf(4, Mth.ceillog2(size))..64).first { bits ->
            val perLong = 64 / bits
            (16 * 16 * 16 + perLong - 1) / perLong == longs
        }

    // Resolve one palette entry, given either as a plain id or as a compound with an id and
    // properties. Unknown blocks become stone.
    private fun paletteState(tag: Tag, lookup: HolderGetter<Block>): BlockState {
        val nested = tag.compoundOrNull()
        val id = tag.stringOrNull() ?: nested?.optString("")
            ?: nested?.optString("id") ?: nested?.optString("Name")
        val block = id?.let(Identifier::tryParse)?.let { lookup.get(ResourceKey.create(Registries.BLOCK, it)).orElse(null) }?.value()
            ?: return Blocks.STONE.defaultBlockState()
        val properties = nested?.optCompound("properties") ?: nested?.optCompound("Properties")
        var state: BlockState = block.defaultBlockState()
        properties?.keyNames()?.forEach { name ->
            block.stateDefinition.getProperty(name)?.let { property ->
                properties.optString(name)?.let { state = withValue(state, property, it) }
            }
        }
        return state
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Comparable<T>> withValue(state: BlockState, property: Property<T>, value: String): BlockState =
        property.getValue(value).map { state.setValue(property, it) }.orElse(state)

    // Stream the NBT graph straight into gzip.
    public fun compress(root: CompoundTag): ByteArray {
        val bytes = ByteArrayOutputStream()
        val gzip = object : GZIPOutputStream(bytes) {}
        DataOutputStream(gzip).use { NbtIo.write(root, it) }
        return bytes.toByteArray()
    }

    public fun read(path: Path): CompoundTag = Files.newInputStream(path).use(::read)
    public fun read(stream: java.io.InputStream): CompoundTag =
        NbtIo.readCompressed(stream, NbtAccounter.create(MAX_NBT_BYTES))

    // Take the dimension from the snapshot when the entry has none of its own.
    public fun withDimension(entry: LobbySceneEntry, root: CompoundTag): LobbySceneEntry {
        if (entry.dimension.isNotEmpty()) return entry
        val dimension = root.getStringOr("dimension", "")
        return if (dimension.isEmpty()) entry else entry.copy(dimension = dimension)
    }

    // Native scenes were written with the exact local Minecraft data version.
    public fun native(root: CompoundTag): Boolean = root.getIntOr("data_version", 0) == dataVersion

    // Readable format, native data version unless `bundled` is set, and no pack problem.
    public fun compatible(root: CompoundTag, bundled: Boolean = false): Boolean =
        root.getIntOr("format", 0) in READABLE &&
            (bundled || native(root)) &&
            packProblem(root) == null

    private fun packProblem(root: CompoundTag): String? =
        LobbyPacks.problem(LobbyPacks.read(root.getListOrEmpty("packs")), root.getStringOr("game_version", ""))

    // Scene metadata written into the header.
    public class Meta(
        val anchor: BlockPos,
        val clock: Long,
        val radius: Int,
        val minSection: Int,
        val maxSection: Int,
        val biome: String,
        val privacy: LobbyPrivacy,
        val stage: CompoundTag?,
        val packs: List<LobbyScenePack> = emptyList(),
        val entities: ListTag? = null,
        // Empty when no dimension is recorded.
        val dimension: String = "",
    )

    private const val MAX_NBT_BYTES = 64L * 1024 * 1024
}
