// Stand-in: org.melmevik.design's Confirm is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias Confirm = org.melmevik.oneconfig.api.ui.v1.components.Confirm
