// Stand-in for Argentum (another mod, not served; the settings bridge reaches it by reflection only): its video option
// pages. Argentum never starts here, so there are none until some are handed in.
package dev.rdh.argentum.impl.gui

import org.taumc.celeritas.api.options.structure.OptionPage

object ArgentumOptionPages {
    var pages: List<OptionPage> = emptyList()

    /** A fresh list of the pages, as each options screen builds its own. */
    @JvmStatic
    fun create(): List<OptionPage> = pages.toList()
}
