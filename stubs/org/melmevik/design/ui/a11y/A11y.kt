// Stand-in: org.melmevik.design's accessibility helper is OneConfig's under another name.
package org.melmevik.design.ui.a11y

typealias A11y = org.melmevik.oneconfig.api.ui.v1.a11y.A11y
