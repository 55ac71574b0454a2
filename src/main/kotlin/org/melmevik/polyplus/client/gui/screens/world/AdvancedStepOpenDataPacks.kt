/*
 * Callable that forwards each invocation to the draft's openDataPacks, so it can be passed as a
 * plain no-argument action.
 */
package org.melmevik.polyplus.client.gui.screens.world

internal class AdvancedStepOpenDataPacks(private val receiver: WorldDraft) : () -> Unit {
    override fun invoke() {
        receiver.openDataPacks()
    }
}
