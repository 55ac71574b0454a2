package org.melmevik.polyplus.client.gui.screens.packs

import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService

/**
 * Watches every directory of a pack tree and settles [SETTLE_TICKS] polls after the last change, so a rescan is
 * reported once the tree has been quiet for a while instead of on every single event.
 *
 * Directories are registered recursively up to a fixed depth; hidden directories are skipped. Newly created
 * directories are registered as they appear.
 */
class PackTreeWatcher(private val root: Path) {
    private var service: WatchService? = null
    private val keys = HashMap<WatchKey, Path>()

    /** Polls left until a settled rescan fires; `0` is idle, [SETTLE_TICKS] is the quiet window after a change. */
    private var settle = 0

    /**
     * Drains pending watch events and returns true exactly once when a rescan is due.
     * Polling is non-blocking.
     */
    fun poll(): Boolean {
        // The service is opened lazily on the first poll. If opening fails it stays null, so each
        // later poll tries again and reports nothing until it succeeds.
        val watcher = service ?: open() ?: return false
        var dirty = false
        try {
            var key = watcher.poll()
            while (key != null) {
                // An event still marks the tree dirty when its key has no recorded directory, but
                // no new children are registered for it.
                val dir = keys[key]
                for (event in key.pollEvents()) {
                    dirty = true
                    if (dir != null && event.kind() === StandardWatchEventKinds.ENTRY_CREATE) {
                        val child = dir.resolve(event.context() as Path)
                        // Hidden directories are not watched.
                        if (!child.fileName.toString().startsWith(".") &&
                            Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) register(watcher, child, depthOf(child))
                    }
                }
                // A key that fails to reset stops delivering events, usually because its directory
                // is gone, so it is dropped from the map.
                if (!key.reset()) keys.remove(key)
                key = watcher.poll()
            }
        } catch (_: ClosedWatchServiceException) {
            // A closed service reports no rescan.
            return false
        }
        // Any event restarts the quiet window. For example, a dirty poll sets 10 and decrements to
        // 9, and with no further events the tenth poll, counting that dirty one, returns true
        // once.
        if (dirty) settle = SETTLE_TICKS
        if (settle == 0) return false
        if (--settle != 0) return false
        return true
    }

    /**
     * Resetting the service to null lets the next poll reopen and re-register the whole tree.
     */
    fun close() {
        keys.clear()
        settle = 0
        val watcher = service ?: return
        service = null
        try {
            watcher.close()
        } catch (_: IOException) {
        }
    }

    private fun open(): WatchService? {
        val watcher = try {
            root.fileSystem.newWatchService()
        } catch (_: IOException) {
            return null
        } catch (_: UnsupportedOperationException) {
            return null
        }
        service = watcher
        register(watcher, root, 0)
        return watcher
    }

    /**
     * For example, root/a/b gives 2, the same count the recursive walk passes down.
     */
    private fun depthOf(dir: Path) = root.relativize(dir).nameCount

    private fun register(watcher: WatchService, dir: Path, depth: Int) {
        // Directories nested deeper than this below the root are not watched.
        if (depth > 6) return
        fun create(): WatchKey? = try {
            dir.register(
                watcher,
                arrayOf<WatchEvent.Kind<*>>(
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY
                )
            )
        } catch (_: IOException) {
            null
        } catch (_: UnsupportedOperationException) {
            null
        }
        val key: WatchKey = create() ?: return
        // The watch is in place before the children are listed, so directories created during the
        // walk still produce an ENTRY_CREATE event.
        keys[key] = dir
        try {
            Files.newDirectoryStream(dir).use { children ->
                for (child in children) if (!child.fileName.toString().startsWith(".") &&
                    Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) register(watcher, child, depth + 1)
            }
        } catch (_: IOException) {
        } catch (_: UnsupportedOperationException) {
        }
    }

    private companion object {
        const val SETTLE_TICKS = 10
    }
}
