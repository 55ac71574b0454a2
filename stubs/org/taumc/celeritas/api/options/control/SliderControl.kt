// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): a slider over whole numbers from [min] to [max] in steps of [interval], its values shown through [mode].
package org.taumc.celeritas.api.options.control

class SliderControl(private val min: Int, private val max: Int, private val interval: Int, private val mode: ControlValueFormatter)
