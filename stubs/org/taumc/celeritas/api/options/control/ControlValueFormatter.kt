// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): turns a slider's value into its shown text.
package org.taumc.celeritas.api.options.control

import org.embeddedt.embeddium.impl.gui.framework.TextComponent

fun interface ControlValueFormatter {
    fun format(value: Int): TextComponent
}
