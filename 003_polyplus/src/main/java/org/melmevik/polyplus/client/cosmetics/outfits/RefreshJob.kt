/*
 * Delegates to SkinLibrary.refreshLocked and returns its result unchanged.
 */
package org.melmevik.polyplus.client.cosmetics.outfits

private suspend fun refreshJob() = SkinLibrary.refreshLocked()
