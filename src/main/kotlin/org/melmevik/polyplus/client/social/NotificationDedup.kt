package org.melmevik.polyplus.client.social

import java.util.Collections

/** Lets a notice for one key (e.g. "party_invite:<id>") show once, however often its event is redelivered. */
object NotificationDedup {
    private const val MAX_KEYS = 512

    private val seen: MutableSet<String> = Collections.synchronizedSet(
        Collections.newSetFromMap(object : LinkedHashMap<String, Boolean>() {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>) = size > MAX_KEYS
        }),
    )

    /** True the first time [key] is seen. */
    fun shouldNotify(key: String): Boolean = seen.add(key)
}
