package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.oneconfig.utils.v1.Multithreading
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.PackUnopenedPackAccessor
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_02398648
import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_85740840
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/**
 * The state behind the resource-pack page: which packs are enabled and in what order, the page's
 * dialogs and selection, and the pack files on disk.
 *
 * Enabling, disabling and reordering only edit this session; [commit] pushes the result to the
 * game's [C_02398648].
 */
class PackSession private constructor(
    /** The screen to show on commit when [routed]. */
    private val exit: C_85740840?,
    /** Whether committing switches to [exit]. */
    private val routed: Boolean
) {
    private val mc: Minecraft get() = Minecraft.m_20213497()
    private val repository: C_02398648 get() = mc.m_21067396()

    val isAway: Boolean get() = false
    val isClosed: Boolean get() = closed
    /** `true` once committed; the session then ignores further changes. */
    private var closed = false
    /** Every pack the repository found, keyed by id. */
    private val packs = linkedMapOf<String, C_02398648.C_53553981>()

    /**
     * Enabled pack ids, highest priority first. Edited here and pushed to the repository only
     * by [apply].
     */
    private val chosen = mutableListOf<String>()
    /** Names of the packs enabled when the page opened, so [apply] can skip an unchanged list. */
    private val initial: List<String>

    /** Bumped on every change so the page recomposes. */
    var revision by mutableIntStateOf(0)
        private set

    /** The single modal the page may be showing, or `null`. See [PackDialog]. */
    var dialog by mutableStateOf<PackDialog?>(null)

    /** The multi-selection: ids the user has clicked or ctrl-added. */
    var picked by mutableStateOf<Set<String>>(emptySet())
        private set

    /** The last simply-clicked row and its side, the anchor a shift-click range extends from. */
    private var anchor: Pair<PackSide, String>? = null

    /** The open folder's path ("", or e.g. "shaders/vsb"). */
    var folder by mutableStateOf("")

    /** `true` to show one flat list; `false` to group by folder (the default). */
    var flat by mutableStateOf(false)

    /** The sort order of the available packs; see [PackSort]. */
    var sort by mutableStateOf(PackSort.Default)

    /** The quick type filter; see [PackFilter]. */
    var filter by mutableStateOf(PackFilter.All)

    /** `true` while packs are being removed in the background. */
    var busy by mutableStateOf(false)
        private set

    /** The screen currently shown, as seen by the page. */
    var host: () -> C_85740840? = { ClientPlatform.currentScreen() }

    val title: String = C_38554624.m_54126296("resourcePack.title")
    /** The folder on disk that packs are read from and added to; see [openFolder]. */
    val packDir: Path = repository.m_08141491().toPath()
    /** This session works on resource packs. */
    val resources: Boolean = true

    /** The pack folders under [packDir]. */
    val folders: PackFolders = PackFolders(this)

    val foldersEnabled: Boolean get() = true

    /** Watches the pack directory for changes made outside the game. */
    private val watcher = PackTreeWatcher(packDir)
    /**
     * Counts removals still running. commit() waits while this is above zero, and tick() skips
     * watcher reloads so half-deleted files are not indexed.
     */
    private var removing = 0
    /**
     * Set when commit() arrives during a removal. The removal callback that brings removing to
     * zero calls commit() itself.
     */
    private var commitPending = false
    /**
     * This flag is only ever set, never cleared. It stays in force for the rest of the session.
     */
    private var forceReload = false

    /**
     * ConcurrentHashMap cannot store null, and computeIfAbsent records nothing for a null result.
     * Optional.empty() marks "no icon" so a pack without one is not read again on every frame.
     */
    private val icons = ConcurrentHashMap<String, Optional<ImageBitmap>>()
    /** When each pack file last changed on disk, sorted over by [PackSort.Newest]. */
    private val changedAt = ConcurrentHashMap<String, Long>()

    init {
        repository.m_62580839()
        index()
        // The repository keeps the top-most pack last, so read it reversed to land the list
        // top-first, which is priority order.
        chosen += repository.m_23972443().reversed().map { idOf(it) }.filter { it in packs }
        // This list is kept in repository order and by m_46157105 name, the same order and key
        // that apply() builds after reversing chosen. An untouched list therefore compares equal.
        initial = repository.m_23972443().map { it.m_46157105() }
    }

    private fun index() {
        packs.clear()
        // Files outside packDir get their bare name as id, so two of them with the same name
        // collide. putIfAbsent keeps the first one.
        repository.m_08797075().forEach { packs.putIfAbsent(idOf(it), it) }
    }

    // -------- queries --------

    /** Every filter except [PackFilter.Server] applies to resource packs. */
    fun offers(filter: PackFilter): Boolean = filter != PackFilter.Server

    /** Enabled packs, priority top-first, with the fixed default pinned last (lowest, built in). */
    fun selected(): List<PackItem> = chosen.mapNotNull { item(it) } + defaultItem()

    /** Available packs in the chosen [sort]. */
    fun available(): List<PackItem> {
        // The Default sort keeps the order m_08797075() returned at the last index().
        val base = packs.keys.filter { it !in chosen }.mapNotNull { item(it) }
        return when (sort) {
            PackSort.Default -> base
            PackSort.NameAsc -> base.sortedBy { it.name }
            PackSort.NameDesc -> base.sortedByDescending { it.name }
            // Packs with no readable file date count as 0 and sort last.
            PackSort.Newest -> base.sortedByDescending { changed(it) }
        }
    }

    /** The files' `lastModifiedTime`, cached, so a [PackSort.Newest] sort stays a cheap comparison. */
    private fun changed(item: PackItem): Long = changedAt.computeIfAbsent(item.id) {
        // A failed read is cached as 0 until refreshCaches() clears changedAt.
        item.file?.let { file -> runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrNull() } ?: 0L
    }

    /** Enables [item]; see [request]. */
    fun select(item: PackItem) {
        request(PackPlacement(listOf(item.id), null, false))
    }

    /**
     * Enables the packs in [placement], asking first when version warnings are on and any of the
     * newly enabled ones doesn't match the game's pack format.
     */
    fun request(placement: PackPlacement) {
        if (closed) return
        // Only newly enabled packs are checked, so already-enabled incompatible packs do not raise
        // the warning again.
        val risky = placement.ids
            .filter { it !in chosen }
            .mapNotNull { item(it) }
            .filter { !it.compatible }
        if (PolyPlusConfig.packVersionWarnings && risky.isNotEmpty()) {
            dialog = PackDialog.Incompatible(risky, placement)
            return
        }
        place(placement)
    }

    /**
     * Answers the [PackDialog.Incompatible] guard: on accept, applies the recorded profile, or else
     * the recorded placement.
     */
    fun answerIncompatible(dialog: PackDialog.Incompatible, accepted: Boolean) {
        this.dialog = null
        if (!accepted) return
        val profile = dialog.profile
        // Passing confirmed=true skips the check in applyProfile, so the dialog does not come
        // back.
        if (profile != null) applyProfile(profile, true) else place(dialog.placement)
    }

    /** Disables [item]. */
    fun unselect(item: PackItem) {
        unselect(listOf(item.id))
    }

    /** Disables every id in [ids]; ids that aren't enabled are ignored. */
    fun unselect(ids: Collection<String>) {
        if (closed) return
        chosen.removeAll(ids.toSet())
        picked = picked - ids.toSet()
        changed()
    }

    /** Moves [ids] off [side]: from [PackSide.Available] they are enabled, otherwise disabled. */
    fun transfer(side: PackSide, ids: List<String>) = when (side) {
        PackSide.Available -> request(PackPlacement(ids, null, false))
        else -> unselect(ids)
    }

    /** Moves a pack up one slot, toward the front of [chosen] (higher priority). */
    fun moveUp(item: PackItem) {
        val i = chosen.indexOf(item.id)
        // The check i > 0 rules out both the top pack and -1 for a pack that is not enabled.
        if (i > 0) chosen.removeAt(i).let { chosen.add(i - 1, it) }
        changed()
    }

    /** Moves a pack down one slot (visually toward lower priority). */
    fun moveDown(item: PackItem) {
        val i = chosen.indexOf(item.id)
        // The check i >= 0 rules out a pack that is not enabled.
        if (i >= 0 && i < chosen.size - 1) chosen.removeAt(i).let { chosen.add(i + 1, it) }
        changed()
    }

    /** Ships the pack to the very top (most prominent), preserving the order of the rest. */
    fun moveToTop(item: PackItem) {
        // remove() returns false for a pack that is not enabled, so a disabled pack is never added
        // here.
        if (!chosen.remove(item.id)) return
        chosen.add(0, item.id)
        changed()
    }

    /** Ships the pack to the very bottom (lowest priority), preserving the order of the rest. */
    fun moveToBottom(item: PackItem) {
        if (!chosen.remove(item.id)) return
        chosen.add(item.id)
        changed()
    }

    /** Flips each of [ids]: enabled ones are disabled, disabled ones are enabled. */
    fun toggle(ids: List<String>) {
        // DEFAULT_ID and stale ids are not in packs, so the vanilla row cannot be toggled.
        val relevant = ids.filter { it in packs }
        val (in_, out) = relevant.partition { it in chosen }
        if (in_.isNotEmpty()) unselect(in_)
        // If this stops at the incompatible dialog, the disables above have already taken effect.
        if (out.isNotEmpty()) request(PackPlacement(out, null, false))
    }

    /** The picked packs, for the batch bar and the move/delete actions. */
    fun pickedItems(): List<PackItem> = picked.mapNotNull { item(it) }

    // -------- interactions --------

    /** Re-reads the tree, picks up new and changed packs, and drops the icon cache. */
    fun refresh() {
        if (closed) return
        reloadKeeping(emptyMap())
    }

    fun showInFolder(item: PackItem) {
        item.file?.let { PackFiles.reveal(it) }
    }

    /** Asks to delete the deletable ones among [items]. */
    fun askDelete(items: List<PackItem>) {
        val ok = items.filter { it.deletable }
        if (ok.isNotEmpty()) dialog = PackDialog.DeletePacks(ok)
    }

    /** Answers [PackDialog.DeletePacks]: on accept, removes the packs' files, to the trash when supported. */
    fun deletePacks(items: List<PackItem>, accepted: Boolean) {
        dialog = null
        if (!accepted || closed) return
        // Items without a file, such as the default one or files outside packDir, are dropped.
        remove(items.mapNotNull { it.file }, PackFiles.trashSupported)
    }

    /** Answers [PackDialog.HardDelete]. These are the packs the trash could not take, so gone is gone. */
    fun deleteHard(paths: List<Path>, accepted: Boolean) {
        dialog = null
        // Hard delete: these files bypass the trash.
        if (accepted) remove(paths, false)
    }

    /**
     * Moves the packs [ids] into the folder at [target] ("" for the root), asking before replacing
     * existing files unless [overwrite].
     */
    fun movePacks(ids: List<String>, target: String, overwrite: Boolean = false) {
        if (closed) return
        dialog = null
        if (!PackFolders.canHoldPacks(target)) {
            dialog = PackDialog.Notice("Pack not moved", "Folders can only go 6 levels deep.")
            return
        }
        val dir = if (target.isEmpty()) packDir else folders.dir(target) ?: return
        val plan = PackMovePlan.of(ids, packDir, dir)
        val (refused, moving) = plan.moves.partition { PackMovePlan.isBlocked(it) }
        if (moving.isEmpty()) {
            if (refused.isNotEmpty()) dialog = PackMovePlan.blockedNotice(refused)
            else if (plan.skipped.isNotEmpty()) dialog = plan.skippedNotice()
            return
        }
        // NOFOLLOW_LINKS makes a dangling symlink at the destination count as a clash.
        val clashing = moving.filter { Files.exists(it.third, LinkOption.NOFOLLOW_LINKS) }
        if (clashing.isNotEmpty() && !overwrite) {
            // Nothing is moved yet. The dialog records the ids and the target.
            dialog = PackDialog.Overwrite(
                ids, target,
                clashing.map { it.third.fileName.toString() },
                plan.skipped.map { it.fileName.toString() }
            )
            return
        }
        val replace = clashing.mapTo(HashSet()) { it.third }
        val active = chosen.toSet()
        val renames = HashMap<String, String>()
        val busy = mutableListOf<Path>()
        for ((from, file, to) in moving) {
            try {
                PackFiles.move(file, to, to in replace, to.parent == packDir)
                // The old id is mapped to the new one so that enabled and picked state follow the
                // file.
                renames[from] = idOf(to)
                // The replaced file keeps its name, so the id and the list match initial and
                // apply() would otherwise skip the reload.
                if (to in replace && idOf(to) in active) forceReload = true
            } catch (e: Exception) {
                busy += file
            }
        }
        reloadKeeping(renames)
        // Only one notice is shown, with failed moves taking precedence over refused ones and
        // refused over skipped ones.
        if (busy.isNotEmpty()) {
            dialog = PackDialog.Notice(
                if (busy.size == 1) "Couldn't move this pack" else "Couldn't move some packs",
                names(busy) + " may be in use by the game. Turn it off, leave this page, then try again."
            )
        } else if (refused.isNotEmpty()) {
            dialog = PackMovePlan.blockedNotice(refused)
        } else if (plan.skipped.isNotEmpty()) {
            dialog = plan.skippedNotice()
        }
    }

    /** Creates [name] inside the folder at [parent] ("" for the root), then moves [moving] into it. */
    fun createFolder(parent: String, name: String, moving: List<String>) {
        dialog = null
        if (closed) return
        if (!PackFolders.canAddFolder(parent)) {
            dialog = PackDialog.Notice("Folder not created", "Folders can only go 6 levels deep.")
            return
        }
        val dir = if (parent.isEmpty()) packDir else folders.dir(parent) ?: return
        val created = dir.resolve(name.trim())
        try {
            // createDirectories does not fail when the directory already exists, so an existing
            // folder is accepted here.
            Files.createDirectories(created)
        } catch (e: Exception) {
            dialog = PackDialog.Notice("Folder not created", "Couldn't create ${name.trim()}.")
            return
        }
        folders.clear() // the new folder is not on the cached tree yet
        changed()
        // The trimmed name is joined, the same one used to create the directory.
        if (moving.isNotEmpty()) movePacks(moving, PackFolders.join(parent, name.trim()))
    }

    /**
     * Renames the folder at [path] to [name], keeping its contents, then re-targets every id and
     * the open folder prefixed by the old path so the moved packs stay enabled and picked.
     */
    fun renameFolder(path: String, name: String) {
        dialog = null
        if (closed) return
        val from = folders.dir(path) ?: return
        val to = from.resolveSibling(name.trim())
        // Renaming to the same name does nothing.
        if (to == from) return
        // The trailing slash keeps path "shaders" from matching ids under a sibling such as
        // "file/shadersold/".
        val before = "file/$path/"
        // The affected ids are collected before the move, while the index still holds the old
        // paths.
        val moved = packs.keys.filter { it.startsWith(before) }
        try {
            // Without options, Files.move fails when the target already exists, and that takes the
            // notice path.
            Files.move(from, to)
        } catch (e: Exception) {
            dialog = PackDialog.Notice(
                "Folder not renamed",
                "A pack in this folder may be in use by the game. Turn it off, leave this page, then try again."
            )
            return
        }
        val renamed = PackFolders.join(PackFolders.parentOf(path), name.trim())
        // For example, path "shaders/vsb" renamed to "v2" turns id "file/shaders/vsb/a.zip" into
        // "file/shaders/v2/a.zip".
        val renames = moved.associateWith { "file/$renamed/${it.removePrefix(before)}" }
        if (folder == path || folder.startsWith("$path/")) {
            // An open subfolder follows the rename: "shaders/vsb/sub" becomes "shaders/v2/sub".
            folder = renamed + folder.removePrefix(path)
        }
        reloadKeeping(renames)
    }

    /**
     * Deletes [target]: removed outright when empty, otherwise it raises a
     * [PackDialog.DeleteFolder] asking whether to remove it and everything in it.
     */
    fun deleteFolder(target: PackFolder) {
        if (closed) return
        val fs = folders.dir(target.path) ?: return
        // An empty folder is removed without asking. A failed delete is ignored, and the refresh
        // shows whatever is left.
        if (PackFiles.isEmptyDir(fs)) {
            runCatching { Files.deleteIfExists(fs) }
            leaveDeleted(target.path)
            refresh()
        } else {
            dialog = PackDialog.DeleteFolder(target)
        }
    }

    /**
     * Answers [PackDialog.DeleteFolder]: accepted, removes [target] (to the trash when possible)
     * and steps out of it; declined, it does nothing.
     */
    fun answerDeleteFolder(target: PackFolder, accepted: Boolean) {
        dialog = null
        if (!accepted || closed) return
        val fs = folders.dir(target.path) ?: return
        // Leave the folder first so the page does not stay inside a folder that is being removed.
        leaveDeleted(target.path)
        remove(listOf(fs), PackFiles.trashSupported)
    }

    /**
     * Why [name] cannot be used inside the folder at [parent], or `null` when it can. Pure: nothing
     * is written. [except] names the path being renamed so it is allowed to keep its own name.
     */
    fun folderNameError(parent: String, name: String, except: String? = null): String? {
        PackFiles.validName(name)?.let { return it }
        val path = PackFolders.join(parent, name.trim())
        // The folder being renamed may keep its own name, even though it exists.
        if (path == except) return null
        // A name that cannot form a path makes resolve throw. That case counts as no clash, since
        // validName has already passed.
        val clash = runCatching { packDir.resolve(path) }.getOrNull()
            ?.let { Files.exists(it, LinkOption.NOFOLLOW_LINKS) } ?: false
        return if (clash) "Something with that name is already here." else null
    }

    /**
     * Picks [id] in [visible] on its [side]: [toggle] adds or removes just this row, [range]
     * extends from the last clicked row on the same side, and a plain click replaces the selection.
     */
    fun click(side: PackSide, id: String, visible: List<String>, toggle: Boolean, range: Boolean) {
        val from = anchor
        // A shift-click with no anchor, or with the anchor on the other side, falls through to an
        // ordinary click and becomes the new anchor.
        if (range && from != null && from.first == side) {
            val a = visible.indexOf(from.second)
            val b = visible.indexOf(id)
            // If the anchor or the clicked row has been filtered out of view, this is handled as
            // an ordinary click.
            if (a >= 0 && b >= 0) {
                // For example, anchor index 5 and clicked index 2 give subList(2, 6), which picks
                // rows 2 through 5.
                val span = visible.subList(minOf(a, b), maxOf(a, b) + 1)
                // The anchor does not move, so further shift-clicks extend from the same row.
                picked = if (toggle) picked + span else span.toSet()
                return
            }
        }
        anchor = side to id
        picked = when {
            // Ctrl-click toggles just this row.
            toggle -> if (id in picked) picked - id else picked + id
            // A plain click picks exactly this row; a second plain click on the sole pick undoes it.
            picked == setOf(id) -> emptySet()
            else -> setOf(id)
        }
    }

    /** Picks exactly [ids]. */
    fun pickAll(ids: List<String>) {
        picked = ids.toSet()
    }

    fun clearPicks() {
        picked = emptySet()
        anchor = null
    }

    /**
     * The ids a drag starting on [id] should carry. Dragging a picked row carries the visible
     * picked rows from that side; dragging an unpicked row carries just it.
     */
    fun dragIds(side: PackSide, id: String, visible: List<String>): List<String> =
        if (id in picked) visible.filter { it in picked && sideOf(it) == side } else listOf(id)

    /** Which pane [id] is currently in, or `null` for an id no longer present. */
    fun sideOf(id: String): PackSide? = when {
        // The default id is never in packs or chosen, so it must be matched first.
        id == DEFAULT_ID -> PackSide.Selected
        id in chosen -> PackSide.Selected
        id in packs -> PackSide.Available
        else -> null
    }

    /** Reloads when the watcher saw the pack directory change, unless a removal is still running. */
    fun tick() {
        if (!closed && removing == 0 && watcher.poll()) reloadKeeping(emptyMap())
    }

    /** Nothing to pick up when the page is shown again. */
    fun resume() = Unit

    /** Opens the pack folder itself in the platform file manager. */
    fun openFolder() {
        PackFiles.openPath(packDir)
    }

    /** The icon of [item], read once and cached. */
    fun icon(item: PackItem): ImageBitmap? =
        icons.computeIfAbsent(item.id) { Optional.ofNullable(readIcon(item)) }.orElse(null)

    /** The icon of [item] if it was already read, without reading it. */
    fun cachedIcon(item: PackItem): ImageBitmap? = icons[item.id]?.orElse(null)

    /** The icon of the folder at [path], read once and cached. */
    fun folderIcon(path: String): ImageBitmap? =
        icons.computeIfAbsent("folder:$path") {
            Optional.ofNullable(folders.iconFile(path)?.let { decode(it) })
        }.orElse(null)

    /** The icon of the folder at [path] if it was already read, without reading it. */
    fun cachedFolderIcon(path: String): ImageBitmap? = icons["folder:$path"]?.orElse(null)

    /** Saved pack profiles. */
    fun profiles(): List<PackProfile> = PackProfiles.all()

    /**
     * Applies [profile] as the enabled set. Packs it names that aren't installed are dropped and
     * reported.
     */
    fun applyProfile(profile: PackProfile, confirmed: Boolean = false) {
        if (closed) return
        // Uninstalled ids and repeats are dropped. Order is kept as the profile's priority, top
        // first.
        val resolved = profile.packs.filter { it in packs }.distinct()
        // Only packs that would be newly enabled are checked against the game's version.
        if (!confirmed) {
            val risky = resolved
                .filter { it !in chosen }
                .mapNotNull { item(it) }
                .filter { !it.compatible }
            if (PolyPlusConfig.packVersionWarnings && risky.isNotEmpty()) {
                // The recorded profile is applied when the warning is accepted.
                dialog = PackDialog.Incompatible(risky, PackPlacement(resolved, null, false), profile)
                return
            }
        }
        // The whole enabled list is replaced, not merged.
        chosen.clear()
        chosen += resolved
        // This also clears the shift-click anchor.
        clearPicks()
        changed()

        val unresolved = profile.packs.size - resolved.size
        if (unresolved > 0) {
            dialog = PackDialog.Notice(
                "Profile applied",
                if (unresolved == 1) "One pack in this profile isn't installed."
                else "$unresolved packs in this profile aren't installed.",
            )
        }
    }

    /**
     * Commits the page. The switch back to the exit screen happens right away; applying the packs
     * to the game runs on a later tick.
     */
    fun commit() {
        if (closed) return
        // The dialog is dismissed so nothing on the page is answered while the deferred commit
        // waits.
        if (removing > 0) {
            // Removals are still running; the last one to finish commits.
            commitPending = true
            dialog = null
            return
        }
        // Closing comes first, so any edits and repeated commits from here on return early.
        closed = true
        watcher.close()
        dialog = null
        if (routed) ClientPlatform.setScreen(exit)
        // apply() runs a tick later, after the exit screen has been set.
        nextTick { apply() }
    }

    /** Commits on a later tick. */
    fun commitLater() {
        if (closed) return
        nextTick { commit() }
    }

    /** Runs [block] on the game thread, queued from a worker so it lands on a later tick. */
    private fun nextTick(block: () -> Unit) {
        Multithreading.submit { mc.m_78135006 { block() } }
    }

    /** Asks whether to add [files] dropped onto the window. */
    fun drop(files: List<Path>) {
        if (closed || files.isEmpty()) return
        dialog = PackDialog.Drop(files)
    }

    /** Runs a drop the [PackDialog.Drop] has already confirmed. */
    fun answerDrop(files: List<Path>, accepted: Boolean) {
        dialog = null
        // import() returns null when everything was added, which leaves no dialog.
        if (accepted) dialog = import(files)
    }

    /** Saves (or overwrites) the profile [name] with the current enabled set, or reports failure. */
    fun saveProfile(name: String) {
        dialog = null
        if (!PackProfiles.save(name, chosen.toList())) PackProfileNotice.show()
        changed()
    }

    /** Drops [profile] when [accepted], and reports a failed rewrite. */
    fun deleteProfile(profile: PackProfile, accepted: Boolean) {
        dialog = null
        if (accepted && !PackProfiles.delete(profile)) PackProfileNotice.show()
        changed()
    }

    /** Resource packs have nothing to configure. */
    fun optionsFor(item: PackItem): Boolean = false

    fun openOptions(item: PackItem) {}

    /** Resource packs have no online actions. */
    fun onlineActions(): List<PackOnlineAction> = emptyList()

    fun runOnline(action: PackOnlineAction) {}

    fun canOpenPackedPacks(): Boolean = false

    fun openPackedPacks() {}

    fun returningTo(current: C_85740840?): Boolean = false

    /** Leaving the page commits it. */
    fun abandon() {
        commitLater()
    }

    /** Steps out of the open folder when it is [path] or lies inside it. */
    private fun leaveDeleted(path: String) {
        if (folder == path || folder.startsWith("$path/")) {
            folder = PackFolders.parentOf(path)
        }
    }

    /** Removes the packs, to the trash when possible, and reconciles the list. */
    private fun remove(paths: List<Path>, trash: Boolean) {
        if (paths.isEmpty()) return
        // busy is set before the removal starts, so the page shows it at once.
        removing++
        busy = true
        PackFiles.remove(paths, trash) { rejected ->
            removing--
            busy = removing > 0
            // Once the page is left or leaving, failures are reported outside it.
            if ((closed || commitPending) && rejected.isNotEmpty()) PackDeleteNotice.show(rejected)
            // A closed session has already committed chosen or will do so, so it must not be
            // re-indexed here.
            if (closed) return@remove
            reloadKeeping(emptyMap())
            if (commitPending) {
                if (removing == 0) {
                    // This is cleared before commit(), which would otherwise see removing at zero
                    // and never take the deferred branch again.
                    commitPending = false
                    commit()
                }
                return@remove
            }
            if (rejected.isEmpty()) return@remove
            // When the trash refused files, a permanent delete is offered. When a direct delete
            // failed, only a notice is shown.
            dialog = if (trash) {
                PackDialog.HardDelete(rejected)
            } else {
                PackDialog.Notice(
                    "Couldn't delete",
                    names(rejected) + " may be in use by the game. Turn it off, leave this page, then try again.",
                )
            }
        }
    }

    /**
     * Re-reads the packs, carrying enabled and picked ids through [renames] and dropping enabled
     * ids that no longer exist.
     */
    private fun reloadKeeping(renames: Map<String, String>) {
        // Ids are mapped through renames before re-indexing, because the new index knows only the
        // new ids.
        val enabled = chosen.map { renames[it] ?: it }
        repository.m_62580839()
        index()
        chosen.clear()
        // Packs that vanished are dropped, and distinct keeps two ids renamed to one from doubling
        // up.
        chosen += enabled.filter { it in packs }.distinct()
        // Picks are renamed but not pruned; ids that no longer exist are skipped by pickedItems().
        picked = picked.mapTo(HashSet()) { renames[it] ?: it }
        // Saved profiles are rewritten to follow the renamed ids.
        if (renames.isNotEmpty() && !PackProfiles.rename(renames)) PackProfileNotice.show()
        refreshCaches()
    }

    /**
     * Enables the packs in [placement]. A positioned placement puts them all, in their given order,
     * before its anchor (or at the end when there is none); otherwise the newly enabled ones go on top.
     */
    private fun place(placement: PackPlacement) {
        if (closed) return
        // The default id and stale ids are dropped, and so are repeats.
        val moving = placement.ids.filter { it in packs }.distinct()
        if (moving.isEmpty()) return
        val fresh = moving.filter { it !in chosen }
        if (placement.positioned) {
            // Moving ids that were already enabled are taken out too, so they are relocated rather
            // than duplicated.
            val rest = chosen.filter { it !in moving }
            // An anchor that is itself moving stands for the next enabled pack after it that stays put.
            val target = placement.anchor?.let { id ->
                if (id in moving) chosen.dropWhile { it != id }.firstOrNull { it !in moving } else id
            }
            // An anchor that is not in rest places the packs at the end.
            val at = target?.let { rest.indexOf(it).takeIf { i -> i >= 0 } } ?: rest.size
            chosen.clear()
            chosen += rest.take(at) + moving + rest.drop(at)
        } else {
            // Packs that were already enabled keep their slots; only the fresh ones go on top, in
            // the given order. For example, chosen [a, b] with ids [c, a] becomes [c, a, b].
            chosen.addAll(0, fresh)
        }
        picked = picked - placement.ids.toSet()
        changed()
    }

    private fun refreshCaches() {
        icons.clear()
        changedAt.clear()
        folders.clear()
        changed()
    }

    /**
     * Copies the pack zips and pack folders among [files] into [packDir] and reloads; returns a
     * notice for anything that wasn't added.
     */
    private fun import(files: List<Path>): PackDialog? {
        // Only zip files and folders holding a pack.mcmeta are accepted.
        val candidates = files.filter {
            val file = it.toFile()
            (file.isFile && file.name.endsWith(".zip")) || (file.isDirectory && File(file, "pack.mcmeta").isFile)
        }
        val leftover = files.filter { it !in candidates }
        var failed = false
        for (path in candidates) {
            try {
                // Every candidate lands at the root of packDir under its own name, replacing any
                // file with that name.
                copyPack(path, packDir.resolve(path.fileName.toString()))
            } catch (e: IOException) {
                failed = true
            }
        }
        if (candidates.isNotEmpty()) reloadKeeping(emptyMap())
        return when {
            failed -> PackDialog.Notice("Some packs weren't added", "Couldn't copy every pack into the pack folder.")
            leftover.isNotEmpty() -> PackDialog.Notice("Some files weren't added", "These aren't packs: " + names(leftover))
            else -> null
        }
    }

    /** Copies a pack file, or a pack folder with everything in it, to [target], replacing what is there. */
    private fun copyPack(source: Path, target: Path) {
        if (!Files.isDirectory(source)) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
            return
        }
        // Files.walk lists the source itself first, which relativizes to target. Each directory
        // comes before its contents, so parent directories exist before files are copied.
        Files.walk(source).use { stream ->
            for (path in stream.toList()) {
                val destination = target.resolve(source.relativize(path).toString())
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination)
                } else {
                    Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    private fun apply() {
        // The list is priority-first; the repository wants load order, so push reversed.
        val ordered = chosen.mapNotNull { packs[it] }.reversed()
        // Skip an unchanged list; forced through when a move replaced an enabled pack's file.
        val names = ordered.map { it.m_46157105() }
        // An unchanged list is skipped even if packs were disabled and enabled again, since only
        // the final names and order are compared.
        if (names == initial && !forceReload) return
        repository.m_59621098(ordered)
        // Mirror the new order into the options, listing packs of another format as incompatible.
        val opts = mc.f_58088711
        opts.f_07752680.clear()
        opts.f_66893237.clear()
        for (pack in ordered) {
            opts.f_07752680.add(pack.m_46157105())
            if (format(pack) != LEGACY_FORMAT) opts.f_66893237.add(pack.m_46157105())
        }
        opts.m_18664673()
        mc.m_16950819()
    }

    // -------- internals --------

    private fun changed() {
        revision++
    }

    /**
     * The cast goes through Any because the accessor interface is only present on the pack class
     * at runtime.
     */
    private fun fileOf(pack: C_02398648.C_53553981): File =
        ((pack as Any) as PackUnopenedPackAccessor).`polyplus$file`()

    /** A pack's id, derived from its file. */
    private fun idOf(pack: C_02398648.C_53553981): String = idOf(fileOf(pack).toPath())

    /** The id of [file]: "file/" plus its path relative to [packDir], or just its name when outside it. */
    private fun idOf(file: Path): String {
        // Both paths are normalized so that relative forms and ".." segments compare equal in
        // startsWith.
        val root = packDir.toAbsolutePath().normalize()
        val abs = file.toAbsolutePath().normalize()
        val rel = if (abs.startsWith(root)) root.relativize(abs).toString() else abs.fileName.toString()
        // For example, "shaders\vsb\a.zip" on Windows becomes "file/shaders/vsb/a.zip", so ids
        // match on every platform.
        return "file/${rel.replace('\\', '/')}"
    }

    private fun item(id: String): PackItem? {
        if (id == DEFAULT_ID) return defaultItem()
        val pack = packs[id] ?: return null
        val format = format(pack)
        val on = id in chosen
        val pos = chosen.indexOf(id)
        // Only an exact LEGACY_FORMAT counts as compatible; any other value triggers the warning.
        val compatible = format == LEGACY_FORMAT
        val file = fileOf(pack).toPath()
        val name = file.fileName.toString()
        return PackItem(
            id,
            name,
            plain(runCatching { pack.m_29195402() }.getOrDefault("")),
            compatible,
            if (compatible) ""
            else C_38554624.m_54126296(
                if (format < LEGACY_FORMAT) "resourcePack.incompatible.old"
                else "resourcePack.incompatible.new"
            ),
            if (compatible) ""
            else C_38554624.m_54126296(
                if (format > LEGACY_FORMAT) "resourcePack.incompatible.confirm.new"
                else "resourcePack.incompatible.confirm.old"
            ),
            on,
            false,
            false,
            !on,
            on,
            on && pos > 0,
            on && pos < chosen.size - 1,
            false,
            PackFolders.folderOf(id),
            // Only files inside the pack directory are offered for delete and "show in folder".
            file.takeIf { it.toAbsolutePath().normalize().startsWith(packDir.toAbsolutePath().normalize()) },
            pack,
        )
    }

    /** The vanilla pack, always enabled and pinned at the bottom of the selected list. */
    private fun defaultItem() = PackItem(
        DEFAULT_ID,
        "Default",
        "The default look of Minecraft",
        true,
        "",
        "",
        true,
        true,
        true,
        false,
        false,
        false,
        false,
        false,
        "",
        null,
        null,
    )

    /** A pack's `pack_format`; a pack that will not give one is treated as compatible. */
    private fun format(pack: C_02398648.C_53553981): Int = runCatching { pack.m_91401341() }.getOrDefault(LEGACY_FORMAT)

    private fun plain(text: String) = text.replace(FORMATTING, "")

    /** Reads a pack's icon for display, or `null` when there is none. */
    private fun readIcon(item: PackItem): ImageBitmap? = runCatching {
        val pack = item.pack
        // Only the default item has no pack.
        if (pack == null) {
            // The default pack's icon comes from the repository's default pack.
            repository.f_03305748.m_56983715()?.let(::bitmap)
        } else {
            // A pack.png read straight from the file is preferred over the fallback.
            packPng(fileOf(pack))?.let { PolyBitmap.decode(it)?.asComposeImageBitmap() }
                // Falls back to the icon the game loaded for the pack.
                ?: ((pack as Any) as PackUnopenedPackAccessor).`polyplus$icon`()?.let(::bitmap)
        }
    }.getOrNull()

    /** A pack's `pack.png` bytes, read straight from its folder or zip, or `null`. */
    private fun packPng(file: File): ByteArray? = runCatching {
        // The zip is opened on every call and closed by use.
        if (file.isDirectory) File(file, "pack.png").takeIf { it.isFile }?.readBytes()
        else ZipFile(file).use { zip -> zip.getEntry("pack.png")?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } } }
    }.getOrNull()

    /** Converts [image] to a Compose bitmap by way of PNG bytes. */
    private fun bitmap(image: BufferedImage): ImageBitmap? {
        val out = ByteArrayOutputStream()
        // ImageIO.write returns false when no PNG writer accepts the image.
        if (!ImageIO.write(image, "png", out)) return null
        return PolyBitmap.decode(out.toByteArray())?.asComposeImageBitmap()
    }

    /** Decodes an image file on disk, the icon shown for a folder. */
    private fun decode(file: Path): ImageBitmap? = runCatching {
        val bytes = Files.readAllBytes(file)
        PolyBitmap.decode(bytes)?.asComposeImageBitmap()
    }.getOrNull()

    companion object {
        private const val DEFAULT_ID = "vanilla"

        /** The pack format this game version loads without a warning. */
        private const val LEGACY_FORMAT = 1

        /** Title of the incompatible-pack confirmation. */
        val INCOMPATIBLE_TITLE: String get() = C_38554624.m_54126296("resourcePack.incompatible.confirm.title")

        fun names(files: Collection<Path>): String = files.joinToString(", ") { it.fileName.toString() }

        /** A session that stays on the current screen when committed. */
        fun resources(): PackSession = PackSession(null, false)

        /** Resource packs return to [exit] when the page commits. */
        fun resources(exit: C_85740840?): PackSession = PackSession(exit, true)

        // This strips "§" and the character after it; for example, "§6Gold" becomes "Gold".
        private val FORMATTING = Regex("§.")
    }
}
