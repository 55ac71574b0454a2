package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter
import org.melmevik.polyplus.client.utils.ClientPlatform

/** What the OneConfig screen stacked on top of game menus returns to when closed. */
object SettingsMemory {

    // the screen that was left, and which entry was open there
    private var selection: SettingsSelection? = null
    private var host: C_85740840? = null

    // closing the OneConfig screen returns to this host
    private var target: C_85740840? = null
    private var awaitingClose = false
    // whether the host was left while in a world; the return is only accepted when this still matches
    private var hostInWorld = false

    // the OneConfig screen currently showing, and the screen it was opened over
    private var liveScreen: C_85740840? = null
    private var liveParent: C_85740840? = null

    // the selection of the OneConfig screen currently showing
    private var liveSelection: SettingsSelection? = null

    /** Entry opener for callers that only know the entry id; see the SettingsSelection overload. */
    fun leaving(entry: String, host: C_85740840?) = leaving(SettingsSelection(entry), host)

    /** Remember where to go back next time the user opens OneConfig from this screen. */
    internal fun leaving(selection: SettingsSelection, host: C_85740840?) {
        this.selection = selection
        this.host = host
        target = host
        hostInWorld = ClientPlatform.inWorld()
        // A fresh leave cancels any pending return until returnOnClose or openReturningTo asks for
        // one again.
        awaitingClose = false
    }

    /** [leaving] then hand [screen] to the settings routes: the common "open this screen from that one" case. */
    fun openFrom(host: C_85740840?, entry: String, screen: C_85740840) {
        leaving(entry, host)
        SettingsRoutes.pass(screen)
    }

    /** [leaving] plus [returnOnClose]. */
    fun openClosingFrom(host: C_85740840?, entry: String, open: () -> Unit) {
        leaving(entry, host)
        returnOnClose(host, open)
    }

    /** Note the OneConfig screen now showing, the screen it was opened over and its selection. */
    internal fun showing(screen: C_85740840?, parent: C_85740840?, selection: SettingsSelection) {
        liveScreen = screen
        liveParent = parent
        liveSelection = selection
    }

    /** The screen noted by [showing] is gone. */
    internal fun hidden(screen: C_85740840?) {
        // Identity check, so hiding an older screen does not wipe the record of a newer one.
        if (liveScreen === screen) {
            liveScreen = null
            liveParent = null
            liveSelection = null
        }
    }

    /**
     * Opens the panel over [host] and returns there when it closes. If [host] is the OneConfig screen
     * currently showing, its live selection and parent are remembered; otherwise the Video entry is.
     */
    fun openReturningTo(host: C_85740840?, open: () -> Unit) {
        val live = liveSelection
        // Opening over the live OneConfig screen records its parent as the host, so restore later
        // matches that parent.
        if (host != null && host === liveScreen && live != null) {
            leaving(live, liveParent)
        } else {
            leaving(SettingsCategory.Video.entryId, host)
        }
        // Set again after leaving, which stored liveParent: closing returns to the OneConfig
        // screen itself.
        this.target = host
        // With no host there is nothing to return to.
        awaitingClose = host != null
        if (host is OneClientPauseScreen || ClientPlatform.inWorld()) PauseRouter.holdPause()
        open()
    }

    /** Return to [host] when the opened screen closes, if [host] is the screen that was left. */
    fun returnOnClose(host: C_85740840?, open: () -> Unit) {
        // Armed only when host is the exact instance last passed to leaving.
        awaitingClose = host != null && this.host === host
        if (host is OneClientPauseScreen) PauseRouter.holdPause()
        open()
    }

    /**
     * If the OneConfig screen just closed, the host to go back to.
     * Null if nobody asked to return, the current screen is not a OneConfig screen, or the in-world
     * state changed since the host was left.
     */
    @JvmStatic
    fun returning(): C_85740840? {
        if (!awaitingClose) return null
        // Cleared before the checks, so each request yields at most one return, even a rejected
        // one.
        awaitingClose = false
        if (!OneConfigUI.isOneConfigScreen(ClientPlatform.currentScreen())) return null
        // For example, a host left from an in-world pause screen is not returned to after leaving
        // the world.
        if (ClientPlatform.inWorld() != hostInWorld) return null
        return target
    }

    /** The entry to open the panel on: the saved one if [host] is the screen that was left, else Video. Cleared after use. */
    internal fun restore(host: Any?): SettingsSelection {
        // Reference equality: a new instance of the same screen class gets the Video entry.
        val saved = if (host != null && this.host === host) selection else null
        selection = null
        this.host = null
        target = null
        awaitingClose = false
        return saved ?: SettingsSelection(SettingsCategory.Video.entryId)
    }
}
