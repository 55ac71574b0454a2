// Stand-in for the Realms client's news bookkeeping (host library, not rebuilt): the news link and
// whether the player has read it, kept in RealmsPersistence.
package com.mojang.realmsclient.gui

import com.mojang.realmsclient.dto.RealmsNews
import com.mojang.realmsclient.util.RealmsPersistence

class RealmsNewsManager(private val persistence: RealmsPersistence) {
    private var data = persistence.read()

    /** A link that differs from the stored one is unread news. */
    fun updateUnreadNews(news: RealmsNews) {
        val link = news.newsLink
        if (link != null && link != data.newsLink) {
            data.newsLink = link
            data.hasUnreadNews = true
            persistence.save(data)
        }
    }

    fun hasUnreadNews(): Boolean = data.hasUnreadNews

    fun newsLink(): String? = data.newsLink

    /** Intermediary names of the three calls above. */
    fun method_44619(news: RealmsNews) = updateUnreadNews(news)
    fun method_44618(): Boolean = hasUnreadNews()
    fun method_44620(): String? = newsLink()
}
