/*
 * Draws the news page: a left column with a header and either a large panel for one post or a
 * status panel, plus a right-hand list of every post. NewsPage refreshes NewsFeed each time it
 * enters composition and marks the posts seen whenever the post list changes. It keeps the chosen
 * post's link as local state: PostList writes it on a row click, and FeaturePanel shows the post
 * that link resolves to. When the feed is disabled no posts are shown, so only the status panel
 * appears. NewsCover draws both the large cover and the small row thumbnails, with a different
 * height for each.
 */
package org.melmevik.polyplus.client.gui.news

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.melmevik.oneconfig.api.ui.v1.components.ControlSize
import org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
import org.melmevik.oneconfig.api.ui.v1.components.PanelHeader
import org.melmevik.oneconfig.api.ui.v1.components.ScrollContainer
import org.melmevik.oneconfig.api.ui.v1.components.SelectionDefaults
import org.melmevik.oneconfig.api.ui.v1.components.TextButton
import org.melmevik.oneconfig.api.ui.v1.components.Text
import org.melmevik.oneconfig.api.ui.v1.components.selectableRow
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.gui.lobbyshell.BackButton
import org.melmevik.polyplus.client.gui.lobbyshell.EmptyState
import org.melmevik.polyplus.client.gui.lobbyshell.PageGrid
import org.melmevik.polyplus.client.gui.lobbyshell.LobbyLayout
import org.melmevik.polyplus.client.gui.lobbyshell.PageScrim
import org.melmevik.polyplus.client.gui.lobbyshell.PanelTitle
import org.melmevik.polyplus.client.gui.lobbyshell.pageTitleStyle
import org.melmevik.polyplus.client.gui.lobbyshell.panel
import org.melmevik.polyplus.client.gui.lobbyshell.relativeDayText
import org.melmevik.polyplus.client.gui.lobbyshell.rightColumn

/** Height of the status panel shown when there is no post to feature. */
private val StatusHeight = 220.dp

/**
 * Fixed size of each list-row thumbnail; ThumbHeight is also passed to NewsCover as its third
 * argument, as FeatureCoverHeight is for the feature panel.
 */
private val ThumbWidth = 72.dp
private val ThumbHeight = 44.dp
private val FeatureCoverHeight = 320.dp

/**
 * Icon drawn on the button that opens a post on the blog.
 */
private const val LINK_ICON = "assets/polyplus/mainmenu/link-external-01.svg"

/**
 * Runs inside a BoxScope so the scrim, the left column and the right column stack in the same box;
 * onBack is handed to the back button in the header.
 */
@Composable
fun BoxScope.NewsPage(onBack: () -> Unit) {
    // Keyed on Unit, so the refresh runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { NewsFeed.refresh() }

    // Because the effect is keyed on the list, a list that arrives later from the refresh is also
    // marked seen.
    val posts = NewsFeed.posts
    // Viewing News marks the current posts as seen.
    LaunchedEffect(posts) { NewsFeed.markSeen() }
    // The selection is stored as a link rather than a post object, so it still matches after a
    // refresh replaces the post instances; null means nothing has been picked yet.
    var selectedLink by remember { mutableStateOf<String?>(null) }
    // With the feed disabled the page behaves as if there were no posts, even if some are cached.
    val shownPosts = if (NewsFeed.enabled) NewsFeed.posts else emptyList()
    // Falls back to the first post when nothing is picked or the picked link has vanished. For
    // example, if the link is null and there are three posts, the first is featured; if there are
    // none, the result is null and the status panel shows.
    val selected = shownPosts.firstOrNull { it.link == selectedLink } ?: shownPosts.firstOrNull()

    // Emitted first, so the columns that follow are drawn on top of it.
    PageScrim()

    // Left column: header, then the story panel.
    Column(
        modifier = Modifier
            .padding(
                start = LobbyLayout.margin,
                top = LobbyLayout.top,
                end = LobbyLayout.barEnd,
                bottom = LobbyLayout.pageBottom,
            )
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(PageGrid.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        NewsHeader(onBack)
        // weight(1f) lets the feature panel fill all the height left under the header, while the
        // status panel keeps a fixed height.
        if (selected != null) FeaturePanel(
            selected,
            Modifier
                .fillMaxWidth()
                .weight(1f),
        )
        else NewsStatus(Modifier
            .fillMaxWidth()
            .then(Modifier.height(StatusHeight))
            .panel())
    }

    // The list appears only when there are posts to show; picking a row only updates selectedLink,
    // and the selected post is worked out again on recomposition.
    if (shownPosts.isNotEmpty()) PostList(
        posts = shownPosts,
        selected = selected,
        onSelect = { selectedLink = it.link },
        modifier = rightColumn(),
    )
}

/** Heading with back button. */
@Composable
private fun NewsHeader(onBack: () -> Unit) {
    // The leading slot is empty and the trailing slot holds the back button.
    PanelHeader(
        title = "News",
        modifier = Modifier
            .height(54.dp)
            .panel(16.dp)
            .padding(horizontal = 12.dp),
        style = pageTitleStyle(),
        leading = {},
        horizontalPadding = 8.dp,
        trailing = { BackButton(onBack) },
    )
}

/**
 * Empty, loading or error state shown in place of the feature panel when
 * there is no post to show.
 */
@Composable
private fun NewsStatus(modifier: Modifier) {
    // Branch order matters: disabled wins first, then loading or not yet loaded. The failed
    // message therefore needs loading to be false and loaded to be true, and the last branch means
    // a load finished with no posts.
    when {
        !NewsFeed.enabled -> EmptyState(
            "News is off",
            modifier,
            "Turn on online features to see posts from the Melmevik blog.",
        )

        NewsFeed.loading || !NewsFeed.loaded -> EmptyState("Loading news", modifier)

        NewsFeed.failed -> EmptyState("Couldn't load news", modifier, "Check your connection and try again.") {
            // Retry calls the same refresh that runs on page entry.
            TextButton(text = "Retry", onClick = { NewsFeed.refresh() })
        }

        else -> EmptyState(
            "No news yet",
            modifier,
            "New posts from the Melmevik blog show up here.",
        )
    }
}

/**
 * Large panel for the selected post: cover, kicker, title, summary and a
 * button that opens the post on the blog.
 */
@Composable
private fun FeaturePanel(post: NewsPost, modifier: Modifier) {
    // The cover takes weight(1f), so it fills whatever height the text column below it does not
    // use.
    Column(modifier = modifier.panel()) {
        NewsCover(
            post,
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 12.dp, start = 12.dp, end = 12.dp)
                .clip(OneConfigTheme.shape(14.dp)),
            FeatureCoverHeight,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // relativeDayText may return null.
            val day = relativeDayText(post.published)
            // listOfNotNull drops missing parts. For the newest post with day text d, the kicker
            // reads "LATEST  ·  " plus d in upper case; for an older post with no day text it is
            // an empty string.
            NewsKicker(
                listOfNotNull(
                    "LATEST".takeIf { post == NewsFeed.posts.firstOrNull() },
                    day?.uppercase(),
                ).joinToString("  ·  "),
                false,
            )
            Text(
                text = post.title,
                style = OneConfigTheme.current.typography.body.copy(fontSize = 28.sp, fontWeight = FontWeight.Medium),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Skipped when empty, so spacedBy leaves no blank gap under the title.
            if (post.summary.isNotEmpty()) Text(
                text = post.summary,
                color = OneConfigTheme.current.mutedText,
                style = OneConfigTheme.current.typography.heading.copy(fontWeight = FontWeight.Normal),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            // This 6dp is added on top of the column's 10dp spacing, to set the button a little
            // lower.
            Box(modifier = Modifier.padding(top = 6.dp)) {
                TextButton(
                    text = "Read on the blog",
                    onClick = { NewsFeed.open(post) },
                    iconPath = LINK_ICON,
                    style = ControlStyle.Primary,
                    size = ControlSize.Large,
                )
            }
        }
    }
}

// =======================================================================
// Right column — the post list
// =======================================================================

@Composable
private fun PostList(
    posts: List<NewsPost>,
    selected: NewsPost?,
    onSelect: (NewsPost) -> Unit,
    modifier: Modifier,
) {
    // Its modifier comes from rightColumn(), which places the list beside the left column.
    Column(
        modifier = modifier
            .panel()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PanelTitle("All posts", Modifier.padding(start = 4.dp, top = 4.dp))
        // The same state is given to ScrollContainer and LazyColumn, so the container tracks the
        // list's scroll position.
        val listState = rememberLazyListState()
        ScrollContainer(
            listState,
            Modifier
                .fillMaxWidth()
                .weight(1f),
            fadeEdges = false,
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by link, which keeps each row's identity when the list changes.
                // Links must be distinct, because LazyColumn rejects duplicate keys.
                items(posts, key = { it.link }) { post ->
                    PostRow(post, selected = post == selected) { onSelect(post) }
                }
            }
        }
    }
}

/**
 * selected switches the row's background and text colours through selectableRow and
 * SelectionDefaults.
 */
@Composable
private fun PostRow(post: NewsPost, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableRow(selected, onClick, post.title, OneConfigTheme.shape(12.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NewsCover(
            post,
            Modifier
                .size(ThumbWidth, ThumbHeight)
                .clip(OneConfigTheme.shape(8.dp)),
            ThumbHeight,
        )
        // weight(1f) gives the text the width left beside the thumbnail, so long titles are cut
        // with an ellipsis instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = post.title,
                color = SelectionDefaults.itemContentColor(selected),
                style = OneConfigTheme.current.typography.body.copy(fontWeight = FontWeight.Medium),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            val day = relativeDayText(post.published)
            // When there is no day text the row shows only the title.
            if (day != null) Text(
                text = day,
                color = SelectionDefaults.itemSecondaryColor(selected, color = OneConfigTheme.current.mutedText),
                style = OneConfigTheme.current.typography.small,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}
