/*
 * Loads the saved cape lists from capes.json by decoding SavedCapes JSON and taking its profiles
 * map, and always returns a new mutable copy that callers may change.
 */
package org.melmevik.polyplus.client.cosmetics

import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import org.melmevik.polyplus.client.PolyPlusClient

/** Reads `capes.json` from [MojangCapeService.cacheDir]. A missing or unreadable file yields an empty map. */
internal suspend fun CoroutineScope.savedCapeLists(): MutableMap<String, List<MojangCapeService.CachedCape>> {
    val file = MojangCapeService.cacheDir.resolve("capes.json")
    return runCatching {
        // A missing or non-regular file yields an empty map without a warning; only read or decode
        // errors are logged.
        if (!Files.isRegularFile(file)) emptyMap()
        else PolyPlusClient.JSON.decodeFromString(MojangCapeService.SavedCapes.serializer(), file.toFile().readText())
            .profiles
    }.onFailure { MojangCapeService.LOGGER.warn("Failed to read the saved Minecraft cape list", it) }
        .getOrDefault(emptyMap()).toMutableMap()
}
