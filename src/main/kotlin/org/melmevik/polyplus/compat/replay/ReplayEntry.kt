package org.melmevik.polyplus.compat.replay

import java.nio.file.Path

/**
 * One replay of any kind, from any provider.  [world], [durationMillis] and
 * [warning] may be null.  The icon is read lazily on first access; a failing
 * or empty icon source yields null.
 */
class ReplayEntry(
    val provider: ReplayProvider,
    val path: Path,
    val name: String,
    val world: String?,
    val durationMillis: Long?,
    val modified: Long,
    val size: Long,
    private val iconSource: () -> ByteArray?,
    val playable: Boolean,
    val warning: String?,
) {
    /**
     * Cached after the first read, including a null result; call readIcon to read the source
     * again.
     */
    val icon: ByteArray? by lazy { readIcon() }

    fun readIcon(): ByteArray? {
        return try {
            // An empty array counts as no icon, the same as null.
            iconSource()?.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    /** Same file as last seen, compared by modification time and size. */
    fun sameFile(modified: Long, size: Long): Boolean = this.modified == modified && this.size == size
}
