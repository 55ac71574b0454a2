package org.melmevik.polyplus.client

import java.nio.file.Files
import java.nio.file.Path
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.config.v1.ConfigManager
import org.melmevik.oneconfig.api.config.v1.Tree

/**
 * Legacy options always come from polyplus.json.
 */
fun loadLegacyPolyPlusOptions(label: String, logger: Logger, load: (Path) -> Unit) =
    loadPolyPlusOptions("polyplus.json", label, logger, load)

// Loads options from a file in the active config folder, if it exists, and logs any options
// that could not be read and were left at their defaults.
fun loadPolyPlusOptions(
    fileName: String,
    label: String,
    logger: Logger,
    load: (Path) -> Unit,
) {
    runCatching {
        val file = ConfigManager.active().folder.resolve(fileName)
        // A missing file is not an error; this returns from the whole function without logging.
        if (!Files.exists(file)) return
        Tree.beginFailureCollection()
        try {
            load(file)
        } finally {
            // Ended in finally, so collection is closed even when load throws.
            val failed = Tree.endFailureCollection()
            if (failed.isNotEmpty()) {
                logger.warn("Left {} $label option(s) from {} at their default", failed, fileName)
            }
        }
    }.onFailure { logger.warn("Could not migrate $label options from {}", fileName, it) }
}
