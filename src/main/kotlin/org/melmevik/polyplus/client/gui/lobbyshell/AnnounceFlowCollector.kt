/*
 * Passes each string the flow emits to A11y.announce, so collecting a flow of messages turns them
 * into announcements.
 */
package org.melmevik.polyplus.client.gui.lobbyshell

import kotlinx.coroutines.flow.FlowCollector

import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

/** Announces each emitted string. */
internal class AnnounceFlowCollector : FlowCollector<String> {

    override suspend fun emit(value: String) = A11y.announce(value)
}
