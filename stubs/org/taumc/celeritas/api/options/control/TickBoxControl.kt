// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): an on/off control.
package org.taumc.celeritas.api.options.control

class TickBoxControl
