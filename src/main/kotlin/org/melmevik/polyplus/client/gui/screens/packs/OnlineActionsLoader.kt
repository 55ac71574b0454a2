package org.melmevik.polyplus.client.gui.screens.packs

/**
 * Fetches the session's online actions; any failure yields an empty list instead of an error.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun loadOnlineActions(session: PackSession): List<PackOnlineAction> =
    try {
        session.onlineActions()
    } catch (_: Throwable) {
        emptyList()
    }
