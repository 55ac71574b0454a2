// Stand-in: org.melmevik.design's Placement is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias Placement = org.melmevik.oneconfig.api.ui.v1.components.Placement
