// Stand-in: org.melmevik.design's CardSelectionStyle is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias CardSelectionStyle = org.melmevik.oneconfig.api.ui.v1.components.CardSelectionStyle
