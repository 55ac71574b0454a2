package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Path

/**
 * [PackSession.fileOfId] as a function of the pack id.
 */
private class FileOfIdFunction(private val session: PackSession) : (String) -> Path? {
    /**
     * Yields null exactly when the session's lookup does.
     */
    override fun invoke(id: String): Path? = session.fileOfId(id)
}
