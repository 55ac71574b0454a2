/*
 * Writes the cape list text to capes.json through writeAtomically; any error is logged as a
 * warning and comes back as a failed Result instead of being thrown.
 */
package org.melmevik.polyplus.client.cosmetics

import kotlinx.coroutines.CoroutineScope
import org.melmevik.polyplus.client.cosmetics.colors.writeAtomically

/**
 * Saves the Minecraft cape list text to `capes.json` in [MojangCapeService.cacheDir].
 */
internal suspend fun CoroutineScope.saveCapes(text: String): Result<Unit> = runCatching {
    writeAtomically(MojangCapeService.cacheDir.resolve("capes.json").toFile(), text)
}.onFailure { MojangCapeService.LOGGER.warn("Failed to save the Minecraft cape list", it) }
