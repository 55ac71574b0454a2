package org.melmevik.polyplus.client.gui.screens.packs

import kotlin.coroutines.cancellation.CancellationException

/**
 * Fetches the session's online actions; any failure other than cancellation yields an empty list instead of an error.
 */
@Suppress("TooGenericExceptionCaught")
internal suspend fun loadOnlineActions(session: PackSession): List<PackOnlineAction> =
    try {
        session.onlineActions()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }
