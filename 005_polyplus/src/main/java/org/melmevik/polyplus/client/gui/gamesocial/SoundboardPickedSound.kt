/*
 * Wraps pickSound so any failure becomes a null path.
 */
package org.melmevik.polyplus.client.gui.gamesocial

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.pickedSound(): Path? = runCatching {
    pickSound()
}.getOrNull()
