// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): a control that cycles through [allowedValues], each shown by its name.
package org.taumc.celeritas.api.options.control

import org.embeddedt.embeddium.impl.gui.framework.TextComponent

class CyclingControl<T>(private val allowedValues: Array<T>, val names: Array<TextComponent>)
