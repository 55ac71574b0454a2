package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.client.party.PartyScene
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.Deflater
import java.util.zip.GZIPOutputStream
import net.minecraft.class_1923
import net.minecraft.class_1944
import net.minecraft.class_1959
import net.minecraft.class_2246
import net.minecraft.class_2248
import net.minecraft.class_2338
import net.minecraft.class_2487
import net.minecraft.class_2499
import net.minecraft.class_2505
import net.minecraft.class_2507
import net.minecraft.class_2509
import net.minecraft.class_2519
import net.minecraft.class_2520
import net.minecraft.class_2680
import net.minecraft.class_2769
import net.minecraft.class_2804
import net.minecraft.class_2826
import net.minecraft.class_2841
import net.minecraft.class_2960
import net.minecraft.class_3508
import net.minecraft.class_3532
import net.minecraft.class_4076
import net.minecraft.class_5321
import net.minecraft.class_638
import net.minecraft.class_7225
import net.minecraft.class_7871
import net.minecraft.class_7924

object LobbySnapshot {
    /**
     * Written into every header; compatible accepts any value in READABLE, so format 2 snapshots
     * still load.
     */
    const val FORMAT = 4
    private val READABLE = intArrayOf(2, 4)
    const val DEFAULT_RADIUS = 6
    const val MIN_RADIUS = 4
    const val BELOW_ANCHOR = 16
    const val ABOVE_ANCHOR = 48

    /** Fallback for a biome this build doesn't know. */
    private const val FALLBACK_BIOME = "minecraft:plains"

    /**
     * Fetched from LobbyCompat on each read; encode writes it and native compares against it.
     */
    val dataVersion: Int get() = LobbyCompat.dataVersion()

    /** A section's deep copy plus light fetched via its chunk position — a null layer means no light data yet. */
    fun copySection(level: class_638, pos: class_1923, sectionY: Int, section: class_2826): LobbySectionCopy {
        // Light is looked up by a position built from the chunk and section index, and a layer the
        // engine lacks becomes null through the safe calls.
        val lightPos = class_4076.method_18681(pos, sectionY)
        val engine = level.method_22336()
        return LobbySectionCopy(
            sectionY,
            LobbyCompat.copySection(section),
            engine.method_15562(class_1944.field_9282).method_15544(lightPos)?.method_12144(),
            engine.method_15562(class_1944.field_9284).method_15544(lightPos)?.method_12144(),
        )
    }

    fun clean(tag: class_2487, privacy: LobbyPrivacy): class_2487 {
        // filterNot builds a separate list before any key is removed, so the tag's key set isn't
        // changed while it is being walked; the same tag instance is returned.
        keyNames(tag).filterNot { it in privacy.kept }.forEach(tag::method_10551)
        return tag
    }

    fun encode(chunks: List<LobbyChunkCopy>, meta: Meta, factory: LobbyContainers): class_2487 {
        val list = class_2499()
        chunks.forEach { list.add(encodeChunk(it, factory)) }
        return header(list, meta)
    }

    private fun header(list: class_2499, meta: Meta) = class_2487().apply {
        method_10569("format", FORMAT)
        method_10569("data_version", dataVersion)
        method_10539("anchor", intArrayOf(meta.anchor.method_10263(), meta.anchor.method_10264(), meta.anchor.method_10260()))
        method_10544("time", meta.clock)
        method_10569("radius", meta.radius)
        method_10569("min_section", meta.minSection)
        method_10569("max_section", meta.maxSection)
        method_10582("biome", meta.biome)
        method_10582("privacy", meta.privacy.name)
        // An empty dimension writes no key; withDimension reads a missing one back as "".
        if (meta.dimension.isNotEmpty()) method_10582("dimension", meta.dimension)
        meta.stage?.let { method_10566("stage", it) }
        // A null or empty entity list writes no key at all.
        meta.entities?.takeIf { it.size > 0 }?.let { method_10566("entities", it) }
        if (meta.packs.isNotEmpty()) {
            method_10566("packs", LobbyPacks.write(meta.packs))
            // The version the packs were captured on, checked on load by packProblem.
            method_10582("game_version", PartyScene.mcVersion)
        }
        method_10566("chunks", list)
    }

    private fun encodeChunk(chunk: LobbyChunkCopy, factory: LobbyContainers) = class_2487().apply {
        method_10569("x", chunk.x)
        method_10569("z", chunk.z)
        val sections = class_2499()
        chunk.sections.forEach {
            sections.add(class_2487().apply {
                method_10569("y", it.y)
                val section = it.section
                // When method_38292 is true no "blocks" key is written for this section.
                if (!section.method_38292())
                    method_10566(
                        "blocks",
                        factory.blockCodec.encodeStart(class_2509.field_11560, section.method_12265()).orThrow as class_2520,
                    )
                method_10566(
                    "biomes",
                    factory.biomeCodec.encodeStart(class_2509.field_11560, section.method_38294()).orThrow as class_2520,
                )
                // A null layer writes neither the array nor a fill key for that name.
                putLight(this, "block_light", it.blockLight)
                putLight(this, "sky_light", it.skyLight)
            })
        }
        method_10566("sections", sections)

        method_10566("block_entities", chunk.blockEntities)
    }

    /** Stores a light layer without serializing a uniform one to ~2KB of identical nibbles. */
    private fun putLight(target: class_2487, name: String, layer: class_2804?) {
        layer ?: return
        val bytes = layer.method_12137()
        // A byte holds two nibbles; only a byte whose nibbles match can stand for the whole layer.
        if ((bytes[0].toInt() and 15) != ((bytes[0].toInt() shr 4) and 15)) {
            target.method_10570(name, bytes)
            return
        }
        // Example: bytes[0] = 0x33 has nibbles 3 and 3; if every byte is 0x33, only
        // "sky_light_fill" = 3 is stored, while 0xF0 stops at the check above.
        if (bytes.all { it == bytes[0] }) target.method_10567("${name}_fill", (bytes[0].toInt() and 15).toByte())
        else target.method_10570(name, bytes)
    }

    /** Null when the section holds neither a light array nor a fill value. */
    fun readLight(section: class_2487, name: String): class_2804? =
        section.optByteArray(name)?.let { class_2804(it.clone()) }
            ?: section.optByte("${name}_fill")?.let(::filledLight)

    /** A layer holding one value everywhere. */
    private fun filledLight(value: Byte): class_2804 = class_2804(value.toInt())

    /**
     * A snapshot from another build can name biomes this one doesn't know; those
     * palette entries are swapped for plains. Blocks are handled in [foreignBlocks].
     */
    fun knownBiomes(biomes: class_2487, lookup: class_7225<class_1959>): class_2487 {
        val palette = biomes.getListOrEmpty("palette")
        val fixed = class_2499()
        var changed = false
        for (i in 0 until palette.size) {
            // An entry that can't be read as a string is treated as plains too.
            val id = palette.getStringOr(i, FALLBACK_BIOME)
            val key = class_2960.method_12829(id)
            // Known only when the id parses and the biome registry lookup finds it.
            val known = key != null && lookup.method_46746(class_5321.method_29179(class_7924.field_41236, key)).isPresent
            fixed.add(class_2519.method_23256(if (known) id else FALLBACK_BIOME))
            changed = changed || !known
        }
        // Palette length and order are kept, so indices in the section's data still point at the
        // same slots.
        if (!changed) return biomes
        // The caller's tag is left unchanged.
        return biomes.method_10553().also { it.method_10566("palette", fixed) }
    }

    /**
     * Decodes a block palette into [target]. Blocks with a stand-in use it; blocks
     * this build can't find become stone.
     */
    fun foreignBlocks(
        blocks: class_2487,
        target: class_2841<class_2680>,
        lookup: class_7871<class_2248>,
    ): class_2841<class_2680> {
        val palette = blocks.getListOrEmpty("palette").let { states ->
            Array(states.size) { state -> paletteState(states.method_10534(state), lookup) }.asList()
        }
        // An empty palette leaves the container untouched.
        val first = palette.firstOrNull() ?: return target
        // Without "data" the storage is null and every cell gets the first palette entry.
        val data = blocks.optLongArray("data")
        val storage = data?.let {
            class_3508(paletteBits(palette.size, it.size), SECTION_CELLS, it)
        }
        for (cell in 0 until SECTION_CELLS) {
            // Infix shr binds looser than +, so y is cell shr 8: cell 291 gives x = 3, y = 1, z =
            // 2.
            target.method_35321(
                cell and SECTION_AXIS,
                (cell shr SECTION_SHIFT + SECTION_SHIFT) and SECTION_AXIS,
                (cell shr SECTION_SHIFT) and SECTION_AXIS,
                storage?.method_15211(cell)?.let { palette[it] } ?: first,
            )
        }
        return target
    }

    /** Searches up from the minimum width for the one whose packing takes exactly [longs] longs. */
    private fun paletteBits(size: Int, longs: Int): Int {
        // Starts at the larger of 4 and the width class_3532.method_15342 returns for the palette
        // size.
        val floor = maxOf(MIN_PALETTE_BITS, class_3532.method_15342(size))
        // The lowest matching width wins, since 11 and 12 bits both pack into 820 longs; 342 longs
        // gives 5 bits, 12 entries per long. If no width fits, first throws
        // NoSuchElementException.
        return (floor..LONG_BITS).first { bits ->
            val entries = LONG_BITS / bits
            (SECTION_CELLS + entries - 1) / entries == longs
        }
    }

    private fun paletteState(entry: class_2520, lookup: class_7871<class_2248>): class_2680 {
        val properties = entry.compoundOrNull()
        // The name comes from a plain string entry, else from a compound's "", "id" or "Name" key,
        // in that order.
        val name = entry.stringOrNull()
            ?: properties?.optString("")
            ?: properties?.optString("id")
            ?: properties?.optString("Name")
        STAND_INS[name]?.let { return it.method_9564() }
        val block = name?.let(class_2960::method_12829)
            ?.let { lookup.method_46746(class_5321.method_29179(class_7924.field_41254, it)).orElse(null) }
            ?.comp_349() ?: return class_2246.field_10340.method_9564()
        // Lower-case "properties" is tried before "Properties"; with neither, the block's default
        // state is used.
        val props = properties?.optCompound("properties")
            ?: properties?.optCompound("Properties")
            ?: return block.method_9564()
        var state = block.method_9564()
        keyNames(props).orEmpty().forEach { key ->
            val property = block.method_9595().method_11663(key) ?: return@forEach
            val value = props.optString(key) ?: return@forEach
            state = withValue(state, property, value)
        }
        return state
    }

    /**
     * The type parameter ties the parsed value to its property; a value that doesn't parse leaves
     * the state unchanged.
     */
    private fun <T : Comparable<T>> withValue(state: class_2680, property: class_2769<T>, value: String): class_2680 =
        property.method_11900(value).map { state.method_11657(property, it) }.orElse(state)

    // Stand-ins for blocks this build doesn't have.
    private val STAND_INS: Map<String, class_2248> = buildMap {
        put("minecraft:bush", class_2246.field_10112)
        put("minecraft:leaf_litter", class_2246.field_10124)
        put("minecraft:cactus_flower", class_2246.field_10124)
        put("minecraft:short_dry_grass", class_2246.field_10428)
        put("minecraft:tall_dry_grass", class_2246.field_10428)
    }

    fun compress(root: class_2487): ByteArray {
        val bytes = ByteArrayOutputStream()
        // The anonymous subclass reaches GZIPOutputStream's protected Deflater so the level can be
        // set before anything is written.
        val gzip = object : GZIPOutputStream(bytes) {
            init {
                def.setLevel(Deflater.BEST_COMPRESSION)
            }
        }
        // use closes the data stream and, through it, the gzip stream, which finishes the
        // compressed trailer before the bytes are taken.
        DataOutputStream(gzip).use { class_2507.method_10628(root, it) }
        return bytes.toByteArray()
    }

    fun read(path: Path): class_2487 = Files.newInputStream(path).use { read(it) }

    /**
     * Parsing is capped at MAX_NBT_BYTES through class_2505.method_53899.
     */
    fun read(stream: InputStream): class_2487 =
        class_2507.method_10629(stream, class_2505.method_53899(MAX_NBT_BYTES))

    fun withDimension(entry: LobbySceneEntry, root: class_2487): LobbySceneEntry {
        // A dimension already on the entry wins; an empty one in both places returns the entry
        // unchanged.
        if (entry.dimension.isNotEmpty()) return entry
        val dimension = root.getStringOr("dimension", "")
        return if (dimension.isEmpty()) entry else entry.copy(dimension = dimension)
    }

    /**
     * A missing data_version reads as 0 and so doesn't match.
     */
    fun native(root: class_2487): Boolean = root.getIntOr("data_version", 0) == dataVersion

    /**
     * Bundled entries may carry a data version other than the current one; their
     * format number still has to be one this build reads.
     */
    fun compatible(root: class_2487, bundled: Boolean = false): Boolean =
        root.getIntOr("format", 0) in READABLE && (bundled || native(root)) && packProblem(root) == null

    /** Why this snapshot's blocks can't come back as captured — null when they can. */
    private fun packProblem(root: class_2487): String? =
        LobbyPacks.problem(LobbyPacks.read(root.getListOrEmpty("packs")), root.getStringOr("game_version", ""))

    /**
     * Defaulted packs, entities and dimension mean a header written without them carries none of
     * those keys.
     */
    class Meta(
        val anchor: class_2338,
        val clock: Long,
        val radius: Int,
        val minSection: Int,
        val maxSection: Int,
        val biome: String,
        val privacy: LobbyPrivacy,
        val stage: class_2487?,
        val packs: List<LobbyScenePack> = emptyList(),
        val entities: class_2499? = null,
        val dimension: String = "",
    )

    /**
     * 64 shl 20 is 67,108,864 bytes.
     */
    private const val MAX_NBT_BYTES = 64L shl 20
    /**
     * 16 × 16 × 16 cells per section, indexed as x + z·16 + y·256 in foreignBlocks.
     */
    private const val SECTION_CELLS = 4096
    /**
     * Mask keeping one axis coordinate in 0..15.
     */
    private const val SECTION_AXIS = 15
    private const val SECTION_SHIFT = 4
    private const val MIN_PALETTE_BITS = 4
    private const val LONG_BITS = 64
}
