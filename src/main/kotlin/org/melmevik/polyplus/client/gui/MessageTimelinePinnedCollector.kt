/*
 * Keeps a pinned flag up to date from emitted scroll positions.
 */
package org.melmevik.polyplus.client.gui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class MessageTimelinePinnedCollector(
    private val scrollState: ScrollState,
    private val bottomSlop: Int,
    private val pinned: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With maxValue 1000 and a slop of 16, any position from 984 up counts as pinned.
        pinned.value = value >= scrollState.maxValue - bottomSlop
    }
}
