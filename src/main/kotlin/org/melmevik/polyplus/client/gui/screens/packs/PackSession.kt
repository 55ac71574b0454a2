package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.packs.PackSelectionModel
import net.minecraft.client.gui.screens.packs.PackSelectionScreen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackDetector
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.world.level.validation.ForbiddenSymlinkInfo
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.PackEntryAccessor
import org.melmevik.polyplus.mixin.client.access.PackModelAccessor
import org.melmevik.polyplus.mixin.client.access.PackSelectionScreenAccessor

/**
 * The live state of a pack screen.
 */
class PackSession(initial: PackSelectionScreen) {
    /**
     * Must stay declared above watcher, since packDir reads the pack directory through this screen
     * and property initializers run top to bottom.
     */
    private var screen = initial
    private val icons = ConcurrentHashMap<String, Optional<ImageBitmap>>()
    private val changedAt = ConcurrentHashMap<String, Long>()
    private var closed = false
    private var removing = 0
    private var commitPending = false
    private var forceReload = false

    private var away = Away.None
    private var leftFrom: Screen? = null

    /**
     * Built on the first screen's pack directory; rebuild keeps the same packDir, so one watcher
     * serves every rebuilt screen, and a closed one is built anew when a rebuild reopens the session.
     */
    private var watcher = PackTreeWatcher(packDir)

    var host: () -> Screen? = { ClientPlatform.currentScreen() }

    val title = initial.title.string
    val resources = isResources(initial)

    /** Bumps whenever the pack list changes, so Compose re-reads the view. */
    var revision by mutableIntStateOf(0)
        private set

    var dialog: PackDialog? by mutableStateOf(null)

    /** Which rows are marked, shared by both panels. */
    var picked by mutableStateOf(emptySet<String>())
        private set
    private var anchor: Pair<PackSide, String>? = null

    /** The folder being browsed, relative to packs. Empty is the root. */
    var folder by mutableStateOf("")

    var flat by mutableStateOf(false)
    var sort by mutableStateOf(PackSort.Default)
    var filter by mutableStateOf(PackFilter.All)

    var busy by mutableStateOf(false)
        private set

    val folders = PackFolders(this)

    init {
        prepare()
    }

    private val access: PackSelectionScreenAccessor
        get() = screen as PackSelectionScreenAccessor

    private val model: PackSelectionModel
        get() = access.`polyplus$model`()

    // Null when the model doesn't implement the accessor.
    private val modelAccess: PackModelAccessor?
        get() = model as? PackModelAccessor

    /** True once the screen has been left for a detour and has not yet come back. */
    val isAway: Boolean
        get() = away != Away.None && !closed

    /** True once the screen has been closed. Nothing mutates a closed screen. */
    val isClosed: Boolean
        get() = closed

    val packDir: Path
        get() = access.`polyplus$packDir`()

    /** Folders are only offered on the resource pack screen. */
    val foldersEnabled: Boolean
        get() = resources

    fun offers(filter: PackFilter): Boolean =
        foldersEnabled || !filter.foldersOnly

    fun selected(): List<PackItem> =
        model.selected.toList().map { it.item() }

    fun available(): List<PackItem> {
        val all = model.unselected.toList().map { it.item() }
        return when (sort) {
            PackSort.Default -> all
            PackSort.NameAsc -> all.sortedBy { it.title.lowercase() }
            PackSort.NameDesc -> all.sortedByDescending { it.title.lowercase() }
            PackSort.Newest -> all.sortedByDescending { it.changed() }
        }
    }

    fun select(item: PackItem) = request(PackPlacement(listOf(item.id), null, false))

    /** Places packs according to where they were dropped, warning first about any version risk. */
    fun request(placement: PackPlacement) {
        if (closed) return
        // Only packs not yet selected are checked; one already on needs no warning.
        val risky = placement.ids.mapNotNull { id ->
            id.entry()?.takeIf { !it.isSelected && !it.compatibility.isCompatible }?.item()
        }
        if (PolyPlusConfig.packVersionWarnings && risky.isNotEmpty()) {
            dialog = PackDialog.Incompatible(risky, placement)
            return
        }
        place(placement)
    }

    /** Carries on what was asked, or does nothing if it was not. */
    fun answerIncompatible(dialog: PackDialog.Incompatible, accepted: Boolean) {
        this.dialog = null
        if (!accepted) return
        val profile = dialog.profile
        // A dialog raised by a profile goes back through applyProfile, now confirmed.
        if (profile != null) applyProfile(profile, confirmed = true) else place(dialog.placement)
    }

    fun unselect(item: PackItem) = unselect(listOf(item.id))

    fun unselect(ids: Collection<String>) {
        if (closed) return
        ids.forEach { id ->
            val entry = id.entry() ?: return@forEach
            // Entries that can't be unselected stay on, but their ids still leave picked.
            if (entry.isSelected && entry.canUnselect()) entry.unselect()
        }
        picked = picked - ids.toSet()
        changed()
    }

    fun transfer(side: PackSide, ids: List<String>) =
        if (side == PackSide.Available) request(PackPlacement(ids, null, false)) else unselect(ids)

    fun moveUp(item: PackItem) {
        val entry = item.id.entry()
        if (entry != null && entry.isSelected && !entry.isFixedPosition && entry.canMoveUp()) entry.moveUp()
        changed()
    }

    fun moveDown(item: PackItem) {
        val entry = item.id.entry()
        if (entry != null && entry.isSelected && !entry.isFixedPosition && entry.canMoveDown()) entry.moveDown()
        changed()
    }

    fun moveToTop(item: PackItem) {
        val current = selectedIds()
        if (current.contains(item.id)) {
            val entry = item.id.entry()
            if (entry != null && !entry.isFixedPosition) {
                arrange(listOf(item.id) + current.filter { it != item.id })
                changed()
            }
        }
    }

    fun moveToBottom(item: PackItem) {
        // Bounded by the selection size, so the loop ends even if moveDown stops taking effect.
        var guard = selectedIds().size
        while (guard-- > 0) {
            val entry = item.id.entry() ?: break
            if (!entry.isSelected || entry.isFixedPosition || !entry.canMoveDown()) break
            entry.moveDown()
        }
        changed()
    }

    fun toggle(ids: List<String>) {
        val entries = ids.mapNotNull { it.entry() }
        // Each entry flips by its own state, so a mixed list is split both ways.
        val (on, off) = entries.partition { it.isSelected }
        if (on.isNotEmpty()) unselect(on.map { it.id })
        if (off.isNotEmpty()) request(PackPlacement(off.map { it.id }, null, false))
    }

    fun pickedItems(): List<PackItem> =
        picked.mapNotNull { it.entry()?.item() }

    fun refresh() {
        if (closed) return
        reloadKeeping(emptyMap())
    }

    fun showInFolder(item: PackItem) {
        item.file?.let(PackFiles::reveal)
    }

    fun askDelete(items: List<PackItem>) {
        val deletable = items.filter { it.deletable }
        if (deletable.isNotEmpty()) dialog = PackDialog.DeletePacks(deletable)
    }

    fun deletePacks(items: List<PackItem>, accepted: Boolean) {
        dialog = null
        if (!accepted || closed) return
        remove(items.mapNotNull { it.file }, PackFiles.trashSupported)
    }

    fun deleteHard(paths: List<Path>, accepted: Boolean) {
        dialog = null
        if (accepted) remove(paths, trash = false)
    }

    /** Moves packs into another folder, asking first if that would overwrite one. */
    fun movePacks(ids: List<String>, target: String, overwrite: Boolean = false) {
        if (closed || !foldersEnabled) return
        dialog = null
        if (!PackFolders.canHoldPacks(target)) {
            dialog = PackDialog.Notice("Pack not moved", "Folders can only go 6 levels deep.")
            return
        }
        // The root folder is packDir itself; an unknown folder does nothing.
        val targetDir = if (target == "") packDir else folders.dir(target) ?: return

        // A pack already linked to the target folder is not a move.
        val linked = ids.filter { folders.linkedFolderOf(it) != null }
        // Packs already linked to the target are dropped here; every linked pack is still listed
        // above for the unlink after moving.
        val todo = ids.filter { folders.linkedFolderOf(it) != target }
        // Moving to the root releases linked packs from their folder.
        val released = if (target == "") linked.filter { it in todo } else emptyList()
        val plan = PackMovePlan.of(todo, ::fileOfId, targetDir)
        val blocked = plan.moves.filter { PackMovePlan.isBlocked(it) }
        val planned = plan.moves.filterNot { it in blocked }
        if (planned.isEmpty()) {
            if (released.isNotEmpty()) {
                unlink(released)
                refreshCaches()
            }
            when {
                blocked.isNotEmpty() -> dialog = PackMovePlan.blockedNotice(blocked)
                plan.skipped.isNotEmpty() -> dialog = plan.skippedNotice()
            }
            return
        }
        // NOFOLLOW_LINKS counts a dangling link at the destination as occupied too.
        val occupied = planned.filter { (_, _, dest) -> Files.exists(dest, LinkOption.NOFOLLOW_LINKS) }
        if (occupied.isNotEmpty() && !overwrite) {
            // The dialog keeps the original ids and target, so answering yes calls this again with
            // overwrite and the plan is rebuilt.
            dialog = PackDialog.Overwrite(ids, target, occupied.map { it.third.fileName.toString() }, plan.skipped.map { it.fileName.toString() })
            return
        }
        val victims = occupied.mapTo(HashSet()) { it.third }
        val wasSelected = selectedIds().toSet()
        val renames = HashMap<String, String>()
        val failed = ArrayList<Path>()
        for ((id, src, dest) in planned) {
            try {
                // A failure on one pack is recorded and the others still move.
                PackFiles.move(src, dest, dest in victims)
                renames[id] = idOf(dest)
                // Overwriting the file of a pack that was selected forces a full reload when the
                // screen commits.
                if (dest in victims && idOf(dest) in wasSelected) forceReload = true
            } catch (e: Exception) {
                failed.add(src)
            }
        }
        // Only linked packs that actually moved are unlinked; keys in renames are the old ids.
        unlink(released + linked.filter { it in renames })
        reloadKeeping(renames)

        // One dialog at a time: a failed move outranks blocked moves, which outrank skipped ones.
        when {
            failed.isNotEmpty() -> dialog = PackDialog.Notice(
                if (failed.size == 1) "Couldn't move this pack" else "Couldn't move some packs",
                names(failed) + " may be in use by the game. Turn it off, leave this page, then try again.",
            )
            blocked.isNotEmpty() -> dialog = PackMovePlan.blockedNotice(blocked)
            plan.skipped.isNotEmpty() -> dialog = plan.skippedNotice()
        }
    }

    fun createFolder(parent: String, name: String, moving: List<String>) {
        dialog = null
        if (closed || !foldersEnabled) return
        if (!PackFolders.canAddFolder(parent)) {
            dialog = PackDialog.Notice("Folder not created", "Folders can only go 6 levels deep.")
            return
        }
        val base = if (parent == "") packDir else folders.dir(parent) ?: return
        val target = base.resolve(name.trim())
        try {
            Files.createDirectories(target)
        } catch (e: Exception) {
            dialog = PackDialog.Notice("Folder not created", "Couldn't create ${name.trim()}.")
            return
        }
        folders.clear()
        changed()
        // The new folder's path uses the trimmed name, matching the directory just created.
        if (moving.isNotEmpty()) movePacks(moving, PackFolders.join(parent, name.trim()))
    }

    fun renameFolder(path: String, name: String) {
        dialog = null
        if (closed || !foldersEnabled) return
        val source = folders.dir(path) ?: return
        // resolveSibling keeps the folder under the same parent.
        val target = source.resolveSibling(name.trim())
        if (target == source) return

        // Sweep while the model still holds the old ids, or there is nothing to remap with.
        val prefix = "file/$path/"
        val affected = PackBridges.withHidden(model) {
            (selected() + available()).filter { it.file != null }.map { it.id }
        }.filter { it.startsWith(prefix) }
        try {
            Files.move(source, target)
        } catch (e: Exception) {
            dialog = PackDialog.Notice(
                "Folder not renamed",
                "A pack in this folder may be in use by the game. Turn it off, leave this page, then try again.",
            )
            return
        }
        val renamed = PackFolders.join(PackFolders.parentOf(path), name.trim())
        val renames = affected.associateWith { "file/$renamed/" + it.removePrefix(prefix) }
        // Browsing "x/y/q" while "x/y" becomes "x/z" continues in "x/z/q".
        if (folder == path || folder.startsWith("$path/")) folder = renamed + folder.removePrefix(path)
        reloadKeeping(renames)
    }

    /** Deletes an empty folder outright, or asks first when it still holds packs. */
    fun deleteFolder(target: PackFolder) {
        if (closed || !foldersEnabled) return
        val dir = folders.dir(target.path) ?: return
        // Nothing is reported if the delete fails; the refresh shows what is left.
        if (PackFiles.isEmptyDir(dir)) {
            runCatching { Files.deleteIfExists(dir) }
            leaveDeleted(target.path)
            refresh()
        } else {
            dialog = PackDialog.DeleteFolder(target)
        }
    }

    fun answerDeleteFolder(target: PackFolder, accepted: Boolean) {
        dialog = null
        if (!accepted || closed) return
        val dir = folders.dir(target.path) ?: return
        // Steps out before the removal starts, so the view never browses the folder while it goes.
        leaveDeleted(target.path)
        remove(listOf(dir), PackFiles.trashSupported)
    }

    /** Null if everything is fine, otherwise a line for the naming field. */
    fun folderNameError(parent: String, name: String, except: String? = null): String? {
        PackFiles.validName(name)?.let { return it }
        val path = PackFolders.join(parent, name.trim())
        // Keeping a folder's current name is not a clash.
        if (path == except) return null
        // A name that can't be resolved counts as no clash.
        val clash = runCatching { packDir.resolve(path) }.getOrNull()
            ?.let { Files.exists(it, LinkOption.NOFOLLOW_LINKS) } ?: false
        return if (clash) "Something with that name is already here." else null
    }

    /** Steps out of a folder that is being deleted, rather than browsing one that is gone. */
    private fun leaveDeleted(path: String) {
        // The "/" suffix keeps a sibling such as "x/yy" from matching "x/y".
        if (folder == path || folder.startsWith("$path/")) folder = PackFolders.parentOf(path)
    }

    private fun remove(paths: List<Path>, trash: Boolean) {
        if (paths.isEmpty()) return
        // Counts removals still in flight; busy stays true until the last one reports back.
        removing++
        busy = true
        PackFiles.remove(paths, trash) { failed ->
            removing--
            busy = removing > 0
            // A closed or closing screen shows no dialog, so a failed delete is reported another way.
            if ((closed || commitPending) && failed.isNotEmpty()) PackDeleteNotice.show(failed)
            if (closed) return@remove
            reloadKeeping(emptyMap())
            // The last delete to finish carries out a pending commit.
            if (commitPending) {
                // Only the final removal commits, so earlier ones don't close the screen under a
                // delete still running.
                if (removing == 0) {
                    commitPending = false
                    commit()
                }
                return@remove
            }
            when {
                failed.isEmpty() -> Unit
                // A failed move to trash offers a hard delete, which calls remove again with trash
                // off.
                trash -> dialog = PackDialog.HardDelete(failed)
                else -> dialog = PackDialog.Notice(
                    "Couldn't delete",
                    names(failed) + " may be in use by the game. Turn it off, leave this page, then try again.",
                )
            }
        }
    }

    /**
     * Rebuilds the model from disk, keeping the selection and its order, with [renames] applied
     * to the ids that moved.
     */
    private fun reloadKeeping(renames: Map<String, String>) {
        PackBridges.withHidden(model) {
            // Captured before rescan, because rescan rebuilds the entries and the old order is
            // lost.
            val desired = selectedIds().map { renames[it] ?: it }
            rescan()
            desired.forEach { id ->
                val entry = id.entry()
                if (entry != null && !entry.isSelected && entry.canSelect()) entry.select()
            }
            val current = selectedIds()
            val kept = desired.filter { it in current }
            // Packs that were already selected keep their old order; any that rescan selected on
            // its own go after them.
            arrange(kept + current.filter { it !in desired })
        }
        picked = picked.map { renames[it] ?: it }.toSet()

        // Profiles only need updating when something was renamed.
        if (renames.isNotEmpty() && !PackProfiles.rename(renames)) PackProfileNotice.show()
        if (!folders.remapLinks(renames)) linkNotice()
        refreshCaches()
    }

    /** Forgets folder links for these packs, and says so if it could not. */
    private fun unlink(ids: List<String>) {
        if (ids.isNotEmpty() && !folders.unlink(ids)) linkNotice()
    }

    private fun linkNotice() {
        runCatching {
            Notifications.error(
                "Couldn't update folders",
                "A Packed Packs folder list could not be written. Check free disk space and try again.",
            )
        }
    }

    /**
     * Backslashes become "/" so ids match on every platform: packDir/a/b.zip gives "file/a/b.zip".
     */
    private fun idOf(path: Path) =
        "file/" + packDir.relativize(path).toString().replace('\\', '/')

    fun click(side: PackSide, id: String, visible: List<String>, toggle: Boolean, range: Boolean) {
        val anchor = anchor
        // A range only spans rows on the anchor's side and leaves the anchor where it was. Visible
        // [a,b,c,d], anchor b, range-click d picks {b,c,d}.
        if (range && anchor != null && anchor.first == side) {
            val from = visible.indexOf(anchor.second)
            val to = visible.indexOf(id)
            if (from >= 0 && to >= 0) {
                val span = visible.subList(min(from, to), max(from, to) + 1)
                picked = if (toggle) picked + span else span.toSet()
                return
            }
        }
        this.anchor = side to id
        picked = if (toggle) {
            if (id in picked) picked - id else picked + id
        } else if (picked == setOf(id)) emptySet() else setOf(id)
    }

    fun pickAll(ids: List<String>) {
        picked = ids.toSet()
    }

    fun clearPicks() {
        picked = emptySet()
        anchor = null
    }

    /** A row dragged into a selection drags all of it, from the panel it lives in. */
    fun dragIds(side: PackSide, id: String, visible: List<String>): List<String> =
        if (id in picked) visible.filter { it in picked && sideOf(it) == side } else listOf(id)

    fun sideOf(id: String): PackSide? =
        id.entry()?.let { if (it.isSelected) PackSide.Selected else PackSide.Available }

    fun tick() {
        // Checked before the closed test, so a session closed while away is still resumed and
        // rebuilt.
        if (away != Away.None && ClientPlatform.currentScreen() == leftFrom) resume()
        if (closed) return
        // Catches the screen's reload countdown on its last tick; rescan zeroes it before
        // screen.tick runs.
        if (access.`polyplus$ticksToReload`() == 1L) {
            rescan(); refreshCaches()
        }
        // Not polled while away or while removals run, so those disk changes don't trigger a
        // rescan midway.
        if (away == Away.None && removing == 0 && watcher.poll()) {
            rescan(); refreshCaches()
        }
        screen.tick()
    }

    /** Picks up again after a detour, rescanning or rebuilding as the detour requires. */
    fun resume() {
        val pending = away
        away = Away.None
        leftFrom = null
        // rebuild reopens the session (closed becomes false), so returning to a closed detour
        // yields a live screen again.
        if (closed || pending == Away.Rebuild) rebuild() else if (pending == Away.Reload) {
            rescan()
            refreshCaches()
        }
    }

    fun openFolder() = PackFiles.openPath(packDir)

    fun icon(item: PackItem): ImageBitmap? =
        icons.computeIfAbsent(item.id) { Optional.ofNullable(item.pack.readIcon()) }.orElse(null)

    /** The icon if it is already loaded, without starting a read that would have to wait. */
    fun cachedIcon(item: PackItem): ImageBitmap? = icons[item.id]?.orElse(null)

    /** Loads the folder's icon file, if it has one. */
    fun folderIcon(path: String): ImageBitmap? =
        icons.computeIfAbsent("folder:$path") {
            // The "folder:" prefix keeps folder keys apart from pack ids in the shared icon map.
            Optional.ofNullable(folders.iconFile(path)?.decode())
        }.orElse(null)

    /** The folder's icon if it is already loaded, without starting a read to wait on. */
    fun cachedFolderIcon(path: String): ImageBitmap? = icons["folder:$path"]?.orElse(null)

    /**
     * Applies the live screen. While a delete is still running this only remembers that it
     * should, and the delete that finishes last carries it through.
     */
    fun commit() {
        if (closed) return
        // A commit during a delete is deferred; the remove callback that brings removing back to
        // zero runs it.
        if (removing > 0) {
            commitPending = true
            dialog = null
            return
        }
        closed = true
        watcher.close()
        dialog = null
        // consumeForcedReload runs first, so the bridge's flag is cleared even when forceReload is
        // already set.
        val forced = PackBridges.consumeForcedReload() || forceReload
        if (resources && forced) {
            // A forced reload throws the saved resource pack list away before the screen closes.
            Minecraft.getInstance().options.resourcePacks.clear()
        }
        screen.onClose()
    }

    /** Commits later, on the client thread. */
    fun commitLater() {
        if (closed) return
        Minecraft.getInstance().schedule { commit() }
    }

    /** Offers dropped files for import. */
    fun drop(files: List<Path>) {
        if (!closed && files.isNotEmpty()) dialog = PackDialog.Drop(files)
    }

    fun answerDrop(files: List<Path>, accepted: Boolean) {
        dialog = null
        if (accepted) dialog = importPacks(files)
    }

    fun profiles(): List<PackProfile> = if (resources) PackProfiles.all() else emptyList()

    fun saveProfile(name: String) {
        dialog = null
        // Entries that are both required and fixed stay out of a saved profile.
        val ids = PackBridges.withHidden(model) { selected().filter { !it.required || !it.fixed }.map { it.id } }
        if (!PackProfiles.save(name, ids)) PackProfileNotice.show()
        changed()
    }

    fun deleteProfile(profile: PackProfile, accepted: Boolean) {
        dialog = null
        if (accepted && !PackProfiles.delete(profile)) PackProfileNotice.show()
        changed()
    }

    /** Unselects what the profile doesn't have, then selects what it had. */
    fun applyProfile(profile: PackProfile, confirmed: Boolean = false) {
        if (closed) return
        PackBridges.withHidden(model) { applyProfileFully(profile, confirmed) }
    }

    private fun applyProfileFully(profile: PackProfile, confirmed: Boolean) {
        // Only installed packs take part; missing counts the rest, duplicates included.
        val known = profile.packs.filter { it.entry() != null }

        // Warn first about packs made for another version.
        if (!confirmed) {
            val risky = known.mapNotNull { id ->
                id.entry()?.takeIf { !it.isSelected && it.canSelect() && !it.compatibility.isCompatible }?.item()
            }
            if (PolyPlusConfig.packVersionWarnings && risky.isNotEmpty()) {
                dialog = PackDialog.Incompatible(risky, PackPlacement(known, null, false), profile)
                return
            }
        }

        unselect(selected().filter { it.id !in known && it.canUnselect }.map { it.id })
        known.forEach { id ->
            id.entry()?.takeIf { it.canSelect() }?.select()
        }

        // Fixed entries keep their slots; the movable ones follow the profile's order.
        val current = selectedIds()
        // distinct drops duplicates, which would otherwise push the queue past the movable slots.
        val order = known.distinct().filter { it in current && it.entry()?.isFixedPosition == false }
        val rest = current.filter { it !in order && it.entry()?.isFixedPosition == false }
        val queue = (order + rest).iterator()
        // order plus rest holds exactly the movable selected entries, so the queue never runs dry.
        // Current [f1,x,y,f2,z] with profile [z,x] gives [f1,z,x,f2,y].
        val desired = current.map { if (it.entry()?.isFixedPosition == false) queue.next() else it }
        arrange(desired)
        clearPicks()
        changed()

        val missing = profile.packs.size - known.size
        if (missing > 0) dialog = PackDialog.Notice(
            "Profile applied",
            if (missing == 1) "One pack in this profile isn't installed." else "$missing packs in this profile aren't installed.",
        )
    }

    fun optionsFor(item: PackItem): Boolean = resources && PackBridges.configurable(item.entry)

    fun openOptions(item: PackItem) {
        leave(Away.Reload)
        PackBridges.configure(item.entry)
    }

    fun onlineActions(): List<PackOnlineAction> = if (resources) PackBridges.online(screen) else emptyList()

    fun runOnline(action: PackOnlineAction) {
        leave(Away.Reload)
        action.run()
    }

    fun canOpenPackedPacks(): Boolean = PackBridges.packedPacksLoaded

    /** Writes the picks made so far through to the pack repository, as a detour does before leaving. */
    fun flushWrite() {
        if (!closed) modelAccess?.`polyplus$updateRepoSelectedList`()
    }

    fun openPackedPacks() {
        if (closed) return
        modelAccess?.`polyplus$updateRepoSelectedList`()
        val previous = host()
        // Build the target before leaving behind, so a bridge that fails leaves this page untouched.
        val target = PackBridges.packedPacksScreen(screen, previous) ?: return
        leave(Away.Rebuild, previous)
        PackDetour.open(target, previous ?: ClientPlatform.currentScreen())
        ClientPlatform.setScreen(target)
    }

    /** True when [current] is where this list was left. */
    fun returningTo(current: Screen?): Boolean = isAway && leftFrom != null && current == leftFrom

    fun abandon() {
        if (closed) return
        val pending = away
        away = Away.None
        leftFrom = null
        // A Rebuild detour closes without committing; any other commits on the client thread.
        if (pending == Away.Rebuild) {
            // Close straight away and release the screen's watcher.
            closed = true
            watcher.close()
            dialog = null
            runCatching { access.`polyplus$closeWatcher`() }
        } else {
            // Otherwise the changes made here are committed.
            commitLater()
        }
    }

    private fun leave(kind: Away, previous: Screen? = host()) {
        away = kind
        // Falls back to the screen shown now when the host reports none.
        leftFrom = previous ?: ClientPlatform.currentScreen()
    }

    private fun place(placement: PackPlacement) {
        if (closed) return
        placement.ids.forEach { id ->
            id.entry()?.takeIf { !it.isSelected && it.canSelect() }?.select()
        }

        // Selecting doesn't honour the drop position, so it is put back by hand; fixed entries stay put.
        if (placement.positioned) {
            val current = selectedIds()
            val moving = placement.ids.filter { it in current && it.entry()?.isFixedPosition == false }
            val rest = current.filter { it !in moving }
            val anchor = placement.anchor
            val relative = when {
                anchor == null -> null
                anchor !in moving -> anchor
                // Dropped onto a moving pack: use the next pack below it that stays.
                else -> current.dropWhile { it != anchor }.firstOrNull { it !in moving }
            }
            // The moving packs land just above the anchor, or at the end when there is none.
            // Current [a,b,c,d], moving [a], anchor d: rest is [b,c,d], slot 2, giving [b,c,a,d].
            val slot = if (relative == null) rest.size else rest.indexOf(relative).let { if (it >= 0) it else rest.size }
            arrange(rest.take(slot) + moving + rest.drop(slot))
        }
        picked = picked - placement.ids.toSet()
        changed()
    }

    /**
     * Only moves entries up, front to back; each id climbs until it reaches its target index,
     * pushing the ones already placed down behind it. Selected [a,b,c] with desired [c,a,b] moves
     * c up twice. Fixed entries, and ids that can't move up, are left where they stop.
     */
    private fun arrange(desired: List<String>) {
        desired.forEachIndexed { target, id ->
            var guard = desired.size
            while (guard-- > 0) {
                val current = selectedIds().indexOf(id)
                if (current <= target) break
                val entry = id.entry() ?: break
                if (entry.isFixedPosition || !entry.canMoveUp()) break
                entry.moveUp()
            }
        }
    }

    private fun selectedIds() = model.selected.map { it.id }.toList()

    private fun rebuild() {
        // Without the model accessor there is nothing to rebuild from, so it only rescans.
        val args = modelAccess ?: run {
            if (!closed) rescan()
            return refreshCaches()
        }
        // The rebuilt screen keeps the current title.
        val title = screen.title

        // The old screen's watcher is closed before the screen is replaced.
        if (!closed) runCatching { access.`polyplus$closeWatcher`() }

        // Same repository, output and pack directory as before.
        screen = PackSelectionScreen(args.`polyplus$repository`(), args.`polyplus$output`(), packDir, title)
        prepare()
        if (closed) watcher = PackTreeWatcher(packDir)
        // Cleared after prepare, so a session closed while away is live again once rebuilt.
        closed = false
        clearPicks()
        refreshCaches()
    }

    private fun prepare() {
        modelAccess?.let { access ->
            // The screen's own list callback is replaced with one that does nothing.
            access.`polyplus$setOnListChanged` { }
        }
        rescan()
    }

    private fun rescan() {
        model.findNewPacks()
        access.`polyplus$setTicksToReload`(0L)
    }

    private fun refreshCaches() {
        icons.clear()
        changedAt.clear()
        folders.clear()
        changed()
    }

    private fun importPacks(files: List<Path>): PackDialog? {
        val mc = Minecraft.getInstance()
        val confirmed = ArrayList<Path>(files.size)
        // Every file starts out rejected and is taken off once detected; a null result or an
        // IOException leaves it there.
        val rejected = LinkedHashSet<Path>(files)
        val broken = ArrayList<ForbiddenSymlinkInfo>()
        val validator = mc.directoryValidator()
        val detector = object : PackDetector<Path>(validator) {
            override fun createZipPack(path: Path): Path = path
            override fun createDirectoryPack(path: Path): Path = path
        }
        for (file in files) {
            try {
                val detected = detector.detectPackResources(file, broken) ?: continue
                confirmed.add(detected)
                rejected.remove(detected)
            } catch (e: IOException) {
                // An unreadable file stays among the rejected ones.
            }
        }

        // Checked before copying, so one linked pack stops the whole import, detected ones
        // included.
        if (broken.isNotEmpty()) {
            return PackDialog.Notice("Pack not added", "Packs that use symbolic links can't be added from here.")
        }
        if (confirmed.isNotEmpty()) {
            PackSelectionScreenAccessor.`polyplus$copyPacks`(mc, confirmed, packDir)
            rescan()
            refreshCaches()
        }

        if (rejected.isNotEmpty()) {
            return PackDialog.Notice("Some files weren't added", "These aren't packs: " + names(rejected))
        }
        return null
    }

    /**
     * Selected entries are searched first.
     */
    private fun String.entry(): PackSelectionModel.Entry? =
        model.selected.filter { it.id == this }.findFirst().orElse(null)
            ?: model.unselected.filter { it.id == this }.findFirst().orElse(null)

    private fun changed() {
        revision++
    }

    private fun PackItem.changed(): Long =
        changedAt.computeIfAbsent(id) {
            // A missing file or unreadable time becomes 0, so it sorts last under Newest; the
            // value is cached until refreshCaches.
            file?.let { runCatching { Files.getLastModifiedTime(it).toMillis() }.getOrNull() } ?: 0L
        }

    private fun PackSelectionModel.Entry.item(): PackItem {
        val compatibility = compatibility
        val pack = (this as PackEntryAccessor).`polyplus$pack`()
        val file = pack.file()
        return PackItem(
            id = id,
            title = title.string,
            description = extendedDescription.string,
            compatible = compatibility.isCompatible,
            warning = compatibility.description.string,
            confirm = compatibility.confirmation.string,
            selected = isSelected,
            required = isRequired,
            fixed = isFixedPosition,
            canSelect = canSelect(),
            canUnselect = canUnselect(),
            canMoveUp = isSelected && !isFixedPosition && canMoveUp(),
            canMoveDown = isSelected && !isFixedPosition && canMoveDown(),
            server = packSource == PackSource.SERVER,
            folder = if (resources) folders.linkedFolderOf(id) ?: folderOf(file) else PackFolders.folderOf(id),
            file = file,
            pack = pack,
            entry = this,
        )
    }

    /** The file behind [id], if it has one on disk. */
    fun fileOfId(id: String): Path? =
        id.entry()?.let { (it as PackEntryAccessor).`polyplus$pack`() }?.file()

    private fun Pack.file(): Path? {
        if (!resources) return null
        // Only packs that exist inside the pack directory have a file here.
        val path = PackSources.pathOf(this) ?: return null
        // Must sit strictly inside packDir and exist without following links.
        return if (path.relativeToPackDir() != null && Files.exists(path, LinkOption.NOFOLLOW_LINKS)) path else null
    }

    private fun Path.relativeToPackDir(): Path? = runCatching {
        val root = packDir.toAbsolutePath().normalize()
        val absolute = toAbsolutePath().normalize()
        // The pack directory itself counts as outside. With packDir /p, /p/a/b.zip gives a/b.zip.
        if (absolute == root || !absolute.startsWith(root)) null else root.relativize(absolute)
    }.getOrNull()

    private fun folderOf(file: Path?): String {
        val relative = file?.relativeToPackDir() ?: return ""
        // A file at the root has no parent and yields "", the root folder.
        return relative.parent?.toString()?.replace('\\', '/').orEmpty()
    }

    /**
     * Any failure while reading or decoding just leaves the pack without an icon.
     */
    private fun Pack.readIcon(): ImageBitmap? = runCatching {
        openMetadata().use { meta ->
            val resource = meta.getRootResource("pack.png") ?: return null
            resource.get().use { stream ->
                PolyBitmap.decode(stream.readBytes())?.asComposeImageBitmap()
            }
        }
    }.getOrNull()

    /** Reads an image file from disk. */
    private fun Path.decode(): ImageBitmap? = runCatching {
        PolyBitmap.decode(Files.readAllBytes(this))?.asComposeImageBitmap()
    }.getOrNull()

    /**
     * Whether the screen works on the game's resource pack repository, falling back to its title
     * when the model doesn't expose the repository.
     */
    private fun isResources(screen: PackSelectionScreen): Boolean {
        val repository = (screen as PackSelectionScreenAccessor).`polyplus$model`()
            .let { it as? PackModelAccessor }?.`polyplus$repository`()
        // Reference identity with the game's own repository.
        if (repository != null) return repository === Minecraft.getInstance().resourcePackRepository

        // Falls back to the translation key when the repository can't be read.
        return (screen.title.contents as? TranslatableContents)?.key == "resourcePack.title"
    }

    companion object {
        /** Vanilla's title for the incompatible pack warning. */
        val INCOMPATIBLE_TITLE: String
            get() = Component.translatable("pack.incompatible.confirm.title").string

        fun names(files: Collection<Path>): String =
            files.joinToString(", ") { it.fileName.toString() }

        /** Builds a session on a new resource pack screen. */
        fun resources(): PackSession {
            val mc = Minecraft.getInstance()
            return PackSession(
                PackSelectionScreen(
                    mc.resourcePackRepository,
                    { repository: PackRepository -> mc.options.updateResourcePacks(repository) },
                    mc.resourcePackDirectory,
                    Component.translatable("resourcePack.title"),
                ),
            )
        }
    }
}
