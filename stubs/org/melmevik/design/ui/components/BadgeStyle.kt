// Stand-in: org.melmevik.design's BadgeStyle is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias BadgeStyle = org.melmevik.oneconfig.api.ui.v1.components.BadgeStyle
