package org.melmevik.polyplus.client.cosmetics

import java.nio.file.Files
import java.nio.file.Path

/** Deletes [file], resolving with whether it existed or with the failure. */
private suspend fun deleteCapeFile(file: Path): Result<Boolean> = runCatching { Files.deleteIfExists(file) }
