// Stand-in for OneConfig's native file dialog API (the maker's library, not served): an AWT file
// dialog that picks one file matching the given glob patterns; null when none is chosen or there is
// no display.
package org.melmevik.oneconfig.api.ui.v1.api

import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.nio.file.FileSystems
import java.nio.file.Path

class TinyFdApi private constructor() {
    fun openFileSelector(title: String, defaultPath: String?, filterPatterns: Array<String>, filterDescription: String?): Path? {
        if (GraphicsEnvironment.isHeadless()) return null
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        defaultPath?.let { dialog.directory = it }
        val matchers = filterPatterns.map { FileSystems.getDefault().getPathMatcher("glob:$it") }
        dialog.setFilenameFilter { _, name -> matchers.isEmpty() || matchers.any { it.matches(Path.of(name)) } }
        dialog.isVisible = true
        val file = dialog.file ?: return null
        return Path.of(dialog.directory, file)
    }

    companion object {
        private val INSTANCE = TinyFdApi()

        @JvmStatic
        fun getInstance(): TinyFdApi = INSTANCE
    }
}
