// Stand-in: org.melmevik.design's Motion is OneConfig's under another name.
package org.melmevik.design.ui.a11y

typealias Motion = org.melmevik.oneconfig.api.ui.v1.a11y.Motion
