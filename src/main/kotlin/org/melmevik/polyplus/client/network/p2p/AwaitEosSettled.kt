/*
 * Suspends until the session status is Ready or Failed, then returns that status.
 */
package org.melmevik.polyplus.client.network.p2p

import kotlinx.coroutines.flow.first

suspend fun awaitEosReady(): EosStatus =
    P2PSessionManager.status.first { it == EosStatus.Ready || it is EosStatus.Failed }
