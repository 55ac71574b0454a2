/*
 * A private suspend wrapper that passes a generation number straight to DuoEmoteState.loadPrivacy.
 */
package org.melmevik.polyplus.client.emotes.duo

private suspend fun refreshPrivacy(generation: Int) {
    DuoEmoteState.loadPrivacy(generation)
}
