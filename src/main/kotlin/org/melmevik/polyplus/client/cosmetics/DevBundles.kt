/*
 * Turns named bundles in a game-directory folder into local cosmetics: a sub-folder is zipped in
 * memory, while a `.zip` is read as it is. The zip bytes go through manifest lookup and
 * classification into a type and slot, then become a CosmeticDefinition with a placeholder id. The
 * bytes are handed to CosmeticAssetCache, and on success the definition is added to
 * CosmeticCatalog and recorded in the shared `loaded` map. Because CosmeticCatalog.clearLocal
 * removes every local entry at once, unloading one bundle rebuilds the catalog from the bundles
 * still loaded. CosmeticSync work is always posted to the main thread through
 * ClientPlatform.runOnMain.
 */
package org.melmevik.polyplus.client.cosmetics

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.streams.asSequence
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.cosmetics.assets.readAtMost
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.CosmeticDefinition
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Loads cosmetic bundles, as folders or zips, from a local folder in the game directory and shows them
 * on this client without going through the server catalog.
 */
object DevBundles {
    private val LOGGER: Logger = LogManager.getLogger("polyplus/dev-bundles")

    /** Bundle folder, in the game dir. */
    private const val FOLDER = "polyplus-dev-bundles"

    /**
     * Resolved again on every access, so it always follows the loader's current game directory.
     */
    val folder: Path
        get() = FabricLoader.getInstance().gameDir.resolve(FOLDER)

    /** Names of the bundles in the folder: sub-folders and zips, without the `.zip` suffix. */
    fun names(): List<String> {
        val root = folder
        if (!Files.isDirectory(root)) return emptyList()
        // A folder `x` and a file `x.zip` both yield `x`, so distinct keeps one entry; read then
        // picks the folder.
        return Files.list(root).use { paths ->
            paths.asSequence()
                .filter { it.isDirectory() || it.name.endsWith(ZIP) }
                .map { it.name.removeSuffix(ZIP) }
                .distinct().sorted().toList()
        }
    }

    /**
     * Texture variants of the bundle folder [name]: for each PNG stem containing `_` whose prefix before the last
     * `_` is shared by more than one stem, the part after the last `_`. Glow maps are skipped.
     */
    fun textureVariants(name: String): List<String> {
        // Only folder bundles are checked, so a bundle packed as a zip reports no variants.
        val dir = folder.resolve(name)
        if (!Files.isDirectory(dir)) return emptyList()
        val stems = Files.list(dir).use { paths ->
            paths.map { it.name.lowercase() }
                .filter { it.endsWith(".png") && !it.endsWith(GLOW_PNG) }
                .map { it.removeSuffix(".png") }.toList()
        }
        // The count includes the stem itself, so more than one means another stem shares its
        // prefix; stems `cape_red`, `cape_blue` and `logo` give `blue` and `red`.
        return stems
            .filter { stem -> stem.contains('_') && stems.count { it.startsWith(stem.substringBeforeLast('_') + "_") } > 1 }
            .map { it.substringAfterLast('_') }.sorted()
    }

    /** One loaded bundle. */
    class Loaded(val definition: CosmeticDefinition, val slot: BodySlot?, val installed: Boolean)

    /**
     * Keeps load order and is guarded by synchronizing on itself; readers get copies, so no caller
     * iterates it outside the lock.
     */
    private val loaded = LinkedHashMap<String, Loaded>()

    fun loadedNames(): List<String> = synchronized(loaded) { loaded.keys.toList() }
    fun get(name: String): Loaded? = synchronized(loaded) { loaded[name] }

    fun playEmote(emoteId: Int, anchor: EmoteAnchor?): Boolean {
        // False means the id belongs to no loaded bundle, and nothing is stopped or played in that
        // case.
        val loadedLocal = synchronized(loaded) { loaded.values.any { it.definition.id == emoteId } }
        if (!loadedLocal) return false
        // Stop any duo emote before playing locally.
        DuoEmotes.stopBeforeLocalPlay()
        CosmeticSync.playLocalDevEmote(emoteId, anchor)
        return true
    }

    /**
     * Loads bundle [name] from the folder, optionally into the slot [slotName] and with texture [variant], and
     * shows it locally. Loading a name again replaces the earlier load.
     */
    suspend fun load(name: String, slotName: String?, variant: String? = null): Result<Loaded> = runCatching {
        // Any error thrown by these steps, including error(...), becomes a failed Result and
        // triggers forget(name) in onFailure.
        val bytes = read(name)
        val manifest = manifest(bytes)
        val slotOverride = slotName?.let { wanted ->
            BodySlot.entries.find { it.serializedName == wanted && BodySlot.isEquippableSlot(it) }
                ?: error("There is no slot called $wanted")
        }
        // An explicit slot is only accepted if BodySlot.isEquippableSlot allows it; otherwise
        // loading fails with the "no slot" message.
        val (type, slot) = classify(name, manifest, slotOverride)
        /** A 3D model without a manifest can't be shown in the cape slot. */
        if (type == CosmeticType.Cape && manifest == null && hasGeometry(bytes)) {
            error("$name is a 3D model with no manifest, so the cape slot can't show it. Add a manifest, or load it in the backpack slot.")
        }
        /** Local id derived from the name and the variant. */
        val id = PLACEHOLDER_ID_BASE + ((if (variant == null) name else "$name:$variant").hashCode() and PLACEHOLDER_ID_MASK)
        // Lowercase hex of the SHA-256 of the whole bundle zip, not of a single texture.
        val hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
        // The masked hash is never negative, so ids fall between 2,000,000,000 and 2,067,108,863
        // and stay inside the Int range. The variant, when given, becomes both the model id and
        // the default variant.
        val definition = CosmeticDefinition(
            id = id, type = type, name = name, textureSha256 = hash,
            slots = listOfNotNull(slot),
            modelId = variant ?: name, defaultVariant = variant,
        )

        // If the cache refuses the bundle, any earlier load of the same name is dropped instead of
        // being kept.
        val installed = CosmeticAssetCache.installLocal(definition, bytes)
        val result = Loaded(definition, slot, installed)
        if (installed) {
            /** An earlier load of this name under a different id is dropped first. */
            val prior = get(name)?.definition?.id
            // With the same id, forget is skipped and the map entry and catalog entry are simply
            // replaced by the new ones.
            prior?.takeIf { it != id }?.let { forget(name) }
            synchronized(loaded) { loaded[name] = result }
            CosmeticCatalog.addLocal(definition, slot)
            // An emote bundle is opened now, so /dev play finds it ready.
            if (type == CosmeticType.Emote) CosmeticAssetCache.ensureEmoteLoaded(id)
            // Run on the main thread because CosmeticSync changes what is shown.
            ClientPlatform.runOnMain { CosmeticSync.applyLocalActiveFromCatalog() }
        } else forget(name)
        result
    }.onFailure { LOGGER.warn("Could not load dev bundle {}", name, it); forget(name) }

    /** Unloads every bundle and returns how many local catalog entries were removed. */
    fun clear(): Int {
        // The map is cleared before the catalog, so playEmote stops finding the dropped ids right
        // away.
        synchronized(loaded) { loaded.clear() }
        val removed = CosmeticCatalog.clearLocal()
        // Stop any local dev emote still playing.
        ClientPlatform.runOnMain {
            CosmeticSync.dropLocalDevEmote()
            CosmeticSync.applyLocalActiveFromCatalog()
        }
        return removed
    }

    /**
     * Drops just [name] from the loaded set and from the catalog, re-adding the bundles that are still loaded.
     */
    private fun forget(name: String) {
        val (gone, kept) = synchronized(loaded) {
            // The non-local return leaves forget at once, without touching the catalog, when the
            // name was never loaded.
            val removed = loaded.remove(name) ?: return
            removed to loaded.values.toList()
        }
        // clearLocal drops every local entry, so the kept bundles are added back in load order.
        CosmeticCatalog.clearLocal()
        for (each in kept) CosmeticCatalog.addLocal(each.definition, each.slot)
        // Only stop the emote if no other loaded bundle still uses its id.
        ClientPlatform.runOnMain {
            // Two bundles can share an id when their name and variant hash to the same masked
            // value.
            if (kept.none { it.definition.id == gone.definition.id }) CosmeticSync.dropLocalDevEmote(gone.definition.id)
            CosmeticSync.applyLocalActiveFromCatalog()
        }
    }

    /** Reads bundle [name] as zip bytes, from its folder or from its `.zip` file. */
    private fun read(name: String): ByteArray {
        val root = folder
        // The folder is checked before the zip, so with both present the folder wins.
        val dir = root.resolve(name)
        val zip = root.resolve("$name$ZIP")
        return when {
            Files.isDirectory(dir) -> zipDirectory(dir)
            Files.isRegularFile(zip) -> Files.readAllBytes(zip)
            else -> error("No bundle called $name in $root")
        }
    }

    /** Zips the files under [dir], sorted by their relative path. */
    private fun zipDirectory(dir: Path): ByteArray {
        // Separators are turned into `/` because zip entry names need forward slashes, while
        // Windows paths use backslashes.
        val files = Files.walk(dir).use { paths ->
            paths.filter { Files.isRegularFile(it) }
                .map { dir.relativize(it).toString().replace('\\', '/') to it }
                /** Skips every path with a part starting with `._`. */
                .filter { (relative, _) -> relative.split('/').none { it.startsWith(SKIPPED_PREFIX) } }
                .toList().sortedBy { it.first }
        }
        val out = ByteArrayOutputStream()
        // Entries are written in sorted path order, so a given folder always yields the same entry
        // sequence.
        ZipOutputStream(out).use { zip ->
            for ((relative, file) in files) {
                zip.putNextEntry(ZipEntry(relative))
                Files.copy(file, zip)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun manifest(bytes: ByteArray): JsonObject? {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Matches `manifest.json` at any depth; only the first one found is read, and a
                // later one is ignored.
                if (entry.name.substringAfterLast('/') == MANIFEST) {
                    // Invalid JSON, or JSON that is not an object, gives null, which is treated
                    // the same as having no manifest.
                    return runCatching {
                        JsonParser.parseString(String(zip.readAtMost(MAX_MANIFEST_BYTES))).asJsonObject
                    }.getOrNull()
                }
                entry = zip.nextEntry
            }
        }
        return null
    }

    private const val MANIFEST = "manifest.json"

    /** Most bytes read from a manifest. */
    private const val MAX_MANIFEST_BYTES = 256 * 1024

    /** Whether the bundle contains a `.geo.json` model. */
    private fun hasGeometry(bytes: ByteArray): Boolean {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // The check ignores case, so `Model.GEO.JSON` counts as geometry.
                if (entry.name.lowercase().endsWith(GEOMETRY)) return true
                entry = zip.nextEntry
            }
        }
        return false
    }

    private const val GEOMETRY = ".geo.json"

    /** Effect names that put an effect bundle in the B slot. */
    private val MOMENTS = setOf("join", "respawn", "death", "kill")

    /** Slots an item bundle's name can pick by containing `_<slot>_`. */
    private val NAMED_SLOTS = listOf(
        BodySlot.Tail, BodySlot.Glasses, BodySlot.Wings, BodySlot.Shoulder, BodySlot.Aura,
        BodySlot.Hat, BodySlot.Backpack, BodySlot.Boots, BodySlot.LeftHand, BodySlot.RightHand,
    )

    /** EffectB if any of the manifest's effects is one of [MOMENTS], else EffectA. */
    private fun effectSlot(manifest: JsonObject?): BodySlot {
        // Only the keys of an `effects` object are looked at; a missing or non-object value gives
        // an empty set and so EffectA. For example, effects with keys `death` and `trail` give
        // EffectB.
        val kinds = manifest?.get("effects")?.takeIf { it.isJsonObject }?.asJsonObject?.keySet().orEmpty()
        return if (kinds.any { it in MOMENTS }) BodySlot.EffectB else BodySlot.EffectA
    }

    /**
     * Type and slot of a bundle: from the manifest kind if there is one, else from the name or the given [slot].
     */
    private fun classify(name: String, manifest: JsonObject?, slot: BodySlot?): Pair<CosmeticType, BodySlot?> {
        // For an `effect` kind, a given slot is used only when it is EffectA or EffectB; any other
        // slot falls back to effectSlot. The `emote`, `pet` and `nameplate` kinds ignore the given
        // slot entirely.
        when (manifest?.get("kind")?.takeIf { it.isJsonPrimitive }?.asString) {
            "effect" -> return CosmeticType.Effect to (slot?.takeIf { it == BodySlot.EffectA || it == BodySlot.EffectB }
                ?: effectSlot(manifest))
            "emote" -> return CosmeticType.Emote to null
            "pet" -> return CosmeticType.Pet to BodySlot.Pet
            "nameplate" -> return CosmeticType.Nameplate to BodySlot.Nameplate
            "item" -> {
                // Reading the bone with asString throws if `bone` is not a primitive, and that
                // error fails the whole load.
                val bone = manifest?.get("attach")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.get("bone")?.asString
                // The order of precedence is the given slot, then a slot named in the bundle name,
                // then the attach bone, which falls back to Backpack.
                val placed = slot ?: namedSlot(name) ?: wornSlot(bone)
                return placed.cosmeticType() to placed
            }
        }
        // A manifest with no kind, or an unknown one, falls through to here. The leading `_` lets
        // a name that starts with `emote` match, as in `emote_wave`.
        val prefixed = "_${name.lowercase()}"
        // Without a slot, a name containing `_emote` marks an emote.
        if (slot == null && "_emote" in prefixed) return CosmeticType.Emote to null
        // Once a slot is given, the name is not checked any further.
        if (slot == null) error("This bundle has no manifest kind. Add a slot after its name.")
        return slot.cosmeticType() to slot
    }

    private fun namedSlot(name: String): BodySlot? {
        val tagged = "_${name.lowercase()}_"
        // The name is wrapped in `_` on both sides, so a slot name at its start or end, or the
        // whole name, also matches. When several slots match, the first in NAMED_SLOTS wins.
        return NAMED_SLOTS.find { "_${it.serializedName}_" in tagged }
    }

    /** The worn slot for an item's attach bone, Backpack for any other bone. */
    private fun wornSlot(bone: String?): BodySlot = when (bone) {
        "rightArm", "right_arm" -> BodySlot.RightHand
        "leftArm", "left_arm" -> BodySlot.LeftHand
        "rightLeg", "right_leg" -> BodySlot.Boots
        "leftLeg", "left_leg" -> BodySlot.Boots
        "head", "hat" -> BodySlot.Hat
        else -> BodySlot.Backpack
    }

    /**
     * Stripped by names() and appended by read(), so a bundle name never carries it.
     */
    private const val ZIP = ".zip"
    private const val PNG = ".png"

    /** Glow maps, which are not texture variants. */
    private const val GLOW_PNG = "_glow.png"
    /**
     * Any path with a segment starting with this prefix is left out when a folder is zipped.
     */
    private const val SKIPPED_PREFIX = "._"

    /** Base and mask for the ids of locally loaded bundles. */
    private const val PLACEHOLDER_ID_BASE = 2_000_000_000
    /**
     * Keeps 26 bits of the hash, which also clears the sign bit.
     */
    private const val PLACEHOLDER_ID_MASK = 0x3FFFFFF
}
