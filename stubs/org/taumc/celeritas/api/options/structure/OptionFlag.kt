// Stand-in for Argentum's Celeritas options API (another mod, not served; the settings bridge reaches it by reflection only): what an applied option needs done afterwards.
package org.taumc.celeritas.api.options.structure

enum class OptionFlag { REQUIRES_RENDERER_RELOAD, REQUIRES_RENDERER_UPDATE, REQUIRES_ASSET_RELOAD, REQUIRES_GAME_RESTART }
