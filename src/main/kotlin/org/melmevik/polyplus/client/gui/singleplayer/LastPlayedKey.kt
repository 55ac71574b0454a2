package org.melmevik.polyplus.client.gui.singleplayer

/**
 * The lazy-list key of the last-played row on the singleplayer page.
 */
internal object LastPlayedKey
