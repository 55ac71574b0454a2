package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.melmevik.oneconfig.api.ui.v1.components.ConfirmDialog
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore

/**
 * English month names regardless of the system locale.
 */
private val SHORT_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)

private val OLD_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH)

@Composable
internal fun SceneNote(text: String, color: Color = OneConfigTheme.current.textColorSecondary) {
    Text(text = text, modifier = Modifier, color = color, style = OneConfigTheme.current.typography.small)
}

@Composable
internal fun FavouriteStar() {
    ThemedIcon("star-filled", OneConfigTheme.accent, 12.dp)
}

@Composable
internal fun DeletionConfirm(deletion: SceneDeletion, onDeleted: () -> Unit, onDismiss: () -> Unit) {
    ConfirmDialog(
        title = deletion.title,
        text = deletion.text,
        confirmText = "Delete",
        cancelText = "Cancel",
        destructive = true,
        logo = "trash",
        perpetual = true,
        onConfirm = remember(deletion, onDeleted, onDismiss) {
            {
                // The dialog is perpetual, so it is closed here first; the scenes are removed only
                // after that, and onDeleted runs last.
                onDismiss()
                removeScenes(deletion.entries)
                onDeleted()
            }
        },
        onDismiss = onDismiss,
    )
}

internal fun singleDeletion(entry: LobbySceneEntry) = SceneDeletion(
    title = "Delete ${entry.label}?",
    text = "This scene will be deleted from your computer.",
    entries = listOf(entry),
)

internal fun removeScenes(entries: List<LobbySceneEntry>): Int {
    // Checked before deleting, so the showing scene is reloaded only when it is among those
    // removed.
    val deletingActive = entries.any { it.id == LobbyScene.currentId }
    val removed = LobbySceneStore.delete(entries)
    if (deletingActive) LobbyScene.reload()
    return removed
}

internal fun pickScene(id: String?) {
    // Snapshot of pinned and mode, so choosing something that changes neither skips the reload.
    val before = LobbySceneStore.pinned to LobbySceneStore.mode
    LobbySceneStore.choose(id)
    if (before == (LobbySceneStore.pinned to LobbySceneStore.mode)) return
    // Reload unless the chosen scene is already the one showing.
    if (id == null || LobbyScene.currentId != id) LobbyScene.reload()
}

/**
 * Appends a plain "s" for every count but one, so 0 gives "0 scenes" and 3 gives "3 scenes".
 */
internal fun plural(count: Int, word: String): String =
    if (count == 1) "1 $word" else "$count ${word}s"

@Composable
internal fun SceneMoodBackdrop(entry: LobbySceneEntry, modifier: Modifier = Modifier) {
    Box(modifier.background(moodBrush(sceneMood(entry))))
}

private fun moodBrush(mood: SceneMood): Brush =
    Brush.verticalGradient(
        mood.fadeStart to Color(mood.top),
        1f to Color(mood.bottom),
    )

/**
 * The single line shown under a scene's name on a tile: for a bundled scene, its origin; for a
 * captured one, where it was taken and roughly when. The place is only shown separately when the
 * world name is blank or matches the scene's label.
 */
internal fun sceneTileLine(entry: LobbySceneEntry): String {
    if (entry.bundled) return "Melmevik"
    val world = LobbySceneStore.worldName(entry).trim()
    val sameName = world.isBlank() || world.equals(entry.label.trim(), ignoreCase = true)
    // If both the place and the world name are blank, only the age is shown. With no age either,
    // the line is empty.
    val where = if (sameName) scenePlace(entry).ifBlank { world } else world
    return listOfNotNull(where.ifBlank { null }, shortAge(entry.capturedAt)).joinToString(" · ")
}

/**
 * How long ago a scene was taken, kept coarse: today, a count of days within a week, or a date.
 * Returns null when no capture time is known.
 */
internal fun shortAge(capturedAt: Long, now: Long = System.currentTimeMillis()): String? {
    // Zero or negative means the capture time is unknown.
    if (capturedAt <= 0L) return null
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(capturedAt).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Counts calendar days in the system zone, so 23:59 yesterday to 00:01 today is "1d ago". A
    // capture time in the future gives zero or less and reads "Today".
    val days = ChronoUnit.DAYS.between(day, today)
    return when {
        days <= 0 -> "Today"
        days < 7 -> "${days}d ago"
        day.year == today.year -> SHORT_DATE.format(day)
        else -> OLD_DATE.format(day)
    }
}

// Duration of a scene fade, in milliseconds.
internal const val SCENE_FADE_MILLIS = 140
private const val STAR_FILLED = "star-filled"
private const val SHORT_AGE_DAYS = 7L
