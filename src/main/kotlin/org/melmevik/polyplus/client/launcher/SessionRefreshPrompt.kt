package org.melmevik.polyplus.client.launcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.client.PolyPlusClient

/**
 * The disconnected screen's "Refresh session" button: a press renews the game's session through
 * the launcher's Microsoft account ([SessionRefresh]); the button shows how that goes, and after a
 * failure why, and can be pressed again.
 */
class SessionRefreshPrompt internal constructor() {
    @Volatile
    private var label: Component = Component.literal("Refresh session")

    @Volatile
    private var running = false

    @Volatile
    private var done = false

    @Volatile
    private var button: Button? = null

    /** The button's text now. */
    fun label(): Component = label

    /** Binds the button [screen] shows for this prompt; a rebuilt screen binds its new one. */
    fun attach(button: Button, @Suppress("UNUSED_PARAMETER") screen: Screen) {
        this.button = button
        show()
    }

    fun onPress() {
        if (running || done) return
        running = true
        show(Component.literal("Refreshing session…"))
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            val result = SessionRefresh.refreshActive()
            done = result.getOrNull() == true
            running = false
            show(
                when {
                    done -> Component.literal("Session refreshed")
                    result.isFailure -> Component.literal("Couldn't refresh: " + (result.exceptionOrNull()?.message ?: "unknown error"))
                    else -> Component.literal("This account can't be refreshed")
                },
            )
        }
    }

    private fun show(text: Component = label) {
        label = text
        button?.let {
            it.setMessage(text)
            it.active = !running && !done
        }
    }
}
