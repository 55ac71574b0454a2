package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyWardrobe

// compose state for the lobby overlay, pulled from LobbyScene
class LobbyFeed {
    // overlay alpha and departure progress, copied from the scene on each pull
    val chrome = mutableFloatStateOf(LobbyScene.overlayAlpha)
    val depart = mutableFloatStateOf(LobbyScene.departProgress)
    // the scene's current labels
    val tags = mutableStateOf<List<LobbyScene.Label>>(emptyList(), SameTags)
    // per tag name, the label and its pixel position
    private val spots = HashMap<String, TagSpot>()
    // the size the tags are placed in, and the callback that redraws
    var root = IntSize.Zero
    var glass: (() -> Unit)? = null
    /**
     * A null list forces the first pull to place the tags.
     */
    private var placed: List<LobbyScene.Label>? = null
    private var placedRoot = IntSize.Zero

    // tags are only placed again when the label list or the root size changed
    fun pull() {
        // An open wardrobe keeps the overlay fully shown whatever the scene's alpha.
        chrome.floatValue = if (LobbyWardrobe.open) 1f else LobbyScene.overlayAlpha
        depart.floatValue = LobbyScene.departProgress
        val current = LobbyScene.labels
        tags.value = current
        // An identity check: a new list with equal contents is still placed again.
        if (current === placed && root == placedRoot)
            return
        placed = current
        placedRoot = root
        // walk the labels from last to first
        for (i in current.indices.reversed()) {
            // Walking backwards means that when two labels share a name, the earlier one is
            // written last and keeps the spot.
            val label = current[i]
            val spot = spot(label.name)
            // y is masked before the or, so a negative y such as -1, which sign-extends to all
            // ones, cannot overwrite x in the high half.
            spot.label = label
            // x in the high 32 bits, y in the low 32 bits
            spot.at.longValue = (pixelX(label, root.width).toLong() shl 32) or
                (pixelY(label, root.height).toLong() and 0xffffffffL)
        }
        // drop spots for tags that have exited so the map does not grow with the roster's history
        if (spots.size > current.size) {
            spots.keys.retainAll { name -> current.any { it.name == name } }
        }
    }

    // asks for a redraw through the glass callback, if one is set
    fun push() {
        glass?.invoke()
    }

    /**
     * One TagSpot per name, created on first request and reused afterwards, so holders of its
     * state see later placements.
     */
    fun spot(name: String): TagSpot = spots.getOrPut(name) { TagSpot() }
}
