/*
 * Renders each lobby scene, or the Automatic choice, as a bordered card with a fixed-height
 * header, an animated body and an overflow menu. SceneCard works out from SceneBrowserState
 * whether the card is open, checked or faded, and passes these to the header as a HeaderState. A
 * header click either toggles the scene in the selection or writes the card key into
 * state.expanded, so at most one card is open at a time. The body and menu read LobbySceneStore
 * and LobbyScene directly, and chosenId turns the store's mode into the one card key treated as in
 * use. Picking always goes through pickScene with the entry id, or null for the Automatic card.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.design.ui.a11y.A11yRole
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.design.ui.components.Badge
import org.melmevik.design.ui.components.BadgeStyle
import org.melmevik.design.ui.components.BadgeTone
import org.melmevik.design.ui.components.Checkbox
import org.melmevik.design.ui.components.ControlSize
import org.melmevik.design.ui.components.ControlStyle
import org.melmevik.design.ui.components.Divider
import org.melmevik.design.ui.components.DropdownMenu
import org.melmevik.design.ui.components.IconButton
import org.melmevik.design.ui.components.MenuAction
import org.melmevik.design.ui.components.MenuSeparator
import org.melmevik.design.ui.components.Placement
import org.melmevik.design.ui.components.TextButton
import org.melmevik.design.ui.components.Text
import org.melmevik.design.ui.components.control
import org.melmevik.design.ui.components.rememberHoverState
import org.melmevik.design.ui.theme.PolyTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.gui.fadeSpec
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.lobby.SceneMode

/** The key an Automatic card expands under, beside the scene ids. */
internal const val AUTOMATIC_KEY = "automatic"

// Fixed height of the card header.
private val HeaderHeight = 54.dp
/**
 * Swatch size in the header, a wide chip beside the title column.
 */
private val SwatchWidth = 40.dp
private val SwatchHeight = 30.dp
/**
 * A faint white outline, so dark mood backdrops still show an edge against the card surface.
 */
private val SwatchBorder = Color.White.copy(alpha = 0.16f)

// A fixed slot, so the body below the header does not move when a tag appears.
private val StatusHeight = 20.dp

// From this width up the fact grid uses three columns.
private val WideGrid = 480.dp
/**
 * With three columns at 480dp or more, a 500dp card gives three facts per row and a 400dp card
 * gives two.
 */
private const val WIDE_COLUMNS = 3
private const val NARROW_COLUMNS = 2

/**
 * One scene as an expandable card; a null entry is the Automatic card.
 */
@Composable
public fun SceneCard(state: SceneBrowserState, entry: LobbySceneEntry?, canPick: Boolean) {
    // One key per card, shared by state.expanded, the overflow menu and the in-use checks, so all
    // of them agree on which card is meant.
    val key = entry?.id ?: AUTOMATIC_KEY
    // Tri-state: null means no checkbox, which covers outside selection mode, the Automatic card
    // and bundled scenes. True or false appears only for deletable captures while selecting, and
    // the header picks its checkbox role from null versus non-null.
    val selected = if (state.selecting && entry != null && !entry.bundled) entry.id in state.selected else null
    // Bundled scenes are built in, so there is nothing to delete and nothing to
    // check. They stay on screen during a selection without taking a checkbox.
    val faded = state.selecting && (entry == null || entry.bundled)
    // Selection mode forces every card shut but leaves state.expanded as it is, so the same card
    // reopens once selection ends.
    val expand = !state.selecting && state.expanded == key
    val hover = rememberHoverState()
    val shape = PolyTheme.shape(12.dp)
    // The border takes the accent while the card is open or checked.
    val fg = when {
        // Order matters: an open or checked card keeps the accent even while hovered, and faded
        // cards never take the hover border.
        expand || selected == true -> PolyTheme.accent
        hover.hovered && faded.not() -> socialHoverBorder
        else -> socialBorderColor
    }
    // The border colour change plays over 140 ms through the shared fadeSpec instead of switching
    // at once.
    val border by animateColorAsState(
        fg,
        fadeSpec(tween<Color>(140)),
    )
    // Applied after the card surface, so Automatic gets a faint accent wash over the normal
    // background instead of replacing it.
    val automaticTint = if (entry == null) Modifier.background(PolyTheme.accent.copy(alpha = .07f)) else Modifier
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape).background(cardSurface)
            .then(automaticTint)
            .border(1.dp, border, shape),
    ) {
        // The header reads these three values as open, checked and inert, and the hover source is
        // shared with it so pointer hover over the header drives the border colour above.
        SceneCardHeader(
            entry,
            HeaderState(expand, selected, faded),
            shape = shape,
            interaction = hover.interactionSource,
            onClick = {
                when {
                    // A checkable card only toggles its membership. Otherwise a closed card stores
                    // its own key, which replaces any other open card because only one key is
                    // held.
                    selected != null && entry != null -> state.toggle(entry.id)
                    !expand -> state.expanded = key
                    else -> state.expanded = null
                }
            },
        ) {
            // The overflow is hidden in selection mode, so the row is just the checkbox, swatch
            // and text.
            if (!state.selecting) SceneOverflow(state, entry, canPick)
        }
        // The body grows and fades in, and shrinks and fades out, over 140 ms each, wrapped by
        // Motion.enter and Motion.exit.
        AnimatedVisibility(
            visible = expand,
            enter = Motion.enter(
                expandVertically(
                    animationSpec = tween(140),
                ) + fadeIn(tween(140)),
            ),
            exit = Motion.exit(
                shrinkVertically(
                    animationSpec = tween(140),
                ) + fadeOut(tween(140)),
            ),
        ) {
            SceneCardBody(state, entry, canPick)
        }
    }
}

/** The scene's mood background as a small swatch; Automatic shows a refresh icon. */
@Composable
private fun SceneSwatch(entry: LobbySceneEntry?, faded: Boolean) {
    // Smaller corner radius than the card's 12dp, to suit the small swatch.
    val shape = PolyTheme.shape(6.dp)
    val accent = PolyTheme.accent
    val modifier = Modifier.size(SwatchWidth, SwatchHeight)
        .alpha(if (faded) PolyTheme.current.disabledAlpha else 1f)
        .clip(shape)
    if (entry == null) {
        Box(
            modifier = modifier
                .background(accent.copy(alpha = .18f))
                .border(1.dp, accent.copy(alpha = .5f), shape),
            contentAlignment = Alignment.Center,
        ) { LobbyIcon("refresh-cw-01", accent, 14.dp) }
    } else {
        // matchParentSize lets the backdrop fill the fixed swatch box without changing its
        // measured size.
        Box(modifier.border(1.dp, SwatchBorder, shape), contentAlignment = Alignment.TopStart) {
            SceneMoodBackdrop(entry, Modifier.matchParentSize())
        }
    }
}

@Composable
private fun SceneCardHeader(
    entry: LobbySceneEntry?,
    header: HeaderState,
    shape: Shape,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    val tokens = PolyTheme.current
    // Only real entries can have a problem. When present it replaces the usual detail line and is
    // drawn in the danger colour below.
    val problem = entry?.let { sceneProblem(it) }
    val title = entry?.label ?: "Automatic"
    // Fallback chain: a problem wins, then a non-blank scene line. A real entry whose line is null
    // or blank shows "Melmevik", and the Automatic card always ends at "Best recent scene".
    val detail = problem
        ?: entry?.let { sceneLine(it)?.takeIf(String::isNotBlank) }
        ?: if (entry == null) "Best recent scene" else "Melmevik"
    // Bundled scenes and the Automatic card show no age, because only captures have a capture time
    // worth showing.
    val age = if (entry != null && !entry.bundled) sceneAge(entry.capturedAt) else null
    val selected = header.checked
    // The icon is a chevron pointing up, so 0° when open points up and 180° when closed points
    // down, animated over 140 ms.
    val angle by animateFloatAsState(
        if (header.open) 0f else 180f,
        Motion.finiteSpec(tween<Float>(140)),
    )
    // Accessible name built from the visible text, for example "Automatic, Best recent scene",
    // with a missing age simply dropped.
    val name = listOfNotNull(title, detail, age).joinToString(", ")
    // Three cases: inert headers take no input at all, checkable ones act as a checkbox, and the
    // rest act as an expander. The expander reports expanded only when open and stays enabled, so
    // a second click collapses it.
    val action = when {
        header.inert -> Modifier
        selected != null -> Modifier.control(
            name, onClick, role = A11yRole.Checkbox, checked = selected,
            shape = shape, interaction = interaction,
        )
        else -> Modifier.control(
            name, onClick, expanded = if (header.open) true else null,
            shape = shape, interaction = interaction,
        )
    }
    // The action modifier comes before the padding, so the whole header height and width respond,
    // not just the padded content.
    Row(
        Modifier.fillMaxWidth().height(HeaderHeight).then(action)
            .padding(start = 10.dp, end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A mirror: input arrives through the action above.
        if (selected != null) Checkbox(checked = selected, onCheckedChange = null)
        // The swatch dims under the same inert flag that greys the title.
        SceneSwatch(entry, header.inert)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = if (header.inert) tokens.textColorSecondary else tokens.textColor,
                    style = tokens.typography.body.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // The star sits beside the title, while the title's weight takes the leftover
                // space and ellipsises first.
                if (entry?.favourite == true) FavouriteStar()
            }
            Text(
                text = detail,
                color = if (problem != null) socialDangerText else tokens.textColorSecondary,
                style = tokens.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // The age stays visible beside the overflow and the chevron.
        age?.let {
            Text(it, color = tokens.textColorSecondary, style = tokens.typography.caption, maxLines = 1, softWrap = false)
        }
        // Checkable cards have a checkbox and inert cards have no input, so in practice the
        // chevron shows only outside selection mode.
        if (selected == null && !header.inert) {
            ThemedIcon(
                "assets/polyplus/mainmenu/chevron-up.svg",
                tokens.textColorSecondary,
                size = 14.dp,
                modifier = Modifier.rotate(angle),
            )
        }
        // Trailing slot where SceneCard puts the overflow menu, last in the row.
        trailing()
    }
}

/** The expanded body: status, facts and the use action. */
@Composable
private fun SceneCardBody(state: SceneBrowserState, entry: LobbySceneEntry?, canPick: Boolean) {
    // Read once and handed to both the status row and the action, so the two never disagree within
    // one composition.
    val chosen = chosenId()
    Column(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Divider()
        StatusLine(entry, chosen)
        FactGrid(entry?.let(::sceneFacts) ?: automaticFacts())
        SceneActions(entry, canPick, chosen)
    }
}

/** Why this card may or may not be used, in one row. */
@Composable
private fun StatusLine(entry: LobbySceneEntry?, chosen: String?) {
    // The Automatic card counts as in use when chosenId returns the Automatic key, which covers
    // both Automatic mode and Pick mode without a pin.
    val inUse = chosen == (entry?.id ?: AUTOMATIC_KEY)
    // Showing means the scene currently on screen, which may differ from the picked one, for
    // example under server choice.
    val playing = entry != null && LobbyScene.currentId == entry.id
    val failing = entry != null && !LobbySceneStore.usable(entry)
    val tokens = PolyTheme.current
    Row(
        Modifier.height(StatusHeight),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Picked and Showing exclude each other: a card both picked and playing shows only the
        // solid Picked badge.
        if (inUse) Badge("Picked".uppercase(), style = BadgeStyle.Solid, tone = BadgeTone.Accent)
        else if (playing) Badge("Showing".uppercase(), style = BadgeStyle.Hairline)
        if (entry?.manual == true) Badge("Manual".uppercase(), style = BadgeStyle.Hairline)
        if (failing) DangerTag("Unavailable".uppercase())
        // The placeholder appears only when no badge or tag was drawn, so the fixed-height row is
        // never blank. The Automatic card shows it whenever it is not picked.
        if (!inUse && !playing && entry?.manual != true && !failing) {
            Text("Not in use", color = tokens.mutedText, style = tokens.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}

/** Facts in two or three columns, depending on the available width. */
@Composable
private fun FactGrid(facts: List<Pair<String, String>>) {
    val tokens = PolyTheme.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val width = maxWidth
        // maxWidth is the width offered by the parent, so the column count follows the card width,
        // not the screen.
        val columns = if (width >= WideGrid) WIDE_COLUMNS else NARROW_COLUMNS
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked splits the facts into rows, so five facts in three columns give a row of
            // three and a row of two.
            for (row in facts.chunked(columns)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for ((name, value) in row) {
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(name, color = tokens.mutedText, style = tokens.typography.caption, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                            Text(value, style = tokens.typography.label.copy(fontWeight = FontWeight.Normal), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                        }
                    }
                    // Fills a short last row with weighted spacers. For example, a row of two in
                    // three columns gets one spacer, so its cells keep the same width as the full
                    // rows above.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun SceneActions(entry: LobbySceneEntry?, canPick: Boolean, chosen: String?) {
    val key = entry?.id ?: AUTOMATIC_KEY
    // Under server choice chosen is null and never equals a key, so no card counts as in use and
    // every usable card keeps Use enabled if canPick allows.
    val inUse = chosen == key
    // The Automatic card is always usable. Real entries ask the store, which is the same check
    // that shows the Unavailable tag.
    val usable = entry == null || LobbySceneStore.usable(entry)
    // A single Use action at the end of the row.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // All three conditions must hold: picking is allowed, the scene is usable, and it is not
        // already the chosen card.
        TextButton(
            text = if (inUse) "In use" else "Use",
            onClick = { pickScene(entry?.id) },
            style = ControlStyle.Primary,
            size = ControlSize.Regular,
            enabled = canPick && usable && !inUse,
        )
    }
}

/** Rename, favourite and delete for a capture, shown as one overflow on the card. */
@Composable
private fun SceneOverflow(state: SceneBrowserState, entry: LobbySceneEntry?, canPick: Boolean) {
    // The open flag is local to this card's menu, so opening one card's menu does not touch any
    // other.
    var open by remember { mutableStateOf(false) }
    val inUse = chosenId() == (entry?.id ?: AUTOMATIC_KEY)
    val usable = entry == null || LobbySceneStore.usable(entry)
    // The menu always repeats the Use action with the same rule as the body's button. Rename,
    // favourite and delete are added only for captures, not bundled scenes or Automatic.
    val entries = buildList {
        add(MenuAction(if (inUse) "In use" else "Use", { pickScene(entry?.id) }, enabled = canPick && usable && !inUse))
        if (entry != null && !entry.bundled) {
            // Rename is offered only when the store allows it, and choosing it only records the
            // entry in state.renaming.
            if (LobbySceneStore.canRename(entry)) add(MenuAction("Rename", { state.renaming = entry }))
            // The label flips with the current flag, and the action writes the inverse back
            // through the store.
            add(MenuAction(if (entry.favourite) "Unfavourite" else "Favourite", { LobbySceneStore.setFavourite(entry, !entry.favourite) }))
            add(MenuSeparator)
            // Delete acts nowhere in this menu itself: it stores a single-entry pending deletion
            // in the browser state.
            add(MenuAction("Delete", { state.pending = singleDeletion(entry) }, destructive = true, color = kitDangerColor))
        }
    }
    Box {
        // The button toggles the menu and shows as selected while it is open.
        IconButton(
            icon = "assets/polyplus/mainmenu/dots-vertical.svg",
            contentDescription = "More",
            size = ControlSize.Compact,
            onClick = { open = !open },
            tooltip = null,
            selected = open,
        )
        // Dismissing, for example by clicking outside, only clears the local flag.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, entries = entries, placement = Placement.BelowEnd)
    }
}

/** Which card resolves now: Automatic, the pin, or a server's own choice. */
private fun chosenId(): String? = when (LobbySceneStore.mode) {
    // Automatic mode always marks the Automatic card.
    SceneMode.AUTOMATIC -> AUTOMATIC_KEY
    // Pick mode with no pin falls back to the Automatic key, so some card still shows as picked.
    SceneMode.PICK -> LobbySceneStore.pinned ?: AUTOMATIC_KEY
    // Server choice marks no card, so no Picked badge or In use label appears anywhere.
    SceneMode.FOLLOW_SERVER -> null
}

/** What picking Automatic gives on this client, read from its own store. */
private fun automaticFacts(): List<Pair<String, String>> {
    // Only usable scenes are counted, so captures that fail the store's check do not raise the
    // number.
    val usable = LobbySceneStore.usableScenes.size
    // Null when nothing is on screen, which leads to "-" below.
    val playing = LobbyScene.currentId
    // Look the current scene's label up among the captures and the bundled scenes.
    val showing = playing?.let { id ->
        (LobbySceneStore.captures + LobbySceneStore.bundledScenes).firstOrNull { it.id == id }?.label
    }
    // With zero usable scenes the second fact reads "Melmevik scenes"; with three it is plural(3,
    // "capture"). An id that matches no capture or bundled scene also shows "-".
    return listOf(
        "Picks" to "Best recent scene",
        "Choosing from" to if (usable == 0) "Melmevik scenes" else plural(usable, "capture"),
        "Showing now" to (showing ?: "-"),
    )
}
