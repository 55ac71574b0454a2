// Stand-in: org.melmevik.design's TabStyle is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias TabStyle = org.melmevik.oneconfig.api.ui.v1.components.TabStyle
