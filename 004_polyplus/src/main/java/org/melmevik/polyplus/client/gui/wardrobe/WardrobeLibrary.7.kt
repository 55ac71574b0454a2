package org.melmevik.polyplus.client.gui.wardrobe

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.OutfitException
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.utils.ClientPlatform

private fun addSkinPanelSubmit(
    working: MutableState<Boolean>,
    source: MutableState<SkinSource>,
    username: MutableState<String>,
    url: MutableState<String>,
    file: MutableState<Path?>,
    name: MutableState<String>,
    model: MutableState<SkinModel>,
    message: MutableState<String?>,
    onStatus: (String) -> Unit,
    shown: AtomicBoolean,
    onClose: () -> Unit,
) {
    // Ignores repeat submits while an add is already running.
    if (isWorking(working)) return
    val chosenSource = getSource(source)
    val user = getUsername(username).trim()
    val link = getUrl(url).trim()
    val chosenFile = getFile(file)
    // A blank name becomes null, meaning no name was given.
    val chosenName = getName(name).trim().ifEmpty { null }
    val chosenModel = getModel(model)
    val validation = when (chosenSource) {
        SkinSource.Username -> "Enter a Minecraft username.".takeIf { user.isEmpty() }
        SkinSource.Url -> "Enter the link to a skin image.".takeIf { link.isEmpty() }
        SkinSource.File -> "Choose a PNG file first.".takeIf { chosenFile == null }
    }
    if (validation != null) {
        setMessage(message, validation)
        return
    }

    // Taken only after validation passes, so a rejected form never holds the skin-change slot.
    // Every successful call must be matched by endSkinChange.
    if (!beginSkinChange()) {
        setMessage(message, "Another skin change is still running.")
        return
    }
    setWorking(working, true)
    setMessage(message, "Adding skin...")

    PolyPlusClient.SCOPE.launch {
        val result = try {
            when (chosenSource) {
                SkinSource.Username -> SkinLibrary.addFromUsername(user)
                SkinSource.Url -> SkinLibrary.addFromUrl(link, chosenName, chosenModel)
                SkinSource.File -> {
                    // A failed read and a missing file both become a failure Result, so they get
                    // the same error path as a failed add.
                    val bytes = chosenFile?.let { readSkinFile(it) }
                        ?: Result.failure(OutfitException("Couldn't read that file."))
                    bytes.fold(
                        onSuccess = { SkinLibrary.addFromBytes(it, chosenName, chosenModel) },
                        onFailure = { Result.failure(it) },
                    )
                }
            }
        } finally {
            // Releases the slot on every exit from the add, including when it throws, so later
            // changes aren't blocked.
            endSkinChange()
        }
        // Working flag, message and status are UI state, so they change only on the main thread.
        ClientPlatform.runOnMain {
            setWorking(working, false)
            result.onSuccess { skin ->
                setMessage(message, null)
                onStatus("Added ${skin.name} to your skins.")
                if (shown.get()) onClose()  // close after a successful add (not if closed meanwhile)
            }.onFailure { error ->
                setMessage(message, SkinLibrary.failureMessage(error))
            }
        }
    }
}

private fun skinThumbnailCanvas(bitmap: ImageBitmap, slim: Boolean, drawScope: DrawScope) =
    drawScope.drawSkinFront(bitmap, slim)

// Marks the panel as no longer shown once it leaves the composition.
private fun DisposableEffectScope.onSkinPanelDispose(shown: AtomicBoolean): DisposableEffectResult =
    onDispose { shown.set(false) }

/**
 * Clears any validation message left over from the previous source.
 */
private fun onSourceChosen(source: MutableState<SkinSource>, message: MutableState<String?>, chosen: SkinSource) {
    setSource(source, chosen); setMessage(message, null)
}

private fun onUsernameChanged(username: MutableState<String>, value: String) = setUsername(username, value)
