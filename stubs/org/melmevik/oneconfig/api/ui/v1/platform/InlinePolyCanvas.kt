// Stand-in: OneConfig's inline canvas pass is the compose library's under another name.
package org.melmevik.oneconfig.api.ui.v1.platform

typealias InlinePolyCanvas = org.melmevik.compose.minecraft.canvas.InlinePolyCanvas
