package org.melmevik.polyplus.client.gui.screens.packs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * Folder state for one pack session. Pure path logic plus filesystem reads: the
 * folder tree is the disk tree under the pack directory.
 *
 * Paths are packs-root-relative with `/` separators (`""` is the root). A folder
 * shows up either through the packs inside it or as a directory on disk; its
 * `folder.json` can hide it with `hidden: true`. A directory holding a `pack.mcmeta`
 * is a pack, never a folder.
 *
 * Reads are cached in concurrent maps until [clear].
 */
class PackFolders(private val session: PackSession) {

	/**
	 * Entries are keyed by folder path and never refreshed on their own; disk changes show only
	 * after clear.
	 */
	private val metas = ConcurrentHashMap<String, PackFolderMeta>()
	private val listings = ConcurrentHashMap<String, List<String>>()
	/** Pack id -> linked folder, read lazily. Null = not read yet. */
	@Volatile
	private var links: Map<String, String>? = null

	/** Drops all cached reads. */
	fun clear() {
		metas.clear()
		listings.clear()
		// A null value makes the next links() call read the index again.
		links = null
	}

	/** The folder [id] is linked to, if any. */
	fun linkedFolderOf(id: String): String? = links()[id]

	/** Applies folder renames to the link index; true when there is nothing to rename. */
	fun remapLinks(renames: Map<String, String>): Boolean =
		renames.isEmpty() || PackLinks.remap(session.packDir, MAX_DEPTH, renames)

	/** Removes the links of [ids]; true when none of them is linked. */
	fun unlink(ids: Collection<String>): Boolean {
		val current = links()
		val targets = ids.mapNotNull { id -> current[id]?.let { id to it } }.toMap()
		// Returning early keeps the cached links when there is nothing to remove.
		if (targets.isEmpty()) return true
		// Invalidate the cached links so they are read again.
		links = null
		return PackLinks.unlink(session.packDir, MAX_DEPTH, targets)
	}

	/** The cached link index, read on first use; empty when [PackBridges.packedPacksLinks] is off. */
	private fun links(): Map<String, String> =
		links ?: (if (PackBridges.packedPacksLinks) PackLinks.read(session.packDir, MAX_DEPTH) else emptyMap()).also { links = it }

	/** The immediate subfolders of [parent], resolved against the pack list [all]. */
	fun children(all: List<PackItem>, parent: String): List<PackFolder> {
		val prefix = if (parent.isEmpty()) "" else "$parent/"
		// A disk directory whose "file/" id is in the pack list is a pack, not a folder, even
		// without a pack.mcmeta.
		val packIds = all.mapTo(HashSet()) { it.id }
		// Folder names taken from the packs below [parent].
		val names = LinkedHashSet<String>()
		for (pack in all) {
			// The length check skips packs sitting directly in the parent; for parent "a", a pack
			// in "a/b/c" adds only "b".
			if (pack.folder.startsWith(prefix) && pack.folder.length > prefix.length) {
				names.add(pack.folder.substring(prefix.length).substringBefore('/'))
			}
		}
		// Plus directories on disk that are not themselves packs.
		names += listing(parent).filterNot { "file/$prefix$it" in packIds }
		// Folders seen both through packs and on disk merge in the set. The result is sorted by
		// path, so pack and disk order don't matter.
		return names
			.map {
				val path = "$prefix$it"
				val meta = meta(path)
				// Every pack in the subtree.
				val subtree = all.filter { pack -> pack.folder == path || pack.folder.startsWith("$path/") }
				// Packs whose linked folder is the one they sit in.
				val linked = subtree.count { pack -> linkedFolderOf(pack.id) == pack.folder }
				PackFolder(path, it, meta.description, subtree, linked) to meta.hidden
			}
			.filterNot { it.second }
			.map { it.first }
			.sortedBy { it.path }
	}

	/** Every folder path in the tree, depth-first. */
	fun allPaths(all: List<PackItem>): List<String> {
		val out = ArrayList<String>()
		// Hidden folders never come back from children, so their whole subtree is skipped too.
		// Symlinks are not followed, so the recursion cannot loop.
		fun walk(parent: String) {
			for (child in children(all, parent)) {
				out.add(child.path)
				walk(child.path)
			}
		}
		walk("")
		return out
	}

	/** Packs sitting directly in [parent] (not in any subfolder). */
	fun directPacks(items: List<PackItem>, parent: String): List<PackItem> =
		items.filter { it.folder == parent }

	/**
	 * The root always exists, even when it is not a directory.
	 */
	fun exists(path: String): Boolean = path.isEmpty() || dir(path) != null

	/** The on-disk directory for a folder, or `null` if it is gone or not a directory. */
	fun dir(path: String): Path? {
		// resolve can throw on characters the filesystem rejects; such a path counts as no
		// directory.
		val resolved = runCatching { session.packDir.resolve(path) }.getOrNull() ?: return null
		// A symlink to a directory is not a folder.
		return resolved.takeIf { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }
	}

	/** The folder's icon: the one named in its folder.json, then icon.png, then pack.png. */
	fun iconFile(path: String): Path? {
		val dir = dir(path) ?: return null
		val names = sequenceOf(meta(path).icon, "icon.png", "pack.png")
			.filterNotNull()
		return names
			.mapNotNull { name -> runCatching { dir.resolve(name) }.getOrNull() }
			.firstOrNull { it.isRegularFile() }
	}

	/** The subdirectory names of [parent] on disk, cached. */
	private fun listing(parent: String): List<String> =
		listings.computeIfAbsent(parent) {
			// The root is read directly. A missing or symlinked parent yields an empty listing.
			val packDir = if (it.isEmpty()) session.packDir else dir(it) ?: return@computeIfAbsent emptyList()
			// An unreadable directory gives an empty listing, which stays cached until clear.
			runCatching {
				Files.list(packDir).use { stream ->
					// Skip dot-directories and directories that hold a pack.mcmeta.
					stream
						.filter { path -> path.isDirectory(LinkOption.NOFOLLOW_LINKS) && !path.fileName.toString().startsWith(".") }
						.filter { path -> !path.resolve("pack.mcmeta").isRegularFile() }
						.map { path -> path.fileName.toString() }
						.toList()
				}
			}.getOrDefault(emptyList())
		}

	/**
	 * Missing, unreadable or non-object folder.json all cache EMPTY, so the folder shows with no
	 * description and is not hidden.
	 */
	private fun meta(path: String): PackFolderMeta = metas.computeIfAbsent(path) { meta ->
		val dir = dir(meta) ?: return@computeIfAbsent EMPTY
		val file = dir.resolve(PACK_MANAGER_META).takeIf { it.isRegularFile() } ?: return@computeIfAbsent EMPTY
		val json = runCatching { Files.newBufferedReader(file).use { JsonParser.parseReader(it) } }
			.getOrNull() as? JsonObject ?: return@computeIfAbsent EMPTY
		PackFolderMeta(
			description = json.string("description") ?: "",
			hidden = json.get("hidden")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
			icon = json.string("icon"),
		)
	}

	private fun JsonObject.string(key: String): String? =
		get(key)?.takeIf { it.isJsonPrimitive }?.asString

	companion object {
		/** Depth a folder may live at: depth is the number of `/`-separated segments, `""` = 0, `"a/b"` = 2. */
		const val MAX_DEPTH = 6

		/**
		 * The number in this text must match MAX_DEPTH.
		 */
		const val TOO_DEEP = "Folders can only go 6 levels deep."

		/** Number of `/`-separated segments in [path]; `""` is 0. */
		fun depthOf(path: String): Int = if (path.isEmpty()) 0 else path.count { it == '/' } + 1

		/** Whether a pack may sit directly in [path] at all. */
		fun canHoldPacks(path: String): Boolean = depthOf(path) <= MAX_DEPTH

		/** Whether a folder may be created directly under [parent] -- one level deeper must still be allowed. */
		fun canAddFolder(parent: String): Boolean = depthOf(parent) < MAX_DEPTH

		/** Pack id -> path under the pack dir (`file/a/b` -> `a/b`); null for ids outside `file/`. */
		fun relative(id: String): String? = if (id.startsWith("file/")) id.removePrefix("file/") else null

		/** Folder path of [id]; `""` for files at the mirror root and for non-`file/` packs. */
		fun folderOf(id: String): String = relative(id)?.substringBeforeLast('/', "") ?: ""

		/** `"a/b/c"` -> `"a/b"`, `"a"` -> `""`. */
		fun parentOf(path: String): String = path.substringBeforeLast('/', "")

		/** `"a/b/c"` -> `"c"`. */
		fun nameOf(path: String): String = path.substringAfterLast('/')

		/**
		 * An empty parent gives the bare name, with no leading slash.
		 */
		fun join(parent: String, name: String): String = if (parent.isEmpty()) name else "$parent/$name"

		private const val PACK_MANAGER_META = "folder.json"

		private val EMPTY = PackFolderMeta("", false, null)
	}
}
