/*
 * Draws one row of the lobby scene list as a card with a header that always shows and a body that
 * expands below it. SceneCard works out the row's checked, inert and open flags from the shared
 * SceneBrowserState. SceneCardHeader turns those flags into the click behaviour, the accessibility
 * role and the chevron, and the body stacks StatusLine, FactGrid and SceneActions. A null entry
 * stands for the Automatic row throughout and is keyed by AUTOMATIC_KEY. The Use buttons in the
 * body and the overflow menu both compare against chosenId and call pickScene with the entry's id,
 * or with null for Automatic.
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
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.Badge
import org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
import org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
import org.melmevik.oneconfig.api.ui.v1.components.Checkbox
import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.DropdownMenu
import org.melmevik.oneconfig.api.ui.v1.components.IconButton
import org.melmevik.oneconfig.api.ui.v1.components.MenuAction
import org.melmevik.oneconfig.api.ui.v1.components.MenuSeparator
import org.melmevik.oneconfig.api.ui.v1.components.Placement
import org.melmevik.oneconfig.api.ui.v1.components.Divider
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.oneConfigClickable
import org.melmevik.oneconfig.api.ui.v1.components.rememberHoverState
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.ThemedIcon
import org.melmevik.polyplus.client.gui.cardSurface
import org.melmevik.polyplus.client.gui.kitDangerColor
import org.melmevik.polyplus.client.gui.socialBorderColor
import org.melmevik.polyplus.client.gui.socialDangerText
import org.melmevik.polyplus.client.gui.socialHoverBorder
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbySceneEntry
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.lobby.SceneMode

/** Sentinel key for the Automatic row. */
const val AUTOMATIC_KEY = "automatic"

/**
 * Fixed header height, so a row keeps the same height whether or not the checkbox, age or chevron
 * are present.
 */
private val HeaderHeight = 54.dp

// Colour swatch that leads each row.
private val SwatchWidth = 40.dp
private val SwatchHeight = 30.dp
private val SwatchBorder = Color.White.copy(alpha = 0.16f)
private val StatusHeight = 20.dp

// Fact grid columns, decided by the space available.
private val WideGrid = 480.dp
/**
 * FactGrid chooses between these two counts by comparing its measured width with WideGrid.
 */
private const val WIDE_COLUMNS = 3
private const val NARROW_COLUMNS = 2

/**
 * One row of the scene list.
 *
 * While browsing, the header expands the card and carries an overflow menu. While
 * selecting, the header toggles a selection checkbox instead.
 */
@Composable
internal fun SceneCard(state: SceneBrowserState, entry: LobbySceneEntry?, canPick: Boolean) {
    // state.expanded holds a single key, so opening one row closes any other open row, and the
    // Automatic row takes part through this sentinel.
    val key = entry?.id ?: AUTOMATIC_KEY
    // Null means the row has no checkbox: either the list is not selecting, or the row is
    // Automatic or bundled. Otherwise the value is whether the id is in state.selected, and the
    // header uses this three-way value to pick its role.
    val checked = if (state.selecting && entry != null && !entry.bundled) entry.id in state.selected else null
    // Bundled scenes and Automatic cannot be selected.
    val inert = state.selecting && (entry == null || entry.bundled)
    // Rows never show as open while selecting, even if state.expanded still names this key, so
    // leaving selection mode brings the earlier expansion back.
    val open = !state.selecting && state.expanded == key
    val hover = rememberHoverState()
    val shape = OneConfigTheme.shape(12.dp)
    // The first matching case wins, so a checked or open row keeps the accent border while
    // hovered, and inert rows never take the hover border.
    val border by animateColorAsState(
        when { checked == true || open -> OneConfigTheme.accent; hover.hovered && !inert -> socialHoverBorder; else -> socialBorderColor },
        Motion.finiteSpec(tween(140)),
    )
    // Automatic's row carries a low accent tint.
    val tint = if (entry == null) Modifier.background(OneConfigTheme.accent.copy(alpha = 0.07f)) else Modifier
    val header = HeaderState(open, checked, inert)
    // A checkable row only toggles its selection. Any other row toggles expansion: it sets
    // state.expanded to null when already open and to this row's key otherwise. Inert rows never
    // reach this lambda because their header has no click modifier.
    val click: () -> Unit = {
        if (checked != null && entry != null) state.toggle(entry.id)
        else state.expanded = if (open) null else key
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(cardSurface)
            .then(tint)
            .border(1.dp, border, shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The overflow menu is passed as the header's trailing slot and is left out while
        // selecting, so the checkbox is the only control on a selecting row.
        SceneCardHeader(entry, header, shape, hover.interactionSource, click) {
            if (!state.selecting) SceneOverflow(state, entry, canPick)
        }
        // The body is composed only while visible, so SceneCardBody and the reads of the store it
        // makes run only for open rows.
        AnimatedVisibility(
            visible = open,
            enter = Motion.enter(expandVertically(tween(140)) + fadeIn(tween(140))),
            exit = Motion.exit(shrinkVertically(tween(140)) + fadeOut(tween(140))),
        ) { SceneCardBody(state, entry, canPick) }
    }
}

/** The swatch that tags a row: its scene's backdrop at a fixed size, or a refresh mark. */
@Composable
private fun SceneSwatch(entry: LobbySceneEntry?, inert: Boolean) {
    val shape = OneConfigTheme.shape(6.dp)
    val accent = OneConfigTheme.accent
    // Inert rows dim their swatch.
    val base = Modifier
        .size(SwatchWidth, SwatchHeight)
        .alpha(if (inert) OneConfigTheme.current.disabledAlpha else 1f)
        .clip(shape)
    // Automatic has no backdrop to show, so it gets an accent tinted box with a refresh icon.
    // Entries draw their scene backdrop clipped to the swatch shape.
    if (entry == null) {
        Box(
            modifier = base
                .background(accent.copy(alpha = 0.18f))
                .border(1.dp, accent.copy(alpha = 0.5f), shape),
            contentAlignment = Alignment.Center,
        ) { LobbyIcon("refresh-cw-01", accent, size = 14.dp) }
    } else Box(modifier = base.border(1.dp, SwatchBorder, shape), contentAlignment = Alignment.TopStart) {
        SceneMoodBackdrop(entry, Modifier.matchParentSize())
    }
}

/**
 * The part of a row that always shows. It is the row's click target and carries its
 * accessible label.
 */
@Composable
private fun SceneCardHeader(
    entry: LobbySceneEntry?,
    header: HeaderState,
    shape: Shape,
    interaction: MutableInteractionSource,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    val theme = OneConfigTheme.current
    // Only entries are checked for a problem; Automatic never has one.
    val problem = entry?.let { sceneProblem(it) }
    val title = entry?.label ?: "Automatic"
    // A scene problem takes the place of the scene line and is drawn in the danger colour. A blank
    // scene line falls back to "Melmevik" for an entry and to "Best recent scene" for Automatic.
    val detail = problem
        ?: entry?.let { sceneLine(it) }?.takeIf { it.isNotBlank() }
        ?: if (entry == null) "Best recent scene" else "Melmevik"
    // Bundled scenes and Automatic show no age, so listOfNotNull below leaves it out of the
    // narration as well.
    val age = entry?.takeIf { !it.bundled }?.let { sceneAge(it.capturedAt) }
    val checked = header.checked
    val open = header.open
    val inert = header.inert
    // The chevron turns with the open state.
    val turn by animateFloatAsState(
        targetValue = if (open) 0f else 180f,
        animationSpec = Motion.finiteSpec(tween(140)),
    )
    // For example, the Automatic row reads "Automatic, Best recent scene", and a capture with an
    // age reads its title, its scene line or problem, then its age.
    val narration = listOfNotNull(title, detail, age).joinToString(", ")
    // Inert rows get no click modifier at all, so they neither react nor announce as clickable.
    // Checkable rows announce as a checkbox with its state, and other rows announce expanded only
    // when open, because takeIf turns false into null.
    val base = when {
        inert -> Modifier
        checked != null -> Modifier.oneConfigClickable(narration, onClick, role = A11yRole.Checkbox, checked = checked, shape = shape, interactionSource = interaction)
        else -> Modifier.oneConfigClickable(narration, onClick, expanded = open.takeIf { it }, shape = shape, enabled = true, interactionSource = interaction)
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(HeaderHeight).then(base).padding(start = 10.dp, end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selection checkbox only exists while selecting. Its hit area is the row's.
        if (checked != null) Checkbox(checked = checked, onChange = null)
        SceneSwatch(entry, inert)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = if (inert) theme.textColorSecondary else theme.textColor,
                    style = theme.typography.body.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (entry != null && entry.favourite) FavouriteStar()
            }
            Text(
                detail,
                color = if (problem != null) socialDangerText else theme.textColorSecondary,
                style = theme.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (age != null) {
            Text(
                age,
                color = theme.textColorSecondary,
                style = theme.typography.caption,
                maxLines = 1,
            )
        }
        // The chevron shows only outside selection mode. The asset points up, so the turn to 180
        // degrees makes it point down while the row is closed.
        if (checked == null && !inert) {
            ThemedIcon(
                "assets/polyplus/mainmenu/chevron-up.svg",
                color = theme.textColorSecondary,
                size = 14.dp,
                modifier = Modifier.rotate(turn),
            )
        }
        // The trailing slot comes last so the overflow button sits at the far end of the row.
        trailing()
    }
}

/**
 * Expanded content of a row: a divider, the status badges, the fact grid, then the Use button.
 */
@Composable
private fun SceneCardBody(state: SceneBrowserState, entry: LobbySceneEntry?, canPick: Boolean) {
    // Read once and shared by the status line and the actions.
    val chosen = chosenId()
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Divider()
        StatusLine(entry, chosen)
        // An entry shows its own facts, and Automatic shows facts about the captures as a whole.
        FactGrid(entry?.let { sceneFacts(it) } ?: automaticFacts())
        SceneActions(entry, canPick, chosen)
    }
}

/** Badges for whether the scene is picked, showing, manual or unavailable. */
@Composable
private fun StatusLine(entry: LobbySceneEntry?, chosen: String?) {
    val id = entry?.id ?: AUTOMATIC_KEY
    // Picked is worked out from the store's mode, while showing is worked out from the scene
    // currently on screen, so the two can differ for the same row.
    val picked = chosen == id
    val showing = entry != null && LobbyScene.currentId == entry.id
    val unavailable = entry != null && !LobbySceneStore.usable(entry)
    val theme = OneConfigTheme.current
    Row(
        modifier = Modifier.height(StatusHeight),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Picked wins over showing, so a row that is both shows only the Picked badge.
        when {
            picked -> Badge("Picked".uppercase(), tone = BadgeTone.Accent, style = BadgeStyle.Solid)
            showing -> Badge("Showing".uppercase(), style = BadgeStyle.Hairline)
        }
        if (entry?.manual == true) Badge("Manual".uppercase(), style = BadgeStyle.Hairline)
        if (unavailable) DangerTag("Unavailable".uppercase())
        // The fallback text appears only when none of the badges above were drawn, so the line
        // never sits empty within its fixed height.
        if (!picked && !showing && entry?.manual != true && !unavailable) {
            Text("Not in use", color = theme.mutedText, style = theme.typography.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Key facts in a wrap friendly grid, columns chosen by the width it has. */
@Composable
private fun FactGrid(facts: List<Pair<String, String>>) {
    val theme = OneConfigTheme.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For example, at 400 dp the grid uses two columns, so Automatic's three facts lay out as
        // a row of two and a row of one.
        val columns = if (maxWidth < WideGrid) NARROW_COLUMNS else WIDE_COLUMNS
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each chunk becomes one row. Only the last chunk can be shorter than the column
            // count, and the repeat below pads it with spacers.
            facts.chunked(columns).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { (label, value) ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                label,
                                color = theme.mutedText,
                                style = theme.typography.caption,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                value,
                                style = theme.typography.label.copy(fontWeight = FontWeight.Normal),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // An uneven last line keeps the column width instead of stretching its cells.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * The body's single action button, with the same label and enable rule as the Use item in the
 * overflow menu.
 */
@Composable
private fun SceneActions(entry: LobbySceneEntry?, canPick: Boolean, chosen: String?) {
    val id = entry?.id ?: AUTOMATIC_KEY
    val inUse = chosen == id
    // Automatic always counts as usable. For an entry the store decides, which is also what drives
    // the Unavailable badge.
    val usable = entry == null || LobbySceneStore.usable(entry)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.Top,
    ) {
        // Disabled when the caller forbids picking, when the scene is unusable, or when it is
        // already chosen. Automatic passes a null id to pickScene.
        TextButton(
            if (inUse) "In use" else "Use",
            onClick = { pickScene(entry?.id) },
            style = ControlStyle.Primary,
            size = ControlSize.Regular,
            enabled = canPick && usable && !inUse,
        )
    }
}

/**
 * The overflow menu of a row: use it, and for captures also rename, favourite and delete.
 */
@Composable
private fun SceneOverflow(state: SceneBrowserState, entry: LobbySceneEntry?, canPick: Boolean) {
    // Each row keeps its own menu open flag, kept by remember across recompositions of this row.
    var open by remember { mutableStateOf(false) }
    val chosen = chosenId()
    val id = entry?.id ?: AUTOMATIC_KEY
    val inUse = chosen == id
    val usable = entry == null || LobbySceneStore.usable(entry)
    // Automatic and bundled scenes get only the Use item. Captures add Rename when the store
    // allows it, a favourite toggle, a separator and Delete.
    val actions = buildList {
        add(MenuAction(if (inUse) "In use" else "Use", { pickScene(entry?.id) }, enabled = canPick && usable && !inUse))
        if (entry != null && !entry.bundled) {
            if (LobbySceneStore.canRename(entry)) add(MenuAction("Rename", { state.renaming = entry }))
            add(MenuAction(if (entry.favourite) "Unfavourite" else "Favourite", { LobbySceneStore.setFavourite(entry, !entry.favourite) }))
            add(MenuSeparator)
            // Delete only records the pending deletion in the shared state, so whatever reads
            // state.pending decides whether it goes ahead.
            add(MenuAction("Delete", { state.pending = singleDeletion(entry) }, danger = true, color = kitDangerColor))
        }
    }
    Box(contentAlignment = Alignment.TopStart) {
        // The button toggles the menu and shows as selected while it is open. Dismissing the menu
        // closes it.
        IconButton("assets/polyplus/mainmenu/dots-vertical.svg", "More", onClick = { open = !open }, size = ControlSize.Compact, tooltip = null, selected = open)
        DropdownMenu(open, { open = false }, actions, placement = Placement.BelowEnd)
    }
}

/** The chosen scene id: Automatic's key, the pinned id, or null when the server chooses. */
private fun chosenId(): String? = when (LobbySceneStore.mode) {
    // In automatic mode the Automatic row counts as chosen.
    SceneMode.AUTOMATIC -> AUTOMATIC_KEY
    // Pick mode with nothing pinned is treated the same as automatic, so the Automatic row shows
    // as picked.
    SceneMode.PICK -> LobbySceneStore.pinned ?: AUTOMATIC_KEY
    // Null matches no row, because every row's id is a string, so no row shows Picked or In use
    // while following the server.
    SceneMode.FOLLOW_SERVER -> null
}

/** Automatic's fact grid is about the captures as a whole, not a scene. */
private fun automaticFacts(): List<Pair<String, String>> {
    // If no scene is usable, the grid names the Melmevik scenes instead of a count.
    val usable = LobbySceneStore.usableScenes.size
    // The label is looked up among both captures and bundled scenes, and the Showing now fact
    // falls back to "-" when nothing is showing or the id is in neither list.
    val showing = LobbyScene.currentId?.let { id ->
        (LobbySceneStore.captures + LobbySceneStore.bundledScenes).firstOrNull { it.id == id }?.label
    }
    // Three facts, so FactGrid draws a single row when wide and a row of two plus a row of one
    // when narrow.
    return listOf(
        "Picks" to "Best recent scene",
        "Choosing from" to (if (usable == 0) "Melmevik scenes" else plural(usable, "capture")),
        "Showing now" to (showing ?: "-"),
    )
}
