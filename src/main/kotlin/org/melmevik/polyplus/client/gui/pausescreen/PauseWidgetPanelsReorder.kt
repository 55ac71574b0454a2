package org.melmevik.polyplus.client.gui.pausescreen

/** Forwards a new floating panel order to [PauseWidgetRegistry.reorderPanels]. */
internal class PauseWidgetPanelsReorder(
    private val registry: PauseWidgetRegistry,
) : (List<String>) -> Unit {
    /**
     * Implementing the function type lets this be passed wherever an order callback is expected.
     */
    override fun invoke(order: List<String>) = registry.reorderPanels(order)
}
