/*
 * Turns emote bundles into `Emote` objects, either from a bundle directory or by splitting a
 * built-in animations file into one single-animation zip per entry. Both paths hand zip bytes and
 * a 64-bit identity to `load`, which parses them with plusrenderer's `CosmeticAsset`. `load` then
 * reads the compiled metadata JSON for the bundle's kind, rules, clips, roles, requirement and
 * fallback. Start delays are read from the raw animation JSON, because the metadata lacks them,
 * and are joined to clips by clip name. The asset is closed before `load` returns, and every
 * failure is logged and yields null rather than an exception.
 */
package org.melmevik.polyplus.client.emotes

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.readText
import net.minecraft.class_2960
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.polyplus.client.cosmetics.EmoteRevision
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.emotes.playback.EmoteScene
import org.melmevik.polyplus.client.utils.PlusRendererNatives
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object EmoteBundles {
    private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/emotes")

    /** Capabilities passed to plusrenderer when an emote bundle is parsed. */
    private val CAPABILITIES = arrayOf(
        "reactions", "palettes", "controllers", "springs", "effects", "particles", "trails", "sounds",
        "custom_colors", "rigs", "roles", "events",
    )

    private const val KIND_EMOTE = "emote"

    private const val MANIFEST = "manifest.json"

    // The loop mode of a clip that plays once instead of looping.
    private const val LOOP_ONCE = "once"

    /** Files and folders starting with this prefix (e.g. macOS metadata) are left out of a bundle. */
    private const val SKIPPED_PREFIX = "._"

    /** Suffix of the animation files whose start delays are read. */
    private const val ANIMATION_SUFFIX = ".animation.json"

    /**
     * A hash is used directly as the identity only if it has exactly this many characters and all
     * of them are hex digits.
     */
    private const val HASH_HEX = 64

    /**
     * Sixteen hex digits are 64 bits, exactly filling the `Long` identity.
     */
    private const val IDENTITY_HEX = 16

    /**
     * Used with `matches`, so the whole string must be hex, not just part of it.
     */
    private val HEX = Regex("[0-9a-fA-F]+")

    /**
     * One emote, opened from a bundle directory. A well-formed hash supplies the identity; otherwise the
     * zipped bytes are hashed.
     */
    fun fromDirectory(cosmeticId: Int, hash: String?, dir: Path): Emote? {
        // Any exception while walking or reading the directory drops this emote instead of
        // propagating.
        val bytes = try {
            zip(dir)
        } catch (ex: Exception) {
            LOGGER.error("Could not read emote {} from {}", cosmeticId, dir, ex)
            return null
        }
        // With a hash the scope includes the revision tag, so each revision gets its own ids.
        val scope = hash?.let { "$cosmeticId/${EmoteRevision(cosmeticId, it).tag}" } ?: cosmeticId.toString()
        // Without a hash, cosmetic 12 gives scope "12", an id path of "cosmetics/12/emote" and a
        // name of "emotes/12".
        return load(
            id = class_2960.method_60655("polyplus", "cosmetics/$scope/emote"),
            label = "#$cosmeticId",
            name = "emotes/$scope",
            bytes = bytes,
            identity = identity(hash, bytes),
            manifest = manifest(dir),
            propsTexture = class_2960.method_60655("polyplus", "cosmetics/$scope/emote_props"),
            delays = startDelays(dir),
        )
    }

    /**
     * The clips' `start_delay` values, read from the bundle's animation files, since the compiled
     * metadata does not carry them.
     */
    internal fun startDelays(dir: Path): Map<String, Float> {
        // Keyed by clip name only, so a clip name that appears in two files keeps the value from
        // whichever file the unsorted walk reaches last.
        val delays = HashMap<String, Float>()
        val files = try {
            Files.walk(dir).use { paths ->
                paths.filter {
                    // The suffix is compared after lowercasing, so "Wave.Animation.JSON" is also
                    // read.
                    Files.isRegularFile(it) && it.fileName.toString().lowercase().endsWith(ANIMATION_SUFFIX)
                }.filter { path ->
                    dir.relativize(path).none { it.toString().startsWith(SKIPPED_PREFIX) }
                }.toList()
            }
        } catch (ex: Exception) {
            LOGGER.warn("Could not list the animations of emote bundle {}", dir, ex)
            // If listing fails the map is empty, and `clips` then gives every clip a delay of 0.
            return delays
        }
        for (file in files) {
            // A file that fails to parse, is not an object, or has no "animations" object is
            // skipped, and the remaining files are still read.
            val clips = try { JsonParser.parseString(file.readText()).takeIf { it.isJsonObject }
                ?.asJsonObject?.get("animations")?.takeIf { it.isJsonObject }?.asJsonObject
            } catch (ex: Exception) { LOGGER.warn("Could not read {}", file, ex); null } ?: continue
            startDelays(clips, delays)
        }
        return delays
    }

    private fun startDelays(clips: JsonObject, into: MutableMap<String, Float>) {
        for ((name, clip) in clips.entrySet()) {
            val fields = clip.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            // Clips without "start_delay" get no entry, so `clips` falls back to 0 for them.
            val value = fields.get("start_delay") ?: continue
            val primitive = value.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
            // A delay that is present but not a plain number is kept as NaN.
            into[name] = when {
                primitive == null -> Float.NaN
                // Negative values clamp to 0, so "-0.5" becomes 0; NaN passes through the clamp
                // because comparing NaN with 0 is false.
                primitive.isNumber -> primitive.asFloat
                primitive.isString -> primitive.asString.trim().toFloatOrNull() ?: Float.NaN
                else -> Float.NaN
            }.coerceAtLeast(0f)
        }
    }

    /** Every animation in a built-in animations file, each loaded as its own emote. */
    fun fromAnimations(json: String, id: (String) -> class_2960): Map<String, Emote> {
        val file = try {
            // Both a JSON syntax error and a top level that is not an object surface as
            // `RuntimeException`, so either one yields an empty map.
            JsonParser.parseString(json).asJsonObject
        } catch (ex: RuntimeException) {
            LOGGER.error("Could not read built-in emote animations", ex)
            return emptyMap()
        }
        val animations = file.get("animations")?.takeIf { it.isJsonObject }?.asJsonObject ?: return emptyMap()

        // A linked map, so the result keeps the order of the animations in the file.
        val out = LinkedHashMap<String, Emote>()
        for ((name, fields) in animations.entrySet()) {
            if (!fields.isJsonObject) continue
            // Each animation is split into its own file under the original format version.
            val split = JsonObject().apply {
                // The format version is copied only when the source file has one.
                file.get("format_version")?.let { add("format_version", it) }
                add("animations", JsonObject().apply { add(name, fields) })
            }
            // For example, "animation.player.wave" becomes the stem "wave", which becomes both the
            // zip entry name and part of the emote name.
            val stem = stem(name)
            val zip = zipOf("$stem$ANIMATION_SUFFIX", split.toString().toByteArray())

            val delays = HashMap<String, Float>()
            // Delays come only from this split animation, so each built-in emote sees just its own
            // clip.
            startDelays(split.getAsJsonObject("animations"), delays)
            // Built-ins have no hash, so their identity always comes from the SHA-256 of the
            // generated zip.
            val emote = load(
                id = id(name),
                label = name,
                name = "emotes/builtin/$stem",
                bytes = zip,
                identity = identity(null, zip),
                manifest = null,
                propsTexture = null,
                delays = delays,
            )
            // Animations that fail to load are left out of the result rather than stored as null.
            if (emote != null) out[name] = emote
        }
        return out
    }

    private fun load(
        id: class_2960,
        label: String,
        name: String,
        bytes: ByteArray,
        identity: Long,
        manifest: JsonObject?,
        propsTexture: class_2960?,
        delays: Map<String, Float>,
    ): Emote? {
        // Returns null without logging when the natives are missing, so callers cannot tell this
        // case from a parse failure.
        if (!PlusRendererNatives.available) return null

        val cosmetic = try {
            // `LinkageError` is caught separately because a missing or mismatched native library
            // raises an `Error`, not a `RuntimeException`.
            CosmeticAsset.parse(bytes, 0, identity, CAPABILITIES)
        } catch (ex: RuntimeException) {
            LOGGER.error("plusrenderer could not parse emote {}", label, ex)
            return null
        } catch (ex: LinkageError) {
            LOGGER.error("plusrenderer is not available to parse emote {}", label, ex)
            return null
        }

        try {
            // A parsed but unloaded asset is rejected, with its status and issues JSON logged.
            if (!cosmetic.loaded()) {
                LOGGER.warn("Emote {} did not load (status {}): {}", label, cosmetic.status(), cosmetic.issuesJson())
                return null
            }
            val meta = JsonParser.parseString(cosmetic.metaJson()).asJsonObject
            val kind = meta.get("kind")?.takeIf { it.isJsonPrimitive }?.asString
            // The kind must be exactly "emote"; a missing kind also rejects the bundle and logs as
            // null.
            if (kind != KIND_EMOTE) {
                LOGGER.warn("Emote {} is a {} bundle", label, kind)
                return null
            }
            val rules = meta.get("rules")?.takeIf { it.isJsonObject }?.asJsonObject
            // Reads the same way as `rule(rules, "allow_vanilla_pose", false)`.
            val vanillaPose = rules?.get("allow_vanilla_pose")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false
            val walking = rule(rules, "allow_walking", false)

            val clips = clips(meta, delays)
            // The manifest is used when the compiled metadata has no requirement or fallback.
            val requirement = EmoteRequirement.of(string(meta, "requirement") ?: manifest?.let { string(it, "requirement") })
            val fallbackName = string(meta, "fallback") ?: manifest?.let { string(it, "fallback") }
            // The value is -1 when no fallback is named or no clip has that name.
            val named = fallbackName?.let { name -> clips.indexOfFirst { it.name == name } } ?: -1
            // The first clip that is not the fallback drives the gesture.
            val index = clips.indices.firstOrNull { it != named } ?: 0
            // With clips [a, b] and fallback "a", `named` is 0, `index` is 1 and `fallback` is 0.
            // With only [a] and fallback "a", `index` is 0 and `fallback` is -1. With no clips,
            // `index` is 0 and `driver` is null.
            val driver = clips.getOrNull(index)
            val fallback = if (named >= 0 && named != index) named else -1
            val scene = EmoteScene(cosmetic, meta, label, name)
            // Built-ins pass a null texture id, so they never get a props texture even when the
            // scene has props.
            val props = if (scene.props != null && propsTexture != null) props(cosmetic, propsTexture, label) else null

            val roles = roles(meta, clips)
            // An emote loops when its driver clip has a loop mode other than "once"; a missing
            // loop mode means it plays once.
            return Emote(
                id,
                scene,
                vanillaPose,
                driver?.length ?: 0f,
                roles,
                driver?.loop != null && driver.loop != LOOP_ONCE,
                requirement,
                fallback,
                props,
                walking,
                index,
                rule(rules, "allow_sprinting", false),
                rule(rules, "allow_crouching", false),
                rule(rules, "allow_falling", true),
                rule(rules, "allow_elytra_flying", false),
                rule(rules, "allow_swimming", false),
                driver?.delay ?: 0f,
                // Whether the metadata carries any controllers.
                (meta.get("controllers")?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0) > 0,
            )
        } catch (ex: RuntimeException) {
            LOGGER.error("Could not set up emote {}", label, ex)
            return null
        } catch (ex: LinkageError) {
            LOGGER.error("plusrenderer is not available to play emote {}", label, ex)
            return null
        } finally {
            // Runs on every path, including the successful return, so the asset is closed before
            // `load` returns in every case.
            cosmetic.close()
        }
    }

    /** The clips listed in the compiled metadata, with their start delays attached. */
    private fun clips(meta: JsonObject, delays: Map<String, Float>): List<Clip> =
        meta.get("clips")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
            val clip = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // Clips without a string name are dropped entirely, so roles and the fallback cannot
            // refer to them.
            val clipName = string(clip, "name") ?: return@mapNotNull null
            Clip(
                name = clipName,
                length = clip.get("length")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat ?: 0f,
                loop = string(clip, "loop"),
                delay = delays[clipName] ?: 0f,
            )
        } ?: emptyList()

    /**
     * A key that is missing or not a boolean gives the default, and so does a missing rules
     * object.
     */
    private fun rule(rules: JsonObject?, key: String, default: Boolean): Boolean =
        rules?.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: default

    /**
     * Only string primitives count; a number or boolean under the key gives null.
     */
    private fun string(json: JsonObject, key: String): String? =
        json.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /** The bundle's manifest, if it exists and holds a JSON object. */
    private fun manifest(dir: Path): JsonObject? {
        val path = dir.resolve(MANIFEST)
        // A missing manifest is normal and is not logged.
        if (!Files.isRegularFile(path)) return null
        return try {
            JsonParser.parseString(path.readText()).takeIf { it.isJsonObject }?.asJsonObject
        } catch (ex: Exception) {
            LOGGER.warn("Could not read the manifest of emote bundle {}", dir, ex)
            null
        }
    }

    /** Uploads the first texture of the emote as its props texture. */
    private fun props(cosmetic: CosmeticAsset, id: class_2960, label: String): class_2960? {
        if (cosmetic.textureCount() == 0) {
            LOGGER.warn("Emote {} has props but no texture", label)
            return null
        }
        return try {
            // `textureInfo` fills this array and returns the RGBA buffer size; entries 0 and 1 are
            // passed on as width and height.
            val info = IntArray(3)
            val rgba = ByteArray(cosmetic.textureInfo(0, info))
            cosmetic.resolveTexture(0, -1, null, null, null, rgba)
            // Width and height are raised to at least 1 before registration.
            RemoteTextures.registerPixels(id, info[0].coerceAtLeast(1), info[1].coerceAtLeast(1), rgba)
        } catch (ex: RuntimeException) {
            LOGGER.error("Could not upload the props texture of emote {}", label, ex)
            null
        }
    }

    /** The roles listed in the compiled metadata, in order; a role without an id is dropped. */
    private fun roles(meta: JsonObject, clips: List<Clip>): List<EmoteMark> =
        meta.get("roles")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
            val fields = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // A numeric id is accepted too, because `asString` converts a number primitive to its
            // text.
            val slot = fields.get("id")?.takeIf { it.isJsonPrimitive }?.asString ?: return@mapNotNull null
            val offset = fields.get("offset")?.takeIf { it.isJsonArray }?.asJsonArray
            // A yaw given as a non-numeric string throws here, which `load` catches, so the whole
            // emote fails to load.
            val yaw = fields.get("yaw")?.takeIf { it.isJsonPrimitive }?.asFloat ?: 0f
            // The role's animation is matched to a clip by name.
            val named = string(fields, "animation")?.let { animation -> clips.firstOrNull { it.name == animation } }
            EmoteMark(
                slot,
                axis(offset, 0),
                axis(offset, 1),
                axis(offset, 2),
                yaw,
                named?.length ?: 0f,
                named?.let { it.loop != null && it.loop != LOOP_ONCE },
                named?.delay ?: 0f,
            )
        } ?: emptyList()

    /** The part of a name after its last dot, lowercased and kept to letters, digits and underscores. */
    private fun stem(name: String): String =
        name.substringAfterLast('.').lowercase().filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "emote" }

    /** A zip holding a single file. */
    private fun zipOf(name: String, bytes: ByteArray): ByteArray {
        // The whole zip is built in memory; closing the stream in `use` writes the zip's central
        // directory before the bytes are taken.
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry(name))
            it.write(bytes)
            it.closeEntry()
        }
        return out.toByteArray()
    }

    /** Zips the bundle's regular files in name order, leaving out entries under a skipped prefix. */
    private fun zip(dir: Path): ByteArray {
        // Paths are made relative with '/' separators, and the skipped prefix is tested on every
        // path segment, so a file inside a "._x" folder is also left out.
        val files = Files.walk(dir).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .map { dir.relativize(it).toString().replace('\\', '/') to it }
                .filter { entry -> entry.first.split('/').none { it.startsWith(SKIPPED_PREFIX) } }
                .toList()
        }.sortedBy { it.first }
        // Sorting by entry path makes the entry order independent of the filesystem's walk order.
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((entry, file) in files) {
                zip.putNextEntry(ZipEntry(entry))
                // Copies the file's bytes into the entry opened just before; the entry is closed
                // before the next one opens.
                Files.copy(file, zip)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * The first 16 hex digits of a well-formed hash; otherwise the first 8 bytes of the SHA-256 of the
     * bytes.
     */
    private fun identity(hash: String?, bytes: ByteArray): Long = if (hash != null && hash.length == HASH_HEX && HEX.matches(hash)) {
        // Parsed unsigned, then reinterpreted as signed, so a hash starting with
        // "ffffffffffffffff" gives -1.
        hash.substring(0, IDENTITY_HEX).toULong(16).toLong()
    } else {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Folds the first eight digest bytes big-endian into a Long; masking with 0xff stops sign
        // extension, so byte -1 adds 255.
        digest.take(8).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xffL) }
    }

    /** One component of a three-element offset; anything else reads as 0. */
    private fun axis(offset: JsonArray?, index: Int): Float =
        offset?.takeIf { it.size() == 3 }?.get(index)?.takeIf { it.isJsonPrimitive }?.asFloat ?: 0f

    /**
     * `delay` is 0 when the clip had no start delay, and may be NaN when the delay could not be
     * read as a number.
     */
    private class Clip(val name: String, val length: Float, val loop: String?, val delay: Float)
}
