// Stand-in: org.melmevik.design's icon button looks are OneConfig's under another name.
package org.melmevik.design.ui.components

typealias IconButtonStyle = org.melmevik.oneconfig.api.ui.v1.components.IconButtonStyle
