// Stand-in for blaze3d's cross-frame resource pool (host class, not rebuilt; no GPU here): the game
// renderer's allocator, handed on to a post chain; it holds nothing.
package com.mojang.blaze3d.resource

class CrossFrameResourcePool : GraphicsResourceAllocator
