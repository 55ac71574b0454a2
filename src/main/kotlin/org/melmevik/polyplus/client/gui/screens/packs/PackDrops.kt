/*
 * Routes external file drops to the pack session currently registered in active.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Path

internal object PackDrops {

    var active: PackSession? = null

    fun drop(files: List<Path>): Boolean {
        // Returns false when no session is registered, which tells the caller the drop was not
        // handled.
        val session = active ?: return false
        session.drop(files)
        return true
    }
}
