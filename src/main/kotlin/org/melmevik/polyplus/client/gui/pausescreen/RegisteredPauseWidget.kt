/*
 * Wraps a PauseWidget so the registered id, title and icon stand in for the delegate's.
 * Availability and panel support are read from the delegate on every access, and each composable
 * forwards unchanged.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.runtime.Composable
import org.melmevik.polyplus.api.pause.PauseWidget
import org.melmevik.polyplus.api.pause.PauseWidgetContext

/** Wraps a widget under its registered id, title and icon. */
internal class RegisteredPauseWidget(
    val delegate: PauseWidget,
    override val id: String,
    override val title: String,
    override val icon: String,
) : PauseWidget {
    /** Failed availability predicates are treated as unavailable. */
    override val isAvailable: Boolean
        get() = try {
            delegate.isAvailable
        } catch (_: Throwable) {
            false
        }

    /**
     * The type test looks at the delegate, not at this wrapper.
     */
    val fullBleed: Boolean
        get() = delegate is FullBleedPanel

    override val supportsPanel: Boolean
        get() =
            try {
                delegate.supportsPanel
            } catch (_: Throwable) {
                // Catching Throwable also swallows Errors, so a throwing delegate hides its panel
                // instead of failing the caller.
                false
            }

    @Composable
    override fun Bar(context: PauseWidgetContext) {
        // Rendering has no try/catch, so delegate exceptions reach the caller.
        delegate.Bar(context)
    }

    @Composable
    override fun Card(context: PauseWidgetContext) {
        delegate.Card(context)
    }

    @Composable
    override fun Panel(context: PauseWidgetContext) {
        delegate.Panel(context)
    }
}
