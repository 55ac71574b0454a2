package org.melmevik.polyplus.client.gui.lobbyshell

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.melmevik.polyplus.client.lobby.LobbyRealm
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneScore
import org.melmevik.polyplus.client.lobby.LobbySceneStore

// The words and findings shown for a scene.

/** The time of day, as the game counts it, for the moods that have one. */
private const val SUNSET_START = 11_500L

private const val NIGHT_START = 13_500L

private const val NIGHT_END = 22_500L

private const val DAY_TICKS = 24_000L

private const val KILOBYTE = 1_024L

private const val MEGABYTE = 1_024L * KILOBYTE

/** Below this many days an age reads as "N days ago" rather than a date. */
private const val WEEK_DAYS = 7L

/** Rounds to a tenth, so a size reads as 1.2 MB rather than 1.23456 MB. */
private const val TENTHS = 10.0

/** What is shown in a slot the scene holds nothing for. */
const val MISSING_FACT = "-"

/**
 * The month abbreviation follows the default locale.
 */
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")

/** The mood a scene is drawn in, from its realm, setting and time of day. */
fun sceneMood(entry: LobbySceneEntry): SceneMood = when {
    // The realm is checked before the setting, so a cave or indoor scene in the Nether or the End
    // still takes that realm's mood.
    entry.realm == LobbyRealm.NETHER -> SceneMood.NETHER
    entry.realm == LobbyRealm.END -> SceneMood.END
    entry.setting == LobbySceneScore.Profile.CAVE -> SceneMood.CAVE
    entry.setting == LobbySceneScore.Profile.INDOOR -> SceneMood.INDOOR
    else -> {
        // The clock can run past one day, so only the time within the day counts: 37_000 leaves
        // 13_000, which reads as sunset.
        val time = entry.clock % DAY_TICKS
        when (time) {
            in SUNSET_START until NIGHT_START -> SceneMood.SUNSET
            in NIGHT_START until NIGHT_END -> SceneMood.NIGHT
            else -> SceneMood.DAY
        }
    }
}

/**
 * Only the world that is not already the title goes under it, and the moment
 * in the game with it, so nothing is said twice.
 */
fun sceneLine(entry: LobbySceneEntry): String {
    val world = if (entry.bundled) {
        null
    } else {
        LobbySceneStore.worldName(entry).takeIf {
            // The comparison ignores case and surrounding spaces, so a world named like the title
            // is left out.
            it.isNotBlank() && !it.trim().equals(entry.label.trim(), ignoreCase = true)
        }
    }

    return listOfNotNull(world, scenePlace(entry).takeIf { it.isNotBlank() }, sceneTime(entry)).joinToString(" \u00B7 ")
}

/** The place and the time of day, without the world. */
fun sceneLook(entry: LobbySceneEntry): String =
    listOfNotNull(scenePlace(entry).takeIf { it.isNotBlank() }, sceneTime(entry)).joinToString(", ")

/**
 * The same findings as [sceneLine], laid out one to a line with their names
 * beside them. A finding the scene holds nothing for is kept as a dash rather
 * than dropped, so the panel is the same shape whatever is known.
 */
fun sceneFacts(entry: LobbySceneEntry): List<Pair<String, String>> {
    val place = scenePlace(entry).ifBlank { MISSING_FACT }
    val time = sceneTime(entry) ?: MISSING_FACT

    // A bundled scene has no world, dimension or file details to show, so it gets this shorter
    // list.
    if (entry.bundled) return listOf("From" to "Melmevik", "Place" to place, "Time" to time)

    val source = when (entry.origin) {
        "server" -> "Server"
        "world" -> "World"
        else -> "From"
    }
    val realm = when (entry.realm) {
        LobbyRealm.NETHER -> "Nether"
        LobbyRealm.END -> "The End"
        LobbyRealm.OVERWORLD -> "Overworld"
    }

    return listOf(
        source to LobbySceneStore.worldName(entry).ifBlank { MISSING_FACT },
        "Dimension" to realm,
        "Place" to place,
        "Time" to time,
        "Saved" to (sceneAge(entry.capturedAt) ?: MISSING_FACT),
        "Spot" to listOfNotNull(entry.x, entry.y, entry.z).joinToString(", ").ifBlank { MISSING_FACT },
        "Packs" to entry.packs.joinToString(", ") { it.name }.ifBlank { MISSING_FACT },
        "Version" to entry.gameVersion.ifBlank { MISSING_FACT },
        "Size" to (sceneSize(entry.bytes) ?: MISSING_FACT),
    )
}

/** The place a scene is set, as its biome names it, or blank for one it left out. */
fun scenePlace(entry: LobbySceneEntry): String = when {
    // Underground in the Nether, the biome name is kept, since the cave names only cover overworld
    // biomes.
    entry.setting == LobbySceneScore.Profile.CAVE && entry.realm != LobbyRealm.NETHER ->
        caveName(entry.biome)

    else -> biomeName(entry.biome)
}

/** The time of day for the scene, or null in a cave or outside the overworld. */
fun sceneTime(entry: LobbySceneEntry): String? {
    // This is checked before the realm, so an indoor scene in the Nether or the End still reads
    // "Indoors".
    if (entry.setting == LobbySceneScore.Profile.INDOOR) return "Indoors"
    if (entry.setting == LobbySceneScore.Profile.CAVE || entry.realm != LobbyRealm.OVERWORLD) return null

    return when (sceneMood(entry)) {
        SceneMood.SUNSET -> "Sunset"
        SceneMood.NIGHT -> "Night"
        else -> "Day"
    }
}

/** Why a scene cannot be played, or null when nothing is wrong with it. */
fun sceneProblem(entry: LobbySceneEntry): String? =
    if (LobbySceneStore.outdated(entry)) "Made in another game version" else LobbySceneStore.problem(entry)

/** The world, age and biome of a scene in one line. */
fun sceneDetail(entry: LobbySceneEntry): String =
    listOfNotNull(LobbySceneStore.worldName(entry), sceneAge(entry.capturedAt), biomeName(entry.biome).takeIf { it.isNotBlank() })
        .joinToString(", ")

/** How long ago a scene was taken, or null when that is unknown. */
fun sceneAge(capturedAt: Long, now: Long = System.currentTimeMillis()): String? {
    // Zero or a negative time means the capture time was never recorded.
    if (capturedAt <= 0) return null

    val then = localDate(capturedAt)
    // Days are counted between calendar dates, not in 24-hour spans, so a scene taken at 23:59
    // reads "Yesterday" a minute later. A time after now gives a negative count, which reads
    // "Today".
    val days = ChronoUnit.DAYS.between(then, localDate(now))

    return when {
        days <= 0 -> "Today"
        days == 1L -> "Yesterday"
        days < WEEK_DAYS -> "$days days ago"
        else -> DATE_FORMAT.format(then)
    }
}

/** The scene's size in KB or MB, or null when it is unknown. */
fun sceneSize(bytes: Long): String? = when {
    bytes <= 0 -> null
    // Whole kilobytes, rounded down: 1_500 bytes reads 1 KB. Anything under 1 KB also reads 1 KB
    // rather than 0. Megabytes go to a tenth: 1_572_864 bytes is 15.0 tenths, which reads 1.5 MB.
    bytes < MEGABYTE -> "${(bytes / KILOBYTE).coerceAtLeast(1)} KB"
    else -> "${Math.round(bytes * TENTHS / MEGABYTE) / TENTHS} MB"
}

/** Turns "minecraft:dark_forest" into "Dark forest". */
fun biomeName(biome: String): String =
    biome.substringAfter(':')
        .replace('_', ' ')
        .replaceFirstChar { it.titlecase(Locale.ROOT) }

private fun caveName(biome: String): String = when (biome) {
    "minecraft:deep_dark" -> "Deep dark"
    "minecraft:lush_caves" -> "Lush cave"
    "minecraft:dripstone_caves" -> "Dripstone cave"
    else -> "Cave"
}

/** The day, in the local time zone, of an epoch time in milliseconds. */
private fun localDate(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
