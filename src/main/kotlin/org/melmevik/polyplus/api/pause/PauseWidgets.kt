package org.melmevik.polyplus.api.pause

import java.util.Optional
import org.jetbrains.annotations.ApiStatus
import org.melmevik.polyplus.client.gui.widgets.LegacyPauseShellWidget
import org.melmevik.polyplus.client.gui.widgets.ShellWidgetRegistry
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface

/**
 * Public registry for pause-menu widgets.
 *
 * ```java
 * PauseWidgets.register(myWidget);
 * ```
 */
@ApiStatus.Experimental
object PauseWidgets {
    /** Pause-widget API revision. */
    @JvmField
    val API_VERSION: Int = 1

    /** Register a pause widget. Returns whether it was registered. */
    @JvmStatic
    fun register(widget: PauseWidget): Boolean =
        ShellWidgetRegistry.registerLegacy(widget)

    /**
        Remove a previously registered dynamic pause widget. Built-in widgets
        cannot be removed.
     */
    @JvmStatic
    fun unregister(id: String): Boolean =
        !ShellWidgetRegistry.isBuiltIn(id) &&
            ShellWidgetRegistry.find(id) is LegacyPauseShellWidget &&
            ShellWidgetRegistry.unregister(id)

    /** Dynamically registered pause widget by id, if present. */
    @JvmStatic
    fun get(id: String): Optional<PauseWidget> =
        Optional.ofNullable((ShellWidgetRegistry.find(id) as? LegacyPauseShellWidget)?.delegate)

    /** All dynamically registered pause widgets. */
    @JvmStatic
    fun all(): List<PauseWidget> =
        ShellWidgetRegistry.registered().mapNotNull { (it as? LegacyPauseShellWidget)?.delegate }

    /** Whether [id] refers to a built-in widget. */
    @JvmStatic
    fun isBuiltIn(id: String): Boolean = ShellWidgetRegistry.isBuiltIn(id)

    /** Whether [id] is currently selected for the pause menu. */
    @JvmStatic
    fun isAdded(id: String): Boolean = ShellWidgetRegistry.contains(WidgetSurface.PAUSE, id)
}
