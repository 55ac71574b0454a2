package org.melmevik.polyplus.client.gui.screens.packs

import com.mojang.blaze3d.Blaze3D
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import net.minecraft.client.Minecraft
import net.minecraft.util.Util

/**
 * Filesystem, shell, and threading helpers for the file-backed pack manager.
 */
internal object PackFiles {
    /** Platform families that get platform-specific file handling. */
    private enum class Os { Windows, Mac, Linux, Other }

    private val os: Os
        get() = when (Util.getPlatform()) {
            Util.OS.WINDOWS -> Os.Windows
            Util.OS.OSX -> Os.Mac
            Util.OS.LINUX -> Os.Linux
            else -> Os.Other
        }

    /** Whether [toTrash] is implemented on this platform. */
    val trashSupported: Boolean get() = os == Os.Windows || os == Os.Mac || os == Os.Linux

    /** Human noun for "move to trash" — "recycle bin" on Windows. */
    val trashLabel: String get() = if (os == Os.Windows) "recycle bin" else "trash"

    /** Marshal [block] onto the Minecraft client thread. */
    private fun onMain(block: () -> Unit) {
        // The block is queued to the client thread; the caller does not wait for it.
        Minecraft.getInstance().execute(block)
    }

    /** Open [path] in the platform file manager. */
    fun openPath(path: Path) {
        Blaze3D.openPath(path)
    }

    /**
     * Pack folder names must be one portable path component for Windows, macOS,
     * and Linux.
     *
     * @return `null` when the trimmed name is acceptable, otherwise the reason
     * it is rejected.
     */
    fun validName(name: String): String? {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "Give the folder a name."
        if (trimmed == "." || trimmed == ".." || trimmed.startsWith('.'))
            return "Folder names can't start with a dot."
        // Code points below 0x20 are the control characters.
        if (trimmed.any { it in INVALID || it.code < 0x20 })
            return "Folder names can't use \\ / : * ? \" < > |"
        if (trimmed.endsWith('.')) return "Folder names can't end with a dot."
        // The reserved check applies to the part before the first dot: "con.txt" gives "CON" and
        // "Com1.zip" gives "COM1", and both are rejected.
        val stem = trimmed.uppercase(Locale.ROOT).substringBefore('.')
        if (stem in RESERVED) return "That name is reserved by the system."
        // The length limit counts characters of the trimmed name.
        if (trimmed.length > 64) return "Use 64 characters or fewer."
        return null
    }

    /**
     * Whether [path] is a pack — a directory carrying a `pack.mcmeta`, or a
     * regular file (zip/jar pack). Uses [LinkOption.NOFOLLOW_LINKS] so a
     * symlinked directory is not followed and treated as a real pack.
     */
    fun isPack(path: Path): Boolean {
        return if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.isRegularFile(path.resolve("pack.mcmeta"))
        } else {
            // Non-directory: accept a regular file (zip/jar pack); reject symlinks outright.
            Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
        }
    }

    /**
     * Whether [dir] contains no entries. An unreadable directory returns
     * `false`.
     */
    fun isEmptyDir(dir: Path): Boolean = runCatching {
        // findAny stops at the first entry, and use closes the directory handle.
        Files.list(dir).use { stream -> !stream.findAny().isPresent }
    }.getOrDefault(false)

    /**
     * Move [source] to [target], creating missing parent directories first.
     * With [overwrite] a colliding [target] must be a pack and is replaced: a
     * non-directory target is first tried with an atomic replacing move,
     * otherwise the target is set aside as a sibling backup, which is deleted
     * only after [source] has been moved in. If that move fails, the backup is
     * restored and the failure is rethrown.
     */
    fun move(source: Path, target: Path, overwrite: Boolean) {
        Files.createDirectories(target.parent)
        // A pack may be a directory or a packaged .zip/.jar archive; Files.move
        // relocates either by the same source→target rule.
        if (!overwrite || !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            Files.move(source, target)
            return
        }
        // Both sides must be packs, so an overwrite can never replace an arbitrary file or folder.
        if (!isPack(target) || !isPack(source)) {
            throw IOException("${target.fileName} is not a pack")
        }
        // A replacing move cannot put a file over a non-empty directory, so directory targets
        // always go through the backup path. Only AtomicMoveNotSupportedException falls through;
        // any other failure of the atomic move propagates.
        if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.move(
                    source,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
                return
            } catch (_: AtomicMoveNotSupportedException) {
                // Fall through to the tracked sibling backup below.
            }
        }
        // Up to 100 hidden sibling names are probed. The leading dot keeps a backup from clashing
        // with any name validName accepts. If every slot is taken, this throws before the target
        // has been touched.
        val backup = (0..99).asSequence()
            .map { target.resolveSibling(".polyplus-replaced-$it-${target.fileName}") }
            .firstOrNull { !Files.exists(it, LinkOption.NOFOLLOW_LINKS) }
            ?: throw IOException("No free name to set ${target.fileName} aside")
        Files.move(target, backup)
        try {
            Files.move(source, target)
        } catch (error: Exception) {
            // Restoring is best effort. The original move error is what gets rethrown, even if the
            // restore also fails.
            runCatching { Files.move(backup, target) }
            throw error
        }
        // By this point the replacement is already in place, so a failed cleanup is ignored and
        // the backup may stay behind as a hidden sibling.
        runCatching { deleteHard(backup) }
    }

    /**
     * Permanently delete [path], recursing into directories (deepest entries
     * first).
     */
    fun deleteHard(path: Path) {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            // In reverse order a child path sorts before its parent, so each directory is already
            // empty when it is deleted. The walk does not follow links, so a symlink is removed as
            // the link itself.
            Files.walk(path).use { stream ->
                stream.sorted(Comparator.reverseOrder())
                    .forEach { Files.deleteIfExists(it) }
            }
        } else {
            Files.deleteIfExists(path)
        }
    }

    /**
     * Remove the given [paths] off-thread, either to the trash or permanently,
     * and report the ones still present afterwards. If the job itself fails,
     * all [paths] are reported. [done] receives the surviving paths on the
     * client thread.
     */
    fun remove(paths: List<Path>, trash: Boolean, done: (List<Path>) -> Unit) {
        val removal = CompletableFuture.supplyAsync<List<Path>> {
            paths.filter { path ->
                // Verify the result by checking whether the path still exists.
                if (trash) toTrash(path)
                else runCatching { deleteHard(path) }
                // Success is judged only by whether the path still exists. Errors from deleteHard
                // and the result of toTrash are discarded here.
                Files.exists(path, LinkOption.NOFOLLOW_LINKS)
            }
        }
        removal.whenComplete { failures, error ->
            val failed = failures ?: if (error != null) paths else emptyList()
            onMain { done(failed) }
        }
    }

    /**
     * Select [path] in the platform file manager where supported, otherwise
     * open its parent folder.
     */
    fun reveal(path: Path) {
        val aware = when (os) {
            Os.Windows -> listOf("explorer.exe", "/select,${path.toAbsolutePath()}")
            Os.Mac -> listOf("open", "-R", path.toAbsolutePath().toString())
            else -> null
        }
        // Only a failure to start the process triggers the fallback; the explorer or open exit
        // status is not checked.
        if (aware != null && runCatching { ProcessBuilder(aware).start() }.isSuccess) return
        openPath(path.parent ?: path)
    }

    /**
     * Move [path] to the platform recycle bin / trash. Returns false when this
     * platform has no such location, its shell call fails, or the path still
     * exists afterwards.
     */
    private fun toTrash(path: Path): Boolean {
        val abs = path.toAbsolutePath().toString()
        val cmd = when (os) {
            Os.Windows -> {
                // Single-quoted PowerShell string — every single-quote variant
                // PowerShell recognises is escaped by doubling it.
                val quoted = abs.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value }
                val api = if (Files.isDirectory(path)) "DeleteDirectory" else "DeleteFile"
                listOf(
                    "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "Add-Type -AssemblyName Microsoft.VisualBasic; " +
                        "[Microsoft.VisualBasic.FileIO.FileSystem]::$api('$quoted','OnlyErrorDialogs','SendToRecycleBin')",
                )
            }
            // AppleScript string escaping: backslash first, then the double quote.
            Os.Mac -> {
                val escaped = abs.replace("\\", "\\\\").replace("\"", "\\\"")
                listOf("osascript", "-e", "tell application \"Finder\" to delete POSIX file \"$escaped\"")
            }
            Os.Linux -> listOf("gio", "trash", abs)
            Os.Other -> return false
        }
        return try {
            // Discard the helper's output and bound the wait so a stuck helper
            // cannot keep the background worker alive indefinitely.
            val process = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .redirectOutput(File(if (os == Os.Windows) "NUL" else "/dev/null"))
                .start()
            // On timeout the helper is killed and the result is false, even if it had already
            // moved the path.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return false
            }
            val exited = process.exitValue() == 0
            // Exit code 0 alone is not trusted; the path must also be gone.
            exited && !Files.exists(path, LinkOption.NOFOLLOW_LINKS)
        } catch (_: IOException) {
            false
        } catch (_: InterruptedException) {
            false
        }
    }

    /** Characters that are invalid in a single Windows filename component. */
    private val INVALID = setOf('\\', '/', ':', '*', '?', '"', '<', '>', '|')

    /**
     * Device names that map to hardware on Windows regardless of extension or
     * case — COM1..COM9 and LPT1..LPT9 included.
     */
    private val RESERVED: Set<String> = setOf("CON", "PRN", "AUX", "NUL") +
        (1..9).flatMap { listOf("COM$it", "LPT$it") }
}
