// Stand-in: org.melmevik.design's ControlSize is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias ControlSize = org.melmevik.oneconfig.api.ui.v1.components.ControlSize
