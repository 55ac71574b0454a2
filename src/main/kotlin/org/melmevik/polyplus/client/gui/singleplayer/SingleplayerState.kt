package org.melmevik.polyplus.client.gui.singleplayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.util.Util
import net.minecraft.world.level.storage.LevelStorageException
import net.minecraft.world.level.storage.LevelSummary

import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.lobby.LobbyCompat

/**
 * Observable state for the singleplayer world list: scanned [SingleplayerWorld] rows, their icons,
 * selection, search query and filter.
 */
class SingleplayerState {
    private val mc = Minecraft.getInstance()

    private var token = 0

    val flows = SingleplayerFlows()

    val icons = mutableStateMapOf<String, ImageBitmap>()

    val iconBytes = mutableStateMapOf<String, ByteArray>()

    private fun loadIcon(world: SingleplayerWorld) {
        // Reading and decoding run on a background thread; the Compose state maps are only written
        // on the main executor.
        CompletableFuture.supplyAsync({ readIcon(world) }, Util.backgroundExecutor()).thenAcceptAsync(
            { bytes ->
                val image = bytes?.second?.asComposeImageBitmap()
                // A missing, unreadable or undecodable icon removes any earlier entry, so a stale
                // image isn't kept.
                if (bytes != null && image != null) {
                    icons[world.id] = image
                    iconBytes[world.id] = bytes.first
                } else {
                    icons.remove(world.id)
                    iconBytes.remove(world.id)
                }
            },
            LobbyCompat.mainExecutor(mc),
        )
    }

    private fun readIcon(world: SingleplayerWorld): Pair<ByteArray, PolyBitmap>? {
        val path = world.iconPath ?: return null
        return try {
            // Inside the try so an IOException from the attribute checks is logged like a read
            // failure.
            if (!iconAllowed(path)) return null
            val bytes = Files.readAllBytes(path)
            bytes to (PolyBitmap.decode(bytes) ?: return null)
        } catch (e: IOException) {
            LOGGER.warn("Couldn't read icon for world {}", world.id, e)
            null
        }
    }

    // Allow ordinary files and directory-validated symlinks only.
    private fun iconAllowed(path: Path): Boolean {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return false
        // NOFOLLOW_LINKS makes a symlink report itself rather than its target, so links take the
        // stricter branch below.
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (attributes.isRegularFile) return true
        if (!attributes.isSymbolicLink) return false
        // A symlink passes only if the directory validator reports no problems and its target is a
        // regular file.
        return mc.directoryValidator().validateSymlink(path).isEmpty() && Files.isRegularFile(path)
    }

    var phase: WorldListPhase by mutableStateOf(WorldListPhase.Loading)
        private set

    var worlds: List<SingleplayerWorld> by mutableStateOf(emptyList())
        private set

    var failure: String? by mutableStateOf(null)
        private set

    var selectedId: String? by mutableStateOf(null)

    var onSelect: (String) -> Unit = {}

    var query: String by mutableStateOf("")
    var filter: WorldFilter by mutableStateOf(WorldFilter.All)

    /** Hero world: the last played one, else the first playable, else the first world. */
    val featured: SingleplayerWorld?
        get() = lastPlayedWorld
            ?: worlds.firstOrNull { it.canPlay && !it.broken }
            ?: worlds.firstOrNull()

    /**
     * First playable world that has been played before, or null when there is none; callers fall back
     * to [featured].
     */
    val lastPlayedWorld: SingleplayerWorld?
        get() = worlds.firstOrNull { it.canPlay && !it.broken && it.lastPlayed > 0 }

    val selected: SingleplayerWorld?
        get() = worlds.firstOrNull { it.id == selectedId } ?: featured

    val narrowed: Boolean get() = query.isNotBlank() || filter != WorldFilter.All

    /**
     * Rows in the aligned list. The hero world is only pulled out of the list when the list is **not**
     * narrowed by a search or filter.
     */
    fun visible(): List<SingleplayerWorld> {
        val needle = query.trim().lowercase()
        val matching = worlds.filter { it.matches(filter) && it.matches(needle) }
        if (narrowed) return matching
        val hero = lastPlayedWorld
        // Identity comparison: hero is taken from worlds, so the same instance sits in matching.
        return matching.filter { it !== hero }
    }

    /**
     * Re-scan the save directory and publish the result as observable state. Token gating drops
     * superseded completions.
     */
    fun reload() {
        val attempt = ++token
        val source = mc.levelSource
        val candidates = try {
            source.findLevelCandidates()
        } catch (e: LevelStorageException) {
            LOGGER.error("Couldn't load level list", e)
            // findLevelCandidates failing fails synchronously, before any async scan starts.
            fail(Platform.i18n().getUnformattedText(e.messageComponent))
            return
        }
        source.loadLevelSummaries(candidates).whenCompleteAsync({ result, throwable ->
            if (attempt != token) return@whenCompleteAsync
            if (throwable != null) {
                LOGGER.error("Couldn't load level list", throwable)
                fail(tr("selectWorld.unable_to_load"))
                return@whenCompleteAsync
            }
            publish(result)
        }, mc)
    }

    /** Drops the results of any load still running; the page that owned this state is gone. */
    fun dispose() {
        ++token
    }

    private fun fail(message: String) {
        failure = message
        phase = WorldListPhase.Failed
    }

    private fun publish(summaries: List<LevelSummary>) {
        // lastPlayedWorld and featured take the first match, so this ordering decides the hero
        // world.
        val next = summaries.sorted().map(::SingleplayerWorld)
        val keep = next.mapTo(HashSet()) { it.id }
        // Drop icons of worlds that vanished; icons for the remaining ones are reloaded below.
        icons.keys.retainAll(keep)
        iconBytes.keys.retainAll(keep)
        // A selection whose world vanished is cleared, so selected falls back to featured.
        if (next.none { it.id == selectedId }) selectedId = null
        worlds = next
        failure = null
        phase = WorldListPhase.Ready
        next.forEach(::loadIcon)
    }

    // One shared state per host screen; a null host gets a fresh state.
    companion object {
        // Weak keys: a host screen that is no longer referenced doesn't keep its state alive.
        private val byHost = WeakHashMap<Screen, SingleplayerState>()

        fun of(host: Screen?): SingleplayerState {
            // Not cached: each call with a null host gets its own state.
            if (host == null) return SingleplayerState()
            return byHost.getOrPut(host) { SingleplayerState() }
        }
    }
}
