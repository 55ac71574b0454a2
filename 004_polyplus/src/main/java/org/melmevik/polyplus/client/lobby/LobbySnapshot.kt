package org.melmevik.polyplus.client.lobby

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.Deflater
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import net.minecraft.unmapped.C_08565163 as NbtIo
import net.minecraft.unmapped.C_32594356 as BlockPos
import net.minecraft.unmapped.C_34399650 as Level
import net.minecraft.unmapped.C_56057114 as LevelChunkSection
import net.minecraft.unmapped.C_66617355 as NibbleArray
import net.minecraft.unmapped.C_74087615 as CompoundTag
import net.minecraft.unmapped.C_79370641 as ListTag
import net.minecraft.unmapped.C_97313606 as SectionPos
import org.melmevik.polyplus.client.party.PartyScene

/**
 * Reads and writes lobby scene snapshots: chunk sections, light arrays and block entities stored as gzipped NBT,
 * together with a header describing the capture (anchor, time, radius, section range, biome, privacy, dimension,
 * stage, entities and required packs).
 */
object LobbySnapshot {
    /** On-disk format written and the only one readable. */
    const val FORMAT = 3

    /** Formats this build can read. */
    private val READABLE = intArrayOf(FORMAT)

    /** Chunk radius captured by default. */
    const val DEFAULT_RADIUS = 6

    /** Smallest capture radius. */
    const val MIN_RADIUS = 4

    /** Blocks below the looked-at point included in the capture. */
    const val BELOW_ANCHOR = 16

    /** Blocks above the looked-at point included in the capture. */
    const val ABOVE_ANCHOR = 48

    /** Size of a full light nibble array: 16x16x16 blocks at half a byte each. */
    private const val LIGHT_BYTES = 2048

    /** Most decompressed bytes a scene file may hold before reading is aborted. */
    private const val MAX_NBT_BYTES = 64L shl 20

    /** Data version of the running game. */
    val dataVersion: Int get() = LobbyCompat.dataVersion()

    fun copySection(level: Level, pos: SectionPos, sectionY: Int, section: LevelChunkSection): LobbySectionCopy {
        // `sectionY shl 4` is the section's lowest block y, e.g. section 3 starts at y 48.
        val copy = LevelChunkSection(sectionY shl 4, true)
        // The states and light arrays are copied so later edits to the live section do not reach
        // the snapshot.
        copy.m_02455448(section.m_62107772().copyOf())
        copy.m_66489635()
        val blockLight = NibbleArray(
            section.m_43392600().m_83649283().copyOf(),
        )
        // The sky array may be missing, so it is copied only when present.
        val skyLight = section.m_00079949()?.let {
            NibbleArray(it.m_83649283().copyOf())
        }
        return LobbySectionCopy(sectionY, copy, blockLight, skyLight)
    }

    /** Encodes [chunks] into a scene tree headed by the capture data in [meta]. */
    fun encode(chunks: List<LobbyChunkCopy>, meta: Meta): CompoundTag {
        val list = ListTag()
        chunks.forEach { list.add(encodeChunk(it)) }
        return header(list, meta)
    }

    /**
     * Everything the flat format records about the capture besides the chunks and block entities. The optional
     * fields are written only when present.
     */
    class Meta(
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
        // Capture dimension id; empty when not recorded.
        val dimension: String = "",
    )

    /** One chunk's blocks and block entities into its flat `chunks` sub-compound. */
    private fun encodeChunk(chunk: LobbyChunkCopy): CompoundTag {
        val sections = ListTag()
        chunk.sections.forEach { copy ->
            sections.add(CompoundTag().apply {
                m_20318863("y", copy.y)
                // An all-air section writes no blocks.
                if (!copy.section.m_34742482()) {
                    m_06603839("blocks", packBlocks(copy.section.m_62107772()))
                }
                putLight("block_light", copy.blockLight)
                putLight("sky_light", copy.skyLight)
            })
        }
        return CompoundTag().apply {
            m_20318863("x", chunk.x)
            m_20318863("z", chunk.z)
            m_06603839("biomes", chunk.biomes)
            m_21770494("sections", sections)
            m_21770494("block_entities", chunk.blockEntities)
        }
    }

    /** Each block state as two big-endian bytes. */
    private fun packBlocks(states: CharArray): ByteArray {
        // ByteBuffer defaults to big-endian, so each char becomes high byte then low byte. n
        // states give 2n bytes, and unpackBlocks reverses this.
        val bytes = ByteBuffer.allocate(states.size * 2)
        bytes.asCharBuffer().put(states)
        return bytes.array()
    }

    /**
     * An odd trailing byte is dropped by the division, so 9 bytes yield 4 states.
     */
    fun unpackBlocks(bytes: ByteArray): CharArray = CharArray(bytes.size / 2).also {
        ByteBuffer.wrap(bytes).asCharBuffer().get(it)
    }

    /** Removes every root key of [tag] that [privacy] does not keep. */
    fun clean(tag: CompoundTag, privacy: LobbyPrivacy): CompoundTag {
        // filterNot builds a separate list first, so removing keys never mutates the key set while
        // it is being iterated. The tag is changed in place and the same instance is returned.
        tag.keyNames()
            .filterNot { it in privacy.kept }
            .forEach { tag.m_43684518(it) }
        return tag
    }

    private fun header(list: ListTag, meta: Meta): CompoundTag = CompoundTag().apply {
        m_20318863("format", FORMAT)
        // The data version the scene was captured at.
        m_20318863("data_version", dataVersion)
        m_91884657("anchor", intArrayOf(meta.anchor.m_32364273(), meta.anchor.m_62825721(), meta.anchor.m_23514936()))
        m_94086206("time", meta.clock)
        m_20318863("radius", meta.radius)
        m_20318863("min_section", meta.minSection)
        m_20318863("max_section", meta.maxSection)
        m_91017064("biome", meta.biome)
        m_91017064("privacy", meta.privacy.name)
        // An empty dimension is omitted, and withDimension treats a missing key the same as an
        // empty one.
        if (meta.dimension.isNotEmpty()) m_91017064("dimension", meta.dimension)
        meta.stage?.let { m_21770494("stage", it) }
        // An empty entity list is not written.
        meta.entities?.let { if (it.size > 0) m_21770494("entities", it) }
        if (meta.packs.isNotEmpty()) {
            // `game_version` exists only alongside packs. Without it, packProblem receives an
            // empty string.
            m_21770494("packs", LobbyPacks.write(meta.packs))
            // Packs are checked against the game version they were saved with.
            m_91017064("game_version", PartyScene.mcVersion)
        }
        m_21770494("chunks", list)
    }

    /** A uniform nibble array is written as a single fill byte instead of the whole array. */
    private fun CompoundTag.putLight(name: String, layer: NibbleArray?) {
        // A null layer writes neither key, so readLight returns null for it. For example, 2048
        // bytes of 0xFF store `_fill` 15, while bytes of 0x0F have differing nibbles and are
        // stored whole.
        val bytes = layer?.m_83649283() ?: return
        // Only a byte whose two nibbles match can be expanded back from one fill value.
        if (bytes[0].toInt() and 0xf == bytes[0].toInt() shr 4 and 0xf &&
            bytes.all { it == bytes[0] }
        ) {
            m_41884431("${name}_fill", (bytes[0].toInt() and 0xf).toByte())
        } else {
            m_06603839(name, bytes)
        }
    }

    /** The block/sky light of a section read back, either the array or its uniform fill expanded. */
    fun readLight(section: CompoundTag, name: String): NibbleArray? {
        // A full array takes precedence over a fill key. The bytes are copied so the light array
        // never shares storage with the tag.
        section.optByteArray(name)?.let { return NibbleArray(it.copyOf()) }
        val fill = section.optByte("${name}_fill") ?: return null
        return filledLight(fill)
    }

    private fun filledLight(value: Byte): NibbleArray {
        // The nibble is repeated into both halves of every byte, so fill 15 gives 15 * 0x11 = 0xFF
        // and fill 0 gives an all-zero array of LIGHT_BYTES.
        val packed = ((value.toInt() and 0xf) * 0x11).toByte()
        return NibbleArray(ByteArray(LIGHT_BYTES) { packed })
    }

    /** Serialises a scene tree to gzipped NBT bytes. */
    fun compress(root: CompoundTag): ByteArray {
        val out = ByteArrayOutputStream()
        // `def` is the Deflater held by the gzip stream, so setting its level affects everything
        // written afterwards.
        val gzip = object : GZIPOutputStream(out) {
            init {
                // Trade speed for smaller files.
                def.setLevel(Deflater.BEST_COMPRESSION)
            }
        }
        // Closing the data stream closes the gzip stream and writes its trailer. This must happen
        // before `out` is read, or the bytes are truncated.
        DataOutputStream(gzip).use { NbtIo.m_94300398(root, it) }
        return out.toByteArray()
    }

    fun read(path: Path): CompoundTag = Files.newInputStream(path).use(::read)

    /**
     * The cap counts bytes after gunzip, so a small compressed file still cannot expand past 64
     * MiB (67,108,864 bytes).
     */
    fun read(stream: InputStream): CompoundTag =
        DataInputStream(CappedStream(GZIPInputStream(stream))).use { NbtIo.m_07155133(it) }

    /** [InputStream] that throws once [MAX_NBT_BYTES] have passed through it. */
    private class CappedStream(source: InputStream) : FilterInputStream(source) {
        private var total = 0L

        /**
         * End of stream (-1) is not counted.
         */
        override fun read(): Int = super.read().also { if (it >= 0) count(1) }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            super.read(buffer, offset, length).also { if (it > 0) count(it) }

        private fun count(n: Int) {
            total += n
            // The check is strict, so exactly MAX_NBT_BYTES may pass and the next byte throws.
            if (total > MAX_NBT_BYTES) throw IOException("scene data is too large")
        }
    }

    /**
     * The scene's dimension: the entry's own when set, else the file's `dimension` key; without either the entry is
     * returned unchanged.
     */
    fun withDimension(entry: LobbySceneEntry, root: CompoundTag): LobbySceneEntry {
        // The entry's own dimension always wins over the file's.
        if (entry.dimension.isNotEmpty()) return entry
        // A missing key reads as empty, which leaves the entry unchanged.
        val dimension = root.getStringOr("dimension", "")
        return if (dimension.isEmpty()) entry else entry.copy(dimension = dimension)
    }

    /** Whether [root] is stamped with this game's data version. */
    fun native(root: CompoundTag): Boolean = root.getIntOr("data_version", 0) == dataVersion

    /**
     * Whether this build can open [root]: a readable format, a matching data version unless [bundled], and no
     * problem with the packs it needs.
     */
    fun compatible(root: CompoundTag, bundled: Boolean = false): Boolean =
        root.getIntOr("format", 0) in READABLE &&
            (bundled || native(root)) &&
            packProblem(root) == null

    /** Why [root] cannot show here over the packs it needs, or null when it is good to go. */
    private fun packProblem(root: CompoundTag): String? = LobbyPacks.problem(
        LobbyPacks.read(root.getListOrEmpty("packs")),
        root.getStringOr("game_version", ""),
    )
}
