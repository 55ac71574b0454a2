package org.melmevik.polyplus.client.stats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.fabricmc.loader.api.FabricLoader
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The local player's own vanilla statistics, kept per world in the world's
 * stats folder. Read straight off disk so the numbers work with no server
 * involved.
 */
object LocalStats {
    private val LOGGER = LogManager.getLogger("PolyPlus/Stats")

    /**
     * 1000 / 20 = 50 ms per tick; 72,000 ticks come to 3,600,000 ms, one hour.
     */
    private const val MILLIS_PER_TICK = 1000 / 20L

    private const val WEEK_DAYS = 7L

    private val STATS_FOLDERS = listOf("players/stats", "stats")

    /** The latest read, or null until the first one lands. */
    var report by mutableStateOf<StatsReport?>(null)
        internal set

    /**
     * Reads every world's stats and the play log, then publishes the result
     * if the same player is still signed in.
     */
    fun refresh() {
        val player = ClientPlatform.localPlayerUuid()
        // Clears a different player's report at once, so their numbers don't stay on screen while
        // the new read runs.
        if (report?.player != player) report = null
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val built = build(player, readWorlds(player), PlaySessions.log(player))
            // The report is Compose state, so it is written only on the main thread.
            ClientPlatform.runOnMain {
                // The player is checked again on the main thread, so a read that finishes after a
                // sign-out or account switch is dropped rather than shown for the wrong player.
                if (ClientPlatform.localPlayerUuid() == player) report = built
            }
        }
    }

    /**
     * Every world folder's tally. A folder whose file won't parse is skipped
     * with a warning rather than sinking the whole read.
     */
    internal fun readWorlds(player: UUID): Map<String, StatTally> {
        val saves = File(FabricLoader.getInstance().gameDir.toFile(), "saves")
        // A missing saves folder gives null here, which becomes an empty map.
        return saves.listFiles().orEmpty().mapNotNull { world ->
            val file = STATS_FOLDERS.map { File(world, "$it/$player.json") }
                .filter { it.isFile }.maxByOrNull { it.lastModified() } ?: return@mapNotNull null
            runCatching { world.name to VanillaStats.parse(file.readText()) }
                .onFailure { LOGGER.warn("Could not read the stats of {}", world.name, it) }
                .getOrNull()
        }.toMap()
    }

    /**
     * Folds one read into the report: worlds and servers ranked by time played,
     * the recent week, and the all-time totals.
     */
    internal fun build(player: UUID, worlds: Map<String, StatTally>, log: PlayLog): StatsReport {
        val tallies = worlds.values
        return StatsReport(
            player = player,
            worlds = rankedWorlds(worlds, log),
            servers = log.spots.filter { it.value.server }
                .map { RankedPlace(it.key.removePrefix("server:"), it.value.name, it.value.millis) }
                .sortedByDescending { it.millis },
            days = lastWeek(log),
            sessions = log.spots.values.sumOf { it.sessions },
            sessionMillis = log.spots.values.sumOf { it.millis },
            totals = VanillaStat.entries.associateWith { stat -> tallies.sumOf { it.values[stat] ?: 0L } },
            blocksMined = tallies.sumOf { it.mined.values.sum() },
            itemsCrafted = tallies.sumOf { it.crafted },
            topMined = top(tallies.map { it.mined }),
            topKilled = top(tallies.map { it.killed })
        )
    }

    /**
     * Worlds ranked by time played. Worlds on disk use their stats file; the
     * play log has the name and play time even for worlds no longer on disk.
     */
    private fun rankedWorlds(worlds: Map<String, StatTally>, log: PlayLog): List<RankedPlace> {
        val saved = worlds.mapNotNull { (folder, tally) ->
            val ticks = tally.values[VanillaStat.PlayTicks] ?: 0
            // Worlds with no play ticks are left out of the ranking.
            if (ticks <= 0) return@mapNotNull null
            val name = log.spots["world:$folder"]?.name ?: folder
            RankedPlace(folder, name, ticks * MILLIS_PER_TICK)
        }
        // Worlds in the log with no stats file on disk keep the play time the log recorded.
        val gone = log.spots
            .filter { !it.value.server && it.key.removePrefix("world:") !in worlds }
            .map { RankedPlace(it.key.removePrefix("world:"), it.value.name, it.value.millis) }
        return (saved + gone).sortedByDescending { it.millis }
    }

    /** The last seven days, oldest first; a day with no log entry counts as zero. */
    private fun lastWeek(log: PlayLog): List<DayPlay> {
        val today = LocalDate.now()
        // Counts 6 down to 0, so the list runs oldest first and today comes last.
        return (WEEK_DAYS - 1 downTo 0).map { daysAgo ->
            val day = today.minusDays(daysAgo)
            DayPlay(
                label = day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                millis = log.days[day.toEpochDay()] ?: 0,
                today = daysAgo == 0L
            )
        }
    }

    /** The key with the highest combined count across every world's tally. */
    private fun top(counts: List<Map<String, Long>>): String? {
        val merged = HashMap<String, Long>()
        // Counts for the same key add up across worlds: 10 in one and 5 in another give 15.
        counts.forEach { tally -> tally.forEach { (key, count) -> merged.merge(key, count, Long::plus) } }
        // Null when no world has any counts.
        return merged.maxByOrNull { it.value }?.key
    }
}
