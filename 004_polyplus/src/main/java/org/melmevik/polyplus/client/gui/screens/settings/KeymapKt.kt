/*
 * Private extension that sets a WordFit's sp to 12f.
 */
package org.melmevik.polyplus.client.gui.screens.settings

private fun WordFit.setSp12() {
    sp = 12f
}
