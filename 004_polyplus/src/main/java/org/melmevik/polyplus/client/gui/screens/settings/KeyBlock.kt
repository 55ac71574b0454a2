package org.melmevik.polyplus.client.gui.screens.settings

/** One run of keys and its width. */
class KeyBlock(val width: Float, val keys: List<KeySpec>)
