package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitInfo
import org.melmevik.polyplus.client.utils.ClientPlatform

private fun DrawScope.drawSkinFrontPart(
    origin: IntOffset,
    unit: Int,
    skin: ImageBitmap,
    sx: Int,
    sy: Int,
    sw: Int,
    sh: Int,
    tx: Int,
    ty: Int,
    mirror: Boolean = false,
) {
    // Skin pixels map to unit-sized squares; with unit 4 and tx 2, drawing starts 8 pixels right
    // of origin.
    val dstOffset = IntOffset(origin.x + tx * unit, origin.y + ty * unit)
    val dstSize = IntSize(sw * unit, sh * unit)
    if (mirror) {
        // flip horizontally about the center of the destination rectangle, then draw the part into it
        withTransform(
            {
                scale(
                    scaleX = -1f,
                    scaleY = 1f,
                    pivot = Offset(
                        x = dstOffset.x + dstSize.width / 2f,
                        y = dstOffset.y + dstSize.height / 2f,
                    ),
                )
            }
        ) {
            drawImage(
                image = skin,
                srcOffset = IntOffset(sx, sy),
                srcSize = IntSize(sw, sh),
                dstOffset = dstOffset,
                dstSize = dstSize,
                filterQuality = FilterQuality.None,
            )
        }
    } else {
        drawImage(
            image = skin,
            srcOffset = IntOffset(sx, sy),
            srcSize = IntSize(sw, sh),
            dstOffset = dstOffset,
            dstSize = dstSize,
            filterQuality = FilterQuality.None,
        )
    }
}

/** Wears the outfit [direction] places from the active one, wrapping around; starts at either end when none is active. */
private fun cycle(outfits: List<OutfitInfo>, onStatus: (String) -> Unit, currentId: Int?, direction: Int) {
    val current = outfits.indexOfFirst { it.id == currentId }
    // floorMod wraps in both directions; with three outfits, index 0 and direction -1 gives index
    // 2.
    val target = when {
        current < 0 -> if (direction > 0) outfits.first() else outfits.last()
        else -> outfits[Math.floorMod(current + direction, outfits.size)]
    }
    wearOutfit(target, onStatus)
}

private fun addSkinPanelChooseFile(
    selectingFile: MutableState<Boolean>,
    selectedFile: MutableState<Path?>,
    error: MutableState<String?>,
) {
    // Ignores repeat requests while a picker is already open, so only one file dialog can run at a
    // time.
    if (selectingFile.value) return

    selectingFile.value = true

    PolyPlusClient.SCOPE.launch {
        // The file dialog blocks, so it runs off the calling thread.
        val file = withContext(Dispatchers.IO) { pickSkinFile() }
        // State is written back on the main thread. The flag is cleared even when no file is
        // chosen, so the picker can be reopened. A cancelled pick keeps the previous selection and
        // error.
        ClientPlatform.runOnMain {
            selectingFile.value = false
            if (file != null) {
                selectedFile.value = file
                error.value = null
            }
        }
    }
}
