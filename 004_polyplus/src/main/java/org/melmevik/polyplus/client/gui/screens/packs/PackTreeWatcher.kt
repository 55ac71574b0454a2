package org.melmevik.polyplus.client.gui.screens.packs

import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService

/**
 * A non-blocking [WatchService] over one pack root and its directory tree. Registrations are
 * tracked by resolved path, so a directory reached through several symlinks is watched once and a
 * symlink cycle cannot recurse.
 */
internal class PackTreeWatcher(private val root: Path) {
    private var service: WatchService? = null
    private val keys = HashMap<WatchKey, Path>()

    /** The resolved paths the tree is registered under, with their keys. */
    private val watched = HashMap<Path, WatchKey>()

    /** Polls left until the last change counts as settled; 0 = quiet. */
    private var settle = 0

    /**
     * Drains the pending watch events without blocking and returns `true` once a change has settled,
     * [SETTLE_TICKS] polls after the last event landed. Returns `false` when no service can be opened
     * or the service has been closed.
     */
    fun poll(): Boolean {
        // Opens lazily; while opening fails, every poll retries it and returns false.
        val active = service ?: open() ?: return false
        var dirty = false
        try {
            while (true) {
                val key = active.poll() ?: break
                // Null for a key already forgotten: its events still count as a change, but
                // nothing gets registered under it.
                val dir = keys[key]
                for (event in key.pollEvents()) {
                    dirty = true
                    // Directories created after opening join the watch, with depth measured from
                    // the root, so the depth cap still applies. A pack below the root is not
                    // descended, so directories created inside it do not join.
                    if (dir != null && event.kind() == StandardWatchEventKinds.ENTRY_CREATE &&
                        !(depthOf(dir) > 0 && Files.isRegularFile(dir.resolve("pack.mcmeta")))
                    ) {
                        // context() is a Path by the StandardWatchEventKinds contract.
                        val child = dir.resolve(event.context() as Path)
                        if (!child.fileName.toString().startsWith(".") && Files.isDirectory(child)) {
                            register(active, child, depthOf(child))
                        }
                    }
                }
                // A key that cannot be reset is no longer valid, so it is dropped.
                if (!key.reset()) keys.remove(key)
            }
        } catch (_: ClosedWatchServiceException) { // Closed mid-poll: dead service, stop cleanly.
            return false
        }
        // An event on poll 1 sets 10 and is decremented to 9 there; with no further events, poll
        // 10 reaches 0 and returns true. Any new event restarts the count.
        if (dirty) settle = SETTLE_TICKS
        if (settle == 0) return false
        settle--
        return settle == 0
    }

    /** Releases the watch service and forgets all registrations. Closing is idempotent. */
    fun close() {
        keys.clear()
        watched.clear()
        settle = 0
        val active = service ?: return
        // Cleared before closing, so the next poll opens a fresh service and registers the tree
        // again.
        service = null
        @Suppress("SwallowedException") // Already dead or vanished: closing is what was wanted.
        try {
            active.close()
        } catch (_: IOException) {}
    }

    /** Opens the service and registers the tree; `null` when it cannot be opened at all. */
    private fun open(): WatchService? = try {
        root.fileSystem.newWatchService().also {
            service = it
            register(it, root, 0)
        }
    } catch (_: IOException) {
        null
    } catch (_: UnsupportedOperationException) {
        null // The root's file system has no watch support.
    }

    /** The recursion-cap math in one place: [root] is depth 0, its children 1, and so on. */
    private fun depthOf(dir: Path): Int = root.relativize(dir).nameCount

    /**
     * Watches [dir] and its non-hidden subdirectories, recursively up to depth 6, skipping forbidden
     * folders. A directory below the root that holds a `pack.mcmeta` is a pack: it is watched but not
     * descended.
     *
     * A directory whose resolved path is already covered by a valid key is not registered again; if
     * the path recorded for that key is no longer a directory, [dir] takes its place. I/O errors and
     * file systems without watch support end the registration quietly.
     */
    private fun register(active: WatchService, dir: Path, depth: Int) {
        // The check is depth > 6, so directories at depth 6 are still registered.
        if (depth > 6 || PackFolders.forbidden(dir)) return
        try {
            val real = dir.toRealPath()
            // An invalid existing key falls through and the path is registered afresh.
            watched[real]?.let { existing ->
                if (existing.isValid) {
                    // The path recorded for the existing watch is gone: this alias takes it over.
                    if (keys[existing]?.let(Files::isDirectory) != true) keys[existing] = dir
                    return
                }
            }
            val kinds = arrayOf(
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY,
            )
            val key = dir.register(active, *kinds)
            // keys resolves event contexts against the registered path; watched is keyed by real
            // path to skip aliases.
            keys[key] = dir
            watched[real] = key
            // Checked after registering, so changes inside the pack folder are still reported. The
            // root, at depth 0, is never treated as a pack.
            if (depth > 0 && Files.isRegularFile(dir.resolve("pack.mcmeta"))) return
            Files.newDirectoryStream(dir).use { stream ->
                for (child in stream) {
                    if (!child.fileName.toString().startsWith(".") && Files.isDirectory(child)) {
                        register(active, child, depth + 1)
                    }
                }
            }
        } catch (_: IOException) { // Vanished or unreadable: nothing to watch.
        } catch (_: UnsupportedOperationException) { // No watch support on this file system.
        }
    }

    private companion object {
        /**
         * Polls of quiet after the last change before [poll] reports it: coalesces the several events
         * of one copied pack or a bulk drop into one report.
         */
        const val SETTLE_TICKS = 10
    }
}
