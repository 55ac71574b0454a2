package org.melmevik.polyplus.client.gui.gamesocial

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.melmevik.oneconfig.api.ui.v1.components.ItemSelectionStyle
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.liquidGlass
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.gui.socialControlBackground
import org.melmevik.polyplus.client.gui.socialFieldShape
import org.melmevik.polyplus.client.gui.lobbysocial.ReplyFilterButton
import org.melmevik.polyplus.client.gui.lobbysocial.SocialListState
import org.melmevik.polyplus.client.gui.lobbysocial.SocialSnapshot
import org.melmevik.polyplus.client.gui.lobbysocial.ToggleIconButton
import org.melmevik.polyplus.client.gui.lobbysocial.socialRowFilled
import org.melmevik.polyplus.client.gui.lobbysocial.socialSelectableRow

private val Inset = 8.dp
private val ChipHeight = 32.dp

/**
 * Per-tab action button: nothing on Friends, the reply filter on Special, and the unread-only
 * toggle everywhere else.
 */
@Composable
private fun SearchAction(list: SocialListState, snapshot: SocialSnapshot, tab: LeftTab) {
    // Any tab not listed here, including any added later, gets the unread-only toggle.
    when (tab) {
        LeftTab.Friends -> Unit

        LeftTab.Special -> ReplyFilterButton(
            list.replies,
            snapshot.scanningReplies,
            remember(list) { list::cycleReplies },
        )

        else -> ToggleIconButton(
            "align",
            list.unreadOnly,
            if (list.unreadOnly) "Show all conversations" else "Show unread only",
            remember(list) { list::toggleUnread },
        )
    }
}

/**
 * A fixed-height pinned row with a leading face, a title, an optional detail and an unread dot;
 * it becomes selectable when [onClick] is given.
 */
@Composable
private fun PinnedChip(
    title: String,
    detail: String?,
    modifier: Modifier,
    selected: Boolean = false,
    unread: Boolean = false,
    onClick: (() -> Unit)? = null,
    face: @Composable () -> Unit,
) {
    val theme = OneConfigTheme.current
    // Modifier order matters here: glass, then clip, so the background is drawn inside the shape.
    // The selectable modifier comes before the padding, so the whole chip, inset included,
    // responds to clicks. Its label is "title, detail", or just the title when detail is null.
    Row(
        modifier
            .height(ChipHeight)
            .then(if (liquidGlassTheme) Modifier.liquidGlass(socialFieldShape, false) else Modifier)
            .clip(socialFieldShape)
            .background(socialControlBackground)
            .then(
                if (onClick != null) Modifier.socialSelectableRow(selected, onClick, listOfNotNull(title, detail).joinToString(", "), socialFieldShape)
                else Modifier
            )
            .padding(start = Inset, end = Inset),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        face()
        val filled = socialRowFilled(selected)
        Text(
            title,
            color = SelectionDefaults.itemContentColor(filled, ItemSelectionStyle.Accent),
            style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only the detail is weighted, so it takes the leftover width, ellipsizes first and pushes
        // the unread dot to the end. Without a detail, the dot sits right after the title.
        if (detail != null) {
            Text(
                detail,
                Modifier.weight(1f),
                color = SelectionDefaults.itemSecondaryColor(filled, ItemSelectionStyle.Accent, theme.mutedText),
                style = OneConfigTheme.current.typography.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The dot reuses Inset for its 8dp size. On a filled row it takes the content color,
        // because an accent dot would not stand out against the accent fill.
        if (unread) {
            Box(
                Modifier
                    .size(Inset)
                    .clip(theme.circleShape)
                    .let { if (filled) it.background(SelectionDefaults.itemContentColor(true, ItemSelectionStyle.Accent)) else it.background(OneConfigTheme.accent) },
            )
        }
    }
}
