// Stand-in for the Realms client's small saved state (host library, not rebuilt): the news link and
// its unread flag, in realms_persistence.json of the game folder.
package com.mojang.realmsclient.util

import com.google.gson.Gson
import java.io.File
import net.minecraft.client.Minecraft

class RealmsPersistence {
    fun read(): RealmsPersistenceData = readFile()

    fun save(data: RealmsPersistenceData) = writeFile(data)

    class RealmsPersistenceData {
        @JvmField var newsLink: String? = null
        @JvmField var hasUnreadNews = false

        /** Intermediary names of [newsLink] and [hasUnreadNews]. */
        var field_20209: String?
            get() = newsLink
            set(value) { newsLink = value }
        var field_20210: Boolean
            get() = hasUnreadNews
            set(value) { hasUnreadNews = value }
    }

    companion object {
        private val GSON = Gson()

        private fun file(): File = File(Minecraft.getInstance().gameDirectory, "realms_persistence.json")

        @JvmStatic
        fun readFile(): RealmsPersistenceData = runCatching {
            GSON.fromJson(file().readText(), RealmsPersistenceData::class.java)
        }.getOrNull() ?: RealmsPersistenceData()

        @JvmStatic
        fun writeFile(data: RealmsPersistenceData) {
            runCatching { file().writeText(GSON.toJson(data)) }
        }

        /** Intermediary names of [readFile] and [writeFile]. */
        @JvmStatic
        fun method_21549(): RealmsPersistenceData = readFile()

        @JvmStatic
        fun method_21550(data: RealmsPersistenceData) = writeFile(data)
    }
}
