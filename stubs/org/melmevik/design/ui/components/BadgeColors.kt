// Stand-in: org.melmevik.design's BadgeColors is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias BadgeColors = org.melmevik.oneconfig.api.ui.v1.components.BadgeColors
