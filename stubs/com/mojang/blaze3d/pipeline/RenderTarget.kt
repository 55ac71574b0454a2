// Stand-in for Minecraft's render target (host class, not rebuilt; no GL here): a framebuffer's size.
package com.mojang.blaze3d.pipeline

class RenderTarget(val width: Int, val height: Int)
