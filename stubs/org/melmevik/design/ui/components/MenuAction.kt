// Stand-in: org.melmevik.design's MenuAction is OneConfig's under another name.
package org.melmevik.design.ui.components

typealias MenuAction = org.melmevik.oneconfig.api.ui.v1.components.MenuAction
