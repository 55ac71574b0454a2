// Stand-in: org.melmevik.design's ControlStyle is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias ControlStyle = org.melmevik.oneconfig.api.ui.v1.components.ControlStyle
