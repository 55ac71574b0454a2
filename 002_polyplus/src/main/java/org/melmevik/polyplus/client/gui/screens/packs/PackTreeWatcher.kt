package org.melmevik.polyplus.client.gui.screens.packs

import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService

/**
 * Watches a folder tree for changes. Subfolders are registered recursively up to a fixed depth,
 * skipping hidden ones, and folders created later are picked up as they appear.
 *
 * A burst of events is reported once, after a few quiet polls have passed.
 */
internal class PackTreeWatcher(private val root: Path) {

    private var service: WatchService? = null
    private val keys = HashMap<WatchKey, Path>()
    private val watched = HashMap<Path, WatchKey>()
    private var settle = 0

    /** True once a burst of changes has settled. */
    fun poll(): Boolean {
        // The service opens on the first poll; if opening fails, every later poll tries again.
        val active = service ?: open() ?: return false
        var dirty = false
        try {
            while (true) {
                val key = active.poll() ?: break
                val dir = keys[key]
                for (event in key.pollEvents()) {
                    dirty = true
                    if (dir != null && event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                        val child = dir.resolve(event.context() as Path)
                        if (!child.fileName.toString().startsWith(".") && Files.isDirectory(child)) {
                            register(active, child, depthOf(child))
                        }
                    }
                }
                // A key that can't be reset, such as a deleted folder's, is dropped; watched still
                // holds it, but the isValid check skips it.
                if (!key.reset()) keys.remove(key)
            }
        } catch (e: ClosedWatchServiceException) {
            return false
        }

        // Each event restarts the countdown. An event poll leaves 9, so true comes once, on the
        // ninth quiet poll after it.
        if (dirty) settle = SETTLE_TICKS
        if (settle == 0) return false
        if (--settle != 0) return false
        return true
    }

    fun close() {
        keys.clear()
        watched.clear()
        settle = 0
        val active = service ?: return
        // Cleared before closing, so a later poll reopens and re-registers the whole tree.
        service = null
        try { active.close() } catch (e: IOException) {}
    }

    private fun open(): WatchService? {
        val active = try { root.fileSystem.newWatchService() }
        catch (e: IOException) { return null }
        catch (e: UnsupportedOperationException) { return null }
        service = active
        register(active, root, 0)
        return active
    }

    /**
     * For root/a/b this is 2.
     */
    private fun depthOf(dir: Path) = root.relativize(dir).nameCount

    private fun register(active: WatchService, dir: Path, depth: Int) {
        if (depth > MAX_DEPTH || PackFolders.forbidden(dir)) return
        try {
            // Keyed by real path, so a folder reached through links is watched once.
            val real = dir.toRealPath()
            val existing = watched[real]
            if (existing != null && existing.isValid) {
                // Repoint the key when its recorded path is no longer a folder, so created
                // children resolve against a live path.
                if (keys[existing]?.let { Files.isDirectory(it) } != true) keys[existing] = dir
                return
            }

            val key = dir.register(
                active,
                arrayOf(
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                ),
            )
            keys[key] = dir
            watched[real] = key

            // Listing after registering means a subfolder created meanwhile is either listed or
            // reported as an event.
            Files.newDirectoryStream(dir).use { children ->
                for (child in children) {
                    if (!child.fileName.toString().startsWith(".") && Files.isDirectory(child)) {
                        register(active, child, depth + 1)
                    }
                }
            }
        } catch (e: IOException) {
            // Best effort: a folder that cannot be watched is skipped.
        } catch (e: UnsupportedOperationException) {
            // A filesystem may expose directories without watch support.
        }
    }

    private companion object {
        /** Polls to wait after the last event before reporting a change. */
        const val SETTLE_TICKS = 10
        private const val MAX_DEPTH = 6
    }
}
