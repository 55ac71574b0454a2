package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * A planned move of packs into a folder: the moves to make as (id, source, destination), and the sources left out
 * because another pack already claimed the same destination.
 */
internal class PackMovePlan(
    val moves: List<Triple<String, Path, Path>>,
    val skipped: List<Path>,
) {
    /** Explains the packs that were skipped because their name was already taken in the target folder. */
    fun skippedNotice(): PackDialog {
        val title = if (skipped.size == 1) "Pack not moved" else "Some packs weren't moved"
        return PackDialog.Notice(title, "${PackSession.names(skipped)} ${if (skipped.size == 1) "has" else "have"} the same name as another pack going to that folder.")
    }

    companion object {
        /**
         * Whether a move would clash with something already at its destination: an existing entry there blocks the
         * move unless both the source and the destination are packs.
         */
        fun isBlocked(move: Triple<String, Path, Path>): Boolean =
            Files.exists(move.third, LinkOption.NOFOLLOW_LINKS)
                && (!PackFiles.isPack(move.second) || !PackFiles.isPack(move.third))

        /** Explains the moves [isBlocked] refuses. */
        fun blockedNotice(blocked: List<Triple<String, Path, Path>>): PackDialog {
            // Each blocked move adds one sentence, joined into a single paragraph.
            val details = blocked.joinToString(" ") {
                val name = it.third.fileName.toString()
                if (PackFiles.isPack(it.third)) "A pack named $name is already there." else "A folder named $name is already there."
            }
            return PackDialog.Notice(if (blocked.size == 1) "Pack not moved" else "Some packs weren't moved", details)
        }

        /** The plan for moving the given packs into [targetDir], resolving each id against [packDir]. */
        fun of(ids: List<String>, packDir: Path, targetDir: Path): PackMovePlan =
            of(ids, { id -> PackFolders.relative(id)?.let { runCatching { packDir.resolve(it) }.getOrNull() } }, targetDir)

        /** The plan for moving the given packs into [targetDir], given a way to resolve each pack's id on disk. */
        fun of(ids: List<String>, sourceOf: (String) -> Path?, targetDir: Path): PackMovePlan {
            // Duplicate ids are planned once, keeping the first occurrence, so the same pack is
            // never both moved and then skipped as its own clash.
            val planned = ids.distinct()
                .mapNotNull { id ->
                    val source = sourceOf(id) ?: return@mapNotNull null
                    // A source that no longer exists is dropped silently rather than reported as
                    // skipped.
                    if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) return@mapNotNull null
                    val destination = targetDir.resolve(source.fileName)
                    // A folder can't be moved into itself.
                    if (destination != source && destination.startsWith(source)) return@mapNotNull null
                    Triple(id, source, destination)
                }

            // Destinations taken so far. The first move to claim a path wins, so packs "a/x.zip"
            // and "b/x.zip" both going to one target move only the first, and the second is
            // skipped.
            val claimed = mutableSetOf<Path>()
            val moves = mutableListOf<Triple<String, Path, Path>>()
            val skipped = mutableListOf<Path>()
            // Packs already in place come first, so they keep their name before any incoming pack claims it.
            for (move in planned.sortedBy { !inPlace(it) }) {
                if (!claimed.add(move.third)) {
                    skipped += move.second
                    continue
                }
                // An in-place pack still claims its name but needs no move.
                if (!inPlace(move)) moves += move
            }
            return PackMovePlan(moves, skipped)
        }

        /** Whether the pack already sits where it would be moved to, comparing entries by their real parent folders. */
        private fun inPlace(move: Triple<String, Path, Path>): Boolean =
            move.second == move.third || runCatching { entryOf(move.second) == entryOf(move.third) }.getOrDefault(false)

        /** The path with its parent folder resolved to its real location, keeping the entry's own name. */
        private fun entryOf(path: Path): Path = path.toAbsolutePath().parent.toRealPath().resolve(path.fileName)
    }
}
