/*
 * Keeps named lists of resource pack ids, stored as a JSON file in the game directory and merged
 * with read-only profiles read from packed_packs config files. all() returns both sets, each
 * sorted by lowercase name, and save, delete and rename write only the game-directory file, except
 * that rename also remaps ids in packed_packs, through its loaded profile manager when that mod is
 * present or by rewriting its profile files otherwise. Every write goes through writeJson, which
 * replaces the target file in one move.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale

internal object PackProfiles {
    private const val PACKED_PACKS_ID = "packed_packs"
    private const val PACKED_PACKS_PROFILES =
        "io.github.fishstiz.packed_packs.config.ProfileManager"
    private const val PACKED_PACKS_DIR = "packed_packs/profiles/resourcepacks"
    private const val PACKED_PACKS_EXTENSION = ".profile.json"
    private val gson = GsonBuilder().setPrettyPrinting().create()

    // Reflective handle to packed_packs' profile manager and its remap method, or null when unavailable.
    private val packedPacksRemap by lazy {
        runCatching {
            val type = Class.forName(PACKED_PACKS_PROFILES)
            type.getMethod("clientResources").invoke(null)?.let {
                it to type.getMethod("remapAndSavePackIds", String::class.java, String::class.java)
            }
        }.getOrNull()
    }
    private val file: Path get() = FabricLoader.getInstance().gameDir.resolve("polyplus").resolve("pack-profiles.json")

    fun all(): List<PackProfile> = own() + packedPacks()

    fun save(name: String, packs: List<String>): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return true
        // A stored profile whose name matches ignoring case is replaced, so saving "  Foo " over
        // "foo" leaves a single profile named "Foo".
        return write(own().filterNot { it.name.equals(trimmed, true) } + PackProfile(trimmed, packs, false))
    }

    fun exists(name: String): Boolean =
        own().any { it.name.equals(name.trim(), true) }

    fun delete(profile: PackProfile): Boolean =
        profile.external || write(own().filterNot { it.name == profile.name })

    fun rename(renames: Map<String, String>): Boolean {
        var ok = true
        own().let {
            if (it.any { profile -> profile.packs.any(renames::containsKey) })
                // The own file is rewritten only when some stored pack id appears as a rename key;
                // ids without a mapping are kept as they are.
                ok = write(it.map { profile -> PackProfile(profile.name, profile.packs.map { id -> renames[id] ?: id }, false) })
        }
        if (renames.isEmpty()) return ok
        if (FabricLoader.getInstance().isModLoaded(PACKED_PACKS_ID)) {
            // With packed_packs loaded, its files are left to the mod's own remap method and are
            // not edited here; if one remap call fails, the remaining pairs are skipped, and the
            // result reflects only the own-file write.
            val remapper = packedPacksRemap ?: return ok
            renames.forEach { (from, to) ->
                if (runCatching { remapper.second.invoke(remapper.first, from, to) }.isFailure) return ok
            }
            return ok
        }
        packedPacksFiles().forEach { path ->
            val raw = readObject(path) ?: return@forEach
            var changed = false
            (raw["packIds"] as? JsonArray)?.let { packs ->
                val next = JsonArray()
                packs.forEach { pack ->
                    pack.takeIf(JsonElement::isJsonPrimitive)?.asString
                        ?.let(renames::get)
                        ?.let(next::add) ?: next.add(pack).run { return@forEach }
                    changed = true
                }
                raw.add("packIds", next)
            }
            (raw["overrides"] as? JsonObject)?.let { overrides ->
                if (overrides.keySet().any(renames::containsKey)) {
                    val next = JsonObject()
                    // Entries are copied into a new object under the renamed keys, keeping their
                    // values.
                    overrides.entrySet().forEach { (id, value) -> next.add(renames[id] ?: id, value) }
                    raw.add("overrides", next)
                    changed = true
                }
            }
            // A failed write makes the result false but does not stop the remaining files from
            // being processed.
            if (changed) ok = writeJson(path, raw) && ok
        }
        return ok
    }

    private fun own(): List<PackProfile> {
        val raw = runCatching {
            Files.newBufferedReader(file).use { reader -> JsonParser.parseReader(reader) }
        }.getOrNull() as? JsonObject ?: return emptyList()
        return (raw["profiles"] as? JsonArray)?.mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            val name = obj["name"]?.takeIf(JsonElement::isJsonPrimitive)?.asString ?: return@mapNotNull null
            PackProfile(name, ids(obj["packs"] as? JsonArray), false)
        }?.sortedBy { it.name.lowercase(Locale.ROOT) } ?: emptyList()
    }

    private fun write(profiles: List<PackProfile>): Boolean = writeJson(
        file,
        JsonObject().apply {
            add("profiles", JsonArray().apply {
                profiles.forEach { profile ->
                    add(JsonObject().apply {
                        addProperty("name", profile.name)
                        add("packs", JsonArray().apply { profile.packs.forEach(::add) })
                    })
                }
            })
        },
    )

    private fun writeJson(target: Path, element: com.google.gson.JsonElement): Boolean {
        var temp: Path? = null
        return try {
            val parent = target.toAbsolutePath().parent
            Files.createDirectories(parent)
            // Write into a temp file next to the target, then move it into place.
            val sidecar = Files.createTempFile(parent, target.fileName.toString(), ".tmp")
            temp = sidecar
            Files.newBufferedWriter(sidecar).use { gson.toJson(element, it) }
            try {
                Files.move(sidecar, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                // If an atomic move is not supported, the file is still replaced, but not
                // atomically.
                Files.move(sidecar, target, StandardCopyOption.REPLACE_EXISTING)
            }
            true
        } catch (e: Exception) {
            // On any failure the leftover temp file is removed, best effort, so retries do not
            // pile up sidecar files.
            temp?.let { runCatching { Files.deleteIfExists(it) } }
            false
        }
    }

    private fun readObject(path: Path): JsonObject? =
        runCatching {
            Files.newBufferedReader(path).use { reader -> JsonParser.parseReader(reader) }
        }.getOrNull() as? JsonObject

    private fun packedPacksFiles(): List<Path> {
        val dir = FabricLoader.getInstance().configDir.resolve(PACKED_PACKS_DIR).takeIf(Files::isDirectory)
            ?: return emptyList()
        return runCatching {
            Files.list(dir).use { files ->
                files.filter { path -> path.fileName?.toString()?.endsWith(PACKED_PACKS_EXTENSION) == true }.toList()
            }
        }.getOrDefault(emptyList())
    }

    private fun packedPacks(): List<PackProfile> =
        packedPacksFiles().mapNotNull { path ->
            val raw = readObject(path) ?: return@mapNotNull null
            // The file name minus the extension is used when the JSON name is missing or blank, so
            // "night.profile.json" yields "night".
            val fallback = path.fileName?.toString()?.removeSuffix(PACKED_PACKS_EXTENSION).orEmpty()
            val name = raw["name"]?.takeIf(JsonElement::isJsonPrimitive)?.asString?.takeIf(String::isNotBlank) ?: fallback
            PackProfile(name, ids(raw["packIds"] as? JsonArray), true)
        }.sortedBy { it.name.lowercase(Locale.ROOT) }

    private fun ids(array: JsonArray?): List<String> =
        array?.mapNotNull { item -> if (item.isJsonPrimitive) item.asString else null } ?: emptyList()
}
