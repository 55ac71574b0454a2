/*
 * Builds the in-lobby news screen: a header with back and blog buttons, a large feature panel for
 * one post, and a scrolling list of all posts drawn in the right column. All feed data and status
 * flags come from NewsFeed, which NewsPage refreshes once on entry and marks seen whenever its
 * posts change. The only local state is the link of the clicked post, and that link picks which
 * post the feature panel shows. When no post can be shown, a status panel reports whether news is
 * off, loading, failed or empty.
 */
package org.melmevik.polyplus.client.gui.news

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
import org.melmevik.oneconfig.api.ui.v1.a11y.a11y
import org.melmevik.oneconfig.api.ui.v1.components.ButtonStyle
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.polyplus.client.gui.SocialText
import org.melmevik.polyplus.client.gui.mutedText
import org.melmevik.polyplus.client.gui.playButtonClickSound
import org.melmevik.polyplus.client.gui.ppShape
import org.melmevik.polyplus.client.gui.rememberSocialHover
import org.melmevik.polyplus.client.gui.themedIcon
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.Label
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.PageTitle
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.relativeDayText
import org.melmevik.polyplus.client.gui.lobbyshell.rightColumn
import org.melmevik.polyplus.client.gui.lobbyshell.rowFrame
import org.melmevik.polyplus.client.gui.lobbyshell.rowInk
import org.melmevik.polyplus.client.gui.lobbyshell.rowMuted

private val StatusHeight = 220.dp
/**
 * Shared by every text button on this page; internal, so other files in the module can use the
 * same height.
 */
internal val ButtonHeight = 38.dp
private val ThumbWidth = 72.dp
private val ThumbHeight = 44.dp
private val FeatureCoverHeight = 320.dp

private const val LINK_ICON = "assets/polyplus/mainmenu/link-external-01.svg"

@Composable
fun BoxScope.NewsPage(onBack: () -> Unit) {
    // refresh the feed when the page opens, and mark the posts seen whenever they change.
    LaunchedEffect(Unit) { NewsFeed.refresh() }
    // Used as the effect key below, so markSeen runs again whenever the posts value changes, not
    // only on first open.
    val posts = NewsFeed.posts
    LaunchedEffect(posts) { NewsFeed.markSeen() }

    // Holds the link rather than the post, so a selection survives a refresh that replaces the
    // post objects, as long as a post with the same link still exists.
    var selectedLink by remember { mutableStateOf<String?>(null) }
    // With online features off, cached posts are hidden too, so both the feature panel and the
    // list disappear.
    val visible = if (NewsFeed.enabled) NewsFeed.posts else emptyList()
    // Example: visible [A, B, C] with selectedLink = B.link gives B; if a refresh drops B it falls
    // back to A; if visible is empty it gives null and the status panel is shown instead.
    val selected = visible.firstOrNull { it.link == selectedLink } ?: visible.firstOrNull()

    PageScrim()
    Column(
        Modifier
            .padding(LobbyLayout.margin, LobbyLayout.top, LobbyLayout.barEnd, LobbyLayout.pageBottom)
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
    ) {
        NewsHeader(onBack)
        // weight(1f) lets the feature panel take all height left under the header, while the
        // status panel keeps the fixed StatusHeight.
        if (selected != null) FeaturePanel(selected, Modifier.fillMaxWidth().weight(1f))
        else NewsStatus(Modifier.fillMaxWidth().height(StatusHeight).panel())
    }
    if (visible.isNotEmpty()) {
        // Drawn as a second child of the surrounding box and placed by rightColumn(); a click
        // stores only the post's link.
        PostList(visible, selected, { selectedLink = it.link }, rightColumn())
    }
}

@Composable
private fun NewsHeader(onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(54.dp).panel(16.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackButton(onBack)
        PageTitle("News")
        Spacer(Modifier.weight(1f))
        TextButton("Open blog", themedIcon(LINK_ICON), Modifier.height(ButtonHeight), ButtonStyle.Secondary, true) { NewsFeed.openBlog() }
    }
}

@Composable
private fun NewsStatus(modifier: Modifier) {
    // Order matters: "Loading" is checked before "failed", so a retry in progress shows the
    // loading state even while failed is still set.
    when {
        !NewsFeed.enabled -> EmptyState(
            "News is off",
            modifier,
            "Turn on online features to see posts from the Melmevik blog.",
        )
        NewsFeed.loading || !NewsFeed.loaded -> EmptyState(
            "Loading news",
            modifier,
        )
        NewsFeed.failed -> EmptyState(
            "Couldn't load news",
            modifier,
            "Check your connection and try again.",
            {
                // Retrying calls the same refresh that runs when the page opens.
                TextButton("Try again", themedIcon(LINK_ICON), Modifier.height(ButtonHeight), ButtonStyle.Secondary, true) { NewsFeed.refresh() }
            },
        )
        else -> EmptyState(
            "No news yet",
            modifier,
            "New posts from the Melmevik blog show up here.",
        )
    }
}

@Composable
private fun FeaturePanel(post: NewsPost, modifier: Modifier) {
    Column(modifier.panel()) {
        // The cover takes whatever height the text block below leaves, because that block sizes
        // itself to its content.
        NewsCover(
            post,
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 12.dp, start = 12.dp, end = 12.dp)
                .clip(ppShape(14.dp)),
            FeatureCoverHeight,
        )
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val day = relativeDayText(post.published)?.uppercase()
            // LATEST is added only when this is the same object as the first feed post, and
            // listOfNotNull drops missing parts, e.g. "LATEST  ·  TODAY", just "TODAY", or an
            // empty kicker.
            NewsKicker(listOfNotNull(if (post === NewsFeed.posts.firstOrNull()) "LATEST" else null, day).joinToString("  ·  "), unread = false)
            SocialText(post.title, 28.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Skipped when empty so no blank gap sits between title and button.
            if (post.summary.isNotEmpty()) {
                SocialText(post.summary, 15.sp, color = mutedText, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Box(Modifier.padding(top = 6.dp)) {
                TextButton("Read on the blog", themedIcon(LINK_ICON), Modifier.height(ButtonHeight), ButtonStyle.Primary, true) { NewsFeed.open(post) }
            }
        }
    }
}

@Composable
private fun PostList(posts: List<NewsPost>, selected: NewsPost?, onSelect: (NewsPost) -> Unit, modifier: Modifier) {
    Column(modifier.panel().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PanelTitle("All posts", Modifier.padding(start = 4.dp, top = 4.dp))
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are keyed by link, so links must be unique within the list; the key also lets a
            // row keep its remembered hover state when the list changes.
            items(posts, key = { it.link }) { post ->
                PostRow(post, post == selected) { onSelect(post) }
            }
        }
    }
}

@Composable
internal fun PostRow(post: NewsPost, selected: Boolean, onClick: () -> Unit) {
    // One interaction source feeds both hoverable and clickable, so the hovered flag passed to
    // rowFrame reflects the pointer over the whole row.
    val (interaction, hovered) = rememberSocialHover()
    Row(
        Modifier
            .fillMaxWidth()
            .rowFrame(selected, hovered)
            .hoverable(interaction)
            .a11y(post.title, A11yRole.Option, null, selected, ppShape(12.dp), true)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button) { playButtonClickSound(); onClick() }
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NewsCover(post, Modifier.size(ThumbWidth, ThumbHeight).clip(ppShape(8.dp)), ThumbHeight)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            SocialText(post.title, 14.sp, color = rowInk(selected), fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val day = relativeDayText(post.published)
            // The date line is left out when relativeDayText gives null, and the title then sits
            // alone in the column.
            if (day != null) Label(day, 12.sp, color = rowMuted(selected))
        }
    }
}
