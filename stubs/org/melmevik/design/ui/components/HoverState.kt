// Stand-in: org.melmevik.design's hover state is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias HoverState = org.melmevik.oneconfig.api.ui.v1.components.HoverState
