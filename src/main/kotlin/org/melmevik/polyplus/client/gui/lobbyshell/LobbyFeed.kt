/*
 * Mirrors LobbyScene's overlay alpha, depart progress and labels into Compose state, and keeps one
 * TagSpot per label name holding its pixel position against root. The caller sets root and glass,
 * calls pull each frame to copy scene values and reposition spots, then push to run the redraw
 * callback. Spots are keyed by name and kept across pulls, so UI reading spot(name) keeps the same
 * object while that label exists.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.unit.IntSize
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

/**
 * Carries the scene's per-frame values into the UI. [pull] reads them from [LobbyScene] and places
 * the tag spots; [push] runs the [glass] redraw.
 */
internal class LobbyFeed {

    val chrome = mutableFloatStateOf(LobbyScene.overlayAlpha)
    val depart = mutableFloatStateOf(LobbyScene.departProgress)
    /**
     * Writes to tags go through the SameTags mutation policy when deciding whether the list
     * changed.
     */
    val tags = mutableStateOf(emptyList<LobbyScene.Label>(), SameTags)

    /** The root size the tags are placed against. */
    var root: IntSize = IntSize.Zero

    /** Redraw callback run by [push]. */
    var glass: (() -> Unit)? = null

    fun pull() {
        // While the wardrobe is open the chrome stays fully opaque, ignoring the scene's alpha.
        chrome.floatValue = if (LobbyWardrobe.open) 1f else LobbyScene.overlayAlpha
        depart.floatValue = LobbyScene.departProgress
        val next = LobbyScene.labels
        tags.value = next
        place(next)
        // Publish the state written above now rather than waiting for the next frame's apply.
        Snapshot.sendApplyNotifications()
    }

    /** Tag spots by label name. */
    private val spots = HashMap<String, TagSpot>()

    /** The list the spots were placed against, and the root they were placed at; see [place]. */
    private var placed: List<LobbyScene.Label>? = null
    private var placedRoot = IntSize.Zero

    /**
     * Updates each label's [TagSpot] position and drops spots whose label is gone.
     */
    private fun place(labels: List<LobbyScene.Label>) {
        // Nothing to do when the same list is placed against the same root.
        if (labels === placed && root == placedRoot) return
        placed = labels
        placedRoot = root
        for (i in labels.indices.reversed()) {
            val label = labels[i]
            val spot = spot(label.name)
            spot.label = label
            // x in the high 32 bits, y in the low 32 bits.
            val x = label.pixelX(root.width)
            val y = label.pixelY(root.height)
            // Packing both into one long moves the spot with a single state write; x=3, y=-1 gives
            // 0x00000003FFFFFFFF, the mask keeping y's sign bits out of x.
            spot.at.longValue = (x.toLong() shl 32) or (y.toLong() and 0xFFFFFFFFL)
        }
        if (spots.size > labels.size) spots.keys.retainAll { name -> labels.any { it.name == name } }
    }

    /**
     * Runs [glass] if one is set.
     */
    fun push() {
        glass?.invoke()
    }

    /** The spot for the tag [name], created on first use and reused after. */
    fun spot(name: String): TagSpot = spots.getOrPut(name, ::TagSpot)
}
