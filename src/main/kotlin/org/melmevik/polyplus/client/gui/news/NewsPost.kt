/*
 * Holds one news post's title, summary, link, publish time and optional image.
 */
package org.melmevik.polyplus.client.gui.news

class NewsPost(
    val title: String,
    val summary: String,
    val link: String,
    val published: Long,
    val image: String?,
)
