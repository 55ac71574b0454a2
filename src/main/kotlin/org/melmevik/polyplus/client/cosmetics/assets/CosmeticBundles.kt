/*
 * Turns a worn cosmetic directory into a plusrenderer CosmeticAsset. parseWorn checks for a
 * manifest and the natives, zips the directory into byte-stable archive bytes, derives a 64-bit
 * identity, parses with the declared capabilities, and sorts the result by status and metadata
 * kind. Only a Loaded result passes the open asset on; every other path closes it. The array
 * helper reads nested sections of the metadata that Loaded carries.
 */
package org.melmevik.polyplus.client.cosmetics.assets

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.polyplus.client.cosmetics.CosmeticRevision
import org.melmevik.polyplus.client.utils.PlusRendererNatives
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Parses worn cosmetic directories into plusrenderer bundles.
 *
 * A directory with no `manifest.json` is treated as [Worn.Legacy].
 */
object CosmeticBundles {

    private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/cosmetics")

    /** The capabilities declared to `plusrenderer` when it parses a bundle. */
    private val CAPABILITIES = arrayOf(
        "reactions",
        "palettes",
        "controllers",
        "springs",
        "effects",
        "particles",
        "trails",
        "sounds",
        "custom_colors",
        "rigs",
        "events",
    )

    /** Bundle kinds the worn set accepts. */
    private val WORN_KINDS = setOf("item", "effect")

    private const val MANIFEST = "manifest.json"

    /** Path segments with this prefix (macOS `._` resource forks) are left out of the bundle. */
    private const val SKIPPED_PREFIX = "._"

    /** Number of leading hex digits of a content hash used as the asset identity. */
    private const val IDENTITY_HEX = 16

    /** The parse of a worn bundle: the asset together with the metadata read from it. */
    class Parsed(val asset: CosmeticAsset, val meta: JsonObject)

    /**
     * Every parse ends in exactly one of these three outcomes, so callers can match them
     * exhaustively.
     */
    sealed interface Worn {
        /** A manifest the bundled plusrenderer can load. The caller owns [Parsed.asset] and must close it. */
        class Loaded(val parsed: Parsed) : Worn

        /** No manifest, or a bundle left to the layout path. */
        object Legacy : Worn

        /** A bundle plusrenderer cannot or must not serve. */
        object Rejected : Worn
    }

    /**
     * Reads the worn cosmetic directory as a bundle, or rejects it.
     *
     * [hash] gives the asset identity when it is a content hash; otherwise the bundle's bytes do.
     */
    fun parseWorn(id: Int, hash: String?, dir: Path): Worn {
        // The manifest check comes first, so a directory without one is Legacy even when the
        // natives are missing.
        if (!Files.isRegularFile(dir.resolve(MANIFEST))) return Worn.Legacy
        if (!PlusRendererNatives.available) return Worn.Rejected

        // Any failure while walking or reading the files is logged and rejects the bundle instead
        // of propagating.
        val bytes = try {
            zip(dir)
        } catch (e: Exception) {
            LOGGER.error("Could not read cosmetic {} from {}", id, dir, e)
            return Worn.Rejected
        }
        val asset = try {
            CosmeticAsset.parse(bytes, 0, identity(hash, bytes), CAPABILITIES)
        } catch (e: RuntimeException) {
            LOGGER.error("plusrenderer could not parse cosmetic {}", id, e)
            return Worn.Rejected
        } catch (e: LinkageError) {
            LOGGER.error("plusrenderer is not available to parse cosmetic {}", id, e)
            return Worn.Rejected
        }

        // Set once the asset is handed to the caller, who then closes it.
        var kept = false
        return try {
            // Status 2 is rejected with the issues logged, and status 4 falls back to Legacy. Any
            // other status depends on loaded() and the metadata kind.
            when (asset.status()) {
                2 -> {
                    LOGGER.warn("Skipping cosmetic {}: it needs a newer PolyPlus ({})", id, asset.issuesJson())
                    Worn.Rejected
                }
                4 -> Worn.Legacy
                else -> {
                    if (!asset.loaded()) {
                        LOGGER.warn("Cosmetic {} did not load (status {}): {}", id, asset.status(), asset.issuesJson())
                        // This early return still runs the finally block, and kept is false here,
                        // so the asset gets closed.
                        return Worn.Rejected
                    }
                    val meta = JsonParser.parseString(asset.metaJson()).asJsonObject
                    // A missing or non-primitive kind becomes null, which is not in WORN_KINDS, so
                    // such a bundle is rejected.
                    val kind = meta.get("kind")?.takeIf { it.isJsonPrimitive }?.asString
                    if (kind !in WORN_KINDS) {
                        LOGGER.warn("Cosmetic {} is worn but its bundle is a {}", id, kind)
                        return Worn.Rejected
                    }
                    // Set only after every check has passed, so the finally block leaves open just
                    // the asset handed out in Loaded.
                    kept = true
                    Worn.Loaded(Parsed(asset, meta))
                }
            }
        } catch (e: RuntimeException) {
            // Malformed metadata throws while it is read.
            LOGGER.error("Could not read cosmetic {}", id, e)
            Worn.Rejected
        } finally {
            // Runs on every exit, including thrown exceptions and returns from inside the when.
            if (!kept) asset.close()
        }
    }

    /** The array a path of metadata keys leads to, or null. A missing or mistyped section is simply absent, never an error. */
    fun array(meta: JsonObject, vararg path: String): JsonArray? {
        // For array(meta, "a", "b"), meta["a"] must be an object and its "b" must be an array, or
        // the result is null. At least one key is required: with none, path.last() throws
        // NoSuchElementException.
        var node = meta
        for (key in path.dropLast(1)) {
            node = node.get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        }
        return node.get(path.last())?.takeIf { it.isJsonArray }?.asJsonArray
    }

    /**
     * The directory as a ZIP, entries sorted by name and stamped with one fixed time so the bytes are stable: `Files.walk` order is filesystem order.
     */
    private fun zip(dir: Path): ByteArray {
        // Backslashes become '/' so entry names match across platforms. A file is dropped if any
        // segment starts with the prefix, as in "textures/._skin.png".
        val files = Files.walk(dir).use { stream ->
            stream
                .filter { Files.isRegularFile(it) }
                .map { it to dir.relativize(it).toString().replace('\\', '/') }
                .filter { (_, relative) -> relative.split('/').none { it.startsWith(SKIPPED_PREFIX) } }
                .toList()
        }.sortedBy { it.second }
        val out = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which writes the central directory, so toByteArray must
        // come after this block.
        ZipOutputStream(out).use { zip ->
            for ((file, relative) in files) {
                zip.putNextEntry(ZipEntry(relative).apply { time = 0L })
                Files.copy(file, zip)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** Whether [hash] is a content hash. */
    fun isContentHash(hash: String?): Boolean = CosmeticRevision.isContentHash(hash)

    /**
     * The asset identity: the leading hex digits of a content hash or, failing that, the first eight bytes of the
     * SHA-256 of the archive.
     */
    private fun identity(hash: String?, bytes: ByteArray): Long {
        if (hash != null && isContentHash(hash)) {
            // Sixteen hex digits are 64 bits. parseUnsignedLong accepts values above
            // Long.MAX_VALUE and returns them as negative Longs instead of throwing. The hash
            // needs at least 16 characters, or substring throws.
            return java.lang.Long.parseUnsignedLong(hash.substring(0, IDENTITY_HEX), 16)
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        var value = 0L
        // Packs the first eight digest bytes big-endian, so bytes 01 02 … 08 give
        // 0x0102030405060708. The mask stops sign extension, so byte -1 adds 0xFF rather than all
        // ones.
        for (i in 0 until 8) value = (value shl 8) or (digest[i].toLong() and 0xFFL)
        return value
    }
}
