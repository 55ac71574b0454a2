/*
 * Serves a fixed RSS document through LocalServices and checks how NewsFeed reads it. Items are
 * ordered newest first, HTML descriptions become plain text, and links and images are kept only
 * when they resolve to https. The unread flag is tied to
 * PolyPlusMainMenuConfig.lastSeenNewsMillis.
 */
package org.melmevik.polyplus.client.gui

import net.fabricmc.loader.impl.launch.knot.KnotClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.LocalServices
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusMainMenuConfig
import org.melmevik.polyplus.client.gui.news.NewsFeed

class NewsFeedTest {
    @Test
    fun `the news page's feed is read newest first, with plain summaries and only https links`() {
        val minecraft = KnotClient.start()
        LocalServices.routes["GET /news/rss.xml"] = {
            """<rss xmlns:media="http://search.yahoo.com/mrss/"><channel>
            <item><title>Older</title><link>https://blog.example/older</link>
              <pubDate>Mon, 01 Dec 2025 10:00:00 GMT</pubDate><description>&lt;p&gt;Hi&lt;/p&gt;&lt;p&gt;there&lt;/p&gt;</description>
              <media:thumbnail url="http://blog.example/plain.png"/></item>
            <item><title>Newer</title><link>https://blog.example/newer</link><pubDate>Tue, 02 Dec 2025 10:00:00 GMT</pubDate>
              <enclosure type="image/png" url="https://blog.example/newer.png"/></item>
            <item><title>Relative</title><link>/relative</link></item>
            <item><title>Not web</title><link>ftp://blog.example/x</link></item>
            </channel></rss>"""
        }
        // Accepting the terms and privacy versions puts the client in its state after onboarding,
        // and a last-seen time of 0 makes any dated post unread.
        PolyPlusConfig.acceptedTermsVersion = "1"
        PolyPlusConfig.acceptedPrivacyVersion = "1"
        PolyPlusMainMenuConfig.lastSeenNewsMillis = 0

        // The loop ticks the client between checks of NewsFeed.loaded and gives up after 10 s,
        // leaving the assertions below to fail if nothing loaded.
        NewsFeed.refresh(force = true)
        val deadline = System.currentTimeMillis() + 10_000
        while (!NewsFeed.loaded && System.currentTimeMillis() < deadline) {
            minecraft.tick()
            Thread.sleep(20)
        }
        val posts = NewsFeed.posts
        // The relative-link and ftp items are dropped, leaving two posts ordered by publish time.
        assertEquals(listOf("Newer", "Older"), posts.map { it.title })
        // Only https links are kept: the relative one resolves against this plain-http feed.
        assertEquals("https://blog.example/older", posts[1].link)
        assertEquals("Hi there", posts[1].summary)
        // The plain-http thumbnail is dropped, while the newer post keeps its https enclosure
        // image.
        assertNull(posts[1].image)
        assertEquals("https://blog.example/newer.png", posts[0].image)
        assertTrue(NewsFeed.unread)
        NewsFeed.markSeen()
        assertFalse(NewsFeed.unread)
        // markSeen stores the newest post's publish time as the last-seen mark.
        assertEquals(posts[0].published, PolyPlusMainMenuConfig.lastSeenNewsMillis)
    }
}
