// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): how much an option costs in performance, with its shown name.
package org.taumc.celeritas.api.options.structure

import org.embeddedt.embeddium.impl.gui.framework.TextComponent

enum class OptionImpact(val localizedName: TextComponent) {
    LOW(TextComponent.Literal("Low")),
    MEDIUM(TextComponent.Literal("Medium")),
    HIGH(TextComponent.Literal("High")),
    VARIES(TextComponent.Literal("Varies")),
}
