// Stand-in for blaze3d's GPU texture view (host class, not rebuilt; no GPU here): only named as a type,
// since no render target here has a texture to view.
package com.mojang.blaze3d.textures

class GpuTextureView
