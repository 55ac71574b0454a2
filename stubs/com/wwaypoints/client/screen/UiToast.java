// Stand-in for the wWaypoints mod's toast (another mod, not served): a title and message with a level
// and icon, shown from when it is posted for a while. The stand-in game draws no toasts, so a posted
// one is written to the log.
package com.wwaypoints.client.screen;

import net.fabricmc.loader.impl.launch.knot.MixinHandlers;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melmevik.polyplus.mixin.compat.wwaypoints.MixinUiToast;

public class UiToast {
    private static final Logger LOGGER = LogManager.getLogger("wWaypoints");
    private static final long SHOWN_MILLIS = 5_000L;

    public enum Level { INFO, SUCCESS, WARNING, ERROR }

    public enum Icon { NONE, INFO, SUCCESS, WARNING, ERROR }

    private final String title;
    private final String message;
    private final Level level;
    private final Icon icon;
    private final long postedAt;
    private final long shownMillis;

    public UiToast(String title, String message, Level level, Icon icon, long postedAt, long shownMillis) {
        this.title = title;
        this.message = message;
        this.level = level;
        this.icon = icon;
        this.postedAt = postedAt;
        this.shownMillis = shownMillis;
    }

    /** Posts a toast with the level's icon, shown for five seconds from now. */
    public static UiToast post(String title, String message, Level level) {
        // The listed MixinUiToast's argument hook brands the title, as in the merged class.
        UiToast toast = new UiToast((String) MixinHandlers.callStatic(MixinUiToast.class, "polyplus$brandTitle", title), message, level, Icon.valueOf(level.name()), System.currentTimeMillis(), SHOWN_MILLIS);
        LOGGER.info("[{}] {}: {}", toast.level, toast.title, toast.message);
        return toast;
    }
}
