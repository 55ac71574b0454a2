// Stand-in: org.melmevik.design's BadgeTone is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias BadgeTone = org.melmevik.oneconfig.api.ui.v1.components.BadgeTone
