package org.melmevik.polyplus.client.gui.singleplayer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_85740840
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.lobby.LobbyLevelSummary
import org.melmevik.polyplus.client.lobby.LobbyUtil
import org.melmevik.polyplus.client.utils.ClientPlatform
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.WeakHashMap
import java.util.concurrent.CompletableFuture

/**
 * Per-host state: the parsed world list, each world's icon bitmap (decoded off-thread),
 * the selection, and search/filter. Kept per [C_85740840] host.
 */
class SingleplayerState {
    private val mc = Minecraft.m_20213497()

    var phase by mutableStateOf(WorldListPhase.Loading); private set
    var worlds: List<SingleplayerWorld> by mutableStateOf(emptyList()); private set
    var failure: String? by mutableStateOf(null); private set

    val icons = mutableStateMapOf<String, ImageBitmap>()
    val iconBytes = mutableStateMapOf<String, ByteArray>()

    val flows = SingleplayerFlows()

    var selectedId: String? by mutableStateOf(null)
    var onSelect: (String) -> Unit = {}
    var query by mutableStateOf("")
    var filter by mutableStateOf(WorldFilter.All)

    /** The first played, playable world; failing that the first playable one, or else the first world. */
    val featured: SingleplayerWorld?
        get() = worlds.firstOrNull { it.canPlay && !it.broken && it.lastPlayed > 0 }
            ?: worlds.firstOrNull { it.canPlay && !it.broken }
            ?: worlds.firstOrNull()

    /** The first playable world that has been played; null when there is none. */
    val lastPlayedWorld: SingleplayerWorld?
        get() = worlds.firstOrNull { it.canPlay && !it.broken && it.lastPlayed > 0 }

    val selected: SingleplayerWorld?
        get() = worlds.firstOrNull { it.id == selectedId } ?: featured

    /** Worlds matching the current search and filter, in list order; the last-played world is left out unless narrowed. */
    fun visible(): List<SingleplayerWorld> {
        val needle = query.trim().lowercase()
        val matching = worlds.filter { it.matches(filter) && it.matches(needle) }
        if (narrowed) {
            return matching
        }
        val last = lastPlayedWorld
        // Compared by identity, which works because lastPlayedWorld is taken from this same worlds
        // list.
        return matching.filter { it !== last }
    }

    /** True when a search query or a filter other than All is active. */
    val narrowed: Boolean
        get() = query.isNotBlank() || filter != WorldFilter.All

    private var token = 0

    /** Re-reads the level list; the result lands back on the main thread guarded against superseded loads. */
    fun reload() {
        // Each reload takes a new token value, and only the load holding the latest value may
        // publish, so a slow earlier load can't overwrite a newer list.
        val current = ++token
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val result = runCatching { LobbyLevelSummary.all(mc) }
            ClientPlatform.runOnMain {
                // A newer reload has started since this one, so this result (success or failure)
                // is dropped.
                if (current != token) {
                    return@runOnMain
                }
                result.onSuccess { publish(it) }.onFailure { error ->
                    LOGGER.error("Couldn't load level list", error)
                    fail(tr("selectWorld.unable_to_load"))
                }
            }
        }
    }

    private fun fail(message: String) {
        failure = message
        phase = WorldListPhase.Failed
    }

    private fun publish(summaries: List<LobbyLevelSummary>) {
        // List order follows the summaries' natural ordering; featured and lastPlayedWorld take
        // the first match in this order.
        val built = summaries.sorted().map { SingleplayerWorld(it) }
        val keep = built.map { it.id }.toHashSet()
        // Icons of worlds no longer listed are dropped, so the maps only hold ids present in
        // worlds.
        icons.keys.retainAll(keep)
        iconBytes.keys.retainAll(keep)
        // If the selected world vanished, the selection is cleared and selected falls back to
        // featured.
        if (built.none { it.id == selectedId }) {
            selectedId = null
        }
        worlds = built
        failure = null
        phase = WorldListPhase.Ready
        // Icons load only after worlds is published; each one lands on its own later, so a world
        // can show without its icon for a while.
        built.forEach { loadIcon(it) }
    }

    private fun loadIcon(world: SingleplayerWorld) {
        CompletableFuture
            .supplyAsync({ readIcon(world) }, LobbyUtil.ioPool())
            .thenAcceptAsync({ icon ->
                val decoded = icon?.second?.let { it.asComposeImageBitmap() }
                // Bytes and bitmap are stored only together; a missing or undecodable icon removes
                // any entry left over from an earlier load.
                if (icon != null && decoded != null) {
                    icons[world.id] = decoded
                    iconBytes[world.id] = icon.first
                } else {
                    icons.remove(world.id)
                    iconBytes.remove(world.id)
                }
            }, LobbyCompat.mainExecutor(mc))
    }

    /** Reads the world's icon bytes and decodes them; null when there is no allowed icon or reading fails. */
    private fun readIcon(world: SingleplayerWorld): Pair<ByteArray, PolyBitmap>? {
        val path = world.iconPath ?: return null
        return try {
            if (!iconAllowed(path)) {
                return null
            }
            val bytes = Files.readAllBytes(path)
            bytes to PolyBitmap.decode(bytes)
        } catch (error: IOException) {
            LOGGER.warn("Couldn't read icon for world {}", world.id, error)
            null
        }
    }

    /** Accepts a regular file, or a symbolic link whose target is a regular file. */
    private fun iconAllowed(path: Path): Boolean {
        // NOFOLLOW_LINKS checks the link itself, so a link counts as existing even when its target
        // is missing.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return false
        }
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (attributes.isRegularFile) {
            return true
        }
        // isRegularFile follows the link, so a dangling link or a link to a directory is refused.
        return attributes.isSymbolicLink && Files.isRegularFile(path)
    }

    companion object {
        /**
         * Weak keys let a state be dropped once its host is no longer reachable.
         */
        private val byHost = WeakHashMap<C_85740840, SingleplayerState>()

        /** The state for a host, shared while the host is kept alive; a null host gets a fresh state. */
        fun of(host: C_85740840?): SingleplayerState =
            if (host == null) SingleplayerState() else byHost.getOrPut(host) { SingleplayerState() }
    }
}
