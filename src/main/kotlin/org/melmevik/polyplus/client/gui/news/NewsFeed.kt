package org.melmevik.polyplus.client.gui.news

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.StringReader
import java.net.URI
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import org.melmevik.polyplus.privacy.PrivacyConsent
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Remote-updated news list, only ever fetched once the user has consented to
 * online services.
 */
object NewsFeed {
    private val LOGGER = LogManager.getLogger()

    /** The blog opened by [openBlog]. */
    const val BLOG_URL = "https://news.example"
    private val FEED_URL get() = "${PolyPlusConfig.newsUrl}/rss.xml"
    private const val REFRESH_MS = 30 * 60_000L
    private const val MAX_POSTS = 30

    internal val defaultGalaPosts = listOf(
        NewsPost(
            title = "Gala Client v2.2.0 Released",
            summary = "Welcome to Gala Client. Featuring instant HUDs, enhanced Minecraft performance, custom themes and integrated cosmetic wardrobe.",
            link = BLOG_URL,
            published = System.currentTimeMillis(),
            image = null,
        )
    )

    var posts by mutableStateOf<List<NewsPost>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set

    /** True once a fetch round has finished. */
    var loaded by mutableStateOf(false)
        private set

    var failed by mutableStateOf(false)
        private set

    /** Publication time of the newest post the user has viewed. */
    private var seen by mutableStateOf(PolyPlusMainMenuConfig.lastSeenNewsMillis)

    /**
     * News requires consent to online services; nothing is fetched before the
     * user agrees.
     */
    val enabled: Boolean
        get() = PrivacyConsent.allowsOnlineServices()

    val unread: Boolean
        get() = enabled && (posts.firstOrNull()?.published ?: 0L) > seen

    private var fetchedAt = 0L
    private var job: Job? = null

    /** Loads (or silently refreshes) the feed; safe to call as often as wanted. */
    fun refresh(force: Boolean = false) {
        if (!enabled) return
        // Only one fetch runs at a time; calls made while one is active return without queuing.
        if (job?.isActive == true) return
        // Outside a forced call, a fresh load is reused for 30 minutes (REFRESH_MS = 30 × 60,000 =
        // 1,800,000 ms) before another fetch is started.
        if (!force && loaded && !failed && System.currentTimeMillis() - fetchedAt < REFRESH_MS) return

        loading = true
        job = PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val fetched = runCatching {
                val xml = HttpStatement(
                    HttpRequestBuilder().apply { url(FEED_URL); method = HttpMethod.Get },
                    PolyPlusClient.HTTP
                ).execute().let { response ->
                    check(response.status.isSuccess()) { "News feed returned ${response.status}" }
                    response.bodyAsText()
                }
                parse(xml)
            }.onFailure { LOGGER.warn("Failed to load news", it) }

            // Posts and flags are Compose state read by the UI, so they are written on the main
            // thread rather than the IO dispatcher.
            ClientPlatform.runOnMain {
                // A failed fetch or an empty feed both fall back to defaultGalaPosts, so the list
                // is never empty after a round finishes.
                val result = fetched.getOrNull().orEmpty().ifEmpty { defaultGalaPosts }
                posts = result
                fetchedAt = System.currentTimeMillis()

                failed = fetched.isFailure
                loading = false
                loaded = true
            }
        }
    }

    /** Marks the newest post as read and persists it. */
    fun markSeen() {
        val newest = posts.firstOrNull()?.published ?: return
        // The seen marker only moves forward, and it is saved only when it changes.
        if (newest <= seen) return
        seen = newest
        PolyPlusMainMenuConfig.lastSeenNewsMillis = newest
        PolyPlusMainMenuConfig.save()
    }

    fun open(post: NewsPost) = ClientPlatform.openUri(post.link)

    fun openBlog() = ClientPlatform.openUri(BLOG_URL)

    private val MEDIA_TAGS = listOf("thumbnail", "content")
    private val TAG = Regex("<[^>]*>")
    private val SPACE = Regex("\\s+")

    /**
     * Parses an RSS feed. Only the fields this screen renders are read, so a
     * malformed optional field degrades gracefully instead of dropping the post.
     */
    private fun parse(xml: String): List<NewsPost> {
        val factory = DocumentBuilderFactory.newInstance()
        factory.isNamespaceAware = true
        // The feed comes from a remote service; an inline external entity or
        // a billion-laughs expansion would be a parser bomb.
        factory.isExpandEntityReferences = false
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        // Any feed that carries a DOCTYPE makes parsing throw, and the round then shows the
        // fallback posts.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val items = factory.newDocumentBuilder()
            .parse(InputSource(StringReader(xml)))
            .getElementsByTagName("item")

        val base = URI(FEED_URL)
        // Duplicate links keep their first occurrence in feed order. The sort then puts the newest
        // first, which unread and markSeen rely on, before capping at MAX_POSTS.
        return (0 until items.length)
            .mapNotNull { (items.item(it) as? Element)?.let { item -> post(item, base) } }
            .distinctBy { it.link }
            .sortedByDescending { it.published }
            .take(MAX_POSTS)
    }

    private fun post(item: Element, base: URI): NewsPost? {
        val title = text(item, "title") ?: return null
        val link = text(item, "link")?.let { web(base, it) } ?: return null
        // A missing or non-RFC 1123 date becomes 0, which sorts the post last.
        val published = text(item, "pubDate")
            ?.let {
                runCatching {
                    ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                }.getOrNull()
            }
            ?: 0L
        // Tags become spaces before whitespace is collapsed, so "<p>Hi</p><p>there</p>" reads "Hi
        // there".
        val summary = text(item, "description")
            ?.replace(TAG, " ")
            ?.replace(SPACE, " ")
            ?.trim()
            .orEmpty()
        return NewsPost(title, summary, link, published, image(item, base))
    }

    /** The post image: the first usable image enclosure, then any media thumbnail or content url. */
    private fun image(item: Element, base: URI): String? {
        val enclosures = item.getElementsByTagName("enclosure")
        for (node in 0 until enclosures.length) {
            val enclosure = enclosures.item(node) as? Element ?: continue
            if (enclosure.getAttribute("type").startsWith("image/")) {
                // An image enclosure whose url is blank, unresolvable or not https is skipped, and
                // the search moves on.
                return web(base, enclosure.getAttribute("url")) ?: continue
            }
        }
        for (name in MEDIA_TAGS) {
            // The "*" namespace matches these names under any prefix, such as media:thumbnail.
            val nodes = item.getElementsByTagNameNS("*", name)
            for (node in 0 until nodes.length) {
                val element = nodes.item(node) as? Element ?: continue
                web(base, element.getAttribute("url"))?.let { return it }
            }
        }
        return null
    }

    /**
     * This takes the first element with that name anywhere under the item, including nested ones.
     * Blank text counts as absent.
     */
    private fun text(element: Element, name: String): String? =
        element.getElementsByTagName(name).item(0)?.textContent?.trim()?.ifEmpty { null }

    /** Resolves a link against the feed URL; only https links are accepted. */
    private fun web(base: URI, value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        return runCatching { base.resolve(trimmed).takeIf { it.scheme == "https" }?.toString() }.getOrNull()
    }
}
