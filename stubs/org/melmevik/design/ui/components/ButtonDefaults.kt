// Stand-in: org.melmevik.design's button defaults are OneConfig's under another name.
package org.melmevik.design.ui.components

typealias ButtonDefaults = org.melmevik.oneconfig.api.ui.v1.components.ButtonDefaults
