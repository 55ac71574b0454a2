// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): a group of options on a page.
package org.taumc.celeritas.api.options.structure

class OptionGroup(val options: List<Option<*>>)
