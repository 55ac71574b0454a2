package org.melmevik.polyplus.client.gui.singleplayer

/**
 * Private to this file, so nothing outside it can refer to this object.
 */
private object LastPlayedKey
