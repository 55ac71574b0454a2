/*
 * Manages pack folders and files on disk: it checks proposed folder names, tells pack entries
 * apart, moves entries while keeping symbolic links pointing where they did, deletes or trashes
 * entries, and reveals them in the system file browser. A move that overwrites an existing pack
 * parks the old pack under a free sibling name first and puts it back if the new entry can't be
 * placed. Link handling rests on anchored and linkHops, which resolve each hop against its real
 * parent directory. Deletion and trashing run on a CompletableFuture and report back through
 * onMain.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import net.minecraft.class_156
import net.minecraft.class_310

object PackFiles {
    private enum class Os { Windows, Mac, Linux, Other }

    /**
     * Recomputed on every read by comparing class_156.method_668() against three constants; any
     * other value falls to Other, which leaves trash and reveal without a command.
     */
    private val os: Os
        get() = when (class_156.method_668()) {
            class_156.class_158.field_1133 -> Os.Windows
            class_156.class_158.field_1137 -> Os.Mac
            class_156.class_158.field_1135 -> Os.Linux
            else -> Os.Other
        }

    /**
     * Hands the action to the execute method of class_310.method_1551() instead of running it
     * inline, so remove's callback is not called from the worker thread.
     */
    private fun onMain(action: () -> Unit) {
        class_310.method_1551().execute { action() }
    }

    fun openPath(path: Path) {
        class_156.method_668().method_60932(path)
    }

    val trashLabel: String get() = if (os == Os.Windows) "recycle bin" else "trash"

    private val INVALID = setOf('\\', '/', ':', '*', '?', '"', '<', '>', '|')
    /**
     * COM1 to COM9 and LPT1 to LPT9 are built here, giving 22 names in all.
     */
    private val RESERVED = setOf("CON", "PRN", "AUX", "NUL") + (1..9).flatMap { listOf("COM$it", "LPT$it") }

    /**
     * Returns null when the trimmed name passes, otherwise the message of the first failing check;
     * for example "aux.txt" uppercases to AUX.TXT, its part before the first dot is AUX, and it is
     * rejected as reserved.
     */
    fun validName(name: String): String? {
        val n = name.trim()
        return when {
            n.isEmpty() -> "Give the folder a name."
            n == "." || n == ".." || n.startsWith(".") -> "Folder names can't start with a dot."
            // Control characters below 0x20 are rejected too, though the message lists only the
            // printable ones.
            n.any { it in INVALID || it.code < 0x20 } -> "Folder names can't use \\ / : * ? \" < > |"
            n.endsWith(".") -> "Folder names can't end with a dot."
            n.uppercase().substringBefore('.') in RESERVED -> "That name is reserved by the system."
            n.length > 64 -> "Use 64 characters or fewer."
            else -> null
        }
    }

    /**
     * Any failure to list, such as a missing path or a plain file, yields false.
     */
    fun isEmptyDir(dir: Path): Boolean =
        runCatching { Files.list(dir).use { !it.findAny().isPresent } }.getOrDefault(false)

    /**
     * A directory counts only when it holds a regular pack.mcmeta, while any regular file counts
     * whatever its extension; both checks follow links.
     */
    fun isPack(path: Path): Boolean =
        if (Files.isDirectory(path)) Files.isRegularFile(path.resolve("pack.mcmeta")) else Files.isRegularFile(path)

    fun move(source: Path, target: Path, overwrite: Boolean, absoluteLink: Boolean = false) {
        // With absoluteLink, the first hop a source link reaches must be a real directory or a
        // .zip file, not another link.
        val hop = if (absoluteLink) linkHops(source).firstOrNull() else null
        if (hop != null && (Files.isSymbolicLink(hop) || (!Files.isDirectory(hop) && !hop.fileName.toString().endsWith(".zip")))) {
            throw IOException("${source.fileName} links to ${hop.fileName}, which Minecraft can't load at the top level")
        }
        Files.createDirectories(target.parent)
        if (overwrite && Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            if (!isPack(target) || !isPack(source)) throw IOException("${target.fileName} is not a pack")
            // A target that is the same file as source is allowed only when target is itself a
            // link, and then no hop of source may lie under the anchored target path, since
            // replacing it would destroy what is being moved.
            if (Files.isSymbolicLink(target) || !Files.isSameFile(source, target)) {
                val replaced = anchored(target)
                if (linkHops(source).any { it.startsWith(replaced) }) {
                    throw IOException("${source.fileName} links to ${target.fileName}")
                }
            } else {
                throw IOException("${source.fileName} links to ${target.fileName}")
            }
            // A non-directory target can be swapped in one atomic replace; if the file system
            // refuses an atomic move, control falls through to the backup route.
            if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    moveEntry(source, target, absoluteLink, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                    return
                } catch (_: AtomicMoveNotSupportedException) {}
            }
            // Park the old pack beside the target so it can be restored if the move fails
            val backup = freeSibling(target, ".polyplus-replaced")
            Files.move(target, backup)
            try {
                moveEntry(source, target, absoluteLink)
            } catch (error: Exception) {
                runCatching { Files.move(backup, target) }
                throw error
            }
            // A backup that can't be deleted is left behind as a .polyplus-replaced sibling.
            runCatching { deleteHard(backup) }
            return
        }
        moveEntry(source, target, absoluteLink)
    }

    /**
     * Regular entries and absolute links are moved as they are. A relative link is recreated with
     * a target recomputed from the destination's real parent, or made absolute when absoluteLink
     * is set or no relative path exists; a link ../packs/a moved one directory deeper becomes
     * ../../packs/a.
     */
    private fun moveEntry(source: Path, target: Path, absoluteLink: Boolean, vararg options: StandardCopyOption) {
        val link = if (Files.isSymbolicLink(source)) Files.readSymbolicLink(source) else null
        if (link == null || link.isAbsolute) {
            Files.move(source, target, *options)
            return
        }
        // Relative links are rewritten so they still point at the same file from the new location
        val linkTarget = anchored(source.toAbsolutePath().parent.toRealPath().resolve(link))
        val rebased = if (absoluteLink) linkTarget else runCatching {
            target.toAbsolutePath().parent.toRealPath().relativize(linkTarget)
        }.getOrDefault(linkTarget)
        // When the rewritten path equals the old one, a plain move keeps the link as it is.
        if (rebased == link) {
            Files.move(source, target, *options)
            return
        }
        // The new link exists under a free sibling name before source is deleted, so source is
        // never removed without a replacement ready.
        val staged = Files.createSymbolicLink(freeSibling(target, ".polyplus-link"), rebased)
        try {
            Files.delete(source)
        } catch (error: Exception) {
            runCatching { Files.delete(staged) }
            throw error
        }
        try {
            Files.move(staged, target, *options)
        } catch (error: Exception) {
            // If the final move fails, the original relative link is recreated at source as a best
            // effort.
            runCatching { Files.createSymbolicLink(source, link) }
            runCatching { Files.delete(staged) }
            throw error
        }
    }

    /**
     * Resolves the parent's real path but keeps the last name as is, so a link itself is not
     * followed; . and .. are resolved fully, and an unresolvable parent falls back to a normalized
     * absolute path.
     */
    private fun anchored(path: Path): Path =
        runCatching {
            val absolute = path.toAbsolutePath()
            if (absolute.fileName.toString() == "." || absolute.fileName.toString() == "..") absolute.toRealPath()
            else absolute.parent.toRealPath().resolve(absolute.fileName)
        }.getOrElse { path.toAbsolutePath().normalize() }

    /**
     * Follows a link chain one hop at a time, recording each anchored hop; the 40-hop cap also
     * ends a cycle.
     */
    private fun linkHops(source: Path): List<Path> {
        val hops = mutableListOf<Path>()
        var link = source
        while (Files.isSymbolicLink(link) && hops.size < 40) {
            link = anchored(link.resolveSibling(Files.readSymbolicLink(link)))
            hops.add(link)
        }
        return hops
    }

    /**
     * Tries prefix-0-name up to prefix-99-name without following links, and throws once all 100
     * are taken.
     */
    private fun freeSibling(target: Path, prefix: String): Path =
        (0..99).asSequence()
            .map { target.resolveSibling("$prefix-$it-${target.fileName}") }
            .firstOrNull { !Files.exists(it, LinkOption.NOFOLLOW_LINKS) }
            ?: throw IOException("No free name beside ${target.fileName}")

    /**
     * Reverse path order puts children before their parents, so each directory is empty when
     * deleted; a link to a directory is deleted as the link only.
     */
    fun deleteHard(path: Path) {
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.walk(path).use { walk -> walk.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
        } else {
            Files.deleteIfExists(path)
        }
    }

    fun remove(paths: List<Path>, trash: Boolean, done: (List<Path>) -> Unit) {
        // Reports back the paths that still exist afterwards
        CompletableFuture.supplyAsync {
            // A path is kept in the result when it still exists afterwards; the result of toTrash
            // is ignored and delete errors are swallowed.
            paths.filter {
                if (trash) toTrash(it) else runCatching { deleteHard(it) }
                Files.exists(it, LinkOption.NOFOLLOW_LINKS)
            }
        }.whenComplete { failed, error -> onMain { done(failed ?: if (error != null) paths else emptyList()) } }
    }

    fun reveal(path: Path) {
        val command = when (os) {
            Os.Windows -> listOf("explorer.exe", "/select," + path.toAbsolutePath())
            Os.Mac -> listOf("open", "-R", path.toAbsolutePath().toString())
            else -> null
        }
        // Starting the process counts as success even if it later fails; otherwise the parent
        // folder is opened, or the path itself when it has no parent.
        if (command != null && runCatching { ProcessBuilder(command).start() }.isSuccess) return
        openPath(path.parent ?: path)
    }

    private fun toTrash(path: Path): Boolean = try {
        val absolute = path.toAbsolutePath().toString()
        val command = when (os) {
            Os.Windows -> {
                // PowerShell treats typographic single quotes like ' inside single-quoted strings
                val quoted = absolute.replace(Regex("['\u2018\u2019\u201A\u201B]")) { it.value + it.value }
                // The choice is made before the command runs, following links.
                val method = if (Files.isDirectory(path)) "DeleteDirectory" else "DeleteFile"
                listOf(
                    "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "Add-Type -AssemblyName Microsoft.VisualBasic; " +
                        "[Microsoft.VisualBasic.FileIO.FileSystem]::$method('$quoted','OnlyErrorDialogs','SendToRecycleBin')",
                )
            }
            // Backslashes and double quotes are escaped for the AppleScript string literal.
            Os.Mac -> listOf(
                "osascript", "-e",
                "tell application \"Finder\" to delete POSIX file \"${
                    absolute.replace("\\", "\\\\").replace("\"", "\\\"")
                }\"",
            )
            Os.Linux -> listOf("gio", "trash", absolute)
            else -> null
        } ?: return false

        // Output and errors are merged and discarded, so unread output cannot fill a pipe and
        // stall the wait below.
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(File(if (os == Os.Windows) "NUL" else "/dev/null"))
            .start()
        when {
            // A process still running after 20 seconds is killed and counts as failure.
            !process.waitFor(20, TimeUnit.SECONDS) -> {
                process.destroyForcibly()
                false
            }
            // A zero exit counts only if the path is actually gone.
            process.exitValue() == 0 -> !Files.exists(path, LinkOption.NOFOLLOW_LINKS)
            else -> false
        }
    } catch (_: IOException) {
        false
    } catch (_: InterruptedException) {
        false
    }

    /**
     * True on exactly the three platforms toTrash has a command for.
     */
    val trashSupported: Boolean get() = os == Os.Windows || os == Os.Mac || os == Os.Linux
}
