// The newer package name of the stand-in GlStateManager.
package com.mojang.blaze3d.opengl

typealias GlStateManager = com.mojang.blaze3d.platform.GlStateManager
