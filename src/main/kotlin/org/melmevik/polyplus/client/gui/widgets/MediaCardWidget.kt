/*
 * Registers the media card as a CARD-sized shell widget for the lobby and pause surfaces and draws
 * it with Compose. MediaCard reads the current track with rememberMediaTrack, derives a tone and
 * accent from it, and lays out artwork, text and a play button in a top row above a
 * previous/progress/next row. When the track is null, each control falls back to a disabled or
 * zero state. Progress keeps a clock per track and derives whole seconds from it. ProgressFill
 * reads the clock value itself, so per-tick updates stay out of Progress, whose time label changes
 * only when the derived second changes.
 */
package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.client.gui.pausescreen.PauseEvergreenMedia
import org.melmevik.polyplus.client.gui.pausescreen.asset
import org.melmevik.polyplus.compat.Mods
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.components.ProgressBar
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.pausescreen.TabularLabel
import org.melmevik.polyplus.client.gui.pausescreen.equalizer
import org.melmevik.polyplus.client.gui.pausescreen.rememberFrame
import org.melmevik.polyplus.client.gui.pausescreen.Artwork
import org.melmevik.polyplus.client.gui.pausescreen.MediaMenuHinted
import org.melmevik.polyplus.client.gui.pausescreen.PanelWash
import org.melmevik.polyplus.client.gui.pausescreen.PlayButton
import org.melmevik.polyplus.client.gui.pausescreen.SkipButton
import org.melmevik.polyplus.client.gui.pausescreen.Title
import org.melmevik.polyplus.client.gui.pausescreen.fraction
import org.melmevik.polyplus.client.gui.pausescreen.learnsMenu
import org.melmevik.polyplus.client.gui.pausescreen.mediaClock
import org.melmevik.polyplus.client.gui.pausescreen.rememberClock
import org.melmevik.polyplus.client.gui.pausescreen.rememberMediaTrack
import org.melmevik.polyplus.client.gui.pausescreen.rememberTone
import org.melmevik.polyplus.client.gui.pausescreen.vivid

internal object MediaCardWidget : ShellWidget {
    override val id = "polyplus:media"

    override val title = "Media"

    override val icon = asset("headphones-02")

    override val size = WidgetSize.CARD

    override val surfaces = setOf(WidgetSurface.LOBBY, WidgetSurface.PAUSE)

    override val bleed = true

    // Needs EvergreenHUD loaded and a media backend it supports.
    override fun isAvailable(surface: WidgetSurface) = Mods.evergreenHud && PauseEvergreenMedia.supported()

    /**
     * Only the reduced-motion flag is taken from the scope, so the card draws the same on both
     * surfaces.
     */
    @Composable
    override fun Content(scope: WidgetScope) {
        MediaCard(scope.reducedMotion)
    }
}

private val CARD_RADIUS = 16.dp

private val CARD_PADDING_X = 12.dp

private val CARD_PADDING_Y = 13.dp

/**
 * The artwork is drawn at this same size, so the art square fills the full height of the top row.
 */
private val TOP_ROW = 64.dp

private val ART_RADIUS = 12.dp

private val ROW_GAP = 10.dp

private val BOTTOM_ROW = 24.dp

private val INNER_GAP = 12.dp

/**
 * The play control is larger than the skip controls (36 vs 28 dp), and each has its own smaller
 * icon size.
 */
private val PLAY = 36.dp

private val PLAY_ICON = 14.dp

private val SKIP = 28.dp

private val SKIP_ICON = 12.dp

private val PROGRESS = 4.dp

private val PROGRESS_GAP = 8.dp

/**
 * Joins the artist and player parts in MetaLine, for example "Artist · Player".
 */
private const val META_SEPARATOR = " · "

/**
 * The media card widget: a tone-washed card with artwork, title and meta line, a play button,
 * and a previous/progress/next row underneath.
 */
@Composable
fun MediaCard(reduced: Boolean) {
    // The track is null when nothing is playing, and every later use goes through a null check or
    // a safe call with a false or empty fallback.
    val track = rememberMediaTrack()
    val tone = rememberTone(track)
    // The accent is vivid applied to the tone's accent, with the theme accent as the second
    // argument. It colours the progress bar, the empty bar and the equalizer.
    val accent = vivid(tone.accent, OneConfigTheme.accent)
    val hover = rememberHoverState()
    val shape = OneConfigTheme.shape(CARD_RADIUS)
    // The height is fixed to the CARD height, so the card keeps the same footprint with or without
    // a track.
    MediaMenuHinted("Right-click to move or remove", Modifier.fillMaxWidth().height(WidgetSize.CARD.height)) {
    // Clipping to the rounded shape keeps PanelWash and all children inside the card corners.
    Box(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .hoverable(hover.interactionSource)
            .learnsMenu(),
    ) {
        // Drawn first, so it sits behind the content column.
        PanelWash(tone)
        Column(Modifier.fillMaxSize().padding(horizontal = CARD_PADDING_X, vertical = CARD_PADDING_Y)) {
            Row(Modifier.fillMaxWidth().height(TOP_ROW), verticalAlignment = Alignment.CenterVertically) {
                Artwork(track?.art, TOP_ROW, ART_RADIUS, tone)
                Spacer(Modifier.width(INNER_GAP))
                // A weight of 1 gives the text column whatever width the artwork, the play button
                // and the two gaps leave.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The placeholder pair keeps the two-line layout in the same place that the
                    // title and meta line use.
                    if (track == null) {
                        org.melmevik.oneconfig.api.ui.v1.components.Text(
                            text = "Nothing playing",
                            color = OneConfigTheme.current.mutedText,
                            style = OneConfigTheme.current.typography.body.copy(
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        org.melmevik.oneconfig.api.ui.v1.components.Text(
                            text = "Play something in another app",
                            color = OneConfigTheme.current.mutedText,
                            style = OneConfigTheme.current.typography.body.copy(fontSize = 12.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        // The third argument is true only while the card is hovered and reduced
                        // motion is off.
                        Title(track.displayTitle, 14.sp, hover.hovered && !reduced)
                        MetaLine(track, accent, reduced)
                    }
                }
                Spacer(Modifier.width(INNER_GAP))
                // Without a track, the button is disabled, not playing and inactive. With a track,
                // active follows canToggle.
                PlayButton(
                    playing = track?.playing ?: false,
                    enabled = track != null,
                    tone = tone,
                    size = PLAY,
                    iconSize = PLAY_ICON,
                    active = track?.canToggle ?: false,
                )
            }
            Spacer(Modifier.height(ROW_GAP))
            Row(Modifier.fillMaxWidth().height(BOTTOM_ROW), verticalAlignment = Alignment.CenterVertically) {
                // Each skip button is enabled only when the track reports that action as possible.
                // Clicks call PauseEvergreenMedia directly.
                SkipButton(
                    glyph = org.melmevik.polyplus.client.gui.pausescreen.MediaGlyph.PREVIOUS,
                    tooltip = "Previous",
                    size = SKIP,
                    iconSize = SKIP_ICON,
                    enabled = track?.canPrevious ?: false,
                    onClick = PauseEvergreenMedia::previous,
                )
                // The progress area takes all the width between the two skip buttons, minus
                // PROGRESS_GAP on each side.
                Progress(track, accent, Modifier.weight(1f).padding(horizontal = PROGRESS_GAP))
                SkipButton(
                    glyph = org.melmevik.polyplus.client.gui.pausescreen.MediaGlyph.NEXT,
                    tooltip = "Next",
                    size = SKIP,
                    iconSize = SKIP_ICON,
                    enabled = track?.canNext ?: false,
                    onClick = PauseEvergreenMedia::next,
                )
            }
        }
    }
    }
}

/**
 * The artist followed by the source player, blank and duplicate parts dropped, joined with
 * [META_SEPARATOR] on a single line, with a small equalizer at the end while the track plays.
 */
@Composable
private fun MetaLine(track: org.melmevik.polyplus.client.gui.pausescreen.PauseMediaTrack, accent: Color, reduced: Boolean) {
    // The artist is trimmed, blank parts are dropped and equal parts are merged. For example,
    // artist " Foo " with player "Foo" gives just "Foo", and an empty artist with player "Bar"
    // gives "Bar".
    val meta = listOf(track.artist.trim(), track.playerName).filter { it.isNotBlank() }.distinct()
        .joinToString(META_SEPARATOR)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // When both parts are blank, no text is drawn, leaving only the equalizer while the track
        // plays.
        if (meta.isNotEmpty()) {
            // Weight 1 with fill false lets long text shrink and ellipsize to leave room for the
            // equalizer, while short text keeps its natural width.
            org.melmevik.oneconfig.api.ui.v1.components.Text(
                text = meta,
                modifier = Modifier.weight(1f, fill = false),
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.body.copy(fontSize = 12.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (track.playing) Equalizer(accent, reduced)
    }
}

/**
 * The tiny equalizer meter shown beside a playing track. Static when [reduced], otherwise driven
 * by the shared [rememberFrame] clock.
 */
@Composable
private fun Equalizer(color: Color, reduced: Boolean) {
    // Frame 0 gives one fixed drawing. rememberFrame is called only in the animated branch, so
    // reduced motion subscribes to no frame clock.
    if (reduced) {
        Canvas(Modifier.size(10.dp, 9.dp)) { equalizer(color, 0L) }
    } else {
        val frame = rememberFrame()
        Canvas(Modifier.size(10.dp, 9.dp)) { equalizer(color, frame.value) }
    }
}

/**
 * A [ProgressBar] between the elapsed time and the track length. Without a track it shows an
 * empty bar with zero times on both sides.
 */
@Composable
private fun Progress(
    track: org.melmevik.polyplus.client.gui.pausescreen.PauseMediaTrack?,
    accent: Color,
    modifier: Modifier,
) {
    val muted = OneConfigTheme.current.mutedText
    // The empty bar still uses the accent as its inactive colour, so it looks like the real bar at
    // zero.
    if (track == null) {
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            TabularLabel(mediaClock(0L), 10.sp, muted, FontWeight.Normal)
            ProgressBar(progress = 0f, modifier = Modifier.weight(1f).padding(horizontal = PROGRESS_GAP),
                inactiveColor = accent, height = PROGRESS)
            TabularLabel(mediaClock(0L), 10.sp, muted, FontWeight.Normal)
        }
        // The early return skips the clock and derived state entirely when there is no track.
        return
    }
    // The clock is told whether the track is playing. Its value is the time passed to positionAt
    // and fraction.
    val now = rememberClock(track.playing)
    // Keyed on the track, so a new track object rebuilds the derived state. Integer division
    // floors to whole seconds, so 61 999 ms gives 61.
    val seconds by remember(track) {
        derivedStateOf { track.positionAt(now.value) / 1_000 }
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Multiplying back gives milliseconds on a whole-second boundary, for example 61 becomes
        // 61 000 for mediaClock.
        TabularLabel(mediaClock(seconds * 1_000), 10.sp, muted, FontWeight.Normal)
        ProgressFill(track, now, accent, Modifier.weight(1f).padding(horizontal = PROGRESS_GAP))
        // The right-hand time is shown only for a positive length, so a zero or negative length
        // leaves that side empty.
        if (track.lengthMs > 0) TabularLabel(mediaClock(track.lengthMs), 10.sp, muted, FontWeight.Normal)
    }
}

/**
 * Reads now.value inside its own scope, so each clock tick recomposes this bar rather than the
 * labels in Progress.
 */
@Composable
private fun ProgressFill(
    track: org.melmevik.polyplus.client.gui.pausescreen.PauseMediaTrack,
    now: androidx.compose.runtime.State<Long>,
    accent: Color,
    modifier: Modifier,
) {
    // The fill comes from fraction with the track and the current clock value, and it recomputes
    // on every tick.
    ProgressBar(
        progress = fraction(track, now.value),
        modifier = modifier,
        inactiveColor = accent,
        height = PROGRESS,
    )
}
