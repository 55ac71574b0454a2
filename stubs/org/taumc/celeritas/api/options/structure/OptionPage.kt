// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): one page of options, in groups.
package org.taumc.celeritas.api.options.structure

import org.embeddedt.embeddium.impl.gui.framework.TextComponent
import org.taumc.celeritas.api.options.OptionIdentifier

class OptionPage(val id: OptionIdentifier, val name: TextComponent, val groups: List<OptionGroup>) {
    /** Every option of the page, group by group. */
    val options: List<Option<*>> get() = groups.flatMap { it.options }
}
