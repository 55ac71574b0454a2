// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): one option, edited as a pending value until its changes are applied to its binding
// (loaded and saved through [load]/[save]), then saved by its [storage].
package org.taumc.celeritas.api.options.structure

import org.embeddedt.embeddium.impl.gui.framework.TextComponent
import org.taumc.celeritas.api.options.OptionIdentifier

class Option<T>(
    val id: OptionIdentifier,
    val name: TextComponent,
    val control: Any,
    val storage: OptionStorage,
    private val load: () -> T,
    private val save: (T) -> Unit,
    val tooltip: TextComponent? = null,
    val impact: OptionImpact? = null,
    val flags: Set<OptionFlag> = emptySet(),
    val isAvailable: Boolean = true,
) {
    /** The pending value, the applied one until an edit. */
    var value: T = load()

    fun hasChanged(): Boolean = value != load()

    fun applyChanges() = save(value)

    /** Drops the pending edit. */
    fun reset() {
        value = load()
    }
}
