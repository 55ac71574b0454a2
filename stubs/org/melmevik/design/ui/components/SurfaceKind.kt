// Stand-in: org.melmevik.design's surface kinds are OneConfig's under another name.
package org.melmevik.design.ui.components

typealias SurfaceKind = org.melmevik.oneconfig.api.ui.v1.components.SurfaceKind
