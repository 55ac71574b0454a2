/*
 * Turns a pet cosmetic's bundle folder into a PetAsset and keeps the installed ones by cosmetic
 * id. parse walks the folder and may keep only one colour-skin body texture. It zips the files,
 * adding an empty pet.json when needed, and hands the bytes to the native plusrenderer parser.
 * buildAsset then checks the metadata and copies out the base texture, glow layer, frame count,
 * interactions and shared roles. install uploads and records an asset and retires the one it
 * replaces; releaseRetired, trim and clear close assets once nothing holds them. Every change to
 * the installed set bumps version, so callers can notice it.
 */
package org.melmevik.polyplus.client.pets

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.polyplus.client.cosmetics.CosmeticRevision
import org.melmevik.polyplus.client.cosmetics.RetiredTextures
import org.melmevik.polyplus.client.cosmetics.assets.detectVerticalTextureFrameCount
import org.melmevik.polyplus.client.cosmetics.colors.CosmeticPalettes
import org.melmevik.polyplus.client.utils.PlusRendererNatives
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Parsed pet cosmetics by id.
 */
object PetAssets {
    /** Logger for pet asset loading. */
    private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/pets")

    /** Parsed pets keyed by cosmetic id. */
    private val byId = ConcurrentHashMap<Int, PetAsset>()

    /** Assets replaced while pets may still hold them. */
    private val retired = RetiredTextures<PetAsset>()

    /** Source of fresh scene tokens. */
    private val scenes = AtomicInteger()
    /** Bumped whenever an asset is installed or evicted. */
    private val revisionCount = AtomicInteger()

    /** Capabilities passed to plusrenderer when parsing a pet. */
    private val CAPABILITIES = arrayOf(
        "nameplate",
        "nameplate_materials",
        "nameplate_flags",
        "nameplate_particles",
        "nameplate_paths",
        "nameplate_letters",
        "nameplate_owned_text",
        "nameplate_reactions",
        "nameplate_one_shots",
        "nameplate_schedules",
        "nameplate_palette_animation",
        "nameplate_masks",
        "nameplate_body_art",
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
        "pets",
        "roles",
        "events"
    )

    /** Expected value of `meta.kind`; everything else is not a pet. */
    private const val KIND_PET = "pet"

    /** Path segments starting with this are left out of the bundle. */
    private const val SKIPPED_PREFIX = "._"

    /** Prefix of content hashes whose hex digits give the identity directly. */
    private const val CONTENT_PREFIX = "sha256:"

    /** Hex digits read from a content hash: one unsigned `Long`. */
    private const val IDENTITY_HEX = 16

    /** Leash radius when a pet declares none. */
    private const val DEFAULT_LEASH_RADIUS = 3f

    /** Smallest allowed pet scale. */
    private const val MIN_SCALE = 0.01f

    /** Largest allowed pet scale. */
    private const val MAX_SCALE = 8f

    /** Bundle manifest; read for interactions. */
    private const val MANIFEST = "manifest.json"

    /** Pet settings file; added empty when a bundle has neither it nor a manifest. */
    private const val LEGACY_PET = "pet.json"

    /** Suffix of glow layer textures. */
    private const val GLOW_SUFFIX = "_glow.png"
    /**
     * Removed from a glow file's stem so it can be compared with body stems: "body_blue_glow"
     * becomes "body_blue".
     */
    private const val GLOW_STEM = "_glow"
    /**
     * While false, glowLayer copies colour channels unchanged; if true, each channel would be
     * multiplied by the pixel's alpha.
     */
    private const val PREMULTIPLIED_GLOW = false

    /**
     * Matched against lowercased paths, so ".PNG" files count as textures too.
     */
    private const val PNG_SUFFIX = ".png"
    /**
     * Runs of anything but lowercase letters and digits; it is only applied after lowercasing, so
     * upper-case letters never reach it.
     */
    private val NOT_WORD = Regex("[^a-z0-9]+")

    /** Empty pet.json body. */
    private val BARE_PET = "{}".toByteArray(Charsets.UTF_8)

    /**
     * Role ids in interaction arrays and `meta.roles`; "a" maps to role index 0 and the first
     * PetRoles flag.
     */
    private const val ROLE_A = "a"
    /**
     * Role "b" maps to role index 1 and the second PetRoles flag.
     */
    private const val ROLE_B = "b"
    /**
     * A clip whose `loop` is exactly this string sets repeatClip; any other value, or none, does
     * not.
     */
    private const val LOOP_REPEAT = "repeat"
    /**
     * Only files ending in this, case-insensitively, are scanned for start delays.
     */
    private const val JSON_SUFFIX = ".json"

    /** Bumped whenever the installed assets change. */
    internal val version: Int
        get() = revisionCount.get()

    /** The asset for this cosmetic id, once its texture has been parsed. */
    internal fun get(id: Int): PetAsset? = byId[id]

    /** Whether this cosmetic id already has installed pet data. */
    fun has(id: Int): Boolean = byId.containsKey(id)

    /** The installed asset for [asset]'s id, or [asset] itself. */
    internal fun current(asset: PetAsset): PetAsset = byId[asset.id] ?: asset

    /** Versioned cache key prefix for textures that depend on asset bytes. */
    internal fun texturePrefix(id: Int, revision: CosmeticRevision): String =
        "pets/$id/${revision.tag}"

    /** Versioned prefix for one scene's visual effects. */
    internal fun effectPrefix(id: Int, revision: CosmeticRevision, scene: Int): String =
        "${texturePrefix(id, revision)}/scene_$scene"

    /** Fresh scene token for a pet's visual effects. */
    internal fun nextScene(): Int = scenes.incrementAndGet()

    /** Cosmetic ids with usable pet data installed. */
    internal fun ids(): Set<Int> = byId.keys

    /**
     * Parse a pet revision from the bundle files in [dir]. Returns null when
     * the bundle cannot be read or is not a usable pet.
     */
    internal fun parse(
        id: Int,
        revision: CosmeticRevision,
        dir: Path,
        variants: List<String> = emptyList(),
        variantKey: String? = null
    ): PetAsset? {
        // Without the native renderer there is nothing to parse with.
        if (!PlusRendererNatives.available) return null
        // These vals are assigned inside the try; the catch returns, so they are definitely set by
        // the time they are used below.
        val files: List<Pair<String, Path>>
        val skin: ColourSkin?
        val bytes: ByteArray
        try {
            files = bundleFiles(dir)
            // The skin is chosen before zipping so that its dropped sibling bodies never reach the
            // native parser.
            skin = colourSkin(files, variants)
            // When no skin applies, nothing is dropped and every bundle file is zipped.
            bytes = zip(files, skin?.dropped ?: emptySet())
        } catch (ex: Exception) {
            // I/O failures while walking, reading or zipping end up here, so a broken folder
            // yields null instead of throwing.
            LOGGER.error("Could not read pet cosmetic {} from {}", id, dir, ex)
            return null
        }
        val cosmetic: CosmeticAsset
        try {
            // The identity is computed inside this try, so a malformed `sha256:` content string
            // throws a RuntimeException and is logged as a parse failure.
            cosmetic = CosmeticAsset.parse(bytes, 0, identity(revision, bytes), CAPABILITIES)
        } catch (ex: RuntimeException) {
            LOGGER.error("plusrenderer could not parse pet cosmetic {}", id, ex)
            return null
        } catch (ex: LinkageError) {
            LOGGER.error("plusrenderer is not available to parse pet cosmetic {}", id, ex)
            return null
        }
        // The native cosmetic is owned here until a PetAsset takes it; kept records whether that
        // hand-off happened.
        var kept = false
        try {
            // kept is set inside also, before finally runs, so a non-null asset keeps its cosmetic
            // open, while a null result or an exception closes it.
            return buildAsset(id, revision, dir, files, skin, cosmetic, variantKey).also { built -> kept = built != null }
        } catch (ex: RuntimeException) {
            LOGGER.error("Could not read pet cosmetic {}", id, ex)
            return null
        } finally {
            if (!kept) cosmetic.close()
        }
    }

    /**
     * Check the parsed cosmetic is a usable pet and build its asset, copying
     * the base texture into memory.
     */
    private fun buildAsset(
        id: Int,
        revision: CosmeticRevision,
        dir: Path,
        files: List<Pair<String, Path>>,
        skin: ColourSkin?,
        cosmetic: CosmeticAsset,
        variantKey: String?
    ): PetAsset? {
        // A parse can return an object that did not load; its status and issues JSON are logged to
        // explain why.
        if (!cosmetic.loaded()) {
            LOGGER.warn("Pet cosmetic {} did not load (status {}): {}", id, cosmetic.status(), cosmetic.issuesJson())
            return null
        }
        // meta is the parser's own view of the bundle, used from here on instead of the raw files
        // for kind, pet, palette, roles and clips.
        val meta = JsonParser.parseString(cosmetic.metaJson()).asJsonObject
        if (text(meta, "kind") != KIND_PET) {
            LOGGER.warn("Cosmetic {} is listed as a pet but its bundle is a {}", id, text(meta, "kind"))
            return null
        }
        // The pet block must be a JSON object; a missing block or one of any other type rejects
        // the bundle.
        val pet = meta["pet"]?.takeIf { it.isJsonObject }?.asJsonObject ?: run {
            LOGGER.warn("Pet cosmetic {} has no pet settings", id)
            return null
        }
        // The archetype string must map to a PetArchetype; an absent archetype passes null to
        // fromName and is rejected the same way when it yields null.
        val archetype = PetArchetype.fromName(text(pet, "archetype")) ?: run {
            LOGGER.warn("Pet cosmetic {} has an unknown archetype {}", id, text(pet, "archetype"))
            return null
        }
        // Texture 0 is read below, so a bundle with no textures cannot be used.
        if (cosmetic.textureCount() == 0) {
            LOGGER.warn("Pet cosmetic {} has no texture", id)
            return null
        }

        // info holds width, height and whether the texture is indexed.
        val info = IntArray(3)
        // textureInfo fills info and returns the byte size of texture 0, which sizes the rgba
        // buffer that resolveTexture fills further down.
        val bytes = cosmetic.textureInfo(0, info)
        val width = info[0]
        val height = info[1]
        val rgba = ByteArray(bytes)
        // The frame count comes from the geometry's declared texture size against this texture's
        // real size, not from metadata.
        val frames = stripFrames(dir, width, height)

        val palette = meta["palette"]?.takeIf { it.isJsonObject }?.asJsonObject
        // Colorway names are kept only to find the designed one's index; the asset stores their
        // count.
        val colorways = palette?.let { strings(it, "colorways") } ?: emptyList()
        val slots = palette?.get("slots")?.takeIf { it.isJsonArray }?.asJsonArray?.map {
            // A slot that is not an object, or has no string id, still takes its place as "" so
            // that slot indices stay aligned with the palette.
            it.takeIf { e -> e.isJsonObject }?.asJsonObject?.let { slot -> text(slot, "id") } ?: ""
        } ?: emptyList()
        val indexed = info[2] != 0
        // Copy the base texture into rgba.
        cosmetic.resolveTexture(0, -1, null, null, IntArray(2), rgba)
        return PetAsset(
            id = id,
            revision = revision,
            cosmetic = cosmetic,
            archetype = archetype,
            leashRadius = number(pet, "leash_radius", DEFAULT_LEASH_RADIUS),
            scale = scaleOf(id, pet),
            anchor = text(pet, "anchor"),
            frames = frames,
            isAnimated = frames > 1 || count(meta, "animations") > 0 ||
                count(meta, "controllers") > 0,
            width = width,
            height = height,
            pixels = rgba,
            interactions = interactions(pet, dir),
            sharedRoles = sharedRoles(meta, files),
            meta = meta,
            paletteSlots = slots,
            colorways = colorways.size,
            colorway = colorways.indexOf(CosmeticPalettes.designedColorway(id, dir, variantKey)),
            // Only an indexed texture with declared slots can be recoloured.
            paintable = indexed && slots.isNotEmpty(),
            glowPixels = glowLayer(files, width, height, skin)
        )
    }

    /**
     * Upload a parsed pet and record it. The asset it replaces is retired
     * once the new one is installed.
     */
    internal fun install(asset: PetAsset): Boolean {
        // The upload comes first, so a failed upload leaves byId and the previous asset untouched.
        try {
            asset.upload()
        } catch (ex: RuntimeException) {
            LOGGER.error("Could not upload the texture of pet cosmetic {}", asset.id, ex)
            // The failed asset is closed here because nothing else will ever hold it.
            asset.close()
            return false
        }
        // put returns the replaced asset, if any, in one step on the concurrent map.
        val previous = byId.put(asset.id, asset)
        revisionCount.incrementAndGet()
        // The identity check stops a reinstall of the same instance from retiring the asset that
        // is now installed.
        if (previous != null && previous !== asset) {
            PetManager.forgetAsset(previous)
            // The replaced asset is retired rather than closed, because live pets may still draw
            // with it; releaseRetired closes it later.
            retired.retire(listOf(previous))
        }
        return true
    }

    /** Close retired assets that neither the installed set nor any pet still holds. */
    internal fun releaseRetired() {
        // Skips scanning pets when nothing is waiting to be closed.
        if (retired.isEmpty) return
        // Both the pet's own asset and its painted asset count as held, so neither is closed while
        // still in use.
        val held = HashSet<PetAsset>()
        for (pet in PetManager.pets()) {
            pet.asset?.let { held.add(it) }
            pet.painted.asset?.let { held.add(it) }
        }
        // byId.values is copied into a HashSet so that sweep sees one fixed snapshot of the
        // installed assets.
        retired.sweep(HashSet(byId.values), held) { it.close() }
    }

    /** Remove and close every parsed pet, including retired ones. */
    internal fun clear() {
        // The keys are copied first so that entries can be removed during the loop.
        for (id in byId.keys.toList()) {
            // Assets still installed are closed at once through retire, with no deferral.
            byId.remove(id)?.let(::retire)
        }
        revisionCount.incrementAndGet()
        // Empty installed and held sets mean no retired asset counts as in use.
        retired.sweep(emptySet(), emptySet()) { it.close() }
    }

    /**
     * Drop pets that are neither in [keep] nor equipped. Returns whether any
     * were dropped.
     */
    internal fun trim(keep: Set<Int>): Boolean {
        // Equipped cosmetic ids are read once, before any eviction.
        val active = PetManager.cosmeticIds()
        var evicted = false
        for (id in byId.keys.toList()) {
            if (id !in keep && id !in active) {
                // remove returns null if another thread removed the id first; retire then runs
                // only for the asset actually removed here.
                byId.remove(id)?.let(::retire)
                evicted = true
            }
        }
        // version changes only when something was dropped, so an idle trim does not look like a
        // change.
        if (evicted) revisionCount.incrementAndGet()
        return evicted
    }

    /** Let go of a dropped asset's renderer-side resources. */
    private fun retire(asset: PetAsset) {
        // Unlike install, this closes the asset right away rather than queueing it in retired.
        PetManager.forgetAsset(asset)
        asset.close()
    }

    /**
     * The regular files under [dir] with their relative paths, using `/`,
     * skipping any path with a segment starting with [SKIPPED_PREFIX].
     * Sorted by relative path.
     */
    private fun bundleFiles(dir: Path): List<Pair<String, Path>> {
        // Walking is recursive; backslashes are turned into `/` so relative names match MANIFEST,
        // LEGACY_PET and zip entry names on any OS.
        val list = Files.walk(dir).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .map { dir.relativize(it).toString().replace('\\', '/') to it }
                .filter { (rel, _) -> rel.split('/').none { it.startsWith(SKIPPED_PREFIX) } }
                .toList()
        }
        // Sorting makes zip entry order, skin matching and every "first file" choice
        // deterministic, which also keeps the SHA-256 identity stable for identical folders.
        return list.sortedBy { it.first }
    }

    /**
     * The body texture picked for [variants] by the same matcher [parse] uses,
     * or null when no colour skin applies.
     */
    internal fun skinFile(dir: Path, variants: List<String>): Path? {
        // This repeats parse's file listing and skin choice, so the answer matches what parse
        // would bundle.
        val files = bundleFiles(dir)
        val skin = colourSkin(files, variants) ?: return null
        // The kept body is the first file, in sorted order, whose stem equals skin.stem and which
        // is not dropped.
        return files.firstOrNull { (rel, _) -> rel !in skin.dropped && pngStem(rel) == skin.stem }?.second
    }

    /**
     * [stem] is the body that is kept and [dropped] are the sibling bodies
     * left out of the bundle.
     */
    private class ColourSkin(val stem: String, val dropped: Set<String>)

    /**
     * The body texture matching one of [variants] by a `_token` suffix, with
     * the other bodies of its family to drop. Only bundles without a manifest
     * and with at least two body textures are considered.
     */
    private fun colourSkin(files: List<Pair<String, Path>>, variants: List<String>): ColourSkin? {
        /**
         * With no variants there is nothing to match, and every texture is kept.
         */
        if (variants.isEmpty()) return null
        // A bundle with a manifest keeps all its textures.
        if (files.any { (rel, _) -> rel == MANIFEST }) return null
        /**
         * Glow layers are excluded; only plain body textures are candidates. The stored paths keep
         * their original case.
         */
        val skins = files.map { it.first }
            .filter { rel -> val lower = rel.lowercase(Locale.ROOT); lower.endsWith(PNG_SUFFIX) && !lower.endsWith(GLOW_SUFFIX) }
        /**
         * One body alone cannot be a choice between skins.
         */
        if (skins.size < 2) return null
        /**
         * Tokens are tried in priority order; the first token that matches a body with siblings
         * wins, even if later tokens would also match.
         */
        for (token in variantTokens(variants)) {
            for (rel in skins) {
                val stem = pngStem(rel)
                // For example, variants ["Red"] give token "red", and body_red.png has stem
                // "body_red", which ends with "_red".
                if (!stem.endsWith("_$token")) continue
                // The family is the stem without the token; its other bodies are dropped.
                val family = stem.removeSuffix(token)
                // dropped holds relative paths, not stems; zip and skinFile compare against those
                // paths directly.
                val dropped = skins.filterTo(HashSet()) { it != rel && pngStem(it).startsWith(family) }
                // A body with no siblings is not a colour skin.
                if (dropped.isNotEmpty()) return ColourSkin(stem, dropped)
            }
        }
        return null
    }

    /**
     * Normalized variant names: each name whole first, then the `_`-separated
     * words of each name, last word first. Empty tokens are removed.
     */
    private fun variantTokens(variants: List<String>): List<String> {
        // A LinkedHashSet keeps first-insertion order and removes repeats between whole names and
        // words.
        val tokens = LinkedHashSet<String>()
        for (variant in variants) tokens.add(normalized(variant))
        // For example, ["Dark Red"] gives "dark_red", then "red", then "dark", so the most
        // specific and last word are tried first.
        for (variant in variants) tokens.addAll(normalized(variant).split('_').asReversed())
        // A name made only of symbols normalizes to "", which would otherwise match every stem
        // ending in "_".
        tokens.remove("")
        return tokens.toList()
    }

    /** Lowercase, collapse everything non-alphanumeric to `_` and trim `_` from the edges. */
    private fun normalized(text: String): String = text.lowercase(Locale.ROOT).replace(NOT_WORD, "_").trim('_')

    /** The lowercase stem of a relative png path, without folders or the `.png`. */
    private fun pngStem(name: String): String =
        name.substringAfterLast('/').lowercase(Locale.ROOT).removeSuffix(PNG_SUFFIX)

    /**
     * Zip [files] with their relative paths as entry names, leaving out
     * [dropped]. A bundle with neither `manifest.json` nor `pet.json` gets an
     * empty `pet.json`.
     */
    private fun zip(files: List<Pair<String, Path>>, dropped: Set<String>): ByteArray {
        // Decided on all files, before any are dropped; a bundle holding either file gets no added
        // pet.json.
        val bare = files.none { (rel, _) -> rel == MANIFEST || rel == LEGACY_PET }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((rel, file) in files) {
                // Dropped sibling bodies are left out of the zip entirely.
                if (rel in dropped) continue
                zip.putNextEntry(ZipEntry(rel))
                // Each file is streamed straight into the current entry without being loaded
                // whole.
                Files.copy(file, zip)
                zip.closeEntry()
            }
            if (bare) {
                zip.putNextEntry(ZipEntry(LEGACY_PET))
                zip.write(BARE_PET)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * RGBA bytes of the bundle's glow layer, preferring the one for the chosen
     * skin. Null when there is none or its size differs from the texture.
     */
    private fun glowLayer(
        files: List<Pair<String, Path>>,
        width: Int,
        height: Int,
        skin: ColourSkin?
    ): ByteArray? {
        // Stems of the dropped bodies, such as "body_blue", are used to hide their glow layers
        // such as body_blue_glow.png.
        val derived = skin?.dropped.orEmpty().mapTo(HashSet(), ::pngStem)
        // Glow files are matched case-insensitively, and the dropped-stem test is done on
        // lowercase stems.
        val layers = files.filter { (rel, _) ->
            rel.lowercase(Locale.ROOT).endsWith(GLOW_SUFFIX) &&
                pngStem(rel).removeSuffix(GLOW_STEM) !in derived
        }
        // With skin "body_red" the preferred file name is "body_red_glow.png"; with no skin, own
        // is null and nothing equals it.
        val own = skin?.let { it.stem + GLOW_SUFFIX }
        // Falls back to the first remaining glow layer in sorted order when the skin has none of
        // its own.
        val file = layers.firstOrNull { it.first.substringAfterLast('/').lowercase(Locale.ROOT) == own }
            ?: layers.firstOrNull()
            ?: return null
        // An unreadable glow layer is skipped rather than failing the pet.
        val image = try {
            // ImageIO.read can also return null for a format it does not recognise; the elvis
            // below treats that like a failure.
            ImageIO.read(file.second.toFile())
        } catch (ex: Exception) {
            LOGGER.warn("Could not read the glow layer {}", file.second, ex)
            null
        } ?: return null
        // The glow is laid over the base texture pixel for pixel, so it must have exactly the
        // texture's size.
        if (image.width != width || image.height != height) {
            LOGGER.warn("Ignoring the glow layer {}: it is {}x{}, not {}x{}", file.second, image.width, image.height, width, height)
            return null
        }
        val rgba = ByteArray(width * height * 4)
        for (y in 0 until height) {
            for (x in 0 until width) {
                // getRGB gives packed ARGB in the default sRGB model whatever the file's own
                // format, so one unpacking path covers every image type.
                val argb = image.getRGB(x, y)
                // ushr keeps alpha in 0..255; a plain shr would turn an opaque pixel's alpha
                // negative.
                val alpha = argb ushr 24
                val o = (y * width + x) * 4
                // With scale 255 each channel is c*255/255 = c, so 0x80FF4020 gives 255, 64, 32,
                // 128; premultiplied it would give 128, 32, 16, 128.
                val scale = if (PREMULTIPLIED_GLOW) alpha else 255
                rgba[o] = ((argb shr 16 and 0xff) * scale / 255).toByte()
                rgba[o + 1] = ((argb shr 8 and 0xff) * scale / 255).toByte()
                rgba[o + 2] = ((argb and 0xff) * scale / 255).toByte()
                rgba[o + 3] = alpha.toByte()
            }
        }
        return rgba
    }

    /**
     * The native identity of a revision's bundle: the first 16 hex digits of
     * a `sha256:` content hash, or else the first 8 bytes of the SHA-256 of
     * [bytes].
     */
    internal fun identity(revision: CosmeticRevision, bytes: ByteArray): Long {
        // A `sha256:` content string is read directly: the 16 hex digits after the prefix become
        // one unsigned 64-bit value.
        if (revision.content.startsWith(CONTENT_PREFIX)) {
            val start = CONTENT_PREFIX.length
            // parseUnsignedLong accepts values above Long.MAX_VALUE, which come back as negative
            // Longs with the same bits.
            return java.lang.Long.parseUnsignedLong(
                revision.content.substring(start, start + IDENTITY_HEX),
                16
            )
        }
        // Otherwise the identity is hashed from the zipped bytes, so a change in the bundle
        // contents gives a new identity.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        var value = 0L
        // The first 8 digest bytes are packed big-endian; masking with 0xFF stops a negative byte
        // from sign-extending into the higher bits.
        for (i in 0 until 8) value = value shl 8 or (digest[i].toLong() and 0xFF)
        return value
    }

    /**
     * The roles a pet takes in each interaction, from the pet settings or else
     * the manifest. An empty array in the manifest opts the pet out of that
     * interaction unless roles were already declared.
     */
    private fun interactions(pet: JsonObject, dir: Path): Map<PetInteraction, PetRoles> {
        // The manifest is read from disk, not from the parsed meta, so a missing or unreadable
        // manifest just yields null.
        val manifest = dir.resolve(MANIFEST)
        val written = readJson(manifest)?.get("interactions")?.takeIf { it.isJsonObject }?.asJsonObject
        // Interactions in the pet settings replace the manifest's declarations entirely; the
        // manifest is used only when the pet has none.
        val declared = pet["interactions"]?.takeIf { it.isJsonObject }?.asJsonObject ?: written
        val out = HashMap<PetInteraction, PetRoles>()
        // First pass: interactions whose arrays name role a or b are recorded.
        declared?.let { roles(it, out, optOuts = false) }
        // Manifest opt-outs only fill interactions that have no roles yet.
        written?.let { roles(it, out, optOuts = true) }
        // Interaction keys that PetInteraction does not know are absent from the result.
        return out
    }

    /**
     * In the normal pass, ["a", "x"] records PetRoles(true, false), and an array naming neither
     * role records nothing. In the opt-out pass, only empty arrays count, and only where nothing
     * is recorded yet.
     */
    private fun roles(declared: JsonObject, out: MutableMap<PetInteraction, PetRoles>, optOuts: Boolean) {
        for ((key, value) in declared.entrySet()) {
            val interaction = PetInteraction.fromKey(key) ?: continue
            // A non-array value is skipped in both passes, so it neither declares roles nor opts
            // out.
            if (!value.isJsonArray) continue
            val list = value.asJsonArray
            if (optOuts) {
                if (list.size() == 0) out.putIfAbsent(interaction, PetRoles(false, false))
                continue
            }
            val roles = list.mapNotNull {
                // Non-string elements are ignored rather than failing the whole list.
                if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else null
            }
            val a = roles.contains(ROLE_A)
            val b = roles.contains(ROLE_B)
            // The last entry for an interaction wins if an object repeats a key that maps to the
            // same PetInteraction.
            if (a || b) out[interaction] = PetRoles(a, b)
        }
    }

    /**
     * The shared interaction roles declared in `meta.roles`, with their
     * offset, yaw and their clip's length, looping and start delay.
     */
    private fun sharedRoles(meta: JsonObject, files: List<Pair<String, Path>>): List<PetSharedRole> {
        val roles = meta["roles"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        if (roles.size() == 0) return emptyList()
        // Start delays are read from the bundle files, not from `meta`.
        val starts = startDelays(files)
        val clips = HashMap<String, JsonObject>()
        // Clips are indexed by name; a later clip with the same name replaces an earlier one.
        meta["clips"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { clip ->
            val object_ = clip.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            text(object_, "name")?.let { clips[it] = object_ }
        }
        val out = ArrayList<PetSharedRole>()
        // roleIndex is the position in the raw `meta.roles` array, skipped entries included, so it
        // still points at the right native role.
        for (index in 0 until roles.size()) {
            val object_ = roles[index].takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val interaction = text(object_, "interaction")?.let { PetInteraction.fromKey(it) } ?: continue
            // Only roles with id "a" or "b" are kept, as index 0 or 1; anything else is skipped.
            val role = when (text(object_, "id")) {
                ROLE_A -> 0
                ROLE_B -> 1
                else -> continue
            }
            // The offset is used only when it has exactly three elements; otherwise it is null and
            // every axis reads 0.
            val offset = object_["offset"]?.takeIf { it.isJsonArray }?.asJsonArray?.takeIf { it.size() == 3 }
            // A role whose animation names no known clip gets zero length, no repeat and no start
            // delay.
            val clip = text(object_, "animation")?.let(clips::get)
            out += PetSharedRole(
                index = index,
                interaction = interaction,
                role = role,
                offsetX = offset.axisOf(0),
                offsetY = offset.axisOf(1),
                offsetZ = offset.axisOf(2),
                yaw = number(object_, "yaw", 0f),
                seconds = clip?.let { number(it, "length", 0f) }?.toDouble() ?: 0.0,
                looping = clip?.let { text(it, "loop") } == LOOP_REPEAT,
                startDelay = clip?.let { text(it, "name") }?.let(starts::get) ?: 0.0
            )
        }
        return out
    }

    /**
     * Positive start delays keyed by animation name, from every JSON file in
     * the bundle. Non-finite and non-positive values are ignored.
     */
    internal fun startDelays(files: List<Pair<String, Path>>): Map<String, Double> {
        val out = HashMap<String, Double>()
        // Files are read in sorted path order, so a later file's delay for the same animation name
        // replaces an earlier one.
        for ((rel, file) in files) {
            if (!rel.lowercase(Locale.ROOT).endsWith(JSON_SUFFIX)) continue
            val root = readJson(file) ?: continue
            val animations = root["animations"]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            for ((name, value) in animations.entrySet()) {
                val clip = value.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val delayPrimitive = clip["start_delay"]?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: continue
                val delay = if (delayPrimitive.isNumber) {
                    delayPrimitive.asDouble
                } else if (delayPrimitive.isString) {
                    // String delays are trimmed first, so " 0.5 " gives 0.5; text that is not a
                    // number is ignored.
                    delayPrimitive.asString.trim().toDoubleOrNull()
                } else {
                    null
                }
                // abs(...).isFinite() rejects NaN and both infinities; zero and negative delays
                // are also dropped, so only real waits are stored.
                if (delay != null && kotlin.math.abs(delay).isFinite() && delay > 0.0) {
                    out[name] = delay
                }
            }
        }
        return out
    }

    /**
     * Returns null for a missing file, bad JSON or a non-object root, logging only the read and
     * parse failures.
     */
    private fun readJson(file: Path): JsonObject? {
        if (!Files.isRegularFile(file)) return null
        return try {
            Files.newBufferedReader(file).use { JsonParser.parseReader(it) }
                .takeIf { it.isJsonObject }?.asJsonObject
        } catch (ex: Exception) {
            LOGGER.warn("Could not read {}", file, ex)
            null
        }
    }

    /**
     * How many vertical frames the texture holds, judged from the texture size
     * declared by the first `.geo.json` in [dir]; 1 when there is none or it
     * cannot be read.
     */
    private fun stripFrames(dir: Path, width: Int, height: Int): Int {
        // This walk is separate from bundleFiles, so paths with a segment starting with "._" are
        // still considered here.
        val list = Files.walk(dir).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .map { dir.relativize(it).toString().replace('\\', '/') to it }
                .filter { (rel, _) ->
                    rel.endsWith(".geo.json") && !rel.endsWith("player.geo.json")
                }
                .toList()
        }
        // The alphabetically first geometry file is used when there are several.
        val geometry = list.minByOrNull { it.first }?.second ?: return 1
        // runCatching turns any read or shape error, such as a non-object root, into the default
        // single frame.
        val size = runCatching { geometrySize(geometry) }.getOrNull() ?: return 1
        // At least one frame is always reported, even if the detector returns 0 or less.
        return detectVerticalTextureFrameCount(size.first, size.second, width, height).coerceAtLeast(1)
    }

    /**
     * The texture size a geometry file declares, from `minecraft:geometry` or
     * a legacy `geometry.*` entry.
     */
    private fun geometrySize(file: Path): Pair<Int, Int>? {
        val root = Files.newBufferedReader(file).use { JsonParser.parseReader(it) }.asJsonObject
        // The modern format is checked first; only its first geometry's description is read.
        val modern = root["minecraft:geometry"]?.takeIf { it.isJsonArray }?.asJsonArray
        if (modern != null && modern.size() > 0) {
            // A modern file with no description returns null and does not fall back to the legacy
            // layout.
            val description = modern[0].asJsonObject["description"]?.asJsonObject ?: return null
            return int(description, "texture_width") to int(description, "texture_height")
        }
        // The legacy entry is the first top-level key starting with "geometry." in the object's
        // key order.
        val legacy = root.entrySet().firstOrNull { it.key.startsWith("geometry.") }?.value?.asJsonObject
            ?: return null
        // A missing width or height reads as 0, and the frame detector receives it as is.
        return int(legacy, "texturewidth") to int(legacy, "textureheight")
    }

    /**
     * The pet's `scale`, clamped to [MIN_SCALE]..[MAX_SCALE]; 1 when it is
     * missing, non-finite or not positive.
     */
    private fun scaleOf(id: Int, pet: JsonObject): Float {
        // A non-numeric scale also falls back to 1 through number.
        val scale = number(pet, "scale", 1f)
        // For example, -1, 0 or NaN give 1 without a warning.
        if (!kotlin.math.abs(scale).isFinite() || scale <= 0f) return 1f
        val kept = scale.coerceIn(MIN_SCALE, MAX_SCALE)
        // For example, 12 gives 8 and 0.005 gives 0.01, and each is logged; in-range values pass
        // silently.
        if (kept != scale) LOGGER.warn("Pet cosmetic {} has scale {}, using {}", id, scale, kept)
        return kept
    }

    /** A string member, or null when absent or not a string. */
    private fun text(obj: JsonObject, key: String): String? =
        obj[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    /** A numeric member, or [fallback]. */
    private fun number(obj: JsonObject, key: String, fallback: Float): Float =
        obj[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asFloat ?: fallback

    /** The string members of the array [key], skipping anything else inside. */
    private fun strings(obj: JsonObject, key: String): List<String> {
        val array = obj[key]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        // Numbers and nested values inside the array are dropped, not converted to text.
        return array.mapNotNull { it.takeIf { e -> e.isJsonPrimitive && e.asJsonPrimitive.isString }?.asString }
    }

    /** The size of the array [key], 0 when absent. */
    private fun count(obj: JsonObject, key: String): Int =
        obj[key]?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0

    /** An integer member, or 0 when absent or not a number. */
    private fun int(obj: JsonObject, key: String): Int =
        obj[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: 0

    /** One component of a three-element offset, or zero when missing or not a number. */
    private fun JsonArray?.axisOf(index: Int): Double {
        // Callers pass the offset only when it has exactly three elements, so get(index) stays
        // within range; a null array gives 0.
        val element = this?.get(index) ?: return 0.0
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isNumber) {
            element.asDouble
        } else {
            0.0
        }
    }
}
