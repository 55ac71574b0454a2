package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.melmevik.oneconfig.api.ui.v1.api.TinyFdApi
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitException

// Lays out a muted label above a block of content.
@Composable
private fun FieldGroup(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = OneConfigTheme.current.mutedText, style = OneConfigTheme.current.typography.small)
        content()
    }
}

// Reads a skin file off the main thread, rejecting files larger than 64 KB.
private suspend fun readSkinFile(path: Path): Result<ByteArray> = withContext(Dispatchers.IO) {
    // The size is checked before reading so an oversized file is never loaded into memory.
    val size = runCatching { Files.size(path) }.getOrElse {
        return@withContext Result.failure(OutfitException("Couldn't read that file."))
    }
    // 65536 bytes is 64 KB; a file of exactly 65536 bytes passes.
    if (size > 65536L) {
        return@withContext Result.failure(OutfitException("That skin file is too large. Skins can be at most 64 KB."))
    }
    // Any read failure is rewrapped as the same user-facing OutfitException, so callers always get
    // a displayable message and the underlying cause is dropped.
    runCatching { Files.readAllBytes(path) }.recoverCatching {
        throw OutfitException("Couldn't read that file.")
    }
}

private fun pickSkinFile(): Path? = TinyFdApi.getInstance().openFileSelector(
    "Choose a skin",
    null,
    arrayOf("*.png"),
    "PNG images",
)
