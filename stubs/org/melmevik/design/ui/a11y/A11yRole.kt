// Stand-in: org.melmevik.design's A11yRole is OneConfig's under another name.
package org.melmevik.design.ui.a11y

typealias A11yRole = org.melmevik.oneconfig.api.ui.v1.a11y.A11yRole
