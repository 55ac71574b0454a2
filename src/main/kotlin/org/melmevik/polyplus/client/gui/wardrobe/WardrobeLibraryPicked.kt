package org.melmevik.polyplus.client.gui.wardrobe

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the skin file picker and returns the chosen file, or null if none was picked or picking failed. */
internal suspend fun pickedSkinPath(): Path? =
    withContext(Dispatchers.IO) { runCatching { pickSkinFile() }.getOrNull() }
