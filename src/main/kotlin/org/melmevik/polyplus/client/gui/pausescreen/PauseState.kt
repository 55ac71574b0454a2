/*
 * Immutable pause status with a label and optional detail text.
 */
package org.melmevik.polyplus.client.gui.pausescreen

class PauseState(val paused: Boolean, val label: String, val detail: String?)
