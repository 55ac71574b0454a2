// Stand-in: org.melmevik.design's ChipDefaults is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias ChipDefaults = org.melmevik.oneconfig.api.ui.v1.components.ChipDefaults
