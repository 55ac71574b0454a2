package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/** How a pack moves to another folder; see [of] for the rules. */
class PackMovePlan(

    /** Triple(id, sourcePath, targetPath) for every pack that actually changes place. */
    val moves: List<Triple<String, Path, Path>>,

    /** Sources whose target path was already claimed by another pack in this move. */
    val skipped: List<Path>,
) {

    /** Names every skipped pack and says why. */
    fun skippedNotice(): PackDialog {
        // The verb agrees with the count, e.g. "A has" versus "A, B have".
        val verb = if (skipped.size == 1) "has" else "have"
        return PackDialog.Notice(
            if (skipped.size == 1) "Pack not moved" else "Some packs weren't moved",
            "${PackSession.names(skipped)} $verb the same name as another pack going to that folder.",
        )
    }

    companion object {

        /**
         * A move that can't be attempted: something already exists at the target, and either side
         * isn't a pack.
         */
        fun isBlocked(move: Triple<String, Path, Path>): Boolean {
            val (_, from, to) = move
            // With NOFOLLOW_LINKS, a dangling symlink at the target still counts as something in
            // the way.
            return Files.exists(to, LinkOption.NOFOLLOW_LINKS) &&
                (!PackFiles.isPack(from) || !PackFiles.isPack(to))
        }

        /** Why the blocked moves can't be attempted. */
        fun blockedNotice(blocked: List<Triple<String, Path, Path>>): PackDialog = PackDialog.Notice(
            if (blocked.size == 1) "Pack not moved" else "Some packs weren't moved",
            blocked.joinToString(" ") { (_, _, to) ->
                val name = to.fileName.toString()
                if (PackFiles.isPack(to)) "A pack named $name is already there."
                else "A folder named $name is already there."
            },
        )

        /** Plans [ids] into [targetDir], resolving each id's relative path against [packDir]. */
        fun of(ids: List<String>, packDir: Path, targetDir: Path): PackMovePlan =
            of(ids, { id -> PackFolders.relative(id)?.let { runCatching { packDir.resolve(it) }.getOrNull() } }, targetDir)

        /**
         * Plans [ids] into [targetDir], resolving each id's current source through [sourceOf]. Ids
         * whose sources don't exist, and moves of a folder into itself, are dropped; a pack whose
         * target is already claimed is skipped.
         */
        fun of(ids: List<String>, sourceOf: (String) -> Path?, targetDir: Path): PackMovePlan {
            // Duplicate ids are dropped first. Otherwise an id would plan twice and skip its own
            // second copy.
            val planned = ids.distinct().mapNotNull { id ->
                val from = sourceOf(id) ?: return@mapNotNull null
                if (!Files.exists(from, LinkOption.NOFOLLOW_LINKS)) return@mapNotNull null
                val toPath = targetDir.resolve(from.fileName)
                // a folder can't move into itself
                if (toPath != from && toPath.startsWith(from)) null else Triple(id, from, toPath)
            }
            // in-place entries go first so they claim their own target; within each group the
            // selection order wins
            val claimed = HashSet<Path>()
            val moves = ArrayList<Triple<String, Path, Path>>()
            val skipped = ArrayList<Path>()
            // False sorts before true, so in-place entries come first. The sort is stable, so
            // selection order holds within each group.
            for (move in planned.sortedBy { (_, from, to) -> from != to }) {
                val (_, from, to) = move
                if (!claimed.add(to)) {
                    // another pack already claimed this target
                    skipped.add(from)
                    continue
                }
                // In-place entries claim their target but aren't moves.
                if (from != to) moves += move
            }
            return PackMovePlan(moves, skipped)
        }
    }
}
