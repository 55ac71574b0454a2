package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.gui.screens.Screen
import org.melmevik.oneconfig.api.ui.v1.OneConfigUI
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.pausescreen.PauseRouter
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Remembers how the Settings page was entered so it can hand the player back, and where they were
 * on it.
 *
 * This remembers which menu it was opened from, and whether it was opened from inside a world, so
 * closing it returns there.
 */
object SettingsMemory {
    // Kept together because a selection is not complete without the Screen it belongs to.
    private var selection: SettingsSelection? = null;
    private var host: Screen? = null;
    /**
     * Normally equals host; openReturningTo can point it elsewhere while restore() still keys on
     * host.
     */
    private var target: Screen? = null;

    /** The last live Settings state, as reported through showing(). */
    private var liveScreen: Screen? = null;
    private var liveParent: Screen? = null;
    private var liveSelection: SettingsSelection? = null;

    /**
     * Armed only by openReturningTo and returnOnClose; returning() and restore() disarm it.
     */
    private var awaitingClose = false;
    /**
     * Captured when leaving, so returning() can tell whether the player joined or left a world
     * since.
     */
    private var hostInWorld = false;

    fun leaving(entry: String, host: Screen?) {
        leaving(SettingsSelection(entry), host);
    }

    /**
     * Overwrites every earlier record, so only the latest visit is remembered.
     */
    internal fun leaving(selection: SettingsSelection, host: Screen?) {
        this.selection = selection;
        this.host = host;
        this.target = host;
        this.hostInWorld = ClientPlatform.inWorld();

        // The caller pushes Settings over the host straight away; the close is expected, not a
        // request to drop the player from the world.
        awaitingClose = false;
    }

    /**
     * Does not arm a return on close, because leaving() has just cleared awaitingClose.
     */
    fun openFrom(host: Screen?, entry: String, screen: Screen) {
        leaving(entry, host);
        SettingsRoutes.pass(screen);
    }

    /**
     * Open the page over [host] and arrange to hand the player back when it closes: returning()
     * then yields the host on close.
     */
    fun openClosingFrom(host: Screen?, entry: String, open: () -> Unit) {
        leaving(entry, host);
        // host now equals the remembered host, so a non-null host always arms the return.
        returnOnClose(host, open);
    }

    internal fun showing(screen: Screen?, parent: Screen?, selection: SettingsSelection) {
        liveScreen = screen;
        liveParent = parent;
        liveSelection = selection;
    }

    internal fun hidden(screen: Screen?) {
        // Identity check, so a late hide from an older Settings screen cannot wipe a newer one's
        // state.
        if (liveScreen !== screen) return;
        liveScreen = null;
        liveParent = null;
        liveSelection = null;
    }

    /**
     * Open the page and record [host] as the screen to return to: the same close-detection path
     * leaving uses, but the return target is the screen the player came from rather than their
     * stored entry point.
     */
    fun openReturningTo(host: Screen?, open: () -> Unit) {
        val live = liveSelection;
        // Reopening from the live Settings screen keeps its category and restores against its
        // parent.
        if (host != null && host === liveScreen && live != null) {
            // The host is the live Settings screen: keep its live selection and parent.
            leaving(live, liveParent);
        } else {
            leaving(SettingsCategory.Video.entryId, host);
        }
        // Overrides the target set by leaving(), so the close returns to host even when the live
        // parent was recorded.
        target = host;
        // Armed for any non-null host; returnOnClose additionally requires host to match.
        awaitingClose = host != null;

        // Keep the game paused while Settings is open from the pause menu or inside a world.
        if (host is OneClientPauseScreen || ClientPlatform.inWorld()) {
            PauseRouter.holdPause();
        }
        open();
    }

    /**
     * Records that the next close of Settings should hand the player back to [host] if it is the
     * remembered host, then opens the page.
     */
    fun returnOnClose(host: Screen?, open: () -> Unit) {
        // A mismatched or null host also clears any earlier arming.
        awaitingClose = host != null && this.host === host;

        // Keep the game paused when opened from the pause menu.
        if (host is OneClientPauseScreen) {
            PauseRouter.holdPause();
        }
        open();
    }

    /**
     * If the page was just closed and should return to a screen, that screen; null otherwise.
     * Fires once per open.
     */
    @JvmStatic
    fun returning(): Screen? {
        if (!awaitingClose) return null;
        // Disarmed before the checks, so a failed check still consumes the one return.
        awaitingClose = false;
        if (!OneConfigUI.isOneConfigScreen(ClientPlatform.currentScreen())) return null; // navigated off
        // The return target only holds while the in-world state is unchanged since open.
        if (ClientPlatform.inWorld() != hostInWorld) return null;
        // May be null when leaving() recorded no host.
        return target;
    }

    /** The entry point saved for [host]; cleared so one entry point does not outlive its visit. */
    internal fun restore(host: Any?): SettingsSelection {
        // Returning to a different screen always means the top of Settings, whatever was open
        // when they left.
        val live = selection;
        // Identity comparison; an equal but different Screen instance gets the default.
        val selection = if (host != null && this.host === host) live else null;
        this.selection = null;
        this.host = null;
        target = null;
        awaitingClose = false;
        // With no usable record, Settings opens at Video.
        return selection ?: SettingsSelection(SettingsCategory.Video.entryId);
    }
}
