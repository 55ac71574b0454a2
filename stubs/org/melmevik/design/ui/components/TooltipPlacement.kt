// Stand-in: org.melmevik.design's TooltipPlacement is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias TooltipPlacement = org.melmevik.oneconfig.api.ui.v1.components.TooltipPlacement
